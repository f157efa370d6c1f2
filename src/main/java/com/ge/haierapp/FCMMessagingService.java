/*
 * Turns incoming Firebase data messages into an in-app broadcast and a status-bar notification.
 * onMessageReceived reads the "msg" and "url" data entries, appends the URL on a new line when one
 * is present, and passes any non-empty text to showNotification. showNotification first broadcasts
 * the text as a "NotificationData" intent limited to this app's package. It then posts
 * notification ID 0, and a tap on it opens DashboardActivity with the text in the
 * "notificationMessage" extra.
 */
package com.ge.haierapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * The key fields name the entries looked up in the message's data map.
     */
    private String tag = getClass().getSimpleName();
    private String titleKey = "title";
    private String messageKey = "msg";
    private String urlKey = "url";

    private void showNotification(String message) {
        Intent intent = new Intent(FCMMessagingService.this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ActivityManager am = (ActivityManager) getSystemService(
                this.ACTIVITY_SERVICE);
        am.getRunningAppProcesses();
        Intent i = new Intent(this, DashboardActivity.class);
        Intent intent1 = new Intent("NotificationData");

        // broadcast the message to any registered receiver
        intent1.setPackage(getPackageName());
        intent1.putExtra("Message", message);
        getBaseContext().sendBroadcast(intent1);

        //setup intent for open DashboardActivity
        i.putExtra("notificationMessage", message);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
        // always carries the latest message text.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name));
        builder.setAutoCancel(true);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setSound(defaultSoundUri);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From API 26 a notification needs a channel, and this channel ID must equal the
            // app-name ID passed to the builder above for the post to appear.
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), "title",NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // A fixed ID of 0 makes each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(0, builder.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String message = remoteMessage.getData().get(messageKey);
            String urlString = remoteMessage.getData().get(urlKey);
            // Example: msg "Door open" with url "app/page" becomes "Door open\napp/page".
            if (urlString != null) {
                Uri uri = Uri.parse(urlString);
                // a missing message throws here and is caught below
                message = new StringBuilder(message).append("\n" + uri).toString();
            }
            // When the text is absent or empty, nothing is broadcast or shown.
            if (message != null && !message.isEmpty()) {
                showNotification(message);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Handles GCM registration and messages. The registration ID is stored locally under "pushToken".
 * For each message it reads the "msg" and "url" extras, appends the URL when both are present, and
 * shows any non-empty text. showNotification broadcasts the text as an app-scoped
 * "NotificationData" intent, then posts notification ID 0, which opens DashboardActivity with the
 * text in "notificationMessage". Unregistration and errors are ignored.
 */
package com.ge.haierapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("PROJECT ID");
	}

	// stores the token received on registration
	@Override
    protected void onRegistered(Context context, String registrationId) {
        DataManager.StoreDataToLocal(getApplicationContext(), "pushToken", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String value) {
	}

	private void showNotification(Context context, String message) {
		System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.getRunningAppProcesses();

		Intent i = new Intent(context, DashboardActivity.class);
		Intent intent = new Intent("NotificationData");
		// broadcast the message to receivers registered within this app
        intent.setPackage(context.getPackageName());
        intent.putExtra("Message", message);
        getBaseContext().sendBroadcast(intent);
		
        //setup intent for open DashboardActivity
		i.putExtra("notificationMessage", message);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent, so the
		// dashboard receives the newest text.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        Notification notification = builder.build();
        // ID 0 means a newer message replaces the one already shown.
        notificationManager.notify(0, notification);
    }

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("msg");
		String urlString = intent.getStringExtra("url");
		// A URL with no message is dropped here rather than throwing; with no message at all, the
		// check below shows nothing.
		if (urlString != null && message != null) {
            Uri uri = Uri.parse(urlString);
            message += "\n" + uri;
        }

		if (message != null && !message.isEmpty()) {
			showNotification(context, message);
		}
	}

	@Override
	protected void onError(Context context, String value) {
	}
}

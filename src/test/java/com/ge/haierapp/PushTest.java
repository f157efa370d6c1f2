/*
 * Starts the app's two Firebase services with their own event intents and checks what they
 * produce. A message carrying msg and url must yield one text joining both with a newline, and
 * that text must appear in the NotificationData broadcast, in the notification with id 0 and in
 * the DashboardActivity intent that notification opens. A token event must store the current
 * instance ID token under pushToken.
 */
package com.ge.haierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aMessageWithUrlPostsTheNotificationAndTheBroadcast() {
        Intent delivered = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("msg", "Filter needs cleaning").putExtra("url", "https://example.com/filter");
        // startCommand hands the intent to the service as the delivery of one message.
        Robolectric.buildService(FCMMessagingService.class, delivered).create().startCommand(0, 1);

        String text = "Filter needs cleaning\nhttps://example.com/filter";
        Intent broadcast = null;
        // The last NotificationData broadcast is kept; if none was sent, broadcast stays null and
        // the next line fails with a NullPointerException.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("NotificationData".equals(sent.getAction())) {
                broadcast = sent;
            }
        }
        assertEquals(text, broadcast.getStringExtra("Message"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent; its saved intent shows which activity a tap would
        // open and with which extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(text, opens.getStringExtra("notificationMessage"));
    }

    @Test
    public void aNewTokenIsKeptAsThePushToken() {
        Intent event = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
        Robolectric.buildService(FCMInstanceIdService.class, event).create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        assertFalse(token.isEmpty());
        assertEquals(token, DataManager.LoadDataFromLocal(app, "pushToken"));
    }
}

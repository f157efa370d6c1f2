/*
 * Stand-in for the Firebase Cloud Messaging client's service, which no registry here serves in a
 * version that works without AndroidX. Written from its caller (FCMMessagingService): a Service that
 * takes each push message delivered to it as an intent with the action MESSAGING_EVENT, whose string
 * extras are the message data, and hands it to onMessageReceived. A test or a run delivers a message
 * by starting the service with such an intent. The message is handled on the main thread, in
 * onStartCommand, so a test sees its effect as soon as the start command returns.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * In the real service onMessageReceived has an empty default body and runs on a worker thread;
 * this stub makes subclasses implement it.
 */
public abstract class FirebaseMessagingService extends Service {

    /** Action of the intent that carries one push message. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Called once for each message delivered to this service. */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

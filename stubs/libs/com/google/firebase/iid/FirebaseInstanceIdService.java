/*
 * Stand-in for the Firebase instance id service, which no registry here serves (the served versions
 * need AndroidX and no longer have this class). Written from its caller (FCMInstanceIdService): a
 * Service that FirebaseInstanceId starts with the action INSTANCE_ID_EVENT whenever it has made a new
 * token, and that then calls onTokenRefresh. The manifest declares the subclass with an intent filter
 * for that action.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Action of the intent that tells of a new token. */
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /** Called after a new token was made; FirebaseInstanceId.getInstance().getToken() returns it. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onTokenRefresh runs on the main thread here; the real service calls it on a worker
        // thread.
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

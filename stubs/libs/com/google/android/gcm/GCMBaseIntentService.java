/*
 * Stand-in for the base service of the Google Cloud Messaging client library (gcm.jar), which no
 * registry serves. Written from its caller (GCMIntentService): an IntentService that takes the
 * intents of the push channel one at a time on its worker thread and dispatches them:
 * ACTION_RECEIVE goes to onMessage; ACTION_REGISTRATION goes to onError when it carries an "error"
 * extra, else to onUnregistered when it carries "unregistered", else to onRegistered with its
 * "registration_id". Other intents are ignored.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {

    /** Action of an intent that carries one push message in its extras. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** Action of an intent that tells the outcome of a registration or unregistration. */
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    /** @param senderIds the project ids whose messages this service takes; they name its worker thread */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    /** A push message arrived; its data are the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /** The device was registered under registrationId. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** The device was unregistered; registrationId is the id it had. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** A registration or unregistration failed with errorId. */
    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (error != null) {
                // No retry happens here; the real library retries the registration with backoff
                // when the error is SERVICE_NOT_AVAILABLE.
                onError(context, error);
            } else if (unregistered != null) {
                // The real library passes the registration id it had stored and clears it; this
                // stub passes the unregistered extra's value and never stores any id.
                onUnregistered(context, unregistered);
            } else if (registrationId != null) {
                onRegistered(context, registrationId);
            }
        }
    }
}

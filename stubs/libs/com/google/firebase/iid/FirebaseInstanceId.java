/*
 * Stand-in for the Firebase instance id client, which no registry here serves (the served versions
 * need AndroidX). Written from its callers (HaierAppApplication, FCMInstanceIdService,
 * SettingsMainFragment): the token is a random id that this class makes itself and keeps in the app's
 * own SharedPreferences; deleteInstanceId forgets it, and the next getToken makes a new one. Each new
 * token is announced to the app's FirebaseInstanceIdService subclasses (those the manifest declares
 * for ACTION_INSTANCE_ID_EVENT). No server is asked.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public final class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFERENCES = "com.google.firebase.iid.token";
    private static final String KEY_TOKEN = "token";
    private static final int TOKEN_BYTES = 24;

    private static FirebaseInstanceId instance;

    private final Context context;
    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static synchronized FirebaseInstanceId getInstance() {
        // The real class takes its context from the default FirebaseApp, not from ActivityThread.
        Context application = currentApplication();
        if (application == null) {
            throw new IllegalStateException("FirebaseInstanceId used before the application was created");
        }
        if (instance == null || instance.context != application) {
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    /** The current token; makes, keeps and announces a new one when there is none. */
    public String getToken() {
        // The real client may return null while it fetches a token from the server in the
        // background; this one always returns at once with a token it makes locally.
        String token;
        synchronized (this) {
            SharedPreferences preferences = preferences();
            token = preferences.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            byte[] bytes = new byte[TOKEN_BYTES];
            random.nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (!preferences.edit().putString(KEY_TOKEN, token).commit()) {
                Log.w(TAG, "could not keep the new token");
            }
        }
        announceNewToken();
        return token;
    }

    /** Forgets the token; the next getToken makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        // The real call also revokes the id on the server over the network; here only the kept
        // token is removed.
        if (!preferences().edit().remove(KEY_TOKEN).commit()) {
            throw new IOException("could not forget the instance id");
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void announceNewToken() {
        Intent event = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                .setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        if (services == null) {
            return;
        }
        for (ResolveInfo service : services) {
            Intent explicit = new Intent(event)
                    .setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            try {
                context.startService(explicit);
            } catch (RuntimeException e) {
                // e.g. a background start that the system refuses: the token stays kept and is
                // returned by the next getToken.
                Log.w(TAG, "could not announce the new token to " + service.serviceInfo.name, e);
            }
        }
    }

    /** The running process's Application, as the framework's ActivityThread knows it. */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) application;
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "no current application", e);
            return null;
        }
    }
}

package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.content.Context;

/**
 * Public entry point: setUp stores the property the SDK's start reads; showForm goes straight to
 * NebulaCore.showForm.
 */
public abstract class Nebula {

    public static void setUp(Context context, int propertyId, String token, String subdomain) {
        PrefsStorage.putInt(context, "nebulacxsdk.key.propertyID", propertyId);
        PrefsStorage.putString(context, "nebulacxsdk.key.token.rawString", token);
        PrefsStorage.putString(context, "nebulacxsdk.key.token.subdomain", subdomain);
    }

    public static void showForm(Activity activity, int formId, FormListener formListener) {
        NebulaCore.showForm(activity, formId, formListener);
    }

}

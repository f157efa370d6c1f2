/*
 * Static helpers that read and write int, long and String values in one private SharedPreferences
 * file for the SDK. Every call looks the file up again by name, so no Context or preferences
 * object is kept between calls. Writes use apply, which updates memory at once and saves to disk
 * in the background without reporting success or failure.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStorage {

    static long getLong(Context context, String key, long defaultValue) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences prefs = context.getSharedPreferences("com.jalsanex.nebulacxsdk.shared_prefs", 0);
        return prefs.getLong(key, defaultValue);
    }

    static void putInt(Context context, String propName, int value) {
        SharedPreferences store = context.getSharedPreferences("com.jalsanex.nebulacxsdk.shared_prefs", 0);
        SharedPreferences.Editor editor = store.edit();
        editor.putInt(propName, value);
        editor.apply();
    }

    static void putString(Context context, String propName, String value) {
        SharedPreferences store = context.getSharedPreferences("com.jalsanex.nebulacxsdk.shared_prefs", 0);
        SharedPreferences.Editor editor = store.edit();
        editor.putString(propName, value);
        editor.apply();
    }

    static int getInt(Context context, String propName, int defaultValue) {
        SharedPreferences store = context.getSharedPreferences("com.jalsanex.nebulacxsdk.shared_prefs", 0);
        return store.getInt(propName, defaultValue);
    }

    static String getString(Context context, String propName, String defaultValue) {
        SharedPreferences store = context.getSharedPreferences("com.jalsanex.nebulacxsdk.shared_prefs", 0);
        return store.getString(propName, defaultValue);
    }
}

/*
 * Static helpers that read and write SDK values in PrefsStorage under fixed key strings, plus a
 * check of current network connectivity.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class PreferenceReader {


    static void setInactivityTime(Context context, int inactivityTime) {
        PrefsStorage.putInt(context, "nebulacxsdk.key.inactivityTime", inactivityTime);
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network as well as when the active network is not
        // connected.
        return netInfo != null && netInfo.isConnected();
    }

    static int getPropertyId(Context context) {
        // Returns -1 when no property ID has been stored.
        return PrefsStorage.getInt(context, "nebulacxsdk.key.propertyID", -1);
    }

    static String getToken(Context context) {
        // The token and the subdomain both fall back to an empty string when nothing is stored.
        return PrefsStorage.getString(context, "nebulacxsdk.key.token.rawString", "");
    }

    static String getSubdomain(Context context) {
        return PrefsStorage.getString(context, "nebulacxsdk.key.token.subdomain", "");
    }

}

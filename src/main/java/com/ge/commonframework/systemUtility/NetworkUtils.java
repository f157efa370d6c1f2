/*
 * Classifies the active network through ConnectivityManager as wifi, mobile or none, and maps that
 * code to a short human-readable description.
 */
package com.ge.commonframework.systemUtility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /*
     * This class defines helper methods for network status
     *
     */

    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;

    public static int getConnectionType(Context context) {
        int result = TYPE_NONE; // Returns connection type. 0: none; 1: wifi; 2: mobile data
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection, which leaves result at TYPE_NONE.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Any other active network type, such as ethernet, falls through to TYPE_NONE and is
            // described as not connected.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = TYPE_WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = TYPE_MOBILE;
            }
        }
        return result;
    }

    public static String getConnectionDescription(Context context) {
        String result = null;

        // Built on getConnectionType, so it shares that method's mapping of unlisted network types
        // to "Not connected to Internet".
        int conn = getConnectionType(context);

        if (conn == NetworkUtils.TYPE_WIFI)
            result = "Wifi enabled";
        else if (conn == NetworkUtils.TYPE_MOBILE)
            result = "Mobile data enabled";
        else if (conn == NetworkUtils.TYPE_NONE)
            result = "Not connected to Internet";

        return result;
    }
}

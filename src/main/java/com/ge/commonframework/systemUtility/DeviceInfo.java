/*
 * Reads the OS version, app version, device model and manufacturer from Build and the
 * PackageManager, storing the model and version values in public static fields as a side effect of
 * the getters.
 */
package com.ge.commonframework.systemUtility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

@SuppressWarnings("unused")
public class DeviceInfo
{
    public static String deviceModel = "";
    public static String versionName = "";
    public static int versionCode;

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Fills versionName and versionCode from this app's package info; if the lookup fails, it
     * returns whatever versionName held before, which starts out empty.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    public static String getDeviceModel() {
        deviceModel = Build.MODEL;
        return deviceModel;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

}

/*
 * Builds and persists a string map describing the device and app, which other components read by
 * key or as a JSON object. On construction it restores the stored map. When nothing is stored, or
 * the stored sdkVersion differs from 1.4, it collects every value afresh; otherwise it refreshes
 * only the OS and app versions if they changed. Every change is written back to shared storage as
 * one JSON string, so stored values, deviceId included, are reused on later launches.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service resposible for generating the Device data map that is used in other places
 */
class DeviceDataService {

    /**
     * Holds the key/value pairs; restored keys are copied as they were stored, so the map can
     * contain any key saved earlier.
     */
    private Map<String, String> properties = new HashMap<>();

    DeviceDataService(Context context) {

        loadDeviceData(context);
    }

    private void loadDeviceData(Context context) {

        // Evaluation order matters: restore runs first and fills properties, and only then is its
        // sdkVersion compared. A mismatch triggers a full recollection that overwrites the
        // restored values.
        if (!restoreDeviceData(context) || !"1.4".equals(properties.get("sdkVersion"))) {
            collectDeviceData(context);
            saveDeviceData(context);
        } else if (!TextUtils.equals(getOsVersion(), properties.get("osVersion"))
                || !TextUtils.equals(getAppVersion(context), properties.get("appVersion"))) {
            // The OS or app was updated since the data was stored.
            properties.put("osVersion", getOsVersion());
            properties.put("appVersion", getAppVersion(context));
            saveDeviceData(context);
        }
    }

    private String getOsVersion() {

        // Build.VERSION.RELEASE is returned when the user agent gives no match or cannot be read.
        String osVersion = Build.VERSION.RELEASE;
        try {
            String ua = System.getProperty("http.agent");
            // Takes the shortest text between "Android " and the next semicolon; for example,
            // "Dalvik/2.1.0 (Linux; U; Android 11; X1 Build/ABC)" gives "11". A null http.agent
            // makes matcher() throw, and the catch below turns that into the fallback.
            Matcher matcher = Pattern.compile("Android (.*?)\\;").matcher(ua);
            if (matcher.find()) {
                Logger.log("DeviceDataService | initOsVersion: " + matcher.group(1), Severity.DEBUG);
                osVersion = matcher.group(1);
            }
        } catch (Exception e) {
            Logger.log("DeviceDataService | initOsVersion failed, exception: " + e, Severity.DEBUG);
        }
        return osVersion;
    }

    private String toTitleCase(String str) {
        if (!TextUtils.isEmpty(str)) {
            char[] chars = str.toCharArray();
            StringBuilder result = new StringBuilder();
            // nextCapital is cleared only by a letter, so leading digits or punctuation leave it
            // pending: "1abc def" becomes "1Abc Def". Letters after the first in a word keep their
            // case.
            boolean nextCapital = true;
            for (char c : chars) {
                if (nextCapital && Character.isLetter(c)) {
                    result.append(Character.toUpperCase(c));
                    nextCapital = false;
                } else {
                    if (Character.isWhitespace(c)) {
                        nextCapital = true;
                    }
                    result.append(c);
                }
            }

            str = result.toString();
        }

        return str;
    }


    private void collectDeviceData(Context context) {
        properties.put("osType", "Android");
        // Written as 1.4, matching the check in loadDeviceData, so the next launch restores rather
        // than recollects.
        properties.put("sdkVersion", "1.4");
        properties.put("osVersion", getOsVersion());
        properties.put("appVersion", getAppVersion(context));
        properties.put("appId", getAppId(context));
        properties.put("deviceModel", getDeviceModel());
        // IdGeneratorService must already be registered in ServiceLocator when this service is
        // built.
        IdGenerator idGenerator = (IdGenerator) ServiceLocator.getService("IdGeneratorService");
        properties.put("deviceId", idGenerator.getUuid());
    }

    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. Example: manufacturer "maker" with model "X1" gives
        // "Maker X1", while model "maker x1" becomes "Maker X1" without repeating the
        // manufacturer.
        if (model.startsWith(manufacturer)) {
            return toTitleCase(model);
        } else {
            return toTitleCase(manufacturer) + " " + model;
        }
    }

    private String getAppVersion(Context context) {
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Stays "" when the package lookup fails.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("DeviceDataService | getAppVersion | Get app version failed, exception: " + e, Severity.DEBUG);
        }
        return version;

    }

    private String getAppId(Context context) {
        if (context != null)
            return context.getPackageName();
        else
            return null;
    }

    /**
     * Save device data to storage
     */
    private void saveDeviceData(Context context) {

        // Only the seven known keys are written, so extra restored keys are not saved. org.json's
        // put drops a key whose value is null, so a null appId or appVersion is left out of the
        // stored JSON.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("osType", properties.get("osType"));
            jsonObject.put("sdkVersion", properties.get("sdkVersion"));
            jsonObject.put("osVersion", properties.get("osVersion"));
            jsonObject.put("appVersion", properties.get("appVersion"));
            jsonObject.put("appId", properties.get("appId"));
            jsonObject.put("deviceId", properties.get("deviceId"));
            jsonObject.put("deviceModel", properties.get("deviceModel"));
            PrefsStorage.putString(context, "nebulacxsdk.key.deviceData", jsonObject.toString());
            Logger.log("DeviceDataService | saveData | Device ata was saved", Severity.DEBUG);
        } catch (JSONException exp) {
            Logger.log("DeviceDataService | saveData | Error on save data: " + exp.getMessage(), Severity.DEBUG);
        }
    }

    /**
     * Restore device data from storage
     *
     * @return true if data was restored
     */
    private boolean restoreDeviceData(Context context) {
        try {
            String dataJsonStr = PrefsStorage.getString(context, "nebulacxsdk.key.deviceData", "");
            // An empty stored string means nothing was saved yet; the method then returns false
            // and loadDeviceData collects everything.
            if (!TextUtils.isEmpty(dataJsonStr)) {
                JSONObject dataJson = new JSONObject(dataJsonStr);
                Iterator<String> iteratorObj = dataJson.keys();
                while (iteratorObj.hasNext()) {
                    String key = iteratorObj.next();
                    // Each value is read with getString. A failure partway leaves the earlier keys
                    // in properties and still returns false.
                    if (dataJson.has(key))
                        properties.put(key, dataJson.getString(key));
                }
                return true;
            }

        } catch (Exception e) {
            Logger.log("restoreData | getDeviceData | failed, exception: " + e, Severity.DEBUG);
        }
        return false;
    }

    String getProperty(String propName) {
        return properties.get(propName);
    }

    /**
     * Copies every entry into a new JSON object; an entry that fails is logged and skipped, and
     * the rest are still returned.
     */
    JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        Set<Map.Entry<String, String>> entrySet = properties.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            try {
                result.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Logger.log("DeviceDataService | getDataAsJsonObject | Issue on create json object: " + e.getMessage(), Severity.DEBUG);
                e.printStackTrace();
            }
        }
        return result;
    }

}

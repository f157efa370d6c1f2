/*
 * Adapts DeviceDataService and IdGenerator to the event library's SessionInfoBuilder, so events
 * carry session and device fields. Device fields are looked up by key at call time, so refreshed
 * values show up without rebuilding this object. Each getter returns null when no
 * DeviceDataService was given.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;

import com.jalsanex.event.model.SessionInfoBuilder;

public class EventDeviceInfo extends SessionInfoBuilder {

    private Context context;
    private DeviceDataService deviceData;
    private IdGenerator idGenerator;

    public EventDeviceInfo(Context context, DeviceDataService deviceData, IdGenerator idGenerator) {
        this.context = context;
        this.deviceData = deviceData;
        this.idGenerator = idGenerator;
    }

    @Override
    public String getSessionId() {
        // The session id comes from IdGenerator.getId, while the device id getter below uses
        // getUuid.
        return idGenerator != null ? idGenerator.getId() : null;
    }

    @Override
    public Integer getPropertyId() {
        // The property id is read from preferences through PreferenceReader, not from the device
        // map.
        return deviceData != null ? Integer.valueOf(PreferenceReader.getPropertyId(context)) : null;
    }

    @Override
    public String getOsName() {
        return deviceData != null ? deviceData.getProperty("osType") : null;
    }

    @Override
    public String getSdkVersion() {
        return deviceData != null ? deviceData.getProperty("sdkVersion") : null;
    }

    @Override
    public String getOsVersion() {
        return deviceData != null ? deviceData.getProperty("osVersion") : null;
    }

    @Override
    public String getAppVersion() {
        return deviceData != null ? deviceData.getProperty("appVersion") : null;
    }

    @Override
    public String getAppId() {
        return deviceData != null ? deviceData.getProperty("appId") : null;
    }

    @Override
    public String getDeviceId() {
        return deviceData != null ? idGenerator.getUuid() : null;
    }

    @Override
    public String getDeviceModel() {
        return deviceData != null ? deviceData.getProperty("deviceModel") : null;
    }
}

/*
 * Supplies the event library's user id from the deviceId property of DeviceDataService, returning
 * null when that property is absent.
 */
package com.jalsanex.nebulacxsdk;

import com.jalsanex.event.model.UserIdProvider;

class DeviceIdProvider implements UserIdProvider {

    private DeviceDataService deviceData;

    public DeviceIdProvider(DeviceDataService deviceData) {
        this.deviceData = deviceData;
    }

    @Override
    public String getUserId() {
        return deviceData.getProperty("deviceId");
    }
}

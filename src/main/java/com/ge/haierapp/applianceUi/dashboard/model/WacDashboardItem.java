/*
 * Builds the dashboard status rows for an air conditioner from its parsed attributes. The
 * constructor loads the string labels once. updateStatus then clears and rebuilds statusRows and
 * sets available from the appliance's on/off attribute. getDeviceStatus supplies the reading used
 * in the temperature row, and subclasses override it to take that reading from elsewhere.
 */
package com.ge.haierapp.applianceUi.dashboard.model;

import android.content.Context;

import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.DemandResponseSetting;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.cluster.FanSpeedSetting;
import com.ge.haierapp.attribute.cluster.OnOffState;
import com.ge.haierapp.attribute.cluster.TemperatureSetting;
import com.ge.haierapp.attribute.text.StringSetting;

public class WacDashboardItem extends DashboardItem {
    private String offlineLabel = "";
    private String offLabel = "";
    private String tempLabel = "";
    private String modeLabel = "";
    private String fanLabel = "";

    /**
     * Read once when the class is loaded, so the application instance must already exist by then.
     */
    public static final String dashLabel = HaierAppApplication.getInstance().getString(R.string.dash);

    public boolean visible;

    WacDashboardItem(String id, int theme, int icon, int color, String nickname, String onlineStatus, Class<?> activityClass) {
        super(id, theme, icon, color, nickname, onlineStatus, activityClass);
        visible = true;
        loadStrings();
    }


    private void loadStrings() {
        Context ctx = HaierAppApplication.getInstance().getApplicationContext();
        offlineLabel = ctx.getString(R.string.dashboard_status_string_offline);
        offLabel = ctx.getString(R.string.dashboard_status_off);
        tempLabel = ctx.getString(R.string.dashboard_status_current_temp);
        modeLabel = ctx.getString(R.string.dashboard_status_mode);
        fanLabel = ctx.getString(R.string.wac_fan_status);
    }

    /**
     * Provides Device status. This function needs to be overridden for devices that
     * have a different Attribute ID for the DeviceStatus attribute.
     *
     * @return parsed StringSetting object
     */
    protected StringSetting getDeviceStatus() {
        return (StringSetting) AttributeValue.parseAttribute(applianceId, "0x0007");
    }

    @Override
    public boolean updateStatus(boolean online, String newName, String newStatus) {
        // newStatus must not be null, since it is compared with equals below.
        this.status = newStatus;
        this.value = newName;

        statusRows.clear();
        // Checks run in order: an unavailable status gives one offline row, a false online flag
        // gives one dash row, and attributes are parsed only otherwise. StatusRow stores its first
        // argument in key and its second in value, so the label appears as the key.
        if (status.equals("unavailable")) {
            statusRows.add(new StatusRow(offlineLabel, ""));
        } else if (!online) {
            statusRows.add(new StatusRow(dashLabel, ""));
        } else {
            OnOffState onOffState = (OnOffState) AttributeValue.parseAttribute(applianceId, "0x7a0f");
            // State 0 fills three live rows and marks the item available, 1 gives a single off
            // row, and -1 gives three rows of dashes. Any other state adds no rows and leaves
            // available as it was.
            if (onOffState.state == 0) {
                available = true;
                TemperatureSetting tempSetting = (TemperatureSetting) AttributeValue.parseAttribute(applianceId, "0x7a02");
                FanModeSetting fanModeSetting = (FanModeSetting) AttributeValue.parseAttribute(applianceId, "0x7a01");
                FanSpeedSetting fanSpeedSetting = (FanSpeedSetting) AttributeValue.parseAttribute(applianceId, "0x7a00");
                StringSetting deviceStatus = getDeviceStatus();

                statusRows.add(new StatusRow(tempLabel, TemperatureUtils.formatTemperature(deviceStatus.value, tempSetting.value)));
                statusRows.add(new StatusRow(modeLabel, fanModeSetting.selectedLabel));
                statusRows.add(new StatusRow(fanLabel, fanSpeedSetting.selectedSpeed));
            } else if (onOffState.state == 1) {
                available = false;
                statusRows.add(new StatusRow(offLabel, ""));
            } else if (onOffState.state == -1) {
                available = true;
                statusRows.add(new StatusRow(tempLabel, dashLabel));
                statusRows.add(new StatusRow(modeLabel, dashLabel));
                statusRows.add(new StatusRow(fanLabel, dashLabel));
            }


            // add demandresponse
            DemandResponseSetting drSetting = (DemandResponseSetting) AttributeValue.parseAttribute(applianceId, "0xd006");

            // For values 1 or 2 while available, the demand-response row is appended as a fourth
            // row after the three readings. With state 1, available is false, so the row is
            // skipped.
            if (available && (drSetting.value == 2 || drSetting.value == 1)) {
                statusRows.add(new StatusRow(drSetting.getLabel(), ""));
            }
        }

        // Every path returns true, even when no rows were added.
        return true;
    }
}

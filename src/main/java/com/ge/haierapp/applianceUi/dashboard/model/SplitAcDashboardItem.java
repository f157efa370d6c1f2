package com.ge.haierapp.applianceUi.dashboard.model;

import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;
import com.ge.haierapp.attribute.text.StringSetting;

/**
 * Same rows as WacDashboardItem, but the current temperature comes from
 * SplitAirConditionerMainActivity instead of an attribute.
 */
class SplitAcDashboardItem extends WacDashboardItem {
    SplitAcDashboardItem(String id, int theme, int icon, int color, String nickname,
                            String onlineStatus, Class<?> activityClass) {
            super(id, theme, icon, color, nickname, onlineStatus, activityClass);
        }

    /**
     * Provides Device status. For split air conditioners the value is taken from
     * SplitAirConditionerMainActivity instead of an attribute.
     *
     * @return StringSetting object holding the value
     */
    @Override
    protected StringSetting getDeviceStatus() {
        String currentTemp = SplitAirConditionerMainActivity.getStoredTemperature(HaierAppApplication.getInstance().getBaseContext(),
                applianceId);
        // Wrapped in a StringSetting so updateStatus reads value the same way for both item types.
        return new StringSetting(currentTemp);
    }
}

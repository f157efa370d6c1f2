package com.ge.haierapp.applianceUi.dashboard.model;

import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerMainActivity;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;

import java.util.ArrayList;

/**
 * Display model for one dashboard card: theme, icon, color, nickname, online status and the
 * activity to open, plus status rows that subclasses fill in.
 */
public class DashboardItem {
    public int colorRes;
    public int iconRes;
    public int themeRes;
    public String value;
    public String applianceId;
    public String status;
    public Class<?> activityClass;

    public ArrayList<StatusRow> statusRows;

    /**
     * Stays false unless a subclass sets it in updateStatus.
     */
    public boolean available = false;

    /**
     * Creates a DashboardItem based on the appliance type and standard parameters that make up all DashboardItems.
     * The status rows are filled in by the subclasses.
     * @param type ApplianceType
     * @param id ApplianceId
     * @param nickname Nickname
     * @param onlineStatus OnlineStatus of the appliance, e.g. "unavailable"
     * @return the item, or null for an unsupported appliance type
     */
    public static DashboardItem create(String type, String id, String nickname, String onlineStatus) {
        DashboardItem item = null;
        // A null type throws here, because a String switch calls hashCode on it. Any type other
        // than the two listed leaves item null.
        switch (type) {
            case "0a":
                item = new WacDashboardItem(id, R.style.wacTheme, R.drawable.img_dashboard_flag_air_conditioner, R.color.colorWACPrimary, nickname, onlineStatus, AirConditionerMainActivity.class);
                break;
            case "0e":
                item = new SplitAcDashboardItem(id, R.style.wacTheme, R.drawable.img_dashboard_flag_air_conditioner, R.color.colorWACPrimary, nickname, onlineStatus, SplitAirConditionerMainActivity.class);
                break;
        }

        return item;
    }

    /**
     * Package-private, so items come only from create() or the subclasses in this package.
     */
    DashboardItem(String id, int theme, int icon, int color, String nickname, String onlineStatus, Class<?> activityClass) {
        this.colorRes = color;
        this.iconRes = icon;
        this.themeRes = theme;
        this.value = nickname;
        this.applianceId = id;
        this.status = onlineStatus;
        this.activityClass = activityClass;

        // Starts empty. The base class never adds rows, so a base item shows none.
        statusRows = new ArrayList<>();
    }

    /**
     * Update the status of the card. The base item does not update anything.
     * @return whether the status info was updated
     */
    public boolean updateStatus(boolean online, String newName, String newStatus) {
        return false;
    }


    public class StatusRow {
        public String value;
        public String key;
        public int iconRes;

        public StatusRow(String text, String key) {
            this.key = text;
            this.value = key;
        }
    }
}

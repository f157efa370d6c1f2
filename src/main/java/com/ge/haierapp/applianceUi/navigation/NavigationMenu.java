/*
 * Holds the drawer's menu model in one shared instance: a list of MenuGroup, one per supported
 * appliance, each with its activity class and the MenuOption list that activity supplies, plus a
 * table from option id to display label. NavigationDrawerFragment clears and refills the groups
 * through clear and addGroup, then asks getMenuItems for the rows of one group. The label strings
 * are read from application resources when the class loads, so HaierAppApplication.getInstance()
 * must already be set up by then.
 */
package com.ge.haierapp.applianceUi.navigation;

import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerMainActivity;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;
import com.ge.haierapp.applianceUi.waterheater.WaterHeaterMainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton that stores the menu model for the navigation drawer.
 */
public class NavigationMenu {
    private static final String TAG = NavigationMenu.class.getSimpleName();
    public static final String MONITOR_CONTROL = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_monitor_control);
    public static final String NOTIFICATION = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_notification);
    public static final String NOTIFICATIONS = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_notifications);
    public static final String PRODUCT_SETTINGS = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_product_settings);
    public static final String FILTER = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_filter);
    public static final String MANUALS = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_manuals);
    public static final String PRODUCT_INFO = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_product_info);
    public static final String TROUBLESHOOTING = HaierAppApplication.getInstance().getString(R.string.nav_menu_item_troubleshooting);
    public static final String NOTIFICATION_HISTORY = HaierAppApplication.getInstance().getString(R.string.notification_history);
    /**
     * Static fields initialize in textual order, so the instance is built after the label
     * constants above; placed before them, its constructor would store null labels.
     */
    private static NavigationMenu INSTANCE = new NavigationMenu();

    private List<MenuGroup> groups = Collections.emptyList();
    /**
     * Maps option id to label, for ids 0 through 8 in the order appended.
     */
    private SparseArray<String> labels = null;

    private NavigationMenu() {
        groups = new ArrayList<>();
        labels = new SparseArray<>();
        // Keys are appended in rising order, which SparseArray can add at the end without a
        // search.
        labels.append(0, MONITOR_CONTROL);
        labels.append(1, NOTIFICATION);
        labels.append(2, NOTIFICATIONS);
        labels.append(3, PRODUCT_SETTINGS);
        labels.append(4, FILTER);
        labels.append(5, MANUALS);
        labels.append(6, PRODUCT_INFO);
        labels.append(7, TROUBLESHOOTING);
        labels.append(8, NOTIFICATION_HISTORY);
    }

    public static NavigationMenu getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for an out-of-range position; the expanded branch of the fragment's onItemClick
     * checks for it.
     */
    public MenuGroup getGroup(int position) {
        if (position < 0 || position >= groups.size()) {
            return null;
        }
        return groups.get(position);
    }

    /**
     * Renames only the first group with a matching jid; an unknown jid changes nothing.
     */
    public void renameGroup(String jid, String name) {
        for (MenuGroup group : groups) {
            if (group.getJid().equals(jid)) {
                group.setName(name);
                break;
            }
        }
    }

    public void addGroup(String typeCode, String jid, String name) {
        List<MenuOption> options;
        MenuGroup group;
        Class<?> activityClass = null;
        // The type code picks the activity and option list; "FF" and any unlisted code add no
        // group, so the group count can be lower than the appliance count. A null typeCode throws
        // in the switch.
        switch(typeCode) {
            case "0a":
              activityClass = AirConditionerMainActivity.class;
              options = AirConditionerMainActivity.isSubmenuOpen();
              group =  new MenuGroup(jid, name, activityClass, options);
              groups.add(group);
              break;
            case "0e":
                activityClass = SplitAirConditionerMainActivity.class;
                options = SplitAirConditionerMainActivity.getNavigationItems();
                group =  new MenuGroup(jid, name, activityClass, options);
                groups.add(group);
                break;
            case "00":
                activityClass = WaterHeaterMainActivity.class;
                options = WaterHeaterMainActivity.isSubmenuOpen();
                group =  new MenuGroup(jid, name, activityClass, options);
                groups.add(group);
                break;
            case "FF":
            default:
                break;
        }
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Returns the collapsed rows for one group: the group row at 0, marked selected and
     * expandable, then each option whose available flag equals whether the appliance's model reads
     * "available", with the first option row marked selected. Example: 5 options of which 3 match
     * give 4 rows, rows 0 and 1 selected. With no groups the list is empty; otherwise
     * selectedPosition must be a valid index or get throws.
     */
    public List<NavigationItem> getMenuItems(int selectedPosition) {
        List<NavigationItem> items = new ArrayList<>();

        if (!groups.isEmpty()) {
            MenuGroup group = groups.get(selectedPosition);
            boolean present = ApplianceManager.getInstance().getModel(group.getJid()).equals("available");

            items.add(new NavigationItem(group, null, true, true, -1));

            for (int optionPosition = 0; optionPosition < group.getOptionCount(); optionPosition++) {
                MenuOption option = group.getOption(optionPosition);
                if (option.available == present) {
                    items.add(new NavigationItem(null, option, false, false, option.getId()));
                }
            }

            if (items.size() > 1) {
                items.get(1).selected = true;
            }
        }
        return items;
    }

    /**
     * Unknown ids give an empty string, never null.
     */
    public String getLabel(int id) {
        String label = labels.get(id);

        return label == null ? "" : label;
    }

    /**
     * Only the groups are cleared; the labels stay for the life of the instance.
     */
    public void clear() {
        groups.clear();
    }

    public static class MenuGroup {
        private List<MenuOption> options = Collections.emptyList();
        private String name;
        private String jid;
        private Class<?> activityClass;

        /**
         * Keeps the option list passed in rather than a copy.
         */
        public MenuGroup(String jid, String name, Class<?> activityClass, List<MenuOption> options) {
            this.jid = jid;
            this.options = options;
            this.name = name;
            this.activityClass = activityClass;
        }

        public MenuOption getOption(int index) {
            return options.get(index);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getJid() {
            return jid;
        }

        public Class<?> getActivityClass() {
            return activityClass;
        }

        public int getOptionCount() {
            return options.size();
        }
    }

    public static class MenuOption {
        private int id;
        private Fragment fragment;
        public boolean available;

        /**
         * available is compared with the appliance's state in getMenuItems and onItemClick, so
         * each option shows in only one of the two states.
         */
        public MenuOption(int id, boolean availableIn) {
            this.id = id;
            this.fragment = null;
            available = availableIn;
        }

        public int getId() {
            return id;
        }

        /**
         * Looks the label up by id in the shared instance's table.
         */
        public String getLabel() {
            return NavigationMenu.getInstance().getLabel(id);
        }
    }
}

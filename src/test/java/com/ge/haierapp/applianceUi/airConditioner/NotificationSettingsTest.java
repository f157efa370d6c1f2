/*
 * Checks that the notification page sets each toggle from the user's stored preference and that a
 * click stores only that toggle. The keys follow appliance.<ROOM_AC>.notification.<name>. tearDown
 * ends the app and puts both back to true, the default, so the next test starts from it.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC_NAME;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.toggle;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ProductInfoStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The room air conditioner's notification settings: the cloud's list for product line
 * "10" merged with the user's stored preferences, each toggle stored. Needs the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /**
     * Preference keys behind the two toggles that toggle(screen, label) finds by their shown
     * labels, "Filter alert" and "Power outage".
     */
    private static final String FILTER = "appliance." + ROOM_AC + ".notification.filter";
    private static final String POWER = "appliance." + ROOM_AC + ".notification.power";

    private final Application app = RuntimeEnvironment.getApplication();
    private ProductInfoStandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new ProductInfoStandIns();
    }

    @After
    public void tearDown() throws Exception {
        standIns.endApp();
        standIns.setPreference(FILTER, "true");
        standIns.setPreference(POWER, "true");
    }

    @Test
    public void theListShowsStoredChoicesAndEachToggleIsStored() throws Exception {
        // both on by default; the user turned power outages off earlier
        standIns.setPreference(FILTER, "true");
        standIns.setPreference(POWER, "false");
        Activity screen = standIns.tapCard(standIns.dashboard(), ROOM_AC_NAME);
        String page = app.getString(R.string.nav_menu_item_notification);
        // The notification page opens inside the same activity through its menu.
        standIns.pick(screen, page);

        assertTrue(toggle(screen, "Filter alert").isChecked());
        assertFalse(toggle(screen, "Power outage").isChecked());

        toggle(screen, "Filter alert").performClick();
        // The stored value changes some time after the click, so it is polled for up to 10 s.
        assertTrue(MainLooper.runUntil(() -> {
            try {
                return "false".equals(standIns.preference(FILTER));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        // Power outage stays false: a click writes only its own key.
        assertEquals("false", standIns.preference(POWER));

        // shown so when the page opens again
        standIns.pick(screen, app.getString(R.string.nav_menu_item_product_info));
        standIns.pick(screen, page);
        assertFalse(toggle(screen, "Filter alert").isChecked());
        assertFalse(toggle(screen, "Power outage").isChecked());
        // Half a second later filter is still false, so reopening the page writes nothing back
        // over the stored choice.
        settle(500);
        assertEquals("false", standIns.preference(FILTER));
    }
}

/*
 * Checks that the water heater's notification toggles show the stored preferences and store
 * changes. ProductInfoStandIns opens the screen, picks drawer pages and reads and writes
 * preferences. Each test gets a fresh ProductInfoStandIns. tearDown ends the app first, then puts
 * leak back to "true" and dry to "false", so every test starts from the same stored values.
 */
package com.ge.haierapp.applianceUi.waterheater;

import static com.ge.haierapp.applianceUi.ProductInfoStandIns.WATER_HEATER;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.find;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.toggle;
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
 * The water heater's notification settings: product line "0", and its drawer option 8,
 * which opens the list of product line "14". Needs the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterHeaterNotificationTest {

    /**
     * Preference keys built from the water heater's id; tests set them before the screen opens and
     * read them after a tap.
     */
    private static final String LEAK = "appliance." + WATER_HEATER + ".notification.leak";
    private static final String DRY = "appliance." + WATER_HEATER + ".notification.dry";

    private final Application app = RuntimeEnvironment.getApplication();
    private ProductInfoStandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new ProductInfoStandIns();
    }

    @After
    public void tearDown() throws Exception {
        standIns.endApp();
        standIns.setPreference(LEAK, "true");
        standIns.setPreference(DRY, "false");
    }

    @Test
    public void theListShowsStoredChoicesAndEachToggleIsStored() throws Exception {
        // Both are set off before the screen opens, so the first checks show what was stored.
        standIns.setPreference(LEAK, "false");
        standIns.setPreference(DRY, "false");
        Activity screen = standIns.waterHeater();
        String page = app.getString(R.string.nav_menu_item_notifications);
        standIns.pick(screen, page);

        assertFalse(toggle(screen, "Leak detected").isChecked());
        assertFalse(toggle(screen, "Dry fire").isChecked());
        toggle(screen, "Dry fire").performClick();
        // The stored value is polled for up to 10 s while the main looper runs, so the test does
        // not depend on when the app stores it.
        assertTrue(MainLooper.runUntil(() -> {
            try {
                return "true".equals(standIns.preference(DRY));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));

        // Leaving for another page and coming back shows whether the choice persists beyond the
        // toggle that was tapped.
        standIns.pick(screen, app.getString(R.string.nav_menu_item_product_info));
        standIns.pick(screen, page);
        assertFalse(toggle(screen, "Leak detected").isChecked());
        assertTrue(toggle(screen, "Dry fire").isChecked());
    }

    @Test
    public void optionEightShowsTheListOfProductLine14() throws Exception {
        Activity screen = standIns.waterHeater();
        standIns.pick(screen, app.getString(R.string.notification_history));

        assertTrue(toggle(screen, "Filter alert").isChecked());
        // The notifications page's Leak detected toggle must be absent from this list's group.
        assertTrue(find(screen.findViewById(R.id.layoutGroup), "Leak detected").isEmpty());
    }
}

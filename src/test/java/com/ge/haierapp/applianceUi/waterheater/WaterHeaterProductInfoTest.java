/*
 * Exercises the water heater's product information page: renaming it, taking an offered software
 * update through to the end, and removing the appliance. Each test opens the water heater screen
 * through a fresh ProductInfoStandIns and picks the page with productInfo. Results are checked on
 * the screen, in ApplianceManager and on the cloud record. tearDown ends the app, restores the
 * stored name and the ERD 0x0104 value, and deletes an appliance a test added if it is still on
 * the cloud.
 */
package com.ge.haierapp.applianceUi.waterheater;

import static com.ge.haierapp.applianceUi.ProductInfoStandIns.WATER_HEATER;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.WATER_HEATER_NAME;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.awaitDialog;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.dialog;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.find;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.settle;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.shows;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.tapPositive;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ProductInfoStandIns;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The water heater's product information: rename, software update, removal. Needs the
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterHeaterProductInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProductInfoStandIns standIns;
    /** A water heater a test added to the account, or null. */
    private String added = null;

    @Before
    public void setUp() throws Exception {
        standIns = new ProductInfoStandIns();
    }

    @After
    public void tearDown() throws Exception {
        standIns.endApp();
        standIns.setPreference("appliance." + WATER_HEATER + ".name", WATER_HEATER_NAME);
        standIns.setErd(WATER_HEATER, "0x0104", "00");
        // A successful removal has already taken the appliance off the cloud, so deletion runs
        // only when the lookup still finds it.
        if (added != null && standIns.cloudAppliance(added) != null) {
            standIns.deleteFromCloud(added);
        }
    }

    /**
     * Picks the page on the same activity and returns it, so calls nest as
     * productInfo(standIns.waterHeater()).
     */
    private Activity productInfo(Activity waterHeater) throws Exception {
        standIns.pick(waterHeater, app.getString(R.string.nav_menu_item_product_info));
        return waterHeater;
    }

    @Test
    public void aRenameShowsAtOnceAndReachesTheCloud() throws Exception {
        Activity screen = productInfo(standIns.waterHeater());
        assertTrue(texts(screen).toString(), shows(screen, WATER_HEATER_NAME));

        screen.findViewById(R.id.btnEditNickname).performClick();
        // The dialog is found by its title and must appear within 2 s.
        MaterialDialog rename = awaitDialog(app.getString(R.string.popup_edit_nickname), 2000);
        rename.getInputEditText().setText("Basement");
        rename.getActionButton(DialogAction.POSITIVE).performClick();

        // Checked right after the click with no wait, so the new name must reach the page and the
        // manager at once.
        assertTrue(shows(screen, "Basement"));
        // The manager keys appliances by full JID, the id followed by "@localhost".
        assertEquals("Basement", ApplianceManager.getInstance().getDisplayName(WATER_HEATER + "@localhost"));
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and 200 ms let its list show the new name.
        settle(200);
        assertFalse(find(screen.findViewById(R.id.drawerListSubmenu), "Basement").isEmpty());
        // The cloud nickname is polled for up to 10 s, since it may arrive after the local change.
        assertTrue(MainLooper.runUntil(() -> {
            try {
                return "Basement".equals(standIns.cloudAppliance(WATER_HEATER).get("nickname").getAsString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
    }

    @Test
    public void anOfferedUpdateIsTakenThroughToDone() throws Exception {
        // Reset before the screen opens and set to "01" only once the page shows, so the page sees
        // the value change while open.
        standIns.setErd(WATER_HEATER, "0x0104", "00");
        // The current hex value of 0x0103, kept to compute the expected value after the update.
        String version = standIns.erd(WATER_HEATER, "0x0103");
        Activity screen = productInfo(standIns.waterHeater());
        standIns.setErd(WATER_HEATER, "0x0104", "01");
        // One second lets the app receive the published ERD before the button is tapped.
        settle(1000);

        screen.findViewById(R.id.btnSoftwareUpdate).performClick();
        MaterialDialog offer = awaitDialog(app.getString(R.string.popup_available), 3000);
        assertEquals(app.getString(R.string.popup_available_appliance_contents), offer.getContentView().getText().toString());
        tapPositive(false);
        // The updating dialog must follow within 3 s and the done dialog within 10 s.
        awaitDialog(app.getString(R.string.popup_updating), 3000);
        awaitDialog(app.getString(R.string.popup_done), 10000);

        String updated = String.format("%08x", Long.parseLong(version, 16) + 1);
        assertEquals(updated, standIns.erd(WATER_HEATER, "0x0103"));
        String shown = Integer.parseInt(updated.substring(0, 2), 16) + "." + Integer.parseInt(updated.substring(2, 4), 16)
                + "." + Integer.parseInt(updated.substring(4, 6), 16) + "." + Integer.parseInt(updated.substring(6, 8), 16);
        assertTrue(texts(screen).toString(), shows(screen, shown));
        tapPositive(true);
        // After the last confirmation no dialog may remain.
        assertNull(dialog());
    }

    @Test
    public void removalTakesTheWaterHeaterOffTheCloudAndTheApp() throws Exception {
        // The id is stored in the field at once, so tearDown removes the appliance even if the
        // test fails before the removal.
        added = standIns.newAppliance("00");
        Activity screen = productInfo(standIns.waterHeater(added, app.getString(R.string.water_heater_default_nickname)));

        screen.findViewById(R.id.btnRemoveAppliance).performClick();
        awaitDialog(app.getString(R.string.popup_remove_appliance), 2000);
        tapPositive(false);

        // Removal ends with the app starting the dashboard, waited for up to 15 s.
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertNull(standIns.cloudAppliance(added));
        // The local list must drop the JID as well as the cloud record.
        assertFalse(ApplianceManager.getInstance().getAllJids().contains(added + "@localhost"));
    }
}

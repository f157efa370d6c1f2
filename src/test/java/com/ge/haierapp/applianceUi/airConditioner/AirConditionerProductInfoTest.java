/*
 * Tests the room air conditioner's product info screen end to end: the values the appliance
 * reports, a rename with its length limit and its way to the cloud, a rename rolled back after the
 * cloud refuses it, and removal. Every test reaches the screen through productInfo, which signs
 * in, taps the dashboard card and picks the drawer option. Tests that change an appliance add a
 * fresh one and keep its jid in added. tearDown ends the app, deletes that appliance if the cloud
 * still has it, and writes back the seeded name.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC_NAME;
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
 * The room air conditioner's product information: what it shows, rename, removal.
 * Needs the stand-ins (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class AirConditionerProductInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProductInfoStandIns standIns;
    /** A room air conditioner a test added to the account, or null. */
    private String added = null;

    @Before
    public void setUp() throws Exception {
        standIns = new ProductInfoStandIns();
    }

    @After
    public void tearDown() throws Exception {
        // The app ends first; the cloud calls that follow use the helper's own sign-in.
        standIns.endApp();
        // cloudAppliance is checked first because the removal and rollback tests already take the
        // appliance off the cloud.
        if (added != null && standIns.cloudAppliance(added) != null) {
            standIns.deleteFromCloud(added);
        }
        // the seed's name, which other tests look for
        standIns.setPreference("appliance." + ROOM_AC + ".name", ROOM_AC_NAME);
    }

    /**
     * cardName is the card's text: the seeded name for ROOM_AC, or the default nickname for an
     * added appliance.
     */
    private Activity productInfo(String cardName) throws Exception {
        Activity airConditioner = standIns.tapCard(standIns.dashboard(), cardName);
        standIns.pick(airConditioner, app.getString(R.string.nav_menu_item_product_info));
        return airConditioner;
    }

    @Test
    public void showsWhatTheApplianceReports() throws Exception {
        // The ERDs are set before the screen opens, so the expected values are in place when it
        // first shows; the four bytes 02000105 at 0x0100 are expected as 2.0.1.5.
        standIns.setErd(ROOM_AC, "0x0100", "02000105");
        standIns.setErd(ROOM_AC, "0x0103", "01020003");
        Activity screen = productInfo(ROOM_AC_NAME);

        // The default nickname is expected beside the card name; on failure the screen's texts are
        // the message.
        assertTrue(texts(screen).toString(), shows(screen, app.getString(R.string.air_conditioner_default_nick_name)));
        assertTrue(shows(screen, ROOM_AC_NAME));
        assertTrue(shows(screen, "AEC08LX"));        // 0x0001
        assertTrue(shows(screen, "A1B2C3D4E5F6"));   // 0x0002
        assertTrue(shows(screen, "1.2.0.3"));        // 0x0103
        assertTrue(shows(screen, "2.0.1.5"));        // 0x0100
    }

    @Test
    public void aRenameShowsAtOnceAndReachesTheCloud() throws Exception {
        Activity screen = productInfo(ROOM_AC_NAME);

        screen.findViewById(R.id.btnEditNickname).performClick();
        MaterialDialog rename = awaitDialog(app.getString(R.string.popup_edit_nickname), 2000);
        // setText gives twenty characters and the appended s makes twenty-one, one over the limit,
        // so the positive button must be disabled.
        rename.getInputEditText().setText("A name of 21 letters");
        rename.getInputEditText().append("s");
        assertFalse("more than 20 characters", rename.getActionButton(DialogAction.POSITIVE).isEnabled());
        // Three characters enable the button again for the click.
        rename.getInputEditText().setText("Den");
        rename.getActionButton(DialogAction.POSITIVE).performClick();

        // at once: the screen, the app's appliance list and the drawer
        assertTrue(shows(screen, "Den"));
        // No wait comes before these checks: the new name must appear before any cloud answer.
        assertEquals("Den", ApplianceManager.getInstance().getDisplayName(ROOM_AC + "@localhost"));
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // settle lets the drawer list bind its rows with the new name.
        settle(200);
        assertFalse(find(screen.findViewById(R.id.drawerListSubmenu), "Den").isEmpty());
        // then the cloud, as the appliance-name preference
        assertTrue(MainLooper.runUntil(() -> {
            // The checked exception is wrapped because the predicate cannot throw one; a missing
            // appliance ends the poll with a NullPointerException.
            try {
                return "Den".equals(standIns.cloudAppliance(ROOM_AC).get("nickname").getAsString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        // The name is also stored as the appliance.<jid>.name preference, the key tearDown writes
        // back.
        assertEquals("Den", standIns.preference("appliance." + ROOM_AC + ".name"));
        assertTrue(shows(screen, "Den"));
    }

    @Test
    public void aRenameTheCloudRefusesIsRolledBack() throws Exception {
        // A fresh appliance is used so the deletion below leaves the seeded one alone; it shows
        // under the default nickname.
        added = standIns.newRoomAirConditioner();
        String name = app.getString(R.string.air_conditioner_default_nick_name);
        Activity screen = productInfo(name);
        // another phone of the user takes the appliance off the account: the cloud refuses its name
        standIns.deleteFromCloud(added);

        // The cloud no longer has the appliance, so the rename that follows is refused while the
        // app still lists it.
        screen.findViewById(R.id.btnEditNickname).performClick();
        MaterialDialog rename = awaitDialog(app.getString(R.string.popup_edit_nickname), 2000);
        rename.getInputEditText().setText("Den");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // The new name shows before the refusal arrives.
        assertTrue(shows(screen, "Den"));

        // The refusal shows as the setting-wrong dialog with the US call center number filled in;
        // after it, the screen and ApplianceManager are back to the default name.
        assertTrue(MainLooper.runUntil(() -> dialog() != null, 10000));
        assertEquals(app.getString(R.string.popup_setting_wrong, app.getString(R.string.customer_call_center_number_US)),
                dialog().getContentView().getText().toString());
        assertFalse(shows(screen, "Den"));
        assertTrue(shows(screen, name));
        assertEquals(name, ApplianceManager.getInstance().getDisplayName(added + "@localhost"));
    }

    @Test
    public void removalTakesTheApplianceOffTheCloudAndTheDashboard() throws Exception {
        added = standIns.newRoomAirConditioner();
        String name = app.getString(R.string.air_conditioner_default_nick_name);
        Activity screen = productInfo(name);

        screen.findViewById(R.id.btnRemoveAppliance).performClick();
        awaitDialog(app.getString(R.string.popup_remove_appliance), 2000);
        // Confirms without settling, so the wait below is what catches the dashboard being
        // started.
        tapPositive(false);

        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK with NEW_TASK drops the removed appliance's screens from the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // By the time the dashboard intent is sent, neither the cloud nor ApplianceManager holds
        // the appliance.
        assertNull(standIns.cloudAppliance(added));
        assertFalse(ApplianceManager.getInstance().getAllJids().contains(added + "@localhost"));

        // The restarted dashboard keeps the seeded card and no longer shows the default-named one
        // that was removed.
        Activity dashboard = standIns.start(next);
        assertFalse(find(dashboard.findViewById(R.id.listCardAppliance), ROOM_AC_NAME).isEmpty());
        assertTrue(find(dashboard.findViewById(R.id.listCardAppliance), name).isEmpty());
    }
}

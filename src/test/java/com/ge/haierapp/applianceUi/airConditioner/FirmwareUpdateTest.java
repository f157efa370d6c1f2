package com.ge.haierapp.applianceUi.airConditioner;

import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC_NAME;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.awaitDialog;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.dialog;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.settle;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.shows;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.tapPositive;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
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
 * Software updates of the room air conditioner, offered by the appliance stand-in, which
 * finishes a started update two seconds later (stubs/appliances). Needs the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProductInfoStandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new ProductInfoStandIns();
        standIns.setErd(ROOM_AC, "0x0101", "00");
        standIns.setErd(ROOM_AC, "0x0104", "00");
        standIns.setErd(ROOM_AC, "0x0100", "02000105");
        standIns.setErd(ROOM_AC, "0x0103", "01020003");
    }

    @After
    public void tearDown() throws Exception {
        // The app is ended before the offer registers go back to 00, so no open screen sees the
        // reset.
        standIns.endApp();
        standIns.setErd(ROOM_AC, "0x0101", "00");
        standIns.setErd(ROOM_AC, "0x0104", "00");
    }

    /**
     * Switches the air conditioner's activity to its product info page through the menu and hands
     * back the same activity, since the tests go on to find the page's views in it.
     */
    private Activity productInfo(Activity airConditioner) throws Exception {
        standIns.pick(airConditioner, app.getString(R.string.nav_menu_item_product_info));
        return airConditioner;
    }

    /**
     * The body text of a dialog, compared against string resources rather than literals.
     */
    private static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    @Test
    public void anOfferedUpdateIsTakenThroughToDone() throws Exception {
        Activity screen = productInfo(standIns.tapCard(standIns.dashboard(), ROOM_AC_NAME));

        // nothing offered yet: the check says so
        screen.findViewById(R.id.btnSoftwareUpdate).performClick();
        // With 0x0101 at 00 the user's check answers popup_no_update, which is confirmed away
        // before any offer is raised.
        awaitDialog(app.getString(R.string.popup_no_update), 3000);
        tapPositive(true);

        // Raising 0x0101 to 01 while product info shows brings the offer without another check.
        standIns.setErd(ROOM_AC, "0x0101", "01");
        MaterialDialog offer = awaitDialog(app.getString(R.string.popup_available), 5000);
        assertEquals(app.getString(R.string.popup_available_contents), content(offer));
        assertEquals(app.getString(R.string.popup_button_later), offer.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // The offer's negative button is the postponing one, so the positive one here starts the
        // update.
        tapPositive(false);

        awaitDialog(app.getString(R.string.popup_updating), 3000);
        assertEquals(app.getString(R.string.popup_acm_updating_contents), content(dialog()));
        awaitDialog(app.getString(R.string.popup_done), 10000);
        assertEquals("02000106", standIns.erd(ROOM_AC, "0x0100"));
        assertEquals("04", standIns.erd(ROOM_AC, "0x0101"));
        // On failure the message lists every text the screen holds.
        assertTrue(texts(screen).toString(), shows(screen, "2.0.1.6"));
        tapPositive(true);
        assertNull(dialog());
        // ApplianceManager keys this status by the full JID, ROOM_AC plus "@localhost", and it is
        // empty once the done dialog is confirmed.
        assertEquals("", ApplianceManager.getInstance().getAcmStatusFor(ROOM_AC + "@localhost"));
    }

    @Test
    public void laterPostponesAnOfferUntilTheUserChecks() throws Exception {
        // Stays on the control page, not product info, so the offer reaches a screen where the
        // user did not ask for it.
        Activity screen = standIns.tapCard(standIns.dashboard(), ROOM_AC_NAME);

        // offered while the control screen shows
        standIns.setErd(ROOM_AC, "0x0104", "01");
        MaterialDialog offer = awaitDialog(app.getString(R.string.popup_available), 5000);
        assertEquals(app.getString(R.string.popup_available_appliance_contents), content(offer));
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        // Lets the Later click finish before checking that no dialog remains.
        settle(300);
        assertNull(dialog());

        // later news of the appliance does not bring it back
        standIns.setErd(ROOM_AC, "0x7a02", "4b");
        // Two seconds of other register news without the offer coming back.
        settle(2000);
        assertNull(dialog());

        // a check the user asks for does
        productInfo(screen).findViewById(R.id.btnSoftwareUpdate).performClick();
        offer = awaitDialog(app.getString(R.string.popup_available), 3000);
        assertEquals(app.getString(R.string.popup_available_appliance_contents), content(offer));
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("01", standIns.erd(ROOM_AC, "0x0104"));
    }

    @Test
    public void aFailedUpdateShowsItsError() throws Exception {
        Activity screen = productInfo(standIns.tapCard(standIns.dashboard(), ROOM_AC_NAME));
        standIns.setErd(ROOM_AC, "0x0104", "01");
        // Gives the app a second to receive 01 on 0x0104 before the check is pressed.
        settle(1000);
        screen.findViewById(R.id.btnSoftwareUpdate).performClick();
        awaitDialog(app.getString(R.string.popup_available), 3000);
        tapPositive(false);
        awaitDialog(app.getString(R.string.popup_updating), 3000);
        assertEquals(app.getString(R.string.popup_app_updating_contents), content(dialog()));

        // the appliance cannot fetch the new software
        assertTrue(MainLooper.runUntil(() -> {
            try {
                return "03".equals(standIns.erd(ROOM_AC, "0x0104"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 3000));
        standIns.setErd(ROOM_AC, "0x0104", "05");
        MaterialDialog error = awaitDialog(app.getString(R.string.popup_fail), 5000);
        assertEquals(app.getString(R.string.popup_fail_contents), content(error));
        // The failed update leaves the shown version at 1.2.0.3.
        assertTrue(shows(screen, "1.2.0.3"));
        tapPositive(true);
        assertNull(dialog());
        // As with the acm status, the app status for the full JID is empty once the error is
        // confirmed.
        assertEquals("", ApplianceManager.getInstance().getAppStatusFor(ROOM_AC + "@localhost"));
    }

    @Test
    public void aCheckEndsWhenTheUserLeavesProductInfo() throws Exception {
        Activity screen = productInfo(standIns.tapCard(standIns.dashboard(), ROOM_AC_NAME));
        screen.findViewById(R.id.btnSoftwareUpdate).performClick();
        awaitDialog(app.getString(R.string.popup_no_update), 3000);
        tapPositive(true);
        standIns.pick(screen, app.getString(R.string.nav_menu_item_notification));

        // an offer now is for the screens that look for it, not for the closed product info
        standIns.setErd(ROOM_AC, "0x0101", "01");
        settle(2000);
        assertNull(dialog());
        standIns.pick(screen, app.getString(R.string.nav_menu_item_monitor_control));
        // The control page picks the pending offer up; Later closes it so no dialog is left for
        // tearDown.
        awaitDialog(app.getString(R.string.popup_available), 5000).getActionButton(DialogAction.NEGATIVE).performClick();
    }
}

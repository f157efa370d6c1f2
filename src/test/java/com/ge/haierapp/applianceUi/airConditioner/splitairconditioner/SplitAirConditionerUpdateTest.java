/*
 * Checks under Robolectric that a split air conditioner update which cannot be postponed offers no
 * visible way to decline, and that applying it runs through the updating and done dialogs and
 * raises the version ERD 0x0100 by one. setUp and tearDown both write "00" to ERD 0x0101, so no
 * test starts or ends with an offer pending. tearDown ends the app before that reset.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC_NAME;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.awaitDialog;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.dialog;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.tapPositive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ProductInfoStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Wi-Fi module update that cannot be postponed (0x0101 "02"), offered on the split air
 * conditioner's control screen. Needs the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitAirConditionerUpdateTest {

    /**
     * The jid used for every ERD read and write in this test.
     */
    private static final String SPLIT_AC = "b1b2c3d4e5f7_u1001";

    private final Application app = RuntimeEnvironment.getApplication();
    private ProductInfoStandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new ProductInfoStandIns();
        standIns.setErd(SPLIT_AC, "0x0101", "00");
    }

    @After
    public void tearDown() throws Exception {
        standIns.endApp();
        standIns.setErd(SPLIT_AC, "0x0101", "00");
    }

    @Test
    public void anUpdateThatCannotWaitOffersOnlyApply() throws Exception {
        // Read before the update so that the expected new version can be derived from it.
        String version = standIns.erd(SPLIT_AC, "0x0100");
        // The app is brought to the appliance screen first, so the later ERD write meets an open
        // screen.
        standIns.switchTo(standIns.tapCard(standIns.dashboard(), ROOM_AC_NAME), "Bedroom");

        standIns.setErd(SPLIT_AC, "0x0101", "02");
        MaterialDialog offer = awaitDialog(app.getString(R.string.popup_available), 5000);
        // A missing negative button and a hidden one both count as no way to postpone.
        assertTrue(offer.getActionButton(DialogAction.NEGATIVE) == null
                || offer.getActionButton(DialogAction.NEGATIVE).getVisibility() != View.VISIBLE);
        tapPositive(false);
        awaitDialog(app.getString(R.string.popup_updating), 3000);
        // The longest wait of the flow, because the done dialog only follows the whole update.
        awaitDialog(app.getString(R.string.popup_done), 10000);
        // The version is parsed as hex, increased by one and formatted back to eight zero-padded
        // hex digits, e.g. "0000000a" becomes 10, then 11, then "0000000b".
        assertEquals(String.format("%08x", Long.parseLong(version, 16) + 1), standIns.erd(SPLIT_AC, "0x0100"));
        tapPositive(true);
        // Confirming the done dialog must leave no dialog behind.
        assertNull(dialog());
    }
}

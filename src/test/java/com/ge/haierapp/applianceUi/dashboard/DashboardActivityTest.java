/*
 * Runs DashboardActivity under Robolectric, signed in through SignedInDashboard and against the
 * services that stubs/start.sh starts. The tests check the cards, their reaction to ERD writes and
 * presence changes, the screens a tap or the menu opens, the location permission flow, pushed
 * messages, and how the XMPP connection follows the app's lifecycle and the network. A test that
 * changes an appliance restores it in a finally block, so that the other tests see the seeded
 * values. After every test, end() runs whether the test passed or failed.
 */
package com.ge.haierapp.applianceUi.dashboard;

import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.ROOM_AC;
import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.SPLIT_AC;
import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.await;
import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.card;
import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.cardText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerMainActivity;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;
import com.ge.haierapp.commissioning.CommissioningCheckModelNumberActivity;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.settings.SettingsMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The dashboard of the seed's user, started signed in, against the stand-ins (bash
 * stubs/start.sh): the cloud's appliance list and the appliances on the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The XMPP singleton, read only to check whether the connection is up.
     */
    private final XmppManager xmpp = XmppManager.getInstance();

    @After
    public void end() {
        SignedInDashboard.end();
    }

    @Test
    public void theCardsShowTheAppliancesAndGoOfflineWithThem() throws Exception {
        DashboardActivity dashboard = SignedInDashboard.start().get();

        // one card each for the room and the split air conditioner; the water heater has none
        assertEquals(2, ((RecyclerView) dashboard.findViewById(R.id.listCardAppliance)).getAdapter().getItemCount());
        // Each expected string lists the card's texts in order, one per line.
        assertEquals("Living Room\nRoom temperature\n74 °F\nMode\nCool\nFan\nAuto", cardText(dashboard, "Living Room"));
        assertEquals("Bedroom\nRoom temperature\n72 °F\nMode\nCool\nFan\nAuto", cardText(dashboard, "Bedroom"));

        // Restored in the finally block even if an assertion fails, so later tests find the unit
        // online.
        SignedInDashboard.setOnline(SPLIT_AC, false);
        try {
            // Presence reaches the card asynchronously, so the test waits rather than asserting at
            // once.
            await("the split air conditioner's card offline", () -> cardText(dashboard, "Bedroom").equals("Bedroom\nOffline"));
            assertEquals("Living Room\nRoom temperature\n74 °F\nMode\nCool\nFan\nAuto", cardText(dashboard, "Living Room"));

            // an offline appliance's screen opens at once, told that it is offline
            card(dashboard, "Bedroom").performClick();
            // Read without waiting, since the click queues the start right away for an offline
            // unit.
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(SplitAirConditionerMainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(SPLIT_AC, opened.getStringExtra("SelectedJid"));
            // The presence extra tells the opened screen that the unit is offline.
            assertEquals("unavailable", opened.getStringExtra("SelectedPresence"));
        } finally {
            SignedInDashboard.setOnline(SPLIT_AC, true);
        }
        // Once the unit is back, its card must show its values again without the screen being
        // reopened.
        await("the split air conditioner's values back",
                () -> cardText(dashboard, "Bedroom").equals("Bedroom\nRoom temperature\n72 °F\nMode\nCool\nFan\nAuto"));
    }

    @Test
    public void aChangeAtTheApplianceRedrawsItsCard() throws Exception {
        DashboardActivity dashboard = SignedInDashboard.start().get();
        try {
            // Writing 0x7a01 as "01" changes only the Mode line, here to the fan-only text.
            SignedInDashboard.setErd(ROOM_AC, "0x7a01", "01");
            await("the new mode", () -> cardText(dashboard, "Living Room").equals("Living Room\nRoom temperature\n74 °F\nMode\n"
                    + app.getString(R.string.air_conditioner_fan_mode_fan_only) + "\nFan\nAuto"));

            // a demand-response event adds its row
            SignedInDashboard.setErd(ROOM_AC, "0xd006", "01");
            await("the demand-response row", () -> cardText(dashboard, "Living Room")
                    .endsWith("\nFan\nAuto\n" + app.getString(R.string.wac_demand_response)));

            // switched off: the card says so, and nothing else
            SignedInDashboard.setErd(ROOM_AC, "0x7a0f", "00");
            await("the card of a switched-off appliance",
                    () -> cardText(dashboard, "Living Room").equals("Living Room\n" + app.getString(R.string.dashboard_status_off)));
            // A change at one appliance must leave the other card as it was.
            assertEquals("Bedroom\nRoom temperature\n72 °F\nMode\nCool\nFan\nAuto", cardText(dashboard, "Bedroom"));
        } finally {
            // Puts the three ERDs back to the values the other tests expect.
            SignedInDashboard.setErd(ROOM_AC, "0x7a0f", "01");
            SignedInDashboard.setErd(ROOM_AC, "0xd006", "00");
            SignedInDashboard.setErd(ROOM_AC, "0x7a01", "00");
        }
    }

    @Test
    public void aTapOnACardOpensTheAppliancesScreen() throws Exception {
        DashboardActivity dashboard = SignedInDashboard.start().get();

        card(dashboard, "Living Room").performClick();
        // only once the appliance's values and the cloud's model check are in
        await("the appliance's screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AirConditionerMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ROOM_AC, opened.getStringExtra("SelectedJid"));
        // An appliance reached through the roster opens with presence "available".
        assertEquals("available", opened.getStringExtra("SelectedPresence"));
    }

    @Test
    public void aModelTheCloudDoesNotKnowAsksForTheModelNumber() throws Exception {
        ActivityController<DashboardActivity> controller = SignedInDashboard.start();
        DashboardActivity dashboard = controller.get();
        try {
            // "%-64s" left-justifies the hex text in 64 characters, and the spaces then become
            // '0'. The 14 characters shown are therefore followed by 50 zeros.
            SignedInDashboard.setErd(ROOM_AC, "0x0001", String.format("%-64s", "06414543393958").replace(' ', '0')); // "AEC99X"
            // the person leaves the dashboard and comes back: it asks the appliances for their values
            controller.pause().stop();
            controller.start().resume();
            // Waits until the app's ApplianceManager reports the new serial number, so the tap
            // below sees it.
            await("the appliance's new model in the app", () -> ApplianceManager.getInstance().getSerialNumberFor(ROOM_AC).equals("AEC99X"));

            card(dashboard, "Living Room").performClick();
            await("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
            Intent opened = shadowOf(app).getNextStartedActivity();
            // A model the cloud does not know routes through the model-number check. The intended
            // screen travels along in the DestinationActivity extra.
            assertEquals(CommissioningCheckModelNumberActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(ROOM_AC, opened.getStringExtra("SelectedJid"));
            assertEquals(AirConditionerMainActivity.class.getName(), opened.getStringExtra("DestinationActivity"));
        } finally {
            // Restores the seeded value, padded the same way.
            SignedInDashboard.setErd(ROOM_AC, "0x0001", String.format("%-64s", "0741454330384c58").replace(' ', '0')); // "AEC08LX"
        }
    }

    @Test
    public void thePlusOpensTheAddApplianceFlowOnceLocationIsAllowed() throws Exception {
        DashboardActivity dashboard = SignedInDashboard.start().get();

        dashboard.findViewById(R.id.addCardAppliance).performClick();
        // Idling the main looper lets the click's dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog rationale = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_location_reason), ((TextView) rationale.findViewById(R.id.md_content)).getText().toString());
        rationale.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the phone asks, and the person allows
        String[] asked = shadowOf(dashboard).getLastRequestedPermission().requestedPermissions;
        int requestCode = shadowOf(dashboard).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(asked);
        // The results array holds two grants, one for each of the two permissions passed here.
        dashboard.onRequestPermissionsResult(requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(CommissioningSelectApplianceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuOpensTheSettings() throws Exception {
        DashboardActivity dashboard = SignedInDashboard.start().get();
        // Idles first, so that work the start left pending has run before the toolbar's action is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // the toolbar's action
        dashboard.findViewById(R.id.action_settings).performClick();

        assertEquals(SettingsMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushedMessageShowsItsDialog() throws Exception {
        SignedInDashboard.start();

        // A broadcast with action "NotificationData" and a "Message" extra. The idle delivers it
        // before the dialog is read.
        app.sendBroadcast(new Intent("NotificationData").putExtra("Message", "Clean the filter."));
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Clean the filter.", ((TextView) dialog.findViewById(R.id.md_content)).getText().toString());
        // The positive button must dismiss the message's dialog.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theChatConnectionFollowsTheAppAndTheNetwork() throws Exception {
        ActivityController<DashboardActivity> controller = SignedInDashboard.start();
        DashboardActivity dashboard = controller.get();
        assertTrue(xmpp.isConnected());

        // to the background and back
        controller.pause().stop();
        // Advances the main looper's clock by 600 ms, so work posted with a delay after stop can
        // run before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await("the disconnect in the background", () -> !xmpp.isConnected());
        controller.start().resume();
        await("the connection in the foreground", () -> xmpp.isConnected());
        // After reconnecting, the cards must fill with values again.
        await("the values", () -> cardText(dashboard, "Living Room").contains("°F"));

        // the network goes away and comes back
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus a connectivity broadcast must show the connectivity dialog and
        // drop the connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog connectivityDialog = ShadowDialog.getLatestDialog();
        assertTrue(connectivityDialog.isShowing());
        assertEquals(app.getString(R.string.popup_connectivity), ((TextView) connectivityDialog.findViewById(R.id.md_title)).getText().toString());
        await("the disconnect without network", () -> !xmpp.isConnected());

        // A connected Wi-Fi network and a second broadcast must reconnect and close the same
        // dialog.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the connection with the network back", () -> xmpp.isConnected());
        assertFalse(connectivityDialog.isShowing());
        // The split unit's card also gets its values back after the network returns.
        await("the values", () -> cardText(dashboard, "Bedroom").contains("°F"));
    }
}

/*
 * Walks the split air conditioner commissioning flow step by step in Robolectric against the
 * running cloud, chat server and module services, using the StandIns helpers to press buttons,
 * answer steps and move the phone between Wi-Fi networks. Each test builds its own flow and shares
 * only the module URL system property with HttpsAsyncSocket. Some tests point that property at a
 * dead port, and tearDown always puts it back. Timed waits in the app are crossed by advancing the
 * main looper's clock with pass, while network answers are awaited in real time. The full test
 * goes from the dashboard's add button to the new appliance's card.
 */
package com.ge.haierapp.commissioning;

import static com.ge.haierapp.commissioning.StandIns.await;
import static com.ge.haierapp.commissioning.StandIns.awaitStep;
import static com.ge.haierapp.commissioning.StandIns.chooseHomeNetwork;
import static com.ge.haierapp.commissioning.StandIns.click;
import static com.ge.haierapp.commissioning.StandIns.enterApPassword;
import static com.ge.haierapp.commissioning.StandIns.next;
import static com.ge.haierapp.commissioning.StandIns.nextStarted;
import static com.ge.haierapp.commissioning.StandIns.pass;
import static com.ge.haierapp.commissioning.StandIns.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.ge.commonframework.https.HttpsAsyncSocket;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardAdapter;
import com.ge.haierapp.commissioning.fragments.ApPasswordFragment;
import com.ge.haierapp.commissioning.fragments.ApplianceInfoFragment;
import com.ge.haierapp.commissioning.fragments.ConnectedFragment;
import com.ge.haierapp.commissioning.fragments.ConnectionFailedFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkListFragment;
import com.ge.haierapp.commissioning.fragments.SplitAcSetupFragment;
import com.ge.haierapp.commissioning.fragments.WrongPasswordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Adding a split air conditioner (CommissioningComfortSplitMainActivity) against the stand-ins:
 * the cloud, the chat server with the appliance stand-ins and the split air conditioner's Wi-Fi
 * module (stubs/module).
 */
@RunWith(RobolectricTestRunner.class)
public class CommissioningComfortSplitMainActivityTest {

    /**
     * Read once when the test object is built, before any test changes the property, so tearDown
     * can restore the value a test redirected.
     */
    private final String moduleUrl = StandIns.moduleUrl();
    private StandIns standIns;
    private ActivityController<CommissioningComfortSplitMainActivity> controller;
    private CommissioningComfortSplitMainActivity flow;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        standIns.signIn();
        standIns.joinWifi(StandIns.HOME_SSID);
        // Points HttpsAsyncSocket at the split module in case a previous test left another URL.
        System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, moduleUrl);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the flow first so nothing it left scheduled runs while the shared state below is
        // reset.
        StandIns.close(controller);
        System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, moduleUrl);
        // XmppManager is process-wide, so its connection would otherwise carry into the next test.
        XmppManager.getInstance().disconnect();
        // Removes the appliance a test may have added, so the next test finds only the seed's
        // appliances; a no-op on the cloud side when nothing was added.
        standIns.removeAppliance(StandIns.SPLIT_MODULE_MAC);
    }

    /** From the type list to the step that asks for the module's access point password. */
    private void startToApPassword(CommissioningSelectApplianceActivity select) throws Exception {
        // Picking ComfortSplitAC on the type list must start this flow; the started intent is then
        // used to build it.
        Intent started = StandIns.chooseType(select, CommissioningSelectApplianceActivity.ApplianceType.ComfortSplitAC);
        assertEquals(CommissioningComfortSplitMainActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(CommissioningComfortSplitMainActivity.class, started).setup();
        flow = controller.get();

        standIns.passWelcome(flow);
        // The flow shows three SplitAcSetupFragment steps in a row, each passed with Next.
        for (int setupStep = 0; setupStep < 3; setupStep++) {
            awaitStep(flow, SplitAcSetupFragment.class);
            click(next(flow));
        }
        awaitStep(flow, ApplianceInfoFragment.class);
        click(next(flow));
        awaitStep(flow, ApPasswordFragment.class);
    }

    private void startToApPassword() throws Exception {
        startToApPassword(Robolectric.setupActivity(CommissioningSelectApplianceActivity.class));
    }

    /** Types the password, waits while the app gathers the module's information, joins the module. */
    private void enterApPasswordAndJoinModule(String password) throws Exception {
        enterApPassword(flow, password);
        // Advances the looper clock by 11 seconds so the app's timed wait for the module's
        // information runs out without real waiting.
        pass(Duration.ofSeconds(11));
        standIns.joinModule(flow, StandIns.SPLIT_MODULE_SSID);
    }

    @Test
    public void splitAirConditionerIsAddedAndShowsOnTheDashboard() throws Exception {
        // The location permissions are granted before the dashboard is built, so the dashboard can
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        click(dashboard.get().findViewById(R.id.addCardAppliance));
        Intent add = nextStarted(dashboard.get());
        assertEquals(CommissioningSelectApplianceActivity.class.getName(), add.getComponent().getClassName());
        // The dashboard is paused and stopped as it would be with the add flow on top; it is
        // resumed later with the intent that brings the user back.
        dashboard.pause().stop();

        startToApPassword(Robolectric.buildActivity(CommissioningSelectApplianceActivity.class, add).setup().get());
        enterApPasswordAndJoinModule(StandIns.SPLIT_MODULE_PASSWORD);
        chooseHomeNetwork(flow);
        standIns.awaitOnline(flow);
        // Progress 10 means the app has the appliance's values; awaitOnline also accepts 9, so
        // this waits for the later state.
        await("the appliance's values", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flow.getConnectionProgress() == 10;
            }
        });
        // Four more seconds on the looper clock before the connected step appears.
        pass(Duration.ofSeconds(4));
        awaitStep(flow, ConnectedFragment.class);
        String appliances = standIns.applianceList();
        // Passing the whole list as the message shows what the cloud held when the id is missing.
        assertTrue(appliances, appliances.contains("\"applianceId\":\"" + StandIns.SPLIT_MODULE_MAC + "\""));

        click(next(flow));
        Intent back = nextStarted(flow);
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        // Delivers the flow's intent to the stopped dashboard and brings it back to the front, as
        // the system does for a running activity.
        dashboard.newIntent(back).restart().start().resume();
        final DashboardAdapter cards = (DashboardAdapter) ((RecyclerView) dashboard.get().findViewById(R.id.listCardAppliance)).getAdapter();
        await("the new appliance's card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < cards.getItemCount(); i++) {
                    // Compares in upper case and by prefix, so a card whose id differs in case or
                    // carries a suffix still matches the module's MAC.
                    if (cards.getItem(i).applianceId.toUpperCase().startsWith(StandIns.SPLIT_MODULE_MAC)) {
                        return true;
                    }
                }
                return false;
            }
        });
        StandIns.close(dashboard);
    }

    @Test
    public void wrongApPasswordShowsTheWrongPasswordStep() throws Exception {
        startToApPassword();
        // The water heater module's password, which the split module does not take.
        enterApPasswordAndJoinModule("BCDFGHJL");

        awaitStep(flow, WrongPasswordFragment.class);
        click(next(flow));
        awaitStep(flow, ApPasswordFragment.class);
    }

    @Test
    public void moduleThatStopsAnsweringShowsTheConnectionFailedStep() throws Exception {
        startToApPassword();
        enterApPasswordAndJoinModule(StandIns.SPLIT_MODULE_PASSWORD);
        awaitStep(flow, HomeNetworkListFragment.class);
        // Binds a free port and releases it when the try block ends, so the module URL then points
        // at a port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, "https://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // With the module unreachable, sending the home network's settings fails and the flow
        // moves to the failed step.
        chooseHomeNetwork(flow);

        awaitStep(flow, ConnectionFailedFragment.class);
    }

    /**
     * The module cannot join the home network with a wrong passphrase, so the appliance never
     * comes online: the app gives up after waiting three minutes on the chat server (a real-time
     * timer, so this test takes that long).
     */
    @Test
    public void applianceThatNeverComesOnlineShowsTheConnectionFailedStep() throws Exception {
        startToApPassword();
        enterApPasswordAndJoinModule(StandIns.SPLIT_MODULE_PASSWORD);
        // A wrong passphrase; the module still takes it, so the failure shows only later, when the
        // appliance never comes online.
        chooseHomeNetwork(flow, "not the passphrase");
        await("the token sent to the module", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flow.getConnectionProgress() >= 6;
            }
        });
        // As in awaitOnline, the phone goes back to the home network and the looper clock skips
        // the app's 80 seconds.
        standIns.joinWifi(StandIns.HOME_SSID);
        pass(Duration.ofSeconds(81));
        // The app's three-minute wait runs on real time, so the loop allows 200 real seconds,
        // advancing the looper clock and sleeping 500 ms each turn until progress reaches 12, the
        // failure state.
        long end = System.currentTimeMillis() + 200000;
        while (flow.getConnectionProgress() != 12 && System.currentTimeMillis() < end) {
            pass(Duration.ofMillis(500));
            Thread.sleep(500);
        }
        assertEquals(12, flow.getConnectionProgress());
        // Four seconds on the looper clock before the failed step appears.
        pass(Duration.ofSeconds(4));
        awaitStep(flow, ConnectionFailedFragment.class);
    }

    @Test
    public void apPasswordIsEightOfTheLabelsConsonants() throws Exception {
        // Built without an intent and sent straight to step 7, where the password step appears, to
        // test only the input rules.
        controller = Robolectric.buildActivity(CommissioningComfortSplitMainActivity.class).setup();
        flow = controller.get();
        flow.showStep(7, true);
        awaitStep(flow, ApPasswordFragment.class);
        EditText input = (EditText) step(flow).getView().findViewById(R.id.commissioning_ap_password_input);

        input.setText("BCDFGHJ");
        // Next stays disabled for fewer than eight letters, a vowel or a digit.
        assertFalse("seven letters", next(flow).isEnabled());
        input.setText("BCDAGHJK");
        assertFalse("a vowel", next(flow).isEnabled());
        input.setText("BCDFGHJ1");
        assertFalse("a digit", next(flow).isEnabled());
        input.setText("bcdfghjkl");
        // Typed letters are turned to upper case and cut at eight, and the result passes the
        // rules.
        assertEquals("typed in lower case, cut at eight", "BCDFGHJK", input.getText().toString());
        assertTrue(next(flow).isEnabled());
    }
}

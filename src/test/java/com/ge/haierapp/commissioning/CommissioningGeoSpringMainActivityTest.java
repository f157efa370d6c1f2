/*
 * Drives the water heater commissioning flow in Robolectric through the StandIns helpers, against
 * the cloud, the chat server and the water heater's module. setUp points HttpsAsyncSocket's module
 * URL at the water heater module and walks to the flow's first step, and tearDown restores the
 * URL, disconnects the shared XMPP manager and removes the added appliance. The tests cover
 * joining the home network, the model number check against the cloud, and a module that accepts
 * connections but never answers.
 */
package com.ge.haierapp.commissioning;

import static com.ge.haierapp.commissioning.StandIns.await;
import static com.ge.haierapp.commissioning.StandIns.awaitStep;
import static com.ge.haierapp.commissioning.StandIns.chooseHomeNetwork;
import static com.ge.haierapp.commissioning.StandIns.click;
import static com.ge.haierapp.commissioning.StandIns.enterApPassword;
import static com.ge.haierapp.commissioning.StandIns.next;
import static com.ge.haierapp.commissioning.StandIns.pass;
import static com.ge.haierapp.commissioning.StandIns.step;
import static com.ge.haierapp.commissioning.StandIns.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.https.HttpsAsyncSocket;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.commissioning.geospringFragments.ApPasswordFragment;
import com.ge.haierapp.commissioning.geospringFragments.ComfortStep2Fragment;
import com.ge.haierapp.commissioning.geospringFragments.GeoSpringStep2Fragment;
import com.ge.haierapp.commissioning.geospringFragments.LedFlashingFragment;
import com.ge.haierapp.commissioning.geospringFragments.ModelNumberFragment;
import com.ge.haierapp.commissioning.geospringFragments.WaterHeaterStep1Fragment;
import com.ge.haierapp.commissioning.geospringFragments.WelcomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Adding a water heater (CommissioningGeoSpringMainActivity) against the stand-ins: the cloud, the
 * chat server with the appliance stand-ins and the water heater's Wi-Fi module (stubs/module).
 */
@RunWith(RobolectricTestRunner.class)
public class CommissioningGeoSpringMainActivityTest {

    /**
     * Saved before setUp redirects the property, so tearDown can restore it.
     */
    private final String moduleUrl = StandIns.moduleUrl();
    private StandIns standIns;
    private ActivityController<CommissioningGeoSpringMainActivity> controller;
    private CommissioningGeoSpringMainActivity flow;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        standIns.signIn();
        standIns.joinWifi(StandIns.HOME_SSID);
        // Set before the flow is built, so every request the flow makes reaches the water heater
        // module.
        System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, StandIns.waterHeaterModuleUrl());
        Intent started = StandIns.chooseType(Robolectric.setupActivity(CommissioningSelectApplianceActivity.class),
                CommissioningSelectApplianceActivity.ApplianceType.GeoSpring);
        assertEquals(CommissioningGeoSpringMainActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(CommissioningGeoSpringMainActivity.class, started).setup();
        flow = controller.get();
        // passWelcome answers the common welcome step; this flow's own WelcomeFragment, a
        // different class, must follow it.
        standIns.passWelcome(flow);
        awaitStep(flow, WelcomeFragment.class);
    }

    @After
    public void tearDown() throws Exception {
        StandIns.close(controller);
        System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, moduleUrl);
        XmppManager.getInstance().disconnect();
        standIns.removeAppliance(StandIns.WATER_HEATER_MODULE_MAC);
    }

    /** From the question whether a module is fitted to the step that asks to join its network. */
    private void startToModuleNetwork() throws Exception {
        // Passes this flow's welcome, water heater and step-two screens, types the module
        // password, and leaves the LED step for the join-network step.
        click(next(flow));
        awaitStep(flow, WaterHeaterStep1Fragment.class);
        click(next(flow));
        awaitStep(flow, GeoSpringStep2Fragment.class);
        click(next(flow));
        awaitStep(flow, ApPasswordFragment.class);
        enterApPassword(flow, StandIns.WATER_HEATER_MODULE_PASSWORD);
        awaitStep(flow, LedFlashingFragment.class);
        click(next(flow));
    }

    /**
     * Up to the water heater online on the chat server with its values asked for. What follows
     * depends on the appliance types the app takes (HaierAppApplication's filters).
     */
    @Test
    public void waterHeaterJoinsTheHomeNetworkAndComesOnline() throws Exception {
        startToModuleNetwork();
        // From here on the steps match the split flow, so the shared StandIns helpers drive them.
        standIns.joinModule(flow, StandIns.WATER_HEATER_MODULE_SSID);
        chooseHomeNetwork(flow);
        standIns.awaitOnline(flow);

        String appliances = standIns.applianceList();
        // The module's MAC appears as the appliance id once the cloud holds the new appliance.
        assertTrue(appliances, appliances.contains("\"applianceId\":\"" + StandIns.WATER_HEATER_MODULE_MAC + "\""));
    }

    private void checkModel(String modelNumber) throws Exception {
        // Tapping the content text of the shown step opens the model number step.
        click(step(flow).getView().findViewById(R.id.commissioning_text_content));
        awaitStep(flow, ModelNumberFragment.class);
        // The model number field shares the password field's id, so the password helper types it.
        enterApPassword(flow, modelNumber);
        awaitStep(flow, ComfortStep2Fragment.class);
    }

    @Test
    public void supportedModelIsConfirmed() throws Exception {
        checkModel("GEH50DFEJ");
        // The flow tells the two answers apart only by the title of the step that follows.
        assertEquals(flow.getString(R.string.commissioning_model_check_yes_title), title(flow));
    }

    @Test
    public void unsupportedModelIsRefused() throws Exception {
        checkModel("GEH99XXXX");
        // A refused model shows this title on the same step type.
        assertEquals(flow.getString(R.string.popup_drawer_remote_enable_title), title(flow));
    }

    @Test
    public void moduleThatNeverAnswersShowsTheModuleErrorAfterAMinute() throws Exception {
        // Filled by the accepting thread; every socket is kept open until the finally block, so
        // the module's connections stay up without an answer.
        final List<Socket> held = new ArrayList<>();
        // Accepts connections but never writes, so the app's request waits for its timeout instead
        // of failing at once.
        try (final ServerSocket silent = new ServerSocket(0)) {
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // accept blocks until a connection arrives and throws once the server
                            // socket is closed, which ends the loop.
                            held.add(silent.accept());
                        }
                    } catch (Exception e) {
                        // closed at the end of the test
                    }
                }
            });
            acceptor.start();
            System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, "https://127.0.0.1:" + silent.getLocalPort() + "/");
            startToModuleNetwork();
            standIns.joinModule(flow, StandIns.WATER_HEATER_MODULE_SSID);
            // Waits in real time until the app has connected, so the timeout is running before the
            // looper clock is advanced.
            await("the request to the module", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !held.isEmpty();
                }
            });
            // Sixty-one seconds on the looper clock, one more than the minute the app waits for
            // the module.
            pass(Duration.ofSeconds(61));

            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing());
            // The dialog text is the module error message with the call center number filled in.
            assertEquals(String.format(flow.getString(R.string.popup_oops_wifi_module),
                    flow.getString(R.string.customer_call_center_number_US)),
                    ((MaterialDialog) error).getContentView().getText().toString());
            // The connection never got past its start, so progress is still 0.
            assertEquals(0, flow.getConnectionProgress());
        } finally {
            // Closed in the finally block even when an assertion fails; try-with-resources then
            // closes the server socket, which stops the accepting thread.
            for (Socket socket : held) {
                socket.close();
            }
        }
    }
}

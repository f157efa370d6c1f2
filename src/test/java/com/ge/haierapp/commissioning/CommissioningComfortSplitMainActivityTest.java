package com.ge.haierapp.commissioning;

import static com.ge.haierapp.commissioning.StandIns.await;
import static com.ge.haierapp.commissioning.StandIns.awaitStep;
import static com.ge.haierapp.commissioning.StandIns.click;
import static com.ge.haierapp.commissioning.StandIns.next;
import static com.ge.haierapp.commissioning.StandIns.nextStarted;
import static com.ge.haierapp.commissioning.StandIns.pass;
import static com.ge.haierapp.commissioning.StandIns.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ge.commonframework.https.HttpsAsyncSocket;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.commissioning.fragments.ApPasswordFragment;
import com.ge.haierapp.commissioning.fragments.ApplianceInfoFragment;
import com.ge.haierapp.commissioning.fragments.ConnectedFragment;
import com.ge.haierapp.commissioning.fragments.ConnectingFragment;
import com.ge.haierapp.commissioning.fragments.ConnectionFailedFragment;
import com.ge.haierapp.commissioning.fragments.GeNetworkFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkListFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkPasswordFragment;
import com.ge.haierapp.commissioning.fragments.SplitAcSetupFragment;
import com.ge.haierapp.commissioning.fragments.WelcomeFragment;
import com.ge.haierapp.commissioning.fragments.WrongPasswordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    private StandIns standIns;
    private CommissioningComfortSplitMainActivity flow;
    private final String moduleUrl = StandIns.moduleUrl();

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
        standIns.signIn();
        standIns.joinWifi(StandIns.HOME_SSID);
    }

    @After
    public void tearDown() throws Exception {
        System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, moduleUrl);
        XmppManager.getInstance().disconnect();
        standIns.removeAppliance(StandIns.SPLIT_MODULE_MAC);
    }

    /** From the type list to the step that asks for the module's access point password. */
    private void startToApPassword() throws Exception {
        CommissioningSelectApplianceActivity select = Robolectric.setupActivity(CommissioningSelectApplianceActivity.class);
        ListView types = findList(select.findViewById(android.R.id.content));
        int split = CommissioningSelectApplianceActivity.ApplianceType.ComfortSplitAC.ordinal();
        types.performItemClick(types.getAdapter().getView(split, null, types), split, split);
        Intent started = nextStarted(select);
        assertEquals(CommissioningComfortSplitMainActivity.class.getName(), started.getComponent().getClassName());
        flow = Robolectric.buildActivity(CommissioningComfortSplitMainActivity.class, started).setup().get();

        // Welcome: Next once the provisioning token came from the cloud
        awaitStep(flow, WelcomeFragment.class);
        await("the provisioning token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                standIns.joinWifi(StandIns.HOME_SSID);
                return next(flow) == null ? false : flow.findViewById(R.id.commission_welcome_button).isEnabled();
            }
        });
        click(flow.findViewById(R.id.commission_welcome_button));
        for (int setupStep = 0; setupStep < 3; setupStep++) {
            awaitStep(flow, SplitAcSetupFragment.class);
            click(next(flow));
        }
        awaitStep(flow, ApplianceInfoFragment.class);
        click(next(flow));
        awaitStep(flow, ApPasswordFragment.class);
    }

    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the password, waits out the module's start-up and joins the module's network. */
    private void enterApPasswordAndJoinModule(String password) throws Exception {
        EditText input = (EditText) step(flow).getView().findViewById(R.id.commissioning_ap_password_input);
        input.setText(password);
        click(next(flow));
        pass(Duration.ofSeconds(11));
        awaitStep(flow, GeNetworkFragment.class);
        assertFalse(next(flow).isEnabled());
        standIns.joinWifi(StandIns.SPLIT_MODULE_SSID);
        await("Next on the module's network", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next(flow).isEnabled();
            }
        });
        click(next(flow));
    }

    private void chooseHomeNetwork() throws Exception {
        awaitStep(flow, HomeNetworkListFragment.class);
        ListView networks = (ListView) step(flow).getView().findViewById(R.id.commissioning_list);
        await("the module's networks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return networks.getAdapter() != null && networks.getAdapter().getCount() > 0;
            }
        });
        int home = -1;
        for (int i = 0; i < networks.getAdapter().getCount(); i++) {
            if (((com.ge.commonframework.dataModel.WifiNetworkInfo) networks.getAdapter().getItem(i)).getSsid().equals(StandIns.HOME_SSID)) {
                home = i;
            }
        }
        networks.performItemClick(networks.getAdapter().getView(home, null, networks), home, home);
        awaitStep(flow, HomeNetworkPasswordFragment.class);
        ((EditText) step(flow).getView().findViewById(R.id.commissioning_ap_password_input)).setText(StandIns.HOME_PASSPHRASE);
        click(next(flow));
        awaitStep(flow, ConnectingFragment.class);
    }

    @Test
    public void splitAirConditionerIsAddedAndShowsOnTheDashboard() throws Exception {
        startToApPassword();
        enterApPasswordAndJoinModule(StandIns.SPLIT_MODULE_PASSWORD);
        chooseHomeNetwork();

        // The network and the token went to the module; the phone is back on the home network
        await("the token sent to the module", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flow.getCurrentStep() == 6;
            }
        });
        standIns.joinWifi(StandIns.HOME_SSID);
        pass(Duration.ofSeconds(81));
        await("the appliance online with its values", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flow.getCurrentStep() == 10;
            }
        });
        pass(Duration.ofSeconds(4));
        awaitStep(flow, ConnectedFragment.class);
        assertTrue(standIns.applianceList().contains("\"applianceId\":\"" + StandIns.SPLIT_MODULE_MAC + "\""));

        click(next(flow));
        Intent dashboard = nextStarted(flow);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
    }

    @Test
    public void wrongApPasswordShowsTheWrongPasswordStep() throws Exception {
        startToApPassword();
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
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, "https://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        chooseHomeNetwork();

        awaitStep(flow, ConnectionFailedFragment.class);
    }
}

/*
 * Helpers shared by the commissioning tests: signing the seed's user in through the cloud's HTTP
 * endpoints and storing the results where the app reads them, moving the phone between Wi-Fi
 * networks with Robolectric's shadows and a connectivity broadcast, and stepping the commissioning
 * flows by their fragments and buttons. Waiting comes in two kinds: await polls a condition in
 * real time while running the main looper, and pass only advances the looper's clock. Instances
 * hold the cloud's API token from signIn for later list and delete calls, and constructing one
 * clears the listeners left on XmppManager. close must end each flow a test starts, so its
 * scheduled work does not run in later tests.
 */
package com.ge.haierapp.commissioning;

import static com.ge.haierapp.Browser.encode;
import static com.ge.haierapp.Browser.json;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.dataModel.WifiNetworkInfo;
import com.ge.commonframework.https.HttpsAsyncSocket;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.commissioning.fragments.ConnectingFragment;
import com.ge.haierapp.commissioning.fragments.GeNetworkFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkListFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkPasswordFragment;
import com.ge.haierapp.commissioning.fragments.WelcomeFragment;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the commissioning tests play around the app, with the stand-ins running (bash
 * stubs/start.sh and stubs/module/run.sh): the signed-in user of stubs/cloud/seed.json (as the
 * sign-in screen leaves it: the mobile device token and the XMPP credential stored), the phone's
 * Wi-Fi (SSID and connectivity broadcasts, Robolectric's) and waiting on the main looper.
 * The cloud and module addresses are the settings haierapp.apiUrl and haierapp.moduleUrl.
 */
final class StandIns {

    /** The split air conditioner's module of stubs/module/run.sh. */
    static final String SPLIT_MODULE_SSID = "GE_MODULE_4E5F";
    /**
     * Eight consonants, the form the split flow's password step accepts.
     */
    static final String SPLIT_MODULE_PASSWORD = "BCDFGHJK";
    /**
     * The id the cloud lists the added split air conditioner under, and the one tearDown removes.
     */
    static final String SPLIT_MODULE_MAC = "0A1B2C3D4E5F";
    static final String HOME_SSID = "HomeNetwork";
    static final String HOME_PASSPHRASE = "homepass123";

    /**
     * Sent to the login and token endpoints alike; the token request must repeat the value the
     * code was issued for.
     */
    private static final String REDIRECT_URI = "app://oauth/redirect";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The cloud's base URL with a trailing slash, since paths are appended to it directly.
     */
    private final String cloud = System.getProperty("haierapp.apiUrl", "https://localhost:8443/");
    /**
     * Set by signIn; null until then, which removeAppliance checks.
     */
    private String apiToken;

    StandIns() throws Exception {
        // Screens an earlier test left resumed stay listeners of the process-wide XmppManager; their
        // cache requests would fail the flow under test (a wrong appliance is any listener's error)
        Field listeners = XmppManager.class.getDeclaredField("listeners");
        // Reflection clears the private listener list of the shared instance, so it runs again for
        // every StandIns built.
        listeners.setAccessible(true);
        ((List<?>) listeners.get(XmppManager.getInstance())).clear();
    }

    /** The water heater's module of stubs/module/run.sh. */
    static final String WATER_HEATER_MODULE_SSID = "GE_MODULE_4E60";
    static final String WATER_HEATER_MODULE_PASSWORD = "BCDFGHJL";
    static final String WATER_HEATER_MODULE_MAC = "0A1B2C3D4E60";

    /** The module the app reaches (the split air conditioner's). */
    static String moduleUrl() {
        // The split module's URL unless the property is set, for example by a test that redirects
        // the module.
        return System.getProperty(HttpsAsyncSocket.MODULE_URL_PROPERTY, "https://localhost:8445/");
    }

    /** The water heater's module: haierapp.test.waterHeaterModuleUrl, else the next port. */
    static String waterHeaterModuleUrl() {
        String configured = System.getProperty("haierapp.test.waterHeaterModuleUrl");
        if (configured != null) {
            return configured;
        }
        URI split = URI.create(moduleUrl());
        return split.getScheme() + "://" + split.getHost() + ":" + (split.getPort() + 1) + "/";
    }

    /** Signs the seed's user in as the sign-in screen does, leaving the app's token to fetch. */
    void signIn() throws Exception {
        // The login result's third element holds the text with the authorization code; everything
        // after the first "code=" is taken as the code.
        String[] login = call("POST", "oauth2/login", "application/x-www-form-urlencoded",
                "username=" + encode("user@example.com") + "&password=" + encode("secret123") + "&client_id=app&redirect_uri="
                        + encode(REDIRECT_URI), null);
        String code = login[2].substring(login[2].indexOf("code=") + 5);
        // Exchanges the code for an access token, which only authorizes the device-token request
        // below.
        JsonObject token = json(call("POST", "oauth2/token", "application/x-www-form-urlencoded",
                "grant_type=authorization_code&code=" + code + "&redirect_uri=" + encode(REDIRECT_URI), null));
        JsonObject mdt = json(call("POST", "v1/mdt", "application/json", "{\"kind\":\"mdt#login\",\"app\":\"k\",\"os\":\"google_android\"}",
                "Bearer " + token.get("access_token").getAsString()));
        String deviceToken = mdt.get("mdt").getAsString();
        // The device token buys the API token used for the appliance list, deletion and the chat
        // credential.
        JsonObject api = json(call("POST", "oauth2/getoken", "application/x-www-form-urlencoded", "mdt=" + encode(deviceToken), null));
        apiToken = "Bearer " + api.get("access_token").getAsString();
        // The second element of the result is the response body, stored as the chat credential.
        String credential = call("GET", "v1/mdt/credentials", null, null, apiToken)[1];
        // The app reads the account id and the two stored values, so this state takes the place of
        // the sign-in screen.
        EndpointConfig.accountId = deviceToken;
        EndpointConfig.accountToken = "";
        DataManager.StoreDataToLocal(app, "mdt", deviceToken);
        DataManager.StoreDataToLocal(app, "xmppCredential", credential);
    }

    /** The appliance list of the user, as the cloud holds it. */
    String applianceList() throws Exception {
        return call("GET", "v1/appliance", null, null, apiToken)[1];
    }

    /** Takes an appliance added by a test off the account again, so other tests find the seed's. */
    void removeAppliance(String applianceId) throws Exception {
        // Skipped when signIn never finished, since there is no token to authorize the call.
        if (apiToken != null) {
            call("DELETE", "v1/appliance/" + applianceId, null, null, apiToken);
        }
    }

    /** Taps the type on the list of appliance types and answers the flow that it starts. */
    static Intent chooseType(Activity select, CommissioningSelectApplianceActivity.ApplianceType type) {
        // Searches the content view for the first ListView, depth first.
        ListView types = findList(select.findViewById(android.R.id.content));
        int row = -1;
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            // Identity comparison of the enum constant; the last matching row wins, and no match
            // leaves -1, which fails at getView.
            if (types.getAdapter().getItem(i) == type) {
                row = i;
            }
        }
        // Clicks with a freshly built row view, which the list's click listener receives like a
        // tapped row.
        types.performItemClick(types.getAdapter().getView(row, null, types), row, row);
        return nextStarted(select);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Welcome step: Next once the provisioning token came from the cloud. */
    void passWelcome(final FragmentActivity flow) throws Exception {
        awaitStep(flow, WelcomeFragment.class);
        await("the provisioning token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                joinWifi(HOME_SSID);
                return flow.findViewById(R.id.commission_welcome_button).isEnabled();
            }
        });
        click(flow.findViewById(R.id.commission_welcome_button));
    }

    /** Types the module's password on the step shown and goes on. */
    static void enterApPassword(FragmentActivity flow, String password) {
        ((EditText) step(flow).getView().findViewById(R.id.commissioning_ap_password_input)).setText(password);
        click(next(flow));
    }

    /** On the step that asks the user to join the module's network: joins it and goes on. */
    void joinModule(final FragmentActivity flow, final String moduleSsid) throws Exception {
        awaitStep(flow, GeNetworkFragment.class);
        // Next must be off until the phone reports the module's network, otherwise the step would
        // not be waiting for the join.
        if (next(flow).isEnabled()) {
            throw new AssertionError("Next before the phone is on the module's network");
        }
        await("Next on the module's network", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                joinWifi(moduleSsid); // again until the flow's receiver, registered off the main thread, hears it
                return next(flow).isEnabled();
            }
        });
        click(next(flow));
    }

    /** On the module's network list: picks the home network, types its passphrase and connects. */
    static void chooseHomeNetwork(FragmentActivity flow) throws Exception {
        chooseHomeNetwork(flow, HOME_PASSPHRASE);
    }

    static void chooseHomeNetwork(FragmentActivity flow, String passphrase) throws Exception {
        awaitStep(flow, HomeNetworkListFragment.class);
        // The module's scan results arrive asynchronously, so the list is awaited until it has
        // rows.
        final ListView networks = (ListView) step(flow).getView().findViewById(R.id.commissioning_list);
        await("the module's networks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return networks.getAdapter() != null && networks.getAdapter().getCount() > 0;
            }
        });
        int home = -1;
        for (int i = 0; i < networks.getAdapter().getCount(); i++) {
            // The last row with the home SSID is chosen; a missing network leaves -1 and fails at
            // getView.
            if (((WifiNetworkInfo) networks.getAdapter().getItem(i)).getSsid().equals(HOME_SSID)) {
                home = i;
            }
        }
        networks.performItemClick(networks.getAdapter().getView(home, null, networks), home, home);
        awaitStep(flow, HomeNetworkPasswordFragment.class);
        ((EditText) step(flow).getView().findViewById(R.id.commissioning_ap_password_input)).setText(passphrase);
        click(next(flow));
        // The connecting step confirms the passphrase was accepted for sending.
        awaitStep(flow, ConnectingFragment.class);
    }

    /**
     * On the connecting step: once the module has the network and the token, the phone is back on
     * the home network, the app waits its 80 s and then for the appliance to be online on the chat
     * server, and asks for its values.
     */
    void awaitOnline(final CommissioningView flow) throws Exception {
        // Progress 6 means the token has gone to the module, after which the phone may leave the
        // module's network.
        await("the token sent to the module", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flow.getConnectionProgress() >= 6;
            }
        });
        joinWifi(HOME_SSID);
        // Eighty-one seconds on the looper clock, one more than the app's 80 s wait, without real
        // waiting.
        pass(Duration.ofSeconds(81));
        await("the appliance online", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flow.getConnectionProgress() == 9 || flow.getConnectionProgress() == 10; // not 11 or 12, the failures
            }
        });
    }

    /**
     * Ends a flow that a test started, so that nothing it left waiting acts during a later test.
     */
    static void close(ActivityController<? extends Activity> controller) {
        if (controller != null) {
            // Takes the activity through its lifecycle end in order, so its own teardown code
            // runs.
            controller.pause().stop().destroy();
        }
        // Drops the runnables the app queued through MainThreadHelper, then runs what is already
        // queued, so nothing is left for the next test.
        MainThreadHelper.removeAllCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone is on the given Wi-Fi network; the system tells the app. */
    void joinWifi(String ssid) {
        // Both the Wi-Fi connection info and the active network are set before the broadcast, so a
        // receiver reading either sees the new SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper (and lets the app's threads run) until the condition holds, for at most 30 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Thirty seconds of real time, checking every 20 ms after running the main looper, because
        // the answers come from real sockets and background threads.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the given time pass on the main looper. */
    static void pass(Duration time) {
        // Advances the looper clock and runs what falls due; no real time passes, so real-time
        // timers are not reached.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void click(View view) {
        view.performClick();
        // Runs what the click posted before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The step the flow shows. */
    static Fragment step(FragmentActivity flow) {
        // Running the looper first commits pending fragment transactions, so the step returned is
        // the current one.
        shadowOf(Looper.getMainLooper()).idle();
        return flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void awaitStep(final FragmentActivity flow, final Class<? extends Fragment> type) throws Exception {
        try {
            await(type.getSimpleName(), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The step must also be resumed, so its view and listeners are ready for
                    // clicks.
                    return type.isInstance(step(flow)) && step(flow).isResumed();
                }
            });
        } catch (AssertionError e) {
            // Adds the step actually shown to the timeout message.
            throw new AssertionError(e.getMessage() + ", the flow shows " + step(flow), e);
        }
    }

    /** The Next-type button of the step shown. */
    static View next(FragmentActivity flow) {
        // Null-safe only as far as the step has a view; it fails when no step is shown.
        return step(flow).getView().findViewById(R.id.commissioning_button_next);
    }

    static String title(FragmentActivity flow) {
        return ((TextView) step(flow).getView().findViewById(R.id.commissioning_text_title)).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        // Runs the looper first so a start posted by a click is recorded; getNextStartedActivity
        // then takes the intent off the queue.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String[] call(String method, String path, String type, String body, String authorization) throws Exception {
        return Browser.call(method, cloud + path, type, body, authorization);
    }
}

/*
 * Drives the cloud and the appliances' control port over HTTP through Browser.call, and steps the
 * app with Robolectric from SplashActivity over the dashboard to the split air conditioner screen.
 * signIn has to run before the other cloud calls, because it sets apiToken, the Authorization
 * header they send. signOut resets the singletons and static fields that signIn and the app fill,
 * so that the next test starts from nothing. Every wait goes through await, which runs the main
 * looper until its condition holds and fails the test otherwise.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import static com.ge.haierapp.Browser.encode;
import static com.ge.haierapp.Browser.json;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.SplashActivity;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the split air conditioner screens do at the stand-ins and as the person: the
 * cloud (sign-in, appliance list, provisioning), the appliances' control port (ERD values,
 * presence, new appliances) and the way from the app's start over the dashboard card to the
 * appliance screen.
 */
final class SplitStandIns {

    /** The split air conditioner of stubs/cloud/seed.json. */
    static final String SPLIT_JID = "b1b2c3d4e5f7_u1001";
    /**
     * The card name that openFromDashboard callers look for.
     */
    static final String SPLIT_NAME = "Bedroom";

    private static final String REDIRECT_URI = "app://oauth/redirect";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Overridable through the system property haierapp.apiUrl; both base URLs must end with a
     * slash, since every path is appended without one.
     */
    private final String cloud = System.getProperty("haierapp.apiUrl", "https://localhost:8443/");
    private final String control = "http://127.0.0.1:8450/";
    /**
     * Holds the whole header value including the "Bearer " prefix; it stays null until signIn has
     * run.
     */
    private String apiToken;

    SplitStandIns() throws Exception {
    }

    // ---- cloud

    /** Signs the seed's user in as the sign-in screen does and stores what it stores. */
    void signIn() throws Exception {
        // Each answer is an array whose element 0 is the status and element 1 the body; here
        // element 2 carries the redirect that holds the code.
        String[] login = call(cloud, "POST", "oauth2/login", "application/x-www-form-urlencoded",
                "username=" + encode("user@example.com") + "&password=" + encode("secret123") + "&client_id=app&redirect_uri="
                        + encode(REDIRECT_URI), null);
        String code = login[2].substring(login[2].indexOf("code=") + 5);
        JsonObject token = json(call(cloud, "POST", "oauth2/token", "application/x-www-form-urlencoded",
                "grant_type=authorization_code&code=" + code + "&redirect_uri=" + encode(REDIRECT_URI), null));
        // The user's access token buys the device token (mdt), which in turn buys the API token on
        // the next call.
        JsonObject mdt = json(call(cloud, "POST", "v1/mdt", "application/json", "{\"kind\":\"mdt#login\",\"app\":\"k\",\"os\":\"google_android\"}",
                "Bearer " + token.get("access_token").getAsString()));
        String deviceToken = mdt.get("mdt").getAsString();
        JsonObject api = json(call(cloud, "POST", "oauth2/getoken", "application/x-www-form-urlencoded", "mdt=" + encode(deviceToken), null));
        apiToken = "Bearer " + api.get("access_token").getAsString();
        String credential = call(cloud, "GET", "v1/mdt/credentials", null, null, apiToken)[1];
        // The device token and the credential are put where the app reads its stored account. The
        // account token is left empty.
        EndpointConfig.accountId = deviceToken;
        EndpointConfig.accountToken = "";
        DataManager.StoreDataToLocal(app, "mdt", deviceToken);
        DataManager.StoreDataToLocal(app, "xmppCredential", credential);
    }

    /** The user's appliance list as the cloud holds it. */
    String applianceList() throws Exception {
        return call(cloud, "GET", "v1/appliance", null, null, apiToken)[1];
    }

    /**
     * A new split air conditioner on the account, as a module brings one in: a provisioning token
     * of the user, the cloud's record for the mac, and the appliance online at the XMPP server.
     * Returns its jid.
     */
    String addSplitAirConditioner(String mac) throws Exception {
        // The provisioning token must come first, since the cloud's record for the mac is created
        // against it.
        String apt = json(call(cloud, "POST", "v1/provision", "application/json", "{}", apiToken)).get("apt").getAsString();
        JsonObject added = json(call(cloud, "POST", "internal/provisioned", "application/json",
                "{\"apt\":\"" + apt + "\",\"mac\":\"" + mac + "\",\"type\":\"0e\"}", null));
        String jid = added.get("jid").getAsString();
        // The jid and the XMPP password the cloud hands out register the appliance at the control
        // port, which brings it online.
        json(call(control, "POST", "appliances", "application/json", "{\"jid\":\"" + jid + "\",\"type\":\"0e\",\"xmppPassword\":\""
                + added.get("xmppPassword").getAsString() + "\"}", null));
        return jid;
    }

    /** Names an appliance as the app's rename does (the appliance-name preference). */
    void rename(String jid, String name) throws Exception {
        // For the seed's split unit the key is "appliance.b1b2c3d4e5f7_u1001.name".
        String preference = "appliance." + jid + ".name";
        // status throws unless the cloud answers with a 2xx code.
        status(call(cloud, "POST", "v1/preference/" + preference, "application/json",
                "{\"userId\":\"u1001\",\"name\":\"" + preference + "\",\"value\":\"" + name + "\"}", apiToken));
    }

    /** Deletes every schedule the cloud holds for the appliance. */
    void deleteSchedules(String applianceId) throws Exception {
        JsonObject list = json(call(cloud, "GET", "v1/appliance/" + applianceId + "/schedule", null, null, apiToken));
        for (com.google.gson.JsonElement item : list.getAsJsonArray("items")) {
            String name = item.getAsJsonObject().get("name").getAsString();
            // The schedule name is URL-encoded into the path. An empty items array deletes
            // nothing.
            status(call(cloud, "DELETE", "v1/appliance/" + applianceId + "/schedule/" + encode(name), null, null, apiToken));
        }
    }

    // ---- appliances' control port

    /** Sets an ERD at the appliance, which publishes it. */
    void setErd(String jid, String erd, String value) throws Exception {
        // The value travels as the plain-text body.
        json(call(control, "POST", "appliances/" + jid + "/erd/" + erd, "text/plain", value, null));
    }

    String erd(String jid, String erd) throws Exception {
        // Fetches the appliance's whole state and picks the one ERD out of its erds object.
        return json(call(control, "GET", "appliances/" + jid, null, null, null)).getAsJsonObject("erds").get(erd).getAsString();
    }

    /**
     * Takes the appliance off the XMPP server as if it had lost power.
     */
    void offline(String jid) throws Exception {
        json(call(control, "POST", "appliances/" + jid + "/offline", "text/plain", "", null));
    }

    void online(String jid) throws Exception {
        json(call(control, "POST", "appliances/" + jid + "/online", "text/plain", "", null));
    }

    // ---- the app

    /**
     * The app's start with the stored account up to the dashboard (the privacy dialog accepted when
     * it shows), then a tap on the card named name; returns the appliance screen it opens.
     */
    ActivityController<SplitAirConditionerMainActivity> openFromDashboard(String name) throws Exception {
        // setup takes the splash screen through create, start and resume.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // While waiting, any showing MaterialDialog is accepted with its positive button. The wait
        // ends once the app has queued an activity start.
        await("the dashboard", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        // getNextStartedActivity consumes the queued intent, so the later peek only sees the start
        // caused by the card tap.
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup();
        final RecyclerView cards = (RecyclerView) dashboard.get().findViewById(R.id.listCardAppliance);
        // The person waits for the card to show the unit's values; the roster has it online by then.
        final String mode = app.getString(R.string.dashboard_status_mode);
        final String dash = app.getString(R.string.dash);
        await("the card " + name + " online", () -> {
            View card = card(cards, name);
            // A card counts as ready only when it shows the mode label and no dash placeholder.
            if (card == null || !texts(card).contains(mode) || texts(card).contains(dash)) {
                return false;
            }
            // The app's own roster must also have the unit with that display name as available.
            // The first jid whose name matches decides.
            for (String jid : ApplianceManager.getInstance().getAllJids()) {
                if (name.equals(ApplianceManager.getInstance().getDisplayName(jid))) {
                    return "available".equals(ApplianceManager.getInstance().getModel(jid));
                }
            }
            return false;
        });
        card(cards, name).performClick();
        await("the appliance screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        next = shadowOf(app).getNextStartedActivity();
        // The dashboard is paused and stopped as leaving it would do, before the appliance screen
        // is built from the captured intent.
        dashboard.pause().stop();
        return Robolectric.buildActivity(SplitAirConditionerMainActivity.class, next).setup();
    }

    /**
     * Scans only the RecyclerView's attached children. A child matches when one of its trimmed
     * texts equals name exactly, not when it merely contains it. Returns null when no child
     * matches.
     */
    static View card(RecyclerView cards, String name) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (texts(cards.getChildAt(i)).contains(name)) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    /** What the end of the process takes along, so that the next test starts the app afresh. */
    void signOut() throws Exception {
        // Disconnects first, then clears the XmppManager's private listeners list by reflection,
        // so that no listener from an earlier test's activities outlives the test.
        XmppManager.getInstance().disconnect();
        Field listeners = XmppManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Collection<?>) listeners.get(XmppManager.getInstance())).clear();
        ApplianceManager.getInstance().clearAppliances();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        // Together with the account fields, this null makes the next start behave as if nothing
        // were stored in memory.
        WelcomeActivity.refreshToken = null;
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        // The limit passed is 20000 for every wait. A false result means the condition never held,
        // and the message names what was awaited.
        if (!MainLooper.runUntil(condition, 20000)) {
            throw new AssertionError("waited in vain for " + what);
        }
    }

    /** The visible texts under view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones are dropped. Views that are neither TextViews nor
            // ViewGroups add nothing.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    // ---- HTTP

    private String[] call(String base, String method, String path, String type, String body, String authorization) throws Exception {
        return Browser.call(method, base + path, type, body, authorization);
    }

    private static void status(String[] answer) {
        // The status is compared as text, so any code starting with "2" passes.
        if (!answer[0].startsWith("2")) {
            throw new IllegalStateException("answered " + answer[0] + " " + answer[1]);
        }
    }
}

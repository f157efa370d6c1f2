/*
 * Test helper shared by the product info, update and notification tests: it plays the user on the
 * app's screens and acts on the cloud and the appliances from outside the app. Cloud calls go
 * through call to Browser.call with a bearer token from apiToken, which signs the seeded user in
 * apart from the app and caches the token per instance. Appliance calls go to the control port
 * without a token. Every activity it starts is kept in screens, so endApp can close them newest
 * first and reset the app's singletons and static account state; each test's teardown must call
 * endApp.
 */
package com.ge.haierapp.applianceUi;

import static org.junit.Assert.assertTrue;
import static com.ge.haierapp.Browser.encode;
import static com.ge.haierapp.Browser.json;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.update.UpdateManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * What the product info, update and notification tests play around the app, with the stand-ins
 * running (bash stubs/start.sh): the person (the sign-in start to the dashboard, taps on cards,
 * drawer rows, buttons and dialogs) and the world beside the app, reached through the stand-ins'
 * own interfaces: the cloud's API under a sign-in of its own, and the appliances' control port.
 */
public final class ProductInfoStandIns {

    /** The room air conditioner of stubs/cloud/seed.json. */
    public static final String ROOM_AC = "a1b2c3d4e5f6_u1001";
    public static final String ROOM_AC_NAME = "Living Room";
    /** The water heater of stubs/cloud/seed.json. */
    public static final String WATER_HEATER = "c1b2c3d4e5f8_u1001";
    public static final String WATER_HEATER_NAME = "Garage";

    /**
     * Redirect URI of the helper's own sign-in; the same value must go to both oauth2/login and
     * oauth2/token, as OAuth checks the code exchange against it.
     */
    private static final String REDIRECT_URI = "app://oauth/redirect";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Can be overridden with the haierapp.apiUrl property; the control port has no such override.
     */
    private final String cloud = System.getProperty("haierapp.apiUrl", "https://localhost:8443/");
    private final String control = "http://127.0.0.1:8450/";
    /**
     * Filled by the first apiToken call, so one helper instance signs in only once.
     */
    private String apiToken = null;

    /**
     * Kept in start order; endApp walks it backwards.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public ProductInfoStandIns() throws Exception {
    }

    // ------------------------------------------------------------------ the world beside the app

    /** The cloud's API token of a sign-in of the seed's user that is not the app's. */
    private String apiToken() throws Exception {
        // Four steps feed one another: the login form yields a redirect whose code parameter is
        // read, oauth2/token trades the code for an access token, that token posts mdt#login to
        // v1/mdt for an mdt, and oauth2/getoken trades the mdt for the API token, stored with its
        // Bearer prefix.
        if (apiToken == null) {
            JsonObject user = Browser.seedUser();
            String[] login = call(cloud, "POST", "oauth2/login", "application/x-www-form-urlencoded",
                    "username=" + encode(user.get("email").getAsString()) + "&password=" + encode(user.get("password").getAsString())
                            + "&client_id=test&redirect_uri=" + encode(REDIRECT_URI), null);
            // login[2], the third element of Browser.call's answer, is parsed as the redirect
            // location.
            String code = Uri.parse(login[2]).getQueryParameter("code");
            JsonObject token = json(call(cloud, "POST", "oauth2/token", "application/x-www-form-urlencoded",
                    "grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(REDIRECT_URI), null));
            JsonObject mdt = json(call(cloud, "POST", "v1/mdt", "application/json", "{\"kind\":\"mdt#login\"}",
                    "Bearer " + token.get("access_token").getAsString()));
            JsonObject api = json(call(cloud, "POST", "oauth2/getoken", "application/x-www-form-urlencoded",
                    "mdt=" + encode(mdt.get("mdt").getAsString()), null));
            apiToken = "Bearer " + api.get("access_token").getAsString();
        }
        return apiToken;
    }

    /** The user's appliance of that jid ("<12 hex>_<userId>") as the cloud holds it, or null. */
    public JsonObject cloudAppliance(String jid) throws Exception {
        // Compares jids ignoring case, so the same item is found however the jid is written; null
        // when no item matches, which tests use to see an appliance gone.
        for (JsonElement item : json(call(cloud, "GET", "v1/appliance", null, null, apiToken())).getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("jid").getAsString().equalsIgnoreCase(jid)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The cloud's stored preference of that name, or null. */
    public String preference(String name) throws Exception {
        JsonArray items = json(call(cloud, "GET", "v1/preference", null, null, apiToken())).getAsJsonArray("items");
        for (JsonElement item : items) {
            // The first item of that name wins; null means the cloud holds no preference of that
            // name.
            if (item.getAsJsonObject().get("name").getAsString().equals(name)) {
                return item.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    /** Stores a preference, as a phone of the user would (the appliance name among them). */
    public void setPreference(String name, String value) throws Exception {
        // The user id comes from the seed, the same user apiToken signs in.
        String userId = Browser.seedUser().get("userId").getAsString();
        String[] answer = call(cloud, "POST", "v1/preference/" + name, "application/json",
                "{\"userId\":\"" + userId + "\",\"name\":\"" + name + "\",\"value\":\"" + value + "\"}", apiToken());
        // answer[0] is the status; any status starting with 2 passes, otherwise the first two
        // elements form the message.
        assertTrue(answer[0] + " " + answer[1], answer[0].startsWith("2"));
    }

    /** Takes an appliance off the account, as another phone of the user would. */
    public void deleteFromCloud(String jid) throws Exception {
        // Only the hex part before the underscore, upper-cased, names the appliance in the path:
        // a1b2c3d4e5f6_u1001 becomes A1B2C3D4E5F6. A jid without an underscore throws
        // StringIndexOutOfBoundsException.
        call(cloud, "DELETE", "v1/appliance/" + jid.substring(0, jid.indexOf('_')).toUpperCase(), null, null, apiToken());
    }

    /** A new room air conditioner on the account (see newAppliance). Its jid. */
    public String newRoomAirConditioner() throws Exception {
        return newAppliance("0a");
    }

    /**
     * A new appliance of that type code on the account, as commissioning leaves one: a provisioning
     * token of the cloud, the module's report of it to the cloud, and the appliance online. Its jid.
     */
    public String newAppliance(String typeCode) throws Exception {
        // The provisioning token apt is drawn first; internal/provisioned then reports it with a
        // fresh MAC, and its answer carries the jid and XMPP password the control port needs to
        // bring the appliance online.
        String apt = json(call(cloud, "POST", "v1/provision", "application/json", "{}", apiToken())).get("apt").getAsString();
        // Six random bytes make a twelve-hex-digit MAC, so each call adds an almost surely
        // distinct appliance; %02x keeps leading zeros, so the byte 0x0a becomes 0a.
        byte[] bytes = new byte[6];
        new SecureRandom().nextBytes(bytes);
        StringBuilder mac = new StringBuilder();
        for (byte b : bytes) {
            mac.append(String.format("%02x", b));
        }
        JsonObject appliance = json(call(cloud, "POST", "internal/provisioned", "application/json",
                "{\"apt\":\"" + apt + "\",\"mac\":\"" + mac + "\",\"type\":\"" + typeCode + "\"}", null));
        String jid = appliance.get("jid").getAsString();
        String[] online = call(control, "POST", "appliances", "application/json", "{\"jid\":\"" + jid
                + "\",\"type\":\"" + typeCode + "\",\"xmppPassword\":\"" + appliance.get("xmppPassword").getAsString() + "\"}", null);
        // Only 201 passes: the control port must have created the appliance.
        assertTrue(online[0] + " " + online[1], online[0].equals("201"));
        return jid;
    }

    /** An ERD value of the appliance stand-in. */
    public String erd(String jid, String erd) throws Exception {
        // Reads the erds map of the appliance's state; an ERD missing from the map ends in a
        // NullPointerException.
        return json(call(control, "GET", "appliances/" + jid, null, null, null)).getAsJsonObject("erds").get(erd).getAsString();
    }

    /** Sets an ERD at the appliance stand-in, which publishes it. */
    public void setErd(String jid, String erd, String value) throws Exception {
        // The value goes as plain text in the body; only 200 passes.
        String[] answer = call(control, "POST", "appliances/" + jid + "/erd/" + erd, "text/plain", value, null);
        assertTrue(answer[0] + " " + answer[1], answer[0].equals("200"));
    }

    // ------------------------------------------------------------------ the person

    /** The sign-in start as a new user, to the dashboard (accepting the privacy dialog). */
    public Activity dashboard() throws Exception {
        // Signs in on the login page and starts WelcomeActivity with the redirect; the first wait
        // is 30 s because it covers the code exchange.
        JsonObject user = Browser.seedUser();
        Browser.Answer answer = Browser.signIn(WelcomeActivity.getLoginPageUrl(), user.get("email").getAsString(),
                user.get("password").getAsString());
        screens.add(Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(answer.location))
                .setClassName(app.getPackageName(), WelcomeActivity.class.getName())).setup());
        Intent next = nextStarted(30000);
        // Follows each started activity until DashboardActivity: it starts each one, then waits
        // for the next intent while tapping the positive button of any dialog showing, which
        // accepts the privacy dialog on the way.
        while (!next.getComponent().getClassName().equals(DashboardActivity.class.getName())) {
            start(next);
            assertTrue(MainLooper.runUntil(() -> {
                // Tapping inside the predicate answers a dialog whenever one appears during the
                // wait; no settle is needed because the poll itself keeps the looper running.
                tapPositive(false);
                return shadowOf(app).peekNextStartedActivity() != null;
            }, 30000));
            next = shadowOf(app).getNextStartedActivity();
        }
        return start(next);
    }

    /** Starts the activity of the intent as the phone would, and lets it settle. */
    public Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so only explicit intents can be started;
        // asSubclass rejects a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // 1.5 s lets the new screen's queued tasks and network answers run before the caller
        // inspects it.
        settle(1500);
        return screen.get();
    }

    /** Taps the dashboard card of that name; the appliance screen it opens. */
    public Activity tapCard(Activity dashboard, String name) throws Exception {
        RecyclerView cards = dashboard.findViewById(R.id.listCardAppliance);
        // Waits because the dashboard fills its list asynchronously; the click goes to the whole
        // row, found with rowOf, not to the text view holding the name.
        assertTrue("no card " + name, MainLooper.runUntil(() -> !find(cards, name).isEmpty(), 20000));
        rowOf(cards, find(cards, name).get(0)).performClick();
        return start(nextStarted(20000));
    }

    /** Opens the drawer and taps the option of that label. */
    public void pick(Activity activity, String label) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        RecyclerView menu = activity.findViewById(R.id.drawerListSubmenu);
        // false opens the drawer without animation; the 300 ms lets the menu bind its rows before
        // they are searched.
        drawer.openDrawer(GravityCompat.START, false);
        settle(300);
        List<View> rows = find(menu, label);
        assertTrue("no drawer option " + label, !rows.isEmpty());
        rowOf(menu, rows.get(0)).performClick();
        // the drawer's closing slide ends (Robolectric draws no frames to run it)
        drawer.closeDrawer(GravityCompat.START, false);
        settle(1500);
    }

    /** Opens the drawer, its list of appliances, and taps the appliance of that name. */
    public Activity switchTo(Activity activity, String name) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        RecyclerView menu = activity.findViewById(R.id.drawerListSubmenu);
        drawer.openDrawer(GravityCompat.START, false);
        settle(300);
        // The first child row is clicked to open the list of appliances, then the row of that name
        // is found and clicked.
        menu.getChildAt(0).performClick();
        settle(300);
        rowOf(menu, find(menu, name).get(0)).performClick();
        return start(nextStarted(5000));
    }

    /**
     * The water heater's screen as the drawer opens it from the room air conditioner's. The water
     * heater joins the app's appliance list with the dashboard's merge, after the roster came, so
     * its presence is known once it changes: the stand-in logs it out and in again first.
     */
    public Activity waterHeater() throws Exception {
        return waterHeater(WATER_HEATER, WATER_HEATER_NAME);
    }

    public Activity waterHeater(String jid, String name) throws Exception {
        Activity airConditioner = tapCard(dashboard(), ROOM_AC_NAME);
        call(control, "POST", "appliances/" + jid + "/offline", "text/plain", "", null);
        call(control, "POST", "appliances/" + jid + "/online", "text/plain", "", null);
        // getModel is polled on the jid with @localhost appended, the key these tests use for
        // ApplianceManager, until it reads "available".
        assertTrue("the water heater's presence", MainLooper.runUntil(
                () -> "available".equals(ApplianceManager.getInstance().getModel(jid + "@localhost")), 10000));
        return switchTo(airConditioner, name);
    }

    /** The dialog shown last, while it shows; else null. */
    public static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the latest dialog after it is dismissed, so the isShowing check stops
        // callers from acting on a closed one.
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    /** Waits for a dialog with that title. */
    public static MaterialDialog awaitDialog(String title, long timeoutMs) throws Exception {
        // contentEquals compares the title's CharSequence with the String without converting
        // styled text.
        boolean shown = MainLooper.runUntil(() -> dialog() != null && title.contentEquals(dialog().getTitleView().getText()), timeoutMs);
        // On timeout the message names the dialog that did show, if there was one.
        assertTrue("no dialog \"" + title + "\"" + (dialog() == null ? "" : ", but \"" + dialog().getTitleView().getText() + "\""), shown);
        return dialog();
    }

    /** Taps the positive button of the dialog shown; true when there was one. */
    public static boolean tapPositive(boolean settle) {
        MaterialDialog dialog = dialog();
        if (dialog == null) {
            return false;
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        if (settle) {
            settle(500);
        }
        return true;
    }

    /** The texts the screen shows. */
    public static List<String> texts(Activity activity) {
        // Only views under content_frame are collected, in layout order.
        return texts(activity.findViewById(R.id.content_frame), new ArrayList<String>());
    }

    public static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    public static List<String> texts(View view, List<String> texts) {
        // A view that is not visible is skipped with all its children, so only texts the user
        // could see count; empty texts are dropped too.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /**
     * Collects every TextView whose text equals the given one exactly, depth first; unlike texts
     * it ignores visibility, and an empty list means no match.
     */
    public static List<View> find(View root, String text) {
        List<View> found = new ArrayList<>();
        find(root, text, found);
        return found;
    }

    /** The notification switch with that name in the screen's list, once the list shows it. */
    public static Switch toggle(Activity screen, String name) throws InterruptedException {
        // Waits because the list fills after the screen opens; the cast works only when the
        // matched TextView is the Switch itself, as Switch is a TextView.
        assertTrue("no notification " + name, MainLooper.runUntil(() -> !find(screen.findViewById(R.id.layoutGroup), name).isEmpty(), 10000));
        return (Switch) find(screen.findViewById(R.id.layoutGroup), name).get(0);
    }

    private static void find(View view, String text, List<View> found) {
        // A matching TextView ends that branch; other ViewGroups are walked child by child.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static View rowOf(RecyclerView list, View inside) {
        // Climbs parents until it reaches the list's direct child, the row that takes the click;
        // inside must lie within the list.
        View row = inside;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Lets the main looper and the stand-ins' answers run for that long. */
    public static void settle(long ms) {
        try {
            // A predicate that is never true makes runUntil pump for the whole time; an interrupt
            // ends the wait early and the flag is set again for the caller.
            MainLooper.runUntil(() -> false, ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Intent nextStarted(long timeoutMs) throws Exception {
        // peek first to wait, then get, which also takes the intent off the queue.
        assertTrue("no screen opened", MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The screens close and the process ends with what it holds (connection, state in memory), so
     * the next test starts afresh.
     */
    public void endApp() {
        // Newest screens close first, as the back stack would; destroyed ones are skipped, and a
        // failure while closing is printed, not thrown, so the rest still close and the resets
        // below still run.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            try {
                if (!screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                System.out.println("(closing " + screen.get().getClass().getSimpleName() + ": " + e + ")");
            }
        }
        screens.clear();
        // The update state and listener, the XMPP connection and the appliance list live in
        // singletons that outlast the activities, so they are reset by hand along with the static
        // account fields.
        UpdateManager.getInstance().resetUpdateState();
        UpdateManager.getInstance().setUpdateStateListener(null);
        XmppManager.getInstance().disconnect();
        ApplianceManager.getInstance().clearAppliances();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
    }

    // ------------------------------------------------------------------ HTTP

    private String[] call(String base, String method, String path, String type, String body, String authorization) throws Exception {
        // Joins base and path directly, so every base must end with a slash.
        return Browser.call(method, base + path, type, body, authorization);
    }
}

/*
 * Drives the settings screen under Robolectric against servers named by system properties,
 * checking sign-out, account management, About, the general links and help. Each test builds
 * SettingsMainActivity, either directly or from an intent another activity started, and clicks
 * through tap, which drains the main looper so that click work finishes before views or started
 * intents are read. The sign-out tests wait in MainLooper.runUntil for asynchronous network
 * results, then check which activity the app starts and what stored and singleton state is left.
 * signOut runs after every test and resets the shared singletons and static account fields, so one
 * test's sign-in does not carry into the next.
 */
package com.ge.haierapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.SplashActivity;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.utils.ApplianceService;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.TimeZone;

/**
 * The settings screens. Needs the stand-ins (bash stubs/start.sh). "Leave feedback" is
 * tapped through by com.jalsanex.nebulacxsdk.FeedbackFormTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainActivityTest {

    /**
     * Read once at class load, this base URL is what signOut hands back to Browser, since
     * signOutErrors switches the app to other servers.
     */
    private static final String API_URL = System.getProperty("haierapp.apiUrl");

    /**
     * Robolectric's application for the current test; shadowOf(app) records each startActivity
     * call, and the tests consume those records in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs even after a failed test, so the static EndpointConfig fields and singletons are empty
     * when the next test begins.
     */
    @After
    public void signOut() throws Exception {
        XmppManager.getInstance().disconnect();
        ApplianceManager.getInstance().clearAppliances();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
        // Undoes the server switches in signOutErrors; without this, later tests would talk to the
        // unpinned or unreachable server.
        Browser.useApiServer(API_URL);
    }

    private SettingsMainActivity openSettings() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before tap looks them up.
        return Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
    }

    private static void tap(SettingsMainActivity settings, int id) {
        settings.findViewById(id).performClick();
        // Clicks can post work such as fragment changes or dialogs to the main looper; idling runs
        // it so the next lookup sees the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SettingsMainActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private Uri nextViewedPage() {
        // Pops the oldest recorded intent, so each call consumes one; a test that opens two pages
        // reads them in the order they were opened.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was opened", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private static void tapYes() {
        // getLatestDialog returns the most recently created dialog, so this assumes the sign-out
        // question was the last dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no sign-out question", dialog instanceof MaterialDialog && dialog.isShowing());
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in through the login page and a start that ends on the dashboard (privacy terms accepted). */
    private DashboardActivity startSignedIn() throws Exception {
        Intent dashboard = Browser.startSignedIn();
        // Checking the component first ensures the start really ended on the dashboard before the
        // dashboard is built from that same intent.
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        return Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
    }

    @Test
    public void signOutFromTheDashboardMenuRevokesTheDeviceAndEndsOnSignIn() throws Exception {
        DashboardActivity dashboard = startSignedIn();
        // Waits up to 10000 ms for the XMPP connection, so the later disconnect check tests a real
        // change and not the initial state.
        assertTrue(MainLooper.runUntil(() -> XmppManager.getInstance().isConnected(), 10000));
        assertTrue(ApplianceManager.getInstance().getApplianceCount() > 0);

        dashboard.findViewById(R.id.action_settings).performClick();
        // the dashboard goes to the background as settings opens, as on a phone
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        // The menu click only records a startActivity; the test builds settings itself from the
        // recorded intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsMainActivity.class.getName(), next.getComponent().getClassName());
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class, next).setup().get();
        tap(settings, R.id.main_settings_sign_out);
        tapYes();

        // peekNextStartedActivity checks without consuming, so the getNextStartedActivity that
        // follows still returns this intent.
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Exact equality means any extra flag fails; these two together replace the task, so Back
        // cannot return to the signed-in dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        try {
            // toBlocking().single() turns an Rx error into a RuntimeException whose status
            // getStatusCode reads; if the call succeeds, fail throws an AssertionError, which is
            // not a RuntimeException and so escapes the catch.
            HttpManager.getInstance().requestGeToken().toBlocking().single();
            fail("the cloud still takes the device token");
        } catch (RuntimeException e) {
            assertEquals(401, HttpManager.getInstance().getStatusCode(e));
        }
        assertTrue(MainLooper.runUntil(() -> !XmppManager.getInstance().isConnected(), 10000));
        assertEquals(0, ApplianceManager.getInstance().getApplianceCount());
        // After sign-out these stored keys read back as empty strings rather than null.
        assertEquals("", DataManager.LoadDataFromLocal(app, "mdt"));
        assertEquals("", DataManager.LoadDataFromLocal(app, "xmppCredential"));
        assertNull(WelcomeActivity.refreshToken);

        // A later start of the app
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        // Re-running application start-up after clearing the static account fields leaves only
        // what was persisted to decide where the splash goes.
        app.onCreate();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the paused looper clock by three seconds, so any delayed work the splash posted
        // within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutErrors() throws Exception {
        // A device the cloud no longer knows: the logout and the token refresh are refused (401)
        Browser.signInDevice();
        // Blocks until the server-side logout of the current token completes, so the app's own
        // sign-out then meets an already revoked token.
        HttpManager.getInstance().logout(ApplianceService.getAuthToken().toBlocking().single()).toBlocking().subscribe();
        SettingsMainActivity settings = openSettings();
        tap(settings, R.id.main_settings_sign_out);
        tapYes();
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A server whose chain fails the pins (1000)
        Browser.signInDevice();
        // The switch comes after sign-in, so the stored credentials stay while the sign-out
        // requests go to the server whose certificate fails pinning.
        Browser.useApiServer(System.getProperty("haierapp.unpinnedUrl"));
        settings = openSettings();
        tap(settings, R.id.main_settings_sign_out);
        tapYes();
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        assertEquals(InvalidCertificateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // No server answers: the error dialog, and the account stays
        Browser.useApiServer("https://localhost:9/");
        settings = openSettings();
        tap(settings, R.id.main_settings_sign_out);
        tapYes();
        // The lambda needs an effectively final variable, and settings is reassigned above.
        final SettingsMainActivity shown = settings;
        // The dialog's text is matched rather than just its presence, because the sign-out
        // question could still be the latest dialog.
        assertTrue(MainLooper.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof MaterialDialog && dialog.isShowing()
                    && ((MaterialDialog) dialog).getContentView().getText().toString().equals(shown.getString(R.string.popup_setting_server));
        }, 30000));
        // null shows that the failed sign-out started no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(EndpointConfig.accountId.isEmpty());
    }

    @Test
    public void manageAccountOpensTheLoginPageOfTheAccountsServer() throws Exception {
        tap(openSettings(), R.id.main_settings_manage_account);

        Uri page = nextViewedPage();
        Uri accounts = Uri.parse(System.getProperty("haierapp.accountsUrl"));
        // Only the scheme and authority are compared, so the page may carry any path and query.
        assertEquals(accounts.getScheme() + "://" + accounts.getAuthority(), page.getScheme() + "://" + page.getAuthority());
        JsonObject user = Browser.seedUser();
        // Loads the opened URL and submits the seeded user's credentials, then checks the title of
        // the page this returns.
        assertEquals("Sign in", Browser.signIn(page.toString(), user.get("email").getAsString(), user.get("password").getAsString()).pageTitle);
    }

    @Test
    public void aboutShowsTheVersionTheWifiAddressAndTheBuildDate() throws Exception {
        // Creates a WifiInfo without a device and installs it as the WifiManager connection info
        // that the About screen shows.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so the build date is formatted in UTC for a fixed
        // result, and finally restores the zone even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            SettingsMainActivity settings = openSettings();
            tap(settings, R.id.main_settings_about);

            String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            // Without this guard, a missing version could match an empty field and let the next
            // assertion pass.
            assertFalse("the manifest names no version", version == null || version.isEmpty());
            assertEquals(version, text(settings, R.id.app_version_value));
            assertEquals("192.168.1.23", text(settings, R.id.ip_address_value));
            assertEquals("Jul 11 2018", text(settings, R.id.build_date_value));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void generalSettingsAndTheOpenSourceListOpenTheirLinks() {
        SettingsMainActivity settings = openSettings();
        tap(settings, R.id.main_settings_general);
        tap(settings, R.id.setting_general_ge_appliance_policy);
        // startsWith("http") accepts both http and https links.
        assertTrue(nextViewedPage().getScheme().startsWith("http"));

        tap(settings, R.id.setting_general_open_source_attributions);
        // The title bar shows which settings screen is current; each tap replaces the displayed
        // screen.
        assertEquals(settings.getString(R.string.settings_title_open_source_attribution), text(settings, R.id.setting_title_bar));
        tap(settings, R.id.setting_open_source_license_okhttp_link);
        assertEquals(Uri.parse(settings.getString(R.string.okhttp_license_link)), nextViewedPage());

        // Back twice: general, then the settings list
        settings.onBackPressed();
        // Popping the back stack is posted work, so the looper is idled before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.settings_title_general), text(settings, R.id.setting_title_bar));
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.settings_title_settings), text(settings, R.id.setting_title_bar));
    }

    @Test
    public void helpShowsTheContactTextOfTheStoredCountry() {
        String defaultPhone = app.getString(R.string.phone_number);
        String euPhone = app.getString(R.string.phone_number_eu);
        String email = app.getString(R.string.customer_service_email);
        // Each row pairs a stored country code with the phone text its help screen should contain.
        String[][] cases = {{"US", defaultPhone}, {"DE", euPhone}};
        for (String[] c : cases) {
            // Stored before the activity is created, so the help screen built afterwards reads
            // this country.
            DataManager.StoreDataToLocal(app, "user_country_information", c[0]);
            SettingsMainActivity settings = openSettings();
            tap(settings, R.id.main_settings_help);

            String help = text(settings, R.id.fragment_setting_help_contents);
            assertTrue(c[0] + ": " + help, help.startsWith(app.getString(R.string.settings_help_prefix)));
            assertTrue(c[0] + ": " + help, help.contains(c[1]));
            // == compares references and holds only for the row built from defaultPhone, so the
            // email must appear for US and must not for DE.
            assertEquals(c[0] + ": " + help, c[1] == defaultPhone, help.contains(email));
        }
    }
}

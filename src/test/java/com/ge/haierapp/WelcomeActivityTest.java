/*
 * Drives WelcomeActivity through the sign-in under Robolectric, covering four cases: the button's
 * browser intent, a redirect carrying a good code, a redirect carrying a refused code, and an
 * accounts server whose certificate fails the app's pins. Redirect intents come from redirect,
 * which aims a VIEW intent at WelcomeActivity the way the browser's return would. The tests share
 * static sign-in state: EndpointConfig's account fields and WelcomeActivity.refreshToken. signOut
 * resets that state after each test. Asynchronous outcomes are awaited by pumping the main looper
 * with MainLooper.runUntil.
 */
package com.ge.haierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.systemUtility.DataManager;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sign-in. Needs the cloud stand-in (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, pass or fail, because the account fields are static and would
     * otherwise carry a signed-in state into whichever test runs next, for example breaking the
     * empty accountId check of the refused-code test.
     */
    @After
    public void signOut() {
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
    }

    /**
     * Builds the VIEW intent the browser sends back after the login page. The explicit class name
     * makes Robolectric build WelcomeActivity with this data as its starting intent.
     */
    private static Intent redirect(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClassName("com.ge.haierapp", WelcomeActivity.class.getName());
    }

    @Test
    public void signInOpensTheLoginPageOfTheAccountsSetting() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.buttonSignIn).performClick();

        // getNextStartedActivity also takes the intent off Robolectric's queue, so each started
        // activity is read once.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        Uri accounts = Uri.parse(System.getProperty("haierapp.accountsUrl"));
        // Only scheme, authority and path are compared here, so the query parameters are checked
        // one by one below and their order does not matter.
        assertEquals(accounts.getScheme() + "://" + accounts.getAuthority() + "/oauth2/auth",
                page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertEquals(EndpointConfig.getClientId(), page.getQueryParameter("client_id"));
        assertEquals(EndpointConfig.getRedirectUri(), page.getQueryParameter("redirect_uri"));
    }

    @Test
    public void theRedirectCodeSignsInAndTheStartGoesOn() throws Exception {
        // Browser.signIn submits the seeded user's credentials on the login page and returns where
        // the server redirects; that location carries the code WelcomeActivity redeems.
        JsonObject user = Browser.seedUser();
        Browser.Answer answer = Browser.signIn(WelcomeActivity.getLoginPageUrl(),
                user.get("email").getAsString(), user.get("password").getAsString());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, redirect(answer.location)).setup().get();

        // peek rather than get leaves the intent queued for the reads that follow; 20000 ms bounds
        // the network round trips.
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The whole flag value is compared, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(welcome.isFinishing());
        assertFalse(EndpointConfig.accountId.isEmpty());
        assertEquals(EndpointConfig.accountId, DataManager.LoadDataFromLocal(app, "mdt"));
        assertNotNull(WelcomeActivity.refreshToken);
        JSONObject credential = new JSONObject(DataManager.LoadDataFromLocal(app, "xmppCredential"));
        // Only the part of the jid before @ is compared with the seeded user; the domain after it
        // is not checked.
        assertEquals(user.get("xmppUser").getAsString(), credential.getString("jid").split("@")[0]);
        assertEquals(user.get("xmppPassword").getAsString(), credential.getString("jidPassword"));
        assertTrue(credential.getString("xmppPort").matches("[0-9]+"));
        assertFalse(credential.getString("xmppAddress").isEmpty());
    }

    @Test
    public void aRefusedCodeKeepsTheUserOnSignIn() throws Exception {
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                redirect(EndpointConfig.getRedirectUri() + "?code=not-a-code")).setup().get();
        final TextView message = (TextView) welcome.findViewById(R.id.welcomeMessage);

        // Waits for the failure text rather than a fixed time, since the code is refused only
        // after a round trip.
        assertTrue(MainLooper.runUntil(() -> message.getText().toString().equals(app.getString(R.string.welcome_sign_in_failed)), 20000));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
        assertTrue(welcome.findViewById(R.id.buttonSignIn).isEnabled());
        assertEquals("", EndpointConfig.accountId);
        assertEquals("", DataManager.LoadDataFromLocal(app, "mdt"));
    }

    @Test
    public void anAccountsServerFailingThePinsLeadsToInvalidCertificate() throws Exception {
        String accountsUrl = System.getProperty("haierapp.accountsUrl");
        // Points haierapp.accountsUrl at the unpinned server, which haierapp.unpinnedUrl can
        // override, for this test only; the finally block restores the old value so later tests
        // reach the pinned one.
        System.setProperty("haierapp.accountsUrl", System.getProperty("haierapp.unpinnedUrl", "https://localhost:8444/"));
        try {
            // Any code serves, as the test looks only for the certificate screen and an empty mdt.
            Robolectric.buildActivity(WelcomeActivity.class, redirect(EndpointConfig.getRedirectUri() + "?code=any")).setup();

            assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
            assertEquals(InvalidCertificateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // An empty mdt shows that nothing of the failed sign-in was stored.
            assertEquals("", DataManager.LoadDataFromLocal(app, "mdt"));
        } finally {
            System.setProperty("haierapp.accountsUrl", accountsUrl);
        }
    }
}

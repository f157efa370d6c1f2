/*
 * Covers three routes out of SplashActivity. With no account it waits and then opens
 * WelcomeActivity. With an account stored by an earlier sign-in, it reaches DashboardActivity as a
 * new, cleared task once the privacy dialog is accepted. With the accounts URL pointing at a
 * closed port, it shows the connectivity dialog and retries into the dashboard when that dialog is
 * accepted. signOut disconnects XMPP and clears the static account fields and
 * WelcomeActivity.refreshToken, so each test starts signed out.
 */
package com.ge.haierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Where the start leads. The signed-in start needs the stand-ins (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        XmppManager.getInstance().disconnect();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
    }

    @Test
    public void withoutAnAccountTheStartEndsOnSignIn() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Nothing starts at once: the move to sign-in is delayed on the main looper.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Advancing the looper clock by 3 s lets that delayed start run without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInStartGoesToTheDashboardOnceTheRosterArrives() throws Exception {
        JsonObject user = Browser.seedUser();
        Browser.Answer answer = Browser.signIn(WelcomeActivity.getLoginPageUrl(),
                user.get("email").getAsString(), user.get("password").getAsString());
        Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(answer.location))
                .setClassName("com.ge.haierapp", WelcomeActivity.class.getName())).setup();
        // Waits until WelcomeActivity, after handling the redirect, starts its next activity;
        // getNextStartedActivity consumes that intent so the later check sees only what the splash
        // starts.
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).getNextStartedActivity() != null, 20000));

        // A later start of the app: it reads the stored account
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        // Running onCreate again with the static account fields cleared makes the application load
        // the stored account, as on a fresh launch.
        app.onCreate();
        Robolectric.buildActivity(SplashActivity.class).setup();

        assertTrue(MainLooper.runUntil(() -> {
            // the privacy dialog, while the user has not accepted the terms: accept
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        }, 30000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // Both flags exactly, so the dashboard replaces the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }

    @Test
    public void aStartThatCannotReachTheCloudOffersToTryAgain() throws Exception {
        Browser.startSignedIn();
        // A later start of the app, with the cloud out of reach
        XmppManager.getInstance().disconnect();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        app.onCreate();
        // The current value is saved so finally can put it back for the retry and for later tests.
        String accountsUrl = System.getProperty("haierapp.accountsUrl");
        // Nothing listens on port 1: the token request fails as without a network.
        System.setProperty("haierapp.accountsUrl", "https://localhost:1/");
        final MaterialDialog[] shown = new MaterialDialog[1];
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertTrue(MainLooper.runUntil(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A one-element array lets the lambda hand the found dialog out, since a lambda
                // cannot assign a plain local variable.
                shown[0] = dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
                return shown[0] != null;
            }, 20000));
        } finally {
            // Restored before the retry, so pressing the positive button reaches the cloud again
            // and the start can finish on the dashboard.
            System.setProperty("haierapp.accountsUrl", accountsUrl);
        }
        assertEquals(app.getString(R.string.popup_connectivity_contents_splash), shown[0].getContentView().getText().toString());

        shown[0].getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

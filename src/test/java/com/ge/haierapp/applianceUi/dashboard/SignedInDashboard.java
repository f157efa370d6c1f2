/*
 * Drives a Robolectric run of the app from sign-in to a filled dashboard, and gives tests helpers
 * to read cards and act at appliances. start() clears leftover foreground listeners and signs in
 * through Browser. It then opens each screen the previous one started (WelcomeActivity,
 * SplashActivity, DashboardActivity) by consuming the application's next started intent. Every
 * screen goes through open(), which records it in the static screens list; end() walks that list
 * to tear the screens down, then resets the shared singletons and account fields. Reads of
 * appliance state and actions at an appliance all go through control().
 */
package com.ge.haierapp.applianceUi.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.SplashActivity;
import com.ge.haierapp.WelcomeActivity;
import com.google.gson.JsonObject;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the dashboard and drawer tests play around the app, with the stand-ins running (bash
 * stubs/start.sh): the seed's user signed in through the sign-in screen, the start from the launcher
 * to the dashboard (the privacy terms accepted), the person reading the cards, and the appliances'
 * control port (127.0.0.1:8450) where a test acts at an appliance.
 */
public final class SignedInDashboard {

    /**
     * Appliance JIDs; the part before "@" names the appliance on the control port, and tests
     * compare the whole JID with the extras of intents the app sends.
     */
    public static final String ROOM_AC = "a1b2c3d4e5f6_u1001@localhost";
    public static final String SPLIT_AC = "b1b2c3d4e5f7_u1001@localhost";

    /**
     * Base of every control call; control() appends the appliance's local part and a sub-path.
     */
    private static final String CONTROL = "http://127.0.0.1:8450/appliances/";

    /** The screens a test opened, closed again by end(). */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Only static helpers; never instantiated.
     */
    private SignedInDashboard() {
    }

    /**
     * Signs the seed's user in on the sign-in screen, starts the app from SplashActivity as the
     * phone does, and returns the dashboard it opens once every card shows its values.
     */
    public static ActivityController<DashboardActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Appliance screens that earlier tests left behind stay listeners of the process-wide
        // foreground tracker; their late disconnects in the background would cut this test's
        // reconnection
        Field listeners = AppForegroundTracker.class.getDeclaredField("listeners");
        // The field is private, so it is reached by reflection; clearing the live list drops every
        // registered listener at once.
        listeners.setAccessible(true);
        ((List<?>) listeners.get(AppForegroundTracker.getInstance())).clear();
        // The seed user's email and password come from the JSON Browser returns; the answer's
        // location becomes the data of the VIEW intent, whose component is set explicitly so it
        // resolves to WelcomeActivity.
        JsonObject user = Browser.seedUser();
        Browser.Answer answer = Browser.signIn(WelcomeActivity.getLoginPageUrl(),
                user.get("email").getAsString(), user.get("password").getAsString());
        open(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(answer.location))
                .setClassName(app.getPackageName(), WelcomeActivity.class.getName()));
        // peek leaves the intent queued and the following getNextStartedActivity consumes it, so
        // the next wait only sees screens started after this one.
        await("the sign-in", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent splash = shadowOf(app).getNextStartedActivity();
        // Any other first screen fails at once, with the intent in the message, instead of timing
        // out later.
        if (!SplashActivity.class.getName().equals(splash.getComponent().getClassName())) {
            throw new AssertionError("the sign-in opened " + splash);
        }
        open(SplashActivity.class, splash);
        await("the dashboard", () -> {
            // Each poll clicks the positive button of whatever MaterialDialog is showing, so every
            // such dialog raised before the next screen starts is accepted; a dialog of another
            // kind is left alone.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(app).getNextStartedActivity();
        if (!DashboardActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the start opened " + next);
        }
        final ActivityController<DashboardActivity> dashboard = open(DashboardActivity.class, next);
        // The expected state is read from the control port before waiting, so after a test has
        // taken an appliance offline, the wait is for the offline card.
        final boolean roomAcOnline = isOnline(ROOM_AC);
        final boolean splitAcOnline = isOnline(SPLIT_AC);
        // cardText gives "" for a card not yet laid out, which showsState rejects, so the wait
        // continues until both cards exist and show a state.
        await("the two cards as the appliances are", () -> showsState(cardText(dashboard.get(), "Living Room"), roomAcOnline)
                && showsState(cardText(dashboard.get(), "Bedroom"), splitAcOnline));
        return dashboard;
    }

    /** Opens the screen the intent names, as the phone does, and keeps it for end(). */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // returned screen is in the foreground.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /**
     * What the app leaves in memory for the next test: nothing of this one (its screens are closed,
     * so they no longer listen to the network, the app's state or the chat server).
     */
    public static void end() {
        for (ActivityController<?> screen : screens) {
            // The stage is read from the lifecycle monitor rather than tracked here, because tests
            // may pause or stop screens themselves.
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(screen.get());
            // The steps go down the lifecycle in order from where the screen stands. A resumed
            // screen is paused, stopped and destroyed. A stopped one, like the dashboard
            // openRoomAcFromDashboard leaves behind, is only destroyed. A destroyed one is
            // skipped.
            if (stage == Stage.RESUMED) {
                screen.pause();
            }
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
                screen.stop();
            }
            if (stage != Stage.DESTROYED) {
                screen.destroy();
            }
        }
        // Cleared so a later end() does not act on this test's controllers again.
        screens.clear();
        // These singletons outlive the test; disconnecting and clearing appliances keeps the next
        // start() from inheriting this test's connection or appliance list.
        XmppManager.getInstance().disconnect();
        ApplianceManager.getInstance().clearAppliances();
        // Account fields and the refresh token are static, so without this reset the next test
        // would start holding this one's account.
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
    }

    /**
     * A card that shows an online appliance's values (or that it is off), or that an offline one
     * is offline.
     */
    private static boolean showsState(String cardText, boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        // Example: "Living Room\n<offline text>" ends with the offline line, so offline is true
        // and the card matches only when online is false. "Living Room\n24" matches only when
        // online is true. A name alone has no "\n" and never matches. A card still showing the
        // dash string counts as not yet filled.
        boolean offline = cardText.endsWith("\n" + app.getString(R.string.dashboard_status_string_offline));
        return cardText.contains("\n") && !cardText.contains(app.getString(R.string.dash)) && offline != online;
    }

    /** The card showing that nickname, or null. */
    public static View card(DashboardActivity dashboard, String nickname) {
        // Only the RecyclerView's attached children are searched, so a card outside the laid-out
        // range counts as absent.
        RecyclerView cards = (RecyclerView) dashboard.findViewById(R.id.listCardAppliance);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            TextView name = (TextView) card.findViewById(R.id.nickName);
            // Children without a nickName view are skipped.
            if (name != null && nickname.equals(name.getText().toString())) {
                return card;
            }
        }
        return null;
    }

    /** The texts the person sees on that card, one line each; "" when there is no such card. */
    public static String cardText(DashboardActivity dashboard, String nickname) {
        View card = card(dashboard, nickname);
        // Lines come in depth-first view order.
        return card == null ? "" : String.join("\n", visibleTexts(card, new ArrayList<String>()));
    }

    /**
     * Walks the tree depth-first, appending to the list it is given and returning that same list.
     */
    private static List<String> visibleTexts(View view, List<String> texts) {
        // INVISIBLE and GONE views are both skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            // Texts that are empty after trimming are dropped, so blank labels add no empty lines.
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** At the appliance (control port): sets an ERD, which the appliance publishes. */
    public static void setErd(String jid, String erd, String hex) throws Exception {
        // Example: ROOM_AC with ERD "0x0104" posts to "a1b2c3d4e5f6_u1001/erd/0x0104", with the
        // hex value as the text body.
        control("POST", jid.split("@")[0] + "/erd/" + erd, hex);
    }

    /** At the appliance: takes it off the chat server, or brings it back. */
    public static void setOnline(String jid, boolean online) throws Exception {
        // The body is empty; the path alone selects the change.
        control("POST", jid.split("@")[0] + (online ? "/online" : "/offline"), "");
    }

    /** Whether the appliance is on the chat server, as the control port tells. */
    private static boolean isOnline(String jid) throws Exception {
        // The reply must be JSON with a boolean "online" field, or the read throws.
        return control("GET", jid.split("@")[0], null).get("online").getAsBoolean();
    }

    private static JsonObject control(String method, String path, String body) throws Exception {
        // Every call sends "text/plain" and parses the reply as JSON.
        return Browser.json(Browser.call(method, CONTROL + path, "text/plain", body, null));
    }

    /**
     * Lets a check throw checked exceptions, as the control-port reads do.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the main looper and the app's threads run until the condition holds, for at most 30 s. */
    public static void await(String what, Condition condition) throws Exception {
        // The runner's callback cannot throw checked exceptions, so they surface wrapped in
        // IllegalStateException with the cause kept.
        boolean held = MainLooper.runUntil(() -> {
            try {
                return condition.holds();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000);
        // The label goes into the message, so a timeout names the step that stalled.
        if (!held) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}

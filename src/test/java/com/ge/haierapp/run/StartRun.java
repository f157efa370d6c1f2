/*
 * Drives the whole app in one loop. Each step advances the main looper and runs the services that
 * were started. Then, in order of priority, the loop handles a newly started activity, a newly
 * shown dialog, or a tap by the person. The fields live, current, lastDialog, signInTapped and
 * screenCount are shared by every method and carry over from the first run to the second. restart
 * must come between the two launch/follow pairs so that the second run starts with no screens and
 * with the account fields emptied.
 */
package com.ge.haierapp.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: runs the app in Robolectric from the manifest's launcher activity,
 * follows every activity it opens by itself, prints each screen's class and visible texts and saves
 * its PNG under target/screens/. It plays the person and the phone where the app waits on them: a
 * tap on "Sign in", the browser (the login page of the cloud stand-in, the first user of
 * stubs/cloud/seed.json, the redirect back to the app), a tap on the positive button of each dialog,
 * and the services the app starts. First as a new user, then as the same user starting the app again.
 * Not a test (surefire skips it by name): mvn -B test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
 * with the stand-ins running (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    /**
     * Measured in real time with System.currentTimeMillis, not on the looper clock. It restarts
     * whenever the loop makes progress.
     */
    private static final long QUIET_MS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens = new File("target/screens");
    /**
     * Controllers that have not been destroyed yet, in the order they were started. current is
     * always one of them or null.
     */
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private ActivityController<? extends Activity> current;
    /**
     * Compared by identity, so the same latest dialog is printed only once. It is cleared after
     * its button is tapped.
     */
    private Dialog lastDialog;
    /**
     * Never reset, not even by restart, so Sign in is tapped at most once across both runs.
     */
    private boolean signInTapped;
    /**
     * Keeps counting in the second run, so the PNG names of the two runs never collide.
     */
    private int screenCount;

    @Test
    public void start() throws Exception {
        // listFiles returns null when the directory cannot be listed, hence the empty-array
        // fallback. Old PNGs are removed so that only this run's screens remain.
        screens.mkdirs();
        File[] old = screens.listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        System.out.println("=== A new user starts the app ===");
        launch();
        follow();

        System.out.println("=== The app is closed and started again ===");
        restart();
        launch();
        follow();
    }

    private void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launcher.getComponent().getClassName());
        startActivity(launcher);
    }

    /**
     * Lets the app run until it shows the dashboard; fails when nothing happens for QUIET_MS
     * before that.
     */
    private void follow() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (true) {
            // Steps first, so activities and dialogs that the looper's tasks start are queued
            // before they are looked for.
            step();
            Intent next = shadowOf(app).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A started activity wins over a dialog, and a dialog wins over a tap. The dashboard
            // check only applies to an activity that the loop itself started.
            if (next != null) {
                handleStarted(next);
                if (current != null && current.get() instanceof DashboardActivity) {
                    return;
                }
            } else if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                showDialog(dialog);
            } else if (!actAsPerson()) {
                if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                    throw new AssertionError("nothing more happens; the start ends on "
                            + (current == null ? "no screen" : current.get().getClass().getSimpleName()) + ", not on the dashboard");
                }
                // Real-time sleep, so that answers arriving on other threads can reach the looper.
                // Each loop still moves the looper clock by 100 ms.
                Thread.sleep(50);
                continue;
            }
            quietSince = System.currentTimeMillis();
        }
    }

    /**
     * Runs the main looper for 100 ms of its clock, and the services the app started.
     */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent service;
        // Services started by a service are picked up too, because the queue is drained until it
        // is empty.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            runService(service);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        // Implicit service intents are ignored, because there is no class to build.
        if (intent.getComponent() == null) {
            return;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (Service.class.isAssignableFrom(type)) {
                System.out.println("(phone: runs service " + type.getSimpleName() + ")");
                // The service is created and given one start command (flags 0, start id 1). It is
                // never stopped or destroyed.
                Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            System.out.println("(no service " + intent.getComponent().getClassName() + ")");
        }
    }

    private boolean actAsPerson() {
        // Only a visible positive button of a MaterialDialog is tapped. Other dialogs fall through
        // to the Sign-in check.
        if (lastDialog != null && lastDialog.isShowing() && lastDialog instanceof MaterialDialog) {
            View positive = ((MaterialDialog) lastDialog).getActionButton(DialogAction.POSITIVE);
            if (positive != null && positive.getVisibility() == View.VISIBLE) {
                System.out.println("person: taps \"" + ((TextView) positive).getText() + "\"");
                positive.performClick();
                // Cleared so that a later dialog, even the same object shown again, is treated as
                // new.
                lastDialog = null;
                return true;
            }
        }
        if (current != null && current.get() instanceof WelcomeActivity && !signInTapped) {
            signInTapped = true;
            System.out.println("person: taps \"" + app.getString(R.string.welcome_sign_in) + "\"");
            current.get().findViewById(R.id.buttonSignIn).performClick();
            return true;
        }
        return false;
    }

    private void handleStarted(Intent intent) throws Exception {
        Uri data = intent.getData();
        // A web page opened through an implicit VIEW intent goes to the browser. An explicit
        // intent into this app's package becomes the next screen. Anything else is only printed.
        if (intent.getComponent() == null && Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
                && ("https".equals(data.getScheme()) || "http".equals(data.getScheme()))) {
            playBrowser(data);
        } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            startActivity(intent);
        } else {
            System.out.println("(outside the app: " + intent + ")");
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The screens below are paused and stopped; those that finished, or that a new task
        // clears, are destroyed.
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        // Iterates over a copy because entries are removed from live during the loop.
        for (ActivityController<? extends Activity> below : new ArrayList<>(live)) {
            // Only the current screen is still resumed; the others were already paused and stopped
            // earlier.
            if (below == current) {
                below.pause().stop();
            }
            // A clear-task flag destroys every screen, the current one included, after it has been
            // paused and stopped.
            if (clearTask || below.get().isFinishing()) {
                below.destroy();
                live.remove(below);
            }
        }
        // setup takes the activity through create, start and resume. It becomes current even if it
        // finishes at once; it is then destroyed at the next start.
        current = Robolectric.buildActivity(type, intent).setup();
        live.add(current);
        show(current.get().getClass().getSimpleName(), current.get().getWindow().getDecorView());
    }

    /**
     * The browser: opens the login page, where the person types the credentials and sends the
     * form; the browser follows the redirect back into the app.
     */
    private void playBrowser(Uri page) throws Exception {
        System.out.println("browser: opens " + page);
        JsonObject user = Browser.seedUser();
        Browser.Answer answer = Browser.signIn(page.toString(), user.get("email").getAsString(), user.get("password").getAsString());
        System.out.println("person: on the page \"" + answer.pageTitle + "\" types " + user.get("email").getAsString()
                + " and the password, taps \"Sign in\"");
        String location = answer.location;
        // Only the code value is masked: "…?code=abc&state=x" prints as "…?code=...&state=x".
        System.out.println("browser: HTTP " + answer.status + (location == null ? "" : " to " + location.replaceAll("code=[^&]*", "code=...")));
        // Without a Location header there is no redirect, and the current screen stays.
        if (location == null) {
            return;
        }

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        // The BROWSABLE category makes the lookup match only activities whose filter accepts
        // launches from a browser.
        redirect.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(redirect, 0);
        if (target != null && target.activityInfo != null) {
            redirect.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        } else {
            System.out.println("(no intent filter takes the redirect URI; it goes to WelcomeActivity)");
            redirect.setClass(app, WelcomeActivity.class);
        }
        // When the target is already on top, the redirect reaches that instance through
        // onNewIntent instead of a second copy.
        if (current != null && current.get().getClass().getName().equals(redirect.getComponent().getClassName())) {
            current.newIntent(redirect);
        } else {
            startActivity(redirect);
        }
    }

    private void showDialog(Dialog dialog) {
        // Steps first so the dialog's content is filled in and any services it started have run.
        step();
        show("dialog on " + current.get().getClass().getSimpleName(), dialog.getWindow().getDecorView());
    }

    private void restart() {
        // Only the current screen needs pause and stop; every controller is destroyed.
        for (ActivityController<? extends Activity> controller : live) {
            if (controller == current) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        live.clear();
        current = null;
        lastDialog = null;
        // What the end of the process takes along: the XMPP connection, the state in memory and
        // what the old screens still had under way.
        XmppManager.getInstance().disconnect();
        // Removes the listeners registered by the destroyed screens so that they are not called in
        // the second run. A failure is only printed.
        clearCollection(XmppManager.getInstance(), "listeners");
        // Drops activities the old screens started after the last follow ended.
        shadowOf(app).clearNextStartedActivities();
        ApplianceManager.getInstance().clearAppliances();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
        // Runs what the destroyed screens left queued before the application's onCreate runs again
        // on the same Application object.
        step();
        app.onCreate();
    }

    private static void clearCollection(Object owner, String field) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses. A
            // field that is not a Collection ends in the ClassCastException branch.
            java.lang.reflect.Field declared = owner.getClass().getDeclaredField(field);
            declared.setAccessible(true);
            ((java.util.Collection<?>) declared.get(owner)).clear();
        } catch (ReflectiveOperationException | ClassCastException e) {
            System.out.println("(could not clear " + owner.getClass().getSimpleName() + "." + field + ": " + e + ")");
        }
    }

    /**
     * Prints the screen's visible texts and saves its PNG, once the main looper has run for 3 s of
     * its clock (1.5 s of real time for the answers from the stand-ins).
     */
    private void show(String name, View root) {
        // Alternates looper time and real sleeps, so answers that arrive while waiting are handled
        // within the same 3 s.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        screenCount++;
        // Every run of non-alphanumerics becomes one dash: screen 3, "dialog on WelcomeActivity"
        // is saved as "03-dialog-on-WelcomeActivity.png".
        String file = String.format("%02d-%s.png", screenCount, name.replaceAll("[^A-Za-z0-9]+", "-"));
        System.out.println("[" + screenCount + "] " + name + "  (target/screens/" + file + ")");
        for (String text : visibleTexts(root, new ArrayList<String>())) {
            System.out.println("      " + text);
        }
        try {
            // A view that has not been laid out reports 0, so the display size is used instead.
            int width = root.getWidth() > 0 ? root.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
            int height = root.getHeight() > 0 ? root.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(screens, file))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            System.out.println("      (no PNG: " + e + ")");
        }
    }

    private static List<String> visibleTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!view.isShown()) {
            return texts;
        }
        // Tested before ViewGroup, so buttons and edit fields, which are TextViews, give their
        // text. A text "A\nB" is printed as "A / B".
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace("\n", " / "));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }
}

/*
 * Tests the appliance screen's navigation drawer in a Robolectric run that starts from the
 * signed-in dashboard. Each test goes through openRoomAcFromDashboard, which taps the Living Room
 * card and opens the started AirConditionerMainActivity through SignedInDashboard.open. That way
 * the @After end() tears the screen down along with the dashboard. Interaction happens as taps:
 * openDrawer clicks the toolbar's navigation button, tapRow clicks a drawer row, and rows reads
 * the row labels. Because the drawer moves with the clock, frames advances the main looper in 16
 * ms steps and draws the window before state is asserted.
 */
package com.ge.haierapp.applianceUi.navigation;

import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.ROOM_AC;
import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.SPLIT_AC;
import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.await;
import static com.ge.haierapp.applianceUi.dashboard.SignedInDashboard.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerMainActivity;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerProductInfoFragment;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.applianceUi.dashboard.SignedInDashboard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The navigation drawer of the appliance screens, reached from the dashboard of the
 * seed's user signed in, against the stand-ins (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    /**
     * The application Robolectric created for this test; its shadow records the activities the app
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        // Runs after every test, passed or failed, so screens, connections and account state do
        // not carry into the next test.
        SignedInDashboard.end();
    }

    @Test
    public void theDrawerSwitchesToAnotherAppliance() throws Exception {
        AppCompatActivity roomAc = openRoomAcFromDashboard();
        openDrawer(roomAc);
        // The first row is the current appliance's name, followed by that appliance's menu.
        assertEquals(Arrays.asList("Living Room", "Monitor and Control", "Notification", "Notification History",
                "Product Settings", "Filter", "Product Information"), rows(roomAc));

        // Tapping the name row swaps the list to the account's appliances; tapping one of them
        // shows its menu before any screen changes.
        tapRow(roomAc, "Living Room");
        assertEquals(Arrays.asList("Living Room", "Bedroom", "Garage"), rows(roomAc));
        tapRow(roomAc, "Bedroom");
        assertEquals(Arrays.asList("Bedroom", "Monitor and Control", "Product Settings", "Product Information"), rows(roomAc));
        // 800 ms of frames let the drawer finish before the started activity is checked.
        frames(roomAc, 800);

        // Read from the screen's own shadow, since the room air conditioner screen is the one that
        // starts it.
        Intent switched = shadowOf(roomAc).getNextStartedActivity();
        assertEquals(SplitAirConditionerMainActivity.class.getName(), switched.getComponent().getClassName());
        assertEquals(SPLIT_AC, switched.getStringExtra("SelectedJid"));
        assertEquals("available", switched.getStringExtra("SelectedPresence"));
        // The whole flags value is compared, so any flag besides CLEAR_TOP fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, switched.getFlags());
        // Opened through SignedInDashboard so end() destroys it; the new screen must show the same
        // menu the old drawer listed for Bedroom.
        SplitAirConditionerMainActivity splitAc = SignedInDashboard.open(SplitAirConditionerMainActivity.class, switched).get();
        assertEquals(Arrays.asList("Bedroom", "Monitor and Control", "Product Settings", "Product Information"), rows(splitAc));
    }

    @Test
    public void anOptionOfTheDrawerOpensItsPage() throws Exception {
        AppCompatActivity roomAc = openRoomAcFromDashboard();
        openDrawer(roomAc);

        tapRow(roomAc, "Product Information");
        frames(roomAc, 1000);

        // One second of frames must be enough for the page to open and the drawer to close.
        assertFalse(((DrawerLayout) roomAc.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(roomAc.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AirConditionerProductInfoFragment);
    }

    @Test
    public void anOfflineAppliancesDrawerOffersTroubleshootingOnly() throws Exception {
        // Taken offline before start(), which then waits for the Living Room card to show offline.
        SignedInDashboard.setOnline(ROOM_AC, false);
        try {
            AppCompatActivity roomAc = openRoomAcFromDashboard();
            openDrawer(roomAc);

            assertEquals(Arrays.asList("Living Room", "Troubleshooting"), rows(roomAc));
        } finally {
            // Restored in finally so later tests find the appliance online even when an assertion
            // fails.
            SignedInDashboard.setOnline(ROOM_AC, true);
        }
    }

    /** The signed-in start, then a tap on the room air conditioner's card: the screen it opens. */
    private AppCompatActivity openRoomAcFromDashboard() throws Exception {
        ActivityController<DashboardActivity> dashboard = SignedInDashboard.start();
        card(dashboard.get(), "Living Room").performClick();
        // The card click starts the appliance screen through the application, where the wait looks
        // for it.
        await("the appliance's screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Moves the dashboard to the background, as when another screen covers it; end() then only
        // destroys it.
        dashboard.pause().stop();
        AppCompatActivity screen = SignedInDashboard.open(AirConditionerMainActivity.class, opened).get();
        // 500 ms of frames let the new screen settle before the drawer is used.
        frames(screen, 500);
        return screen;
    }

    /** The person taps the toolbar's menu button. */
    private static void openDrawer(AppCompatActivity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Toolbar children carry no ids, so the navigation button is recognised by its content
            // description matching the toolbar's navigation description.
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
            }
        }
        frames(screen, 1000);
        // Fails if no button matched or one second of frames did not finish the opening.
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /** The drawer's rows as the person reads them. */
    private static List<String> rows(Activity screen) {
        // A short run of frames first lets the list lay out after an earlier tap changed it.
        frames(screen, 100);
        RecyclerView drawer = (RecyclerView) screen.findViewById(R.id.drawerListSubmenu);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows outside the laid-out range would be missing.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            rows.add(((TextView) drawer.getChildAt(i).findViewById(R.id.listText)).getText().toString());
        }
        return rows;
    }

    private static void tapRow(Activity screen, String text) {
        RecyclerView drawer = (RecyclerView) screen.findViewById(R.id.drawerListSubmenu);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (((TextView) drawer.getChildAt(i).findViewById(R.id.listText)).getText().toString().equals(text)) {
                drawer.getChildAt(i).performClick();
                // Idling the main looper runs what the click posted, so the list has changed
                // before the caller reads it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists the rows present to show what the drawer offered.
        throw new AssertionError("the drawer has no row " + text + ": " + rows(screen));
    }

    /**
     * What the phone's screen does meanwhile: a frame drawn every 16 ms, which moves the drawer
     * while it slides.
     */
    private static void frames(Activity screen, long ms) {
        View root = screen.getWindow().getDecorView();
        // createBitmap refuses a zero size, so a window not yet measured gets a 1-by-1 canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // Example: ms 100 gives steps at t 0, 16, …, 96, which is seven frames or 112 ms; ms 800
        // gives 50 frames, exactly 800 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}

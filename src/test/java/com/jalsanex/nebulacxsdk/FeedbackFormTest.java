/*
 * Drives the app's help screen under Robolectric against the running feedback server.
 * tapLeaveFeedback opens SettingsMainActivity and clicks through to the feedback button, draining
 * the main looper after each click. The first test follows the form from the started
 * NebulaActivity to the events the server received. The second points jalsanex.feedbackUrl where
 * nothing listens, to get the error dialog. setUp and tearDown reset the SDK's static state and
 * the JVM's HTTPS trust, since both outlive a single test.
 */
package com.jalsanex.nebulacxsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.settings.SettingsMainActivity;
import com.google.gson.JsonElement;
import com.jalsanex.storage.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * "Leave feedback" on the help screen, with the feedback stand-in running (bash stubs/start.sh) and
 * the setting jalsanex.feedbackUrl pointing at it; the app's start sets the SDK up. The app's own application: the settings screens
 * report to its analytics tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFormTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without this, the app's start could find SDK singletons and state left by an earlier
        // test.
        FeedbackStandIn.reset();
        FeedbackStandIn.trust();
    }

    @After
    public void tearDown() throws Exception {
        FeedbackStandIn.reset();
        FeedbackStandIn.untrust();
    }

    private void tapLeaveFeedback() {
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        settings.findViewById(R.id.main_settings_help).performClick();
        // A click only posts work; idling lets the help fragment appear before its button is
        // looked up, which would otherwise give null.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.fragment_setting_feedback_leave_feedback_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps "Leave feedback" as the app starts the SDK, waits for the form's activity, opens it and
     * lets its WebView end the page the SDK loads; the events of the show reach the stand-in.
     */
    @Test
    public void leaveFeedbackOpensTheStandInsFormAndSendsItsEvents() throws Exception {
        tapLeaveFeedback();
        final Intent[] started = new Intent[1];
        // The activity starts only after the SDK's network round trip, so the test polls for it;
        // the one-element array lets the lambda hand the Intent out.
        assertTrue("NebulaActivity was not started", FeedbackStandIn.await(15000, () -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null;
        }));
        assertEquals(NebulaActivity.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildActivity(NebulaActivity.class, started[0]).setup();
        // What the WebView does once the page has loaded.
        FormLoader loader = LoaderRegistry.getInstance().getLoader(FormType.code);
        String url = shadowOf(loader).getLastLoadedUrl();
        // Robolectric's WebView loads no page, so the start and finish callbacks are called by
        // hand with the URL the loader last asked for.
        shadowOf(loader).getWebViewClient().onPageStarted(loader, url, null);
        shadowOf(loader).getWebViewClient().onPageFinished(loader, url);
        assertTrue("the form did not count as loaded", FeedbackStandIn.await(25000,
                () -> loader.getLoadState() == FormLoader.LoadState.PRELOADED));

        // The form URL is the server's base URL plus forms/ and the formId 12216 from its config.
        assertEquals(FeedbackStandIn.url() + "forms/12216", url);
        assertNotNull("the form page is not on screen", loader.getParent());
        // The title is taken as the first child of the view holding the loader, so the test
        // depends on that layout order.
        TextView title = (TextView) ((ViewGroup) loader.getParent()).getChildAt(0);
        assertEquals("Leave feedback", title.getText().toString());
        assertNull("an error dialog showed", ShadowAlertDialog.getLatestAlertDialog());

        // The SDK's saved device id is the user_id the server files events under.
        String userId = PrefsStorage.getString(app, "nebulacxsdk.key.uuid", "");
        final Set<String> names = new HashSet<>();
        assertTrue("the events did not arrive", FeedbackStandIn.await(15000, () -> {
            // Cleared on every poll, so each check sees only the server's latest list.
            names.clear();
            for (JsonElement event : FeedbackStandIn.events(userId)) {
                names.add(event.getAsJsonObject().get("event_name").getAsString());
            }
            return names.contains("neb_mbSDK_android_showForm") && names.contains("neb_mbSDK_android_code_form_opened");
        }));
        // Passes only once the Events table is empty, that is, once the SDK has removed what it
        // sent.
        assertTrue("sent events stayed in the store", FeedbackStandIn.await(5000, () ->
                DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "Events") == 0));
    }

    @Test
    public void withTheFeedbackServerStoppedLeaveFeedbackShowsTheErrorDialog() throws Exception {
        String feedbackUrl = FeedbackStandIn.url();
        // Nothing listens on port 1: the config request fails as with the stand-in stopped.
        System.setProperty("jalsanex.feedbackUrl", "https://localhost:1/");
        try {
            tapLeaveFeedback();
            // The SDK shows its dialog 500 ms after the failed request.
            assertTrue("no error dialog", FeedbackStandIn.await(15000, () -> {
                // idleFor moves the paused main looper's clock 100 ms per poll, so the SDK's
                // delayed dialog comes due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }));
        } finally {
            // The base URL is put back even if no dialog showed, since later tests read it through
            // FeedbackStandIn.url.
            System.setProperty("jalsanex.feedbackUrl", feedbackUrl);
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The feedback form could not be opened. Please try again later.",
                shadowOf(dialog).getMessage().toString());
        // No NebulaActivity was started when the config could not be fetched.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

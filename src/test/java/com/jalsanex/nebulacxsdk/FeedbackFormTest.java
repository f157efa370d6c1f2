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
 * the setting jalsanex.feedbackUrl pointing at it. The app's own application: the settings screens
 * report to its analytics tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFormTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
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
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.fragment_setting_feedback_leave_feedback_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps "Leave feedback", waits for the form's activity, opens it and lets its WebView end the
     * page the SDK loads.
     */
    private FormLoader openForm() throws Exception {
        FeedbackStandIn.setUp(app);
        tapLeaveFeedback();
        final Intent[] started = new Intent[1];
        assertTrue("NebulaActivity was not started", FeedbackStandIn.await(15000, () -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null;
        }));
        assertEquals(NebulaActivity.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildActivity(NebulaActivity.class, started[0]).setup();
        // What the WebView does once the page has loaded.
        FormLoader loader = LoaderRegistry.getInstance().getLoader(FormType.code);
        String url = shadowOf(loader).getLastLoadedUrl();
        shadowOf(loader).getWebViewClient().onPageStarted(loader, url, null);
        shadowOf(loader).getWebViewClient().onPageFinished(loader, url);
        assertTrue("the form did not count as loaded", FeedbackStandIn.await(25000,
                () -> loader.getLoadState() == FormLoader.LoadState.PRELOADED));
        return loader;
    }

    @Test
    public void leaveFeedbackOpensTheStandInsForm() throws Exception {
        FormLoader loader = openForm();

        assertEquals(FeedbackStandIn.url() + "forms/12216", shadowOf(loader).getLastLoadedUrl());
        assertNotNull("the form page is not on screen", loader.getParent());
        TextView title = (TextView) ((ViewGroup) loader.getParent()).getChildAt(0);
        assertEquals("Leave feedback", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("an error dialog showed", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutSetupLeaveFeedbackShowsTheErrorDialog() {
        tapLeaveFeedback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("The feedback form could not be opened. Please try again later.",
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eventsOfTheShowArriveAtTheStandInAndLeaveTheStore() throws Exception {
        openForm();
        String userId = PrefsStorage.getString2(app, "nebulacxsdk.key.uuid", "");

        final Set<String> names = new HashSet<>();
        assertTrue("the events did not arrive", FeedbackStandIn.await(15000, () -> {
            names.clear();
            for (JsonElement event : FeedbackStandIn.events(userId)) {
                names.add(event.getAsJsonObject().get("event_name").getAsString());
            }
            return names.contains("neb_mbSDK_android_showForm") && names.contains("neb_mbSDK_android_code_form_opened");
        }));
        assertTrue("sent events stayed in the store", FeedbackStandIn.await(5000, () ->
                DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "Events") == 0));
    }
}

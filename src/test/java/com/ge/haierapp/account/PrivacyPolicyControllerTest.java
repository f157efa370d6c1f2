/*
 * Checks PrivacyPolicyController.checkPrivacyPolicy against the cloud with a device already signed
 * in. Each test first sets the user's terms flag directly through HttpManager. The controller then
 * either reports straight to its BooleanListener or shows a MaterialDialog whose positive button
 * records acceptance and then reports. ListeningActivity serves as the listener; its refreshed
 * field stays null until the callback comes, and that is what the waits poll.
 */
package com.ge.haierapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.PrivacyPolicyPostData;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.callbacks.BooleanListener;
import com.ge.haierapp.utils.ApplianceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The privacy check at the start, against the cloud stand-in (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyControllerTest {

    /**
     * Serves as both the activity and the BooleanListener handed to the controller; Robolectric
     * needs it public and static to build it.
     */
    public static class ListeningActivity extends Activity implements BooleanListener {
        /**
         * Boxed so that null means no callback yet, distinct from a reported false.
         */
        Boolean refreshed;

        @Override
        public void onRefreshChanged(boolean value) {
            refreshed = value;
        }
    }

    private ListeningActivity activity;

    @Before
    public void signIn() throws Exception {
        // Signs the device in before each test, so setTermsAccepted and the controller have an
        // account to use; signOut clears the static account fields afterwards.
        Browser.signInDevice();
        activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
    }

    @After
    public void signOut() {
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
    }

    /** Sets the user's answer to the terms on the stand-in. */
    private static void setTermsAccepted(boolean accepted) {
        // toBlocking().single() waits on the Rx calls on the test thread, so the flag is stored
        // before the controller reads it.
        String token = ApplianceService.getAuthToken().toBlocking().single();
        PrivacyPolicyPostData data = new PrivacyPolicyPostData();
        data.userId = HttpManager.getInstance().getUserLocalizedInfo(token).toBlocking().single().userId;
        data.termsConnectedAccepted = accepted;
        HttpManager.getInstance().postPrivacyPolicy(token, data).toBlocking().single();
    }

    @Test
    public void acceptedTermsAreReportedWithoutADialog() throws Exception {
        setTermsAccepted(true);
        new PrivacyPolicyController().checkPrivacyPolicy(activity, true);

        assertTrue(MainLooper.runUntil(() -> activity.refreshed != null, 20000));
        assertTrue(activity.refreshed);
        // No dialog was created at all, not merely none showing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void termsNotAcceptedShowTheDialogWhoseAcceptRecordsThem() throws Exception {
        setTermsAccepted(false);
        new PrivacyPolicyController().checkPrivacyPolicy(activity, true);

        assertTrue(MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
        // The dialog comes before any report, so null here shows the controller is waiting on the
        // user.
        assertNull(activity.refreshed);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(MainLooper.runUntil(() -> activity.refreshed != null, 20000));
        assertTrue(activity.refreshed);
        String token = ApplianceService.getAuthToken().toBlocking().single();
        // The field is compared as the text "true", the form the user info returns it in.
        assertEquals("true", HttpManager.getInstance().getUserLocalizedInfo(token).toBlocking().single().termsConnectedAccepted);
    }
}

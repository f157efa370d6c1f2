/*
 * Checks the start when the stored account cannot be decrypted. The mdt is written under one
 * SECURE_KEY_SEED and the seed is then replaced, after which SplashActivity must route to
 * InvalidCertificateActivity. That screen's re-sign-in button must open WelcomeActivity after
 * emptying the save preferences and clearing badPaddingError. reset clears the static account id
 * and the flag so other tests start clean.
 */
package com.ge.haierapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.systemUtility.DataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A stored account that no longer decrypts.
 */
@RunWith(RobolectricTestRunner.class)
public class InvalidCertificateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        EndpointConfig.accountId = "";
        SplashActivity.badPaddingError = false;
    }

    private void setSeed(String seed) {
        // commit writes synchronously, so the seed is in place before DataManager uses it on the
        // next line.
        app.getSharedPreferences("save", 0).edit().putString("SECURE_KEY_SEED", seed).commit();
    }

    @Test
    public void anUnreadableAccountEndsOnInvalidCertificateWhoseReSignInOpensSignIn() {
        setSeed("AAAAAAAAAAAAAAAA");
        DataManager.StoreDataToLocal(app, "mdt", "account-42");
        // With a different seed, the value stored above no longer decrypts, which is the failure
        // this start has to handle.
        setSeed("BBBBBBBBBBBBBBBB");
        // The app starts (again) with that account
        app.onCreate();
        Robolectric.buildActivity(SplashActivity.class).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InvalidCertificateActivity.class.getName(), next.getComponent().getClassName());
        InvalidCertificateActivity screen = Robolectric.buildActivity(InvalidCertificateActivity.class, next).setup().get();
        assertEquals(String.format(app.getString(R.string.error_seed_bad_padding_exception), app.getString(R.string.customer_call_center_number_US)),
                ((TextView) screen.findViewById(R.id.InvalidCertificateContent)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutResignIn).getVisibility());

        screen.findViewById(R.id.buttonReSignin).performClick();
        // Idling the main looper runs anything the click posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The whole save file must be empty, including the seed written above.
        assertTrue(app.getSharedPreferences("save", 0).getAll().isEmpty());
        assertFalse(SplashActivity.badPaddingError);
    }
}

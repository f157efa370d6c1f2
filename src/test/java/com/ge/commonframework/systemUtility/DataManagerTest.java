/*
 * Robolectric tests of DataManager's local store. A value written and read with the same key seed
 * comes back unchanged, and a seed changed between write and read makes the load return the text
 * BadPaddingException. A name never stored loads as an empty string.
 */
package com.ge.commonframework.systemUtility;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataManagerTest {

    /**
     * Robolectric's application context, using the plain Application that the Config annotation
     * sets.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the new seed is in place before the next DataManager call.
     */
    private void setSeed(String seed) {
        context.getSharedPreferences("save", 0).edit().putString("SECURE_KEY_SEED", seed).commit();
    }

    @Test
    public void storedValueLoadsBack() {
        DataManager.StoreDataToLocal(context, "mdt", "account-42");
        assertEquals("account-42", DataManager.LoadDataFromLocal(context, "mdt"));
    }

    @Test
    public void changedKeyAnswersBadPadding() {
        setSeed("AAAAAAAAAAAAAAAA");
        DataManager.StoreDataToLocal(context, "mdt", "account-42");
        setSeed("BBBBBBBBBBBBBBBB");
        // Decrypting with a key from another seed fails the padding check, and the test expects
        // LoadDataFromLocal to return the exception's name instead of throwing.
        assertEquals("BadPaddingException", DataManager.LoadDataFromLocal(context, "mdt"));
    }

    @Test
    public void missingValueLoadsEmpty() {
        assertEquals("", DataManager.LoadDataFromLocal(context, "xmppCredential"));
    }
}

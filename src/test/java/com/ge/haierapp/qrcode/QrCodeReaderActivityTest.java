/*
 * Checks what QrCodeReaderActivity puts in its result for a scanned text. Each test feeds one text
 * to onCodeScanned and reads the result code and the "modelNumber" extra from the activity's
 * shadow.
 */
package com.ge.haierapp.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the scanner returns for the text of a code: the model number the caller puts in its field.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeReaderActivityTest {

    private QrCodeReaderActivity reader;

    @Before
    public void setUp() {
        reader = Robolectric.setupActivity(QrCodeReaderActivity.class);
    }

    /**
     * Every scan must end with RESULT_OK, even when no model number is found. The two tests that
     * read a value take it from the "modelNumber" extra, and the third expects an empty string
     * there, not a missing extra.
     */
    private String scanned(String text) {
        reader.onCodeScanned(text);
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        return shadowOf(reader).getResultIntent().getStringExtra("modelNumber");
    }

    @Test
    public void keyParameterWinsOverModelParameter() {
        assertEquals("KEY42", scanned("https://appliances.example/label?M=ASH12AB&K=KEY42"));
    }

    @Test
    public void bareModelNumberIsTakenAsItIs() {
        assertEquals("ASH12AB", scanned(" ASH12AB "));
    }

    @Test
    public void otherTextGivesNoModelNumber() {
        assertEquals("", scanned("ASH-12 AB"));
    }
}

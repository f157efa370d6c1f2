/*
 * Drives the model-number check screen with a Robolectric activity that the tests start directly,
 * as the dashboard would, and checks the three ways a model number reaches it: typed, read from a
 * QR preview frame, or read from a photo of the label. Each test waits on the main looper through
 * StandIns.await, because the answers come from the cloud and from decoding off the main thread.
 * The QR and photo tests build the label's code with ZXing and hand it to the LabelCamera shadow.
 * Results of the reader and camera screens are passed back by hand with receiveResult.
 */
package com.ge.haierapp.commissioning;

import static com.ge.haierapp.commissioning.StandIns.await;
import static com.ge.haierapp.commissioning.StandIns.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;
import com.ge.haierapp.ocr.OCRCameraActivity;
import com.ge.haierapp.qrcode.QrCodeReaderActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * The model-number screen the dashboard opens for an appliance without an accepted model number,
 * against the cloud stand-in (GET /v1/model/{model}), with the phone's camera pointed at a label
 * whose QR code holds "...?M=<model>".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommissioningCheckModelNumberActivityTest {

    private static final String SPLIT_AC_JID = "b1b2c3d4e5f7_u1001";
    /**
     * Every test that reads a model number from the label expects ASH12AB, the value of its M
     * parameter.
     */
    private static final String LABEL = "https://appliances.example/label?S=0123&M=ASH12AB";

    /**
     * The screen under test, built fresh in setUp for every test.
     */
    private CommissioningCheckModelNumberActivity check;

    @Before
    public void setUp() throws Exception {
        // signIn stores the device token and chat credential the screen uses to ask the cloud
        // about a model number.
        new StandIns().signIn();
        LabelCamera.latest = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommissioningCheckModelNumberActivity.class);
        intent.putExtra("SelectedJid", SPLIT_AC_JID);
        intent.putExtra("SelectedPresence", "available");
        intent.putExtra("SelectedTheme", 0);
        intent.putExtra("SelectedColor", 0);
        // An empty model number, so the screen starts with nothing accepted and waits for input.
        intent.putExtra("SelectedModelNumber", "");
        intent.putExtra("SourceActivity", "DashboardActivity");
        // On acceptance the screen starts the activity named here;
        // acceptedModelNumberOpensTheApplianceScreen checks that class name comes back.
        intent.putExtra("DestinationActivity", SplitAirConditionerMainActivity.class.getName());
        check = Robolectric.buildActivity(CommissioningCheckModelNumberActivity.class, intent).setup().get();
    }

    /**
     * The model number field uses the id commissioning_ap_password_input, so it is looked up under
     * that id.
     */
    private EditText modelField() {
        return (EditText) check.findViewById(R.id.commissioning_ap_password_input);
    }

    /**
     * Looks for a button by its exact visible text among the siblings of Next, so a change to the
     * string resources breaks these lookups. Throws AssertionError when no sibling matches.
     */
    private Button button(String text) {
        ViewGroup buttons = (ViewGroup) check.findViewById(R.id.commissioning_button_next).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static BitMatrix qrCode(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** A camera preview frame (NV21) of the label's QR code on white. */
    private static byte[] previewFrame(String text, int width, int height) throws Exception {
        // The code's side is three quarters of the shorter frame side, for example 360 pixels in a
        // 640 by 480 frame.
        BitMatrix code = qrCode(text, Math.min(width, height) * 3 / 4);
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution: 640
        // by 480 gives 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        // A luma of 255 everywhere makes the frame white.
        java.util.Arrays.fill(frame, 0, width * height, (byte) 255);
        // A chroma of 128 means no colour, so the frame stays grey scale.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centres the code: (640 - 360) / 2 = 140 from the left and (480 - 360) / 2 = 60 from the
        // top.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only the luma plane is written; a dark module becomes 0, which is black.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** A JPEG photo of the label's QR code. */
    private static byte[] photo(String text) throws Exception {
        // A 400-pixel code on a 600 by 500 white bitmap, drawn from (100, 50), so it sits centred
        // with a 100 and a 50 pixel margin.
        BitMatrix code = qrCode(text, 400);
        Bitmap bitmap = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    bitmap.setPixel(100 + x, 50 + y, Color.BLACK);
                }
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The picture is handed over as JPEG at quality 95, the form that takePicture's jpeg
        // callback delivers.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void acceptedModelNumberOpensTheApplianceScreen() throws Exception {
        modelField().setText("ASH12AB");
        // The screen asks the cloud about the typed number, so the started activity is awaited
        // rather than read at once.
        click(check.findViewById(R.id.commissioning_button_next));

        await("the appliance screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(check).peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity takes the intent off the queue, unlike the peek used while
        // waiting.
        Intent opened = shadowOf(check).getNextStartedActivity();
        assertEquals(SplitAirConditionerMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SPLIT_AC_JID, opened.getStringExtra("SelectedJid"));
        assertEquals("ASH12AB", opened.getStringExtra("SelectedModelNumber"));
        // The check screen finishes itself after handing over to the appliance screen.
        assertTrue(check.isFinishing());
    }

    @Test
    public void refusedModelNumberStaysOnTheScreen() throws Exception {
        // A number the cloud refuses; the screen answers with a dialog instead of moving on.
        modelField().setText("XX00000");
        click(check.findViewById(R.id.commissioning_button_next));

        await("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // A refusal neither starts another screen nor finishes this one.
        assertNull(shadowOf(check).getNextStartedActivity());
        assertFalse(check.isFinishing());
    }

    @Test
    public void qrCodeFrameFillsTheModelNumber() throws Exception {
        click(button("Scan the QR code"));
        // The scan is started for a result, so the intent is kept to pair the answer with the
        // request later.
        ShadowActivity.IntentForResult scan = shadowOf(check).getNextStartedActivityForResult();
        assertEquals(QrCodeReaderActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The reader opens the camera only with the permission granted and a back-facing camera
        // registered; opening it goes through LabelCamera, which records it in latest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        final ActivityController<QrCodeReaderActivity> reader = Robolectric.buildActivity(QrCodeReaderActivity.class, scan.intent).setup();
        // The frame is built at the preview size the reader set, so its byte length and layout
        // match what the reader decodes.
        Camera.Size size = LabelCamera.latest.getParameters().getPreviewSize();
        // Hands the frame to the preview callback the reader registered, as a live camera would.
        shadowOf(LabelCamera.latest).invokePreviewCallback(previewFrame(LABEL, size.width, size.height));
        await("the code read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reader.get().isFinishing();
            }
        });

        // The reader finishes with RESULT_OK once it has read the code; its result is then given
        // back to the check screen as the system would.
        assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
        shadowOf(check).receiveResult(scan.intent, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        assertEquals("ASH12AB", modelField().getText().toString());
    }

    @Test
    public void photoOfTheLabelFillsTheModelNumber() throws Exception {
        click(button("Take a photo of the label"));
        ShadowActivity.IntentForResult capture = shadowOf(check).getNextStartedActivityForResult();
        assertEquals(OCRCameraActivity.class.getName(), capture.intent.getComponent().getClassName());

        // Set before the camera screen is built, since LabelCamera.takePicture hands this array to
        // the jpeg callback.
        LabelCamera.picture = photo(LABEL);
        OCRCameraActivity camera = Robolectric.buildActivity(OCRCameraActivity.class, capture.intent).setup().get();
        click(camera.findViewById(R.id.button_capture));
        // The camera screen finishes right after the capture, with the photo in its result.
        assertTrue(camera.isFinishing());

        // The check screen reads the code from the photo off the main thread.
        shadowOf(check).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        await("the code on the photo read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Runs what the reading posted to the main thread before looking at the field.
                shadowOf(Looper.getMainLooper()).idle();
                return modelField().getText().toString().equals("ASH12AB");
            }
        });
    }
}

/*
 * Replaces Robolectric's camera for the model number tests: it records each camera opened in a
 * static field so a test can hand it preview frames, reports focus at once, and answers
 * takePicture with the bytes a test put in picture. Both fields are static, so a test sets or
 * clears them before the camera is used.
 */
package com.ge.haierapp.commissioning;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera pointed at an appliance label, for the model-number tests: Robolectric's
 * camera that remembers the last one opened (so a test can hand it preview frames), focuses at
 * once and takes the given picture.
 */
@Implements(Camera.class)
public class LabelCamera extends ShadowCamera {

    /**
     * The camera opened last, or null until one is opened; tests reset it in setUp.
     */
    static Camera latest;
    /**
     * Starts as an empty array until a test sets it.
     */
    static byte[] picture = new byte[0];

    @RealObject
    private Camera real;

    @Implementation
    protected static Camera open() {
        // Delegates to Robolectric's camera and keeps the result.
        latest = ShadowCamera.open();
        return latest;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        latest = ShadowCamera.open(cameraId);
        return latest;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        // Reports success straight away, so capture flows go on without a focus wait.
        callback.onAutoFocus(true, real);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Only the jpeg callback is served; the shutter and raw callbacks are never called.
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, real);
        }
    }
}

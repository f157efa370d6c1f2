/*
 * Takes one still photo with the default camera and writes its bytes to the file named by the
 * caller's MediaStore.EXTRA_OUTPUT Uri. onResume rebuilds the layout, opens the camera and adds a
 * fresh CameraPreview; onPause releases the camera and removes that view, so every resume starts
 * clean. A tap on capture disables the button, starts autofocus, and then takes a picture whose
 * JPEG bytes go to pictureCallback. That callback saves the file and finishes with RESULT_OK. If
 * the camera cannot be opened, the activity finishes at once with result code 2.
 */
package com.ge.haierapp.ocr;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ge.haierapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class OCRCameraActivity extends Activity {

    private Camera camera = null;
    private CameraPreview preview = null;
    private FrameLayout previewContainer = null;
    private Button captureButton = null;
    private View topView = null;
    private View bottomView = null;
    private TextView scopeView = null;

    /**
     * 打开相机
     */
    public static Camera openCamera() {
        Camera camera = null;
        // Camera.open() opens the first back-facing camera; a failure to open ends up as null here
        // instead of an exception.
        try {
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }

        return camera;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onPause() {
        // Released on every pause so the device camera is free; onResume opens it again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // The old preview still refers to the released camera, so it is dropped; onResume adds a
        // new one.
        previewContainer.removeAllViews();
        preview = null;

        topView = null;
        bottomView = null;
        scopeView = null;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set again on each resume, so the view fields below always point at the current layout.
        setContentView(R.layout.activity_ocr_ui);

        captureButton = (Button) findViewById(R.id.button_capture);
        // Re-enabled here because a click disables it and nothing else turns it back on.
        captureButton.setEnabled(true);

        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        topView = findViewById(R.id.view_top);
        bottomView = findViewById(R.id.view_bottom);
        scopeView = (TextView) findViewById(R.id.view_scope);

        // 获取Camera对象
        camera = openCamera();
        if (camera != null) {
            // 创建Preview view
            preview = new CameraPreview(this, camera);
            previewContainer.addView(preview);

            // 确保看到遮罩
            topView.bringToFront();
            bottomView.bringToFront();
            scopeView.bringToFront();

            // 按钮自动聚焦
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * 点击后启动自动聚焦，聚焦完成后在回调方法onAutoFocus()中拍摄静帧
                     */
                    captureButton.setEnabled(false);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // The picture is taken whether or not focusing succeeded. Shutter and
                            // raw callbacks are null, so only the JPEG callback runs.
                            camera.takePicture(null, null, pictureCallback);
                        }
                    });
                }
            });
        } else {
            // 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can tell "no
            // camera" apart from a cancel.
            setResult(2);
            finish();
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {


            // The caller must pass EXTRA_OUTPUT as a Uri; only its path is used, as a plain file
            // path.
            Uri imageUri = (Uri) getIntent().getExtras().get(MediaStore.EXTRA_OUTPUT);
            File file = new File(imageUri.getPath());

            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(data);
                outputStream.close();
            } catch (FileNotFoundException e) {
                //写入失败不处理
            } catch (IOException e) {
                //写入失败不处理
            }
            // RESULT_OK is returned whether or not the write succeeded, because write errors are
            // swallowed above.
            setResult(Activity.RESULT_OK);
            finish();
        }
    };
}

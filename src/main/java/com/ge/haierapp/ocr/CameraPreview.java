/*
 * Shows the live feed of a Camera handed in by its owner and registers itself as its own surface
 * holder's callback. When the surface is created, it attaches the display, rotates it by 90
 * degrees and starts the preview at the camera's current size. On each size change it stops the
 * preview and runs configurePreview, which picks the largest supported preview size that fits, but
 * only until one has been applied. It then calls startPreviewIfReady, which restarts the preview.
 * The previewStarted flag links these two steps. surfaceDestroyed does nothing.
 */
package com.ge.haierapp.ocr;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    private SurfaceHolder holder;

    /**
     * Set to true once a fitting preview size has been applied. After that, configurePreview skips
     * size selection. If no size ever fits, it stays false and surfaceChanged never restarts the
     * preview.
     */
    private boolean previewStarted = false;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.holder = getHolder();
        this.holder.addCallback(this);
        // 设置参数
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 在不超过传入宽度和高度的预览尺寸中找出面积最大的一个
     */
    private Camera.Size findBestPreviewSize(int w, int h, Camera.Parameters parameters) {
        // Width is checked against w and height against h, with no swap for rotation. Example with
        // w=1080, h=1920 and sizes 1920x1080, 1280x720, 640x480: the first two have width over
        // 1080 and are skipped, so 640x480 is returned. Returns null if nothing fits.
        Camera.Size bestSize = null;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        for (Camera.Size currentSize : sizes) {
            if (currentSize.width > w || currentSize.height > h) {
                continue;
            }

            if (bestSize == null) {
                bestSize = currentSize;
            } else {
                int bestSizeArea = bestSize.width * bestSize.height;
                int newSizeArea = currentSize.width * currentSize.height;

                // Strictly greater, so when two sizes have equal area the one listed first is
                // kept.
                if (newSizeArea > bestSizeArea) {
                    bestSize = currentSize;
                }
            }
        }

        return bestSize;
    }

    /**
     * 开始预览
     */
    private void startPreviewIfReady() {
        if (previewStarted && camera != null) {
            camera.startPreview();
        }
    }

    /**
     * 设置预览
     */
    private void configurePreview(int width, int height) {
        if (camera != null && holder.getSurface() != null) {
            if (!previewStarted) {
                Camera.Parameters parameters = camera.getParameters();

                Camera.Size bestSize = findBestPreviewSize(width, height, parameters);
                if (bestSize != null) {
                    parameters.setPreviewSize(bestSize.width, bestSize.height);
                    camera.setParameters(parameters);
                    previewStarted = true;
                }
            }
            try {
                // Display and orientation are reapplied on every change, even after the size is
                // set; any failure is ignored.
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(90);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.holder.getSurface() != null) {
            try {
                // The running preview is stopped before its parameters and display are changed; a
                // failure to stop is ignored.
                camera.stopPreview();
            } catch (Throwable e) {
            }
            configurePreview(width, height);
            startPreviewIfReady();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (Throwable e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}

/*
 * Stand-in for the live scanner view of the camview QR scanner (eu.livotov.labs.android.camview),
 * which no registry serves. Written from its caller (QrCodeReaderActivity): a view that shows the
 * picture of a chosen android.hardware.Camera with an optional HUD image over it, hands the camera's
 * preview frames to a BarcodeDecoder on a worker thread (a frame that comes while one is still being
 * decoded is dropped), and tells a ScannerViewEventListener on the main thread when scanning starts
 * or stops, when something fails, and each time a code is read (a text equal to the last one read is
 * not told again until the scanner is restarted).
 */
package eu.livotov.labs.android.camview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import eu.livotov.labs.android.camview.camera.CameraDescriptor;
import eu.livotov.labs.android.camview.scanner.decoder.BarcodeDecoder;

public class ScannerLiveView extends FrameLayout {

    /** Told on the main thread what the scanner does. */
    public interface ScannerViewEventListener {

        void onScannerStarted(ScannerLiveView scanner);

        void onScannerStopped(ScannerLiveView scanner);

        void onScannerError(Throwable error);

        void onCodeScanned(String data);
    }

    private static final String TAG = "ScannerLiveView";
    /** Largest preview frame asked of the camera, in pixels: plenty for a QR code, cheap to decode. */
    private static final int MAX_FRAME_PIXELS = 1920 * 1080;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean decoding = new AtomicBoolean();
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            startPreview();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            stopPreview();
        }
    };

    private final SurfaceView preview;
    private final ImageView hud;

    private BarcodeDecoder decoder;
    private ScannerViewEventListener listener;
    private Camera camera;
    private ExecutorService decodeThread;
    /** Changes on every start and stop; what a frame of an older session yields is dropped. */
    private int session;
    private int frameWidth;
    private int frameHeight;
    private boolean surfaceReady;
    private boolean previewing;
    private String lastScanned;

    public ScannerLiveView(Context context) {
        this(context, null);
    }

    public ScannerLiveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(surfaceCallback);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hud = new ImageView(context);
        hud.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(hud, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Image drawn over the camera picture; 0 draws none. */
    public void setHudImageResource(int resId) {
        if (resId == 0) {
            hud.setImageDrawable(null);
        } else {
            hud.setImageResource(resId);
        }
    }

    public void setHudVisible(boolean visible) {
        hud.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDecoder(BarcodeDecoder decoder) {
        this.decoder = decoder;
    }

    public void setScannerViewEventListener(ScannerViewEventListener listener) {
        this.listener = listener;
    }

    /** The device's cameras, in the order of their ids; empty when it has none. */
    public Collection<CameraDescriptor> getAvailableCameras() {
        List<CameraDescriptor> cameras = new ArrayList<>();
        int count = Camera.getNumberOfCameras();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(id, info);
            } catch (RuntimeException e) {
                Log.w(TAG, "no information on camera " + id, e);
                continue;
            }
            cameras.add(new CameraDescriptor(id, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT,
                    info.orientation));
        }
        return cameras;
    }

    /** Starts scanning with the first back-facing camera, else with the first camera. */
    public void startScanner() {
        CameraDescriptor chosen = null;
        for (CameraDescriptor candidate : getAvailableCameras()) {
            if (!candidate.isFrontFacing()) {
                chosen = candidate;
                break;
            }
            if (chosen == null) {
                chosen = candidate;
            }
        }
        if (chosen == null) {
            error(new IllegalStateException("no camera available"));
            return;
        }
        startScanner(chosen);
    }

    /** Opens the given camera and starts scanning its frames; a running scanner is stopped first. */
    public void startScanner(CameraDescriptor cameraDescriptor) {
        stopScanner();
        if (decoder == null) {
            error(new IllegalStateException("no decoder set"));
            return;
        }
        Camera opened = null;
        try {
            opened = Camera.open(cameraDescriptor.getId());
            configure(opened, cameraDescriptor);
        } catch (RuntimeException e) {
            if (opened != null) {
                opened.release();
            }
            error(e);
            return;
        }
        camera = opened;
        session++;
        lastScanned = null;
        decodeThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG + "-decoder");
                thread.setDaemon(true);
                return thread;
            }
        });
        final int startedSession = session;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                onFrame(data, startedSession);
            }
        });
        if (listener != null) {
            listener.onScannerStarted(this);
        }
        startPreview();
    }

    /** Stops scanning and releases the camera; does nothing when the scanner is not running. */
    public void stopScanner() {
        if (camera == null) {
            return;
        }
        session++;
        stopPreview();
        Camera closing = camera;
        camera = null;
        try {
            closing.setPreviewCallback(null);
        } finally {
            closing.release();
        }
        decodeThread.shutdown();
        decodeThread = null;
        if (listener != null) {
            listener.onScannerStopped(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScanner();
        super.onDetachedFromWindow();
    }

    private void configure(Camera opened, CameraDescriptor cameraDescriptor) {
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        opened.setParameters(parameters);
        Camera.Size actual = opened.getParameters().getPreviewSize();
        frameWidth = actual.width;
        frameHeight = actual.height;
        opened.setDisplayOrientation(displayOrientation(cameraDescriptor));
    }

    /** The largest size of at most MAX_FRAME_PIXELS, else the smallest; null when none is listed. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            if (pixels <= MAX_FRAME_PIXELS && (best == null || pixels > best.width * best.height)) {
                best = size;
            }
            if (smallest == null || pixels < smallest.width * smallest.height) {
                smallest = size;
            }
        }
        return best != null ? best : smallest;
    }

    /** Turn of the picture so that it shows upright on the display as it is now rotated. */
    private int displayOrientation(CameraDescriptor cameraDescriptor) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        int degrees = rotation * 90; // Surface.ROTATION_0 .. ROTATION_270 are 0 .. 3
        if (cameraDescriptor.isFrontFacing()) {
            // the front camera's picture is mirrored
            return (360 - (cameraDescriptor.getOrientation() + degrees) % 360) % 360;
        }
        return (cameraDescriptor.getOrientation() - degrees + 360) % 360;
    }

    private void startPreview() {
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            error(e);
            stopScanner();
        }
    }

    private void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "could not stop the preview", e);
            }
        }
        previewing = false;
    }

    /** Main thread: hands the frame to the decoder thread unless that is still busy. */
    private void onFrame(final byte[] frame, final int frameSession) {
        final BarcodeDecoder frameDecoder = decoder;
        if (frame == null || frameDecoder == null || decodeThread == null || frameSession != session) {
            return;
        }
        if (!decoding.compareAndSet(false, true)) {
            return;
        }
        final int width = frameWidth;
        final int height = frameHeight;
        try {
            decodeThread.execute(new Runnable() {
                @Override
                public void run() {
                    String text = null;
                    RuntimeException failure = null;
                    try {
                        text = frameDecoder.decode(frame, width, height);
                    } catch (RuntimeException e) {
                        failure = e;
                    } finally {
                        decoding.set(false);
                    }
                    if (text != null || failure != null) {
                        final String result = text;
                        final RuntimeException problem = failure;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deliver(frameSession, result, problem);
                            }
                        });
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            decoding.set(false);
        }
    }

    /** Main thread: tells the listener what a frame yielded, unless the scanner stopped meanwhile. */
    private void deliver(int frameSession, String text, Throwable failure) {
        if (frameSession != session || camera == null) {
            return;
        }
        if (failure != null) {
            error(failure);
        } else if (!text.equals(lastScanned)) {
            lastScanned = text;
            if (listener != null) {
                listener.onCodeScanned(text);
            }
        }
    }

    private void error(Throwable error) {
        Log.w(TAG, "scanner error", error);
        if (listener != null) {
            listener.onScannerError(error);
        }
    }
}

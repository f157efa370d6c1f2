/*
 * Stand-in for the camera descriptor of the camview QR scanner (eu.livotov.labs.android.camview),
 * which no registry serves. Written from its caller (QrCodeReaderActivity, which takes these from
 * ScannerLiveView.getAvailableCameras() and hands one back to startScanner): one camera of the
 * device, by its android.hardware.Camera id.
 */
package eu.livotov.labs.android.camview.camera;

public final class CameraDescriptor {

    private final int id;
    private final boolean frontFacing;
    private final int orientation;

    public CameraDescriptor(int id, boolean frontFacing, int orientation) {
        this.id = id;
        this.frontFacing = frontFacing;
        this.orientation = orientation;
    }

    /** The id that android.hardware.Camera.open takes. */
    public int getId() {
        return id;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    /** Angle, in degrees, by which the camera image is turned from the device's natural orientation. */
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "camera " + id + (frontFacing ? " (front)" : " (back)");
    }
}

/*
 * Stand-in for the decoder interface of the camview QR scanner (eu.livotov.labs.android.camview),
 * which no registry serves. Written from its caller (QrCodeReaderActivity hands a ZXDecoder to
 * ScannerLiveView.setDecoder): it turns one camera preview frame into the text of the code it shows.
 */
package eu.livotov.labs.android.camview.scanner.decoder;

public interface BarcodeDecoder {

    /**
     * @param image a preview frame in a YUV format whose first width * height bytes are the
     *              luminance plane (NV21, the camera's default preview format)
     * @return the decoded text, or null when the frame shows no readable code
     */
    String decode(byte[] image, int width, int height);
}

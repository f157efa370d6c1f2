/*
 * Stand-in for the ZXing decoder of the camview QR scanner (eu.livotov.labs.android.camview), which
 * no registry serves. Written from its caller (QrCodeReaderActivity): it decodes QR codes in camera
 * preview frames with ZXing (com.google.zxing:core), looking only at a centred part of each frame
 * whose sides are the scan-area percentage of the frame's sides.
 */
package eu.livotov.labs.android.camview.scanner.decoder.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import eu.livotov.labs.android.camview.scanner.decoder.BarcodeDecoder;

public class ZXDecoder implements BarcodeDecoder {

    private final MultiFormatReader reader = new MultiFormatReader();
    private double scanAreaPercent = 1.0;

    public ZXDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
    }

    /**
     * @param percent share of each side of the frame that is searched, centred: 1.0 searches the
     *                whole frame; must be above 0 and at most 1
     */
    public synchronized void setScanAreaPercent(double percent) {
        if (!(percent > 0 && percent <= 1)) {
            throw new IllegalArgumentException("scan area percent must be in (0, 1]: " + percent);
        }
        scanAreaPercent = percent;
    }

    @Override
    public synchronized String decode(byte[] image, int width, int height) {
        if (image == null || width <= 0 || height <= 0 || image.length < width * height) {
            return null;
        }
        int areaWidth = Math.max(1, (int) Math.round(width * scanAreaPercent));
        int areaHeight = Math.max(1, (int) Math.round(height * scanAreaPercent));
        int left = (width - areaWidth) / 2;
        int top = (height - areaHeight) / 2;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                image, width, height, left, top, areaWidth, areaHeight, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}

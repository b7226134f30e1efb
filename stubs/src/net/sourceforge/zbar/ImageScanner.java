/*
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar). The served ZBar needs a native library
 * that does not run on this host, so decoding is handed on to ZXing's QR reader
 * (com.google.zxing:core): the Y800 bytes of the frame become a luminance source, and every QR
 * code found in it becomes a Symbol.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds only QR codes, whereas ZBar's ImageScanner also reads barcodes such as EAN and Code 128;
 * setConfig ignores every argument, so densities change nothing.
 */
public class ImageScanner {
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    /**
     * ZXing reads every line of the frame, so scan densities need no setting here.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Returns the number of codes found; getResults gives them.
     */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if ("Y800".equals(image.getFormat()) && data != null && data.length >= width * height) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                for (Result result : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
                    found.add(new Symbol(result.getText()));
                }
            } catch (NotFoundException e) {
                // no code in this frame
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}

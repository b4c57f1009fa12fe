package org.krysalis.barcode4j.impl.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.output.CanvasProvider;

/**
 * Stand-in for Barcode4J's QR code bean, which the served Barcode4J 2.1 does not hold. The code
 * matrix comes from ZXing; this class only draws its dark modules on the Barcode4J canvas.
 */
public class QRCodeBean implements BarcodeGenerator {

    private static final double MODULE_MM = 0.5;

    private BitMatrix encode(String msg) {
        try {
            return new QRCodeWriter().encode(msg, BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public BarcodeDimension calcDimensions(String msg) {
        BitMatrix m = encode(msg);
        return new BarcodeDimension(m.getWidth() * MODULE_MM, m.getHeight() * MODULE_MM);
    }

    @Override
    public void generateBarcode(CanvasProvider canvas, String msg) {
        BitMatrix m = encode(msg);
        canvas.establishDimensions(new BarcodeDimension(m.getWidth() * MODULE_MM, m.getHeight() * MODULE_MM));
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    canvas.deviceFillRect(x * MODULE_MM, y * MODULE_MM, MODULE_MM, MODULE_MM);
                }
            }
        }
    }
}

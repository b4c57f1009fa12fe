/*
 * Translates the DevicePrinter calls into ESC/POS command bytes and hands them to one
 * PrinterWritter, while the UnicodeTranslator turns text and barcode data into code-table bytes. A
 * receipt runs beginReceipt, then lines (beginLine, printText, endLine), images and barcodes, and
 * finishes with endReceipt, which feeds, cuts and flushes. The drawer, buzzer and raw hex calls
 * flush at once, so they act outside a receipt too. Calls that only matter on screen, such as the
 * font and line estimate, do nothing here.
 */
package com.peltalia.pos.printer.escpos;

import com.peltalia.pos.printer.DevicePrinter;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * An ESC/POS receipt printer: each receipt is sent to its writer when it ends.
 */
public class DevicePrinterESCPOS implements DevicePrinter {

    /**
     * Every command goes through this writer, and bytes may wait in it until the next flush.
     */
    private final PrinterWritter m_out;
    private final UnicodeTranslator m_trans;
    private final String m_sName;
    private final String m_sDescription;

    public DevicePrinterESCPOS(PrinterWritter out, UnicodeTranslator trans, String name, String description) {
        m_out = out;
        m_trans = trans;
        m_sName = name;
        m_sDescription = description;
    }

    @Override
    public String getPrinterName() {
        return m_sName;
    }
    @Override
    public String getPrinterDescription() {
        return m_sDescription;
    }
    @Override
    public JComponent getPrinterComponent() {
        return null;
    }
    @Override
    public void reset() {
    }

    @Override
    public void setCodepage(int iCodePage) {
        // ESC t n selects code table n; a later beginReceipt selects the translator's own table
        // again.
        m_out.write(new byte[] {0x1B, 0x74, (byte) iCodePage});
    }

    /**
     * A printer has its own fonts; the typeface of a template applies to screen printers only.
     */
    @Override
    public void setTextFont(String typeface, int sizePoints) {
    }

    @Override
    public void beginReceipt() {
        // INIT comes first because ESC @ clears earlier settings; the translator's code table is
        // then selected so the text bytes that follow match it.
        m_out.write(ESCPOS.INIT);
        m_out.write(m_trans.getCodeTable());
    }

    /**
     * Prints the image as a raster: dots darker than mid grey are black.
     */
    @Override
    public void printImage(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Each row is packed eight dots per byte, rounded up: a 100 dot wide image takes (100 + 7)
        // / 8 = 13 bytes per row.
        int bytesPerRow = (w + 7) / 8;
        byte[] data = new byte[bytesPerRow * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                // Weighted luminance of 30, 59 and 11 percent of red, green and blue: pure red
                // (255, 0, 0) gives 76 and prints black, while mid grey (128, 128, 128) gives 128
                // and stays white.
                int lum = (((argb >> 16) & 0xFF) * 30 + ((argb >> 8) & 0xFF) * 59 + (argb & 0xFF) * 11) / 100;
                // Mostly transparent pixels (alpha 127 or less) stay white whatever their colour.
                if (((argb >>> 24) > 127) && lum < 128) {
                    // The leftmost dot is the top bit: x = 10 sets bit 0x20 of byte 1 in its row.
                    data[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        m_out.write(ESCPOS.ALIGN_CENTER);
        m_out.write(ESCPOS.RASTER_IMAGE);
        // Width in bytes, then height in dots, each sent as low byte then high byte.
        m_out.write(new byte[] {(byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) h, (byte) (h >> 8)});
        m_out.write(data);
        m_out.write(ESCPOS.ALIGN_LEFT);
    }

    /**
     * EAN13 and CODE128 are printed; the width is the module width in dots (2 unless given).
     */
    @Override
    public void printBarCode(String type, String position, String width, String code) {
        byte[] head;
        byte[] body;
        if ("EAN13".equalsIgnoreCase(type)) {
            head = ESCPOS.BARCODE_EAN13;
            body = m_trans.convertString(code);
        } else if ("CODE128".equalsIgnoreCase(type)) {
            head = ESCPOS.BARCODE_CODE128;
            // The {B prefix selects CODE128 code set B for the data that follows.
            body = m_trans.convertString("{B" + code);
        } else {
            // Any other type prints nothing.
            return;
        }
        int iWidth = 2;
        try {
            // A null or non-numeric width keeps the module width of 2 dots; the value goes to the
            // printer as one byte.
            iWidth = Integer.parseInt(width);
        } catch (NumberFormatException | NullPointerException e) {
            // the default module width
        }
        m_out.write(ESCPOS.ALIGN_CENTER);
        m_out.write(ESCPOS.BARCODE_HEIGHT);
        m_out.write(new byte[] {0x1D, 0x77, (byte) iWidth});
        m_out.write("none".equals(position) ? ESCPOS.BARCODE_TEXT_NONE : ESCPOS.BARCODE_TEXT_BELOW);
        m_out.write(head);
        // The data length is sent as a single byte ahead of the data.
        m_out.write(new byte[] {(byte) body.length});
        m_out.write(body);
        m_out.write(ESCPOS.NEW_LINE);
        m_out.write(ESCPOS.ALIGN_LEFT);
    }

    @Override
    public void beginLine(int iTextSize) {
        // Sizes outside 0 to 3 print at normal size.
        m_out.write(ESCPOS.SIZE[iTextSize >= 0 && iTextSize < 4 ? iTextSize : 0]);
    }

    @Override
    public void printText(int iStyle, String sText) {
        boolean bold = (iStyle & STYLE_BOLD) != 0;
        boolean underline = (iStyle & STYLE_UNDERLINE) != 0;
        // Bold is switched on before underline and off after it, so both modes end with this chunk
        // and do not carry into the next one.
        if (bold) {
            m_out.write(ESCPOS.BOLD_ON);
        }
        if (underline) {
            m_out.write(ESCPOS.UNDERLINE_ON);
        }
        m_out.write(m_trans.convertString(sText));
        if (underline) {
            m_out.write(ESCPOS.UNDERLINE_OFF);
        }
        if (bold) {
            m_out.write(ESCPOS.BOLD_OFF);
        }
    }

    @Override
    public void endLine() {
        m_out.write(ESCPOS.NEW_LINE);
        // The size is reset after the line feed so each line starts at normal size unless
        // beginLine picks another.
        m_out.write(ESCPOS.SIZE[0]);
    }

    @Override
    public void endReceipt() {
        // Feeds five lines, then cuts partially; the flush then hands everything the writer holds
        // for this receipt to its output.
        m_out.write(ESCPOS.FEED_BEFORE_CUT);
        m_out.write(ESCPOS.PARTIAL_CUT);
        m_out.flush();
    }

    @Override
    public void openDrawer() {
        // Flushed at once so the drawer opens without waiting for a receipt to end.
        m_out.write(ESCPOS.OPEN_DRAWER);
        m_out.flush();
    }

    @Override
    public void sendHex(byte[] abData) {
        m_out.write(abData);
        m_out.flush();
    }

    @Override
    public void playBuzzer() {
        m_out.write(ESCPOS.BEEP);
        m_out.flush();
    }

    @Override
    public void estimateLine(String product, double units) {
    }
}

package com.peltalia.pos.printer.escpos;

/**
 * ESC/POS command bytes.
 */
public class ESCPOS {

    public static final byte[] INIT = {0x1B, 0x40};
    public static final byte[] NEW_LINE = {0x0D, 0x0A};
    /** ESC t 13: selects code table 13, the one UnicodeTranslatorInt maps to. */
    public static final byte[] CODE_TABLE_13 = {0x1B, 0x74, 0x0D};

    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] UNDERLINE_ON = {0x1B, 0x2D, 0x01};
    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00};

    /** GS ! n for the line sizes 0 to 3: normal, double height, double width, both. */
    public static final byte[][] SIZE = {
        {0x1D, 0x21, 0x00}, {0x1D, 0x21, 0x01}, {0x1D, 0x21, 0x10}, {0x1D, 0x21, 0x11}
    };

    public static final byte[] FEED_BEFORE_CUT = {0x1B, 0x64, 0x05};
    public static final byte[] PARTIAL_CUT = {0x1D, 0x56, 0x01};
    /** ESC p 0 50 250: pulse on the drawer pin. */
    public static final byte[] OPEN_DRAWER = {0x1B, 0x70, 0x00, 0x32, (byte) 0xFA};
    /** ESC B 3 2: three beeps. */
    public static final byte[] BEEP = {0x1B, 0x42, 0x03, 0x02};

    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};

    /** GS h 80: barcode height in dots. */
    public static final byte[] BARCODE_HEIGHT = {0x1D, 0x68, 0x50};
    /** GS H n: human readable text none (0) or below (2). */
    public static final byte[] BARCODE_TEXT_NONE = {0x1D, 0x48, 0x00};
    public static final byte[] BARCODE_TEXT_BELOW = {0x1D, 0x48, 0x02};
    /** GS k m n: EAN-13 and CODE128 barcodes. */
    public static final byte[] BARCODE_EAN13 = {0x1D, 0x6B, 0x43};
    public static final byte[] BARCODE_CODE128 = {0x1D, 0x6B, 0x49};

    /** GS v 0 0: raster image follows (xL xH yL yH data). */
    public static final byte[] RASTER_IMAGE = {0x1D, 0x76, 0x30, 0x00};

    private ESCPOS() {
    }
}

/*
 * Helpers for receipt text: payment notes become a localized label plus an optional suffix, and
 * long strings are cut into fixed-width lines, with optional padded text joined onto the last
 * line. Every splitToMultiline overload ends in the four-argument version, which alone calls
 * padToWidth.
 */
package com.peltalia.pos.util;

import com.peltalia.pos.forms.AppLocal;

public class ExtensionUtil {

    public static final String _SEPRATOR = "###";

    public static String formatPaymentNotes(String str) {

        // "###" holds no regex metacharacters, so it splits literally: "cash###12.00" gives the
        // key part "cash" and the suffix "12.00", and any third part is dropped.
        String[] arparameters = str.split(ExtensionUtil._SEPRATOR);

        String notes = AppLocal.getIntString("transpayment." + arparameters[0]);

        if (arparameters.length > 1) {
            notes += arparameters[1];
        }

        return notes;

    }

    public static String[] splitToMultiline(String str, int nSplitSize) {
        return ExtensionUtil.splitToMultiline(str, nSplitSize, null, 0);
    }

    public static String[] splitToMultiline(String[] arparameters) {
        return ExtensionUtil.splitToMultiline(arparameters[0], Integer.parseInt(arparameters[1]));
    }

    public static String[] splitToMultiline(String str, String strSplitSize)
    {
        return ExtensionUtil.splitToMultiline(str, Integer.parseInt(strSplitSize));
    }

    public static String[] splitToMultiline(String str, int nSplitSize, String strAppendString, int nAppendStringSize)
    {
        String[] arMultiline = null;
        int nStrLen = str.length();
        // Ceiling division: 10 characters at size 4 give 2 + 1 = 3 lines ("ABCD", "EFGH", "IJ").
        // An empty string gives 0 lines and an empty array, and a size of zero throws
        // ArithmeticException.
        int nMaxLineCount = (nStrLen / nSplitSize) + ((nStrLen % nSplitSize != 0) ? 1 : 0);

        if (nMaxLineCount == 1) {
            arMultiline = new String[]{str};
        } else {
            int nIndex = 0;
            arMultiline = new String[nMaxLineCount];
            for (int c = 0; c < nMaxLineCount; c++) {
                arMultiline[c] = str.substring(nIndex, Math.min(nIndex + nSplitSize, nStrLen));
                nIndex += nSplitSize;
            }
        }

        if (strAppendString != null && arMultiline != null && arMultiline.length > 0) {
            // The last line is right-padded to the split width and the appended text is
            // left-padded to its own width, so "IJ" plus "X" at width 3 becomes "IJ  " + "  X".
            arMultiline[arMultiline.length - 1] = ExtensionUtil.padToWidth(arMultiline[arMultiline.length - 1], nSplitSize, _R) + ExtensionUtil.padToWidth(strAppendString, nAppendStringSize, _L);
        }

        return arMultiline;
    }

    private final static char _L = 'l';
    private final static char _R = 'r';
    private final static String PAD = "                                                                               ";

    /**
     * Strings already at least width long come back unchanged and are not cut; width minus length
     * must not exceed PAD's length, or substring throws.
     */
    private static String padToWidth(String in, int width, char truncate) {
        if (in == null) {
            return in;
        }

        if (in.length() < width) {
            switch (truncate) {
                case _R:
                    in = in + PAD.substring(0, width - in.length());
                    break;
                case _L:
                    in = PAD.substring(0, width - in.length()) + in;
                    break;
            }
        } 

        return in;
    }
}

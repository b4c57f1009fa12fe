/*
 * Builds printable text for payments: formatPaymentNotes turns a stored remark of the form
 * key###suffix into localized text plus the suffix. The splitToMultiline overloads all reduce to
 * the four-argument form, which cuts text into fixed-width lines. That form can also append a
 * value, right-aligned through padSpace, to the last line.
 */
package com.peltalia.pos.util;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.forms.AppLocal;

public class ExtensionUtil {

    /**
     * String.split takes this as a regular expression, but '#' has no special meaning there, so it
     * matches the three characters literally.
     */
    public static final String _SEPRATOR = "###";

    /*
    * Looks up the localized payment note; text after the separator is appended
    *
    */
    public static String formatPaymentNotes(String rmksStr) throws BasicException {
        // Only the first two pieces are used: "CASH###12" gives the text for key
        // "transpayment.CASH" followed by "12"; a remark with no separator yields the localized
        // text alone.
        String[] val = rmksStr.split(_SEPRATOR);
        String formattedRemarks = AppLocal.getIntString("transpayment." + val[0]);
        if (val.length > 1) {
            formattedRemarks += val[1];
        }

        return formattedRemarks;
    }

    public static String[] splitToMultiline(String p_data, int charPerLine) throws BasicException {
        return splitToMultiline(p_data, charPerLine, null, 0);
    }

    public static String[] splitToMultiline(String[] params) throws BasicException {
        // params[0] is the text and params[1] the width as a decimal string; a non-numeric width
        // throws NumberFormatException.
        return splitToMultiline(params[0], Integer.parseInt(params[1]));
    }

    public static String[] splitToMultiline(String data, String charLmt) throws BasicException {
        return splitToMultiline(data, Integer.parseInt(charLmt));
    }

    public static String[] splitToMultiline(String p_data, int charPerLine, String p_val, int valFixedLength) throws BasicException {

        String[] dataLines = null;
        int dataLength = p_data.length();

        // Ceiling division: 25 characters at 10 per line give 2 full lines plus 1 for the
        // remainder, 3 in all. A width of zero throws ArithmeticException.
        int noOfLines = (int) (dataLength / charPerLine);
        noOfLines += (dataLength % charPerLine != 0) ? 1 : 0;

        // Empty input gives zero lines and falls to the else branch, returning an empty array to
        // which no value is appended.
        if (noOfLines == 1) {
            dataLines = new String[]{p_data};
        } else {
            dataLines = new String[noOfLines];
            for (int i = 0, start = 0; i < noOfLines; i++) {
                // Math.min clips the last chunk, so 25 characters at width 10 give [0,10), [10,20)
                // and [20,25).
                dataLines[i] = p_data.substring(start, Math.min((start + charPerLine), dataLength));
                start += charPerLine;
            }
        }

        // The last line is padded on the right to the line width and the value padded on the left
        // to valFixedLength, so values line up in one column: "Tea" at width 10 with "2.50" in 6
        // gives "Tea       " + "  2.50".
        if (p_val != null && dataLines != null && dataLines.length > 0) {
            dataLines[dataLines.length - 1] = ExtensionUtil.padSpace(dataLines[dataLines.length - 1], charPerLine, 'r')
                    + ExtensionUtil.padSpace(p_val, valFixedLength, 'l');
        }

        return dataLines;

    }

    /**
     * Pads only when data is shorter than fixedLength; longer or null data and any pos other than
     * 'l' or 'r' come back unchanged. Padding longer than the space literal makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String padSpace(String data, int fixedLength, char pos) {
        String spaces = "                                                                               ";
        if (data != null && data.length() < fixedLength) {
            switch (pos) {
                case 'l':
                    data = (spaces.substring(0, fixedLength - data.length())) + data;
                    break;
                case 'r':
                    data = data + (spaces.substring(0, fixedLength - data.length()));
                    break;
            }
        }
        return data;
    }
}

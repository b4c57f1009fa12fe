/*
 * Shared format objects turn values into display text and back, each with its own alignment for
 * table or field layout. formatValue and parseValue handle null and blank input, then delegate to
 * each constant's formatValueInt and parseValueInt. The number constants share one strict parser
 * in NumberFormats, and the currency and timestamp constants read static patterns that init may
 * replace. Each format object is built anew on each call, so a pattern change by init applies to
 * every later call.
 */
package com.peltalia.format;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.forms.AppProperties;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.SwingConstants;

/**
 * Formats values for display and parses them back, one instance per data type. formatValue of
 * null is the empty string; parseValue of empty text is null.
 */
public abstract class Formats {

    /**
     * Kept when format.currency is missing or empty; getCurrencyDecimals and CURRENCY both read
     * it.
     */
    private static String currencyPattern = "#,##0.00";
    /**
     * Null selects the locale's short date plus short time style in TIMESTAMP.
     */
    private static String dateTimePattern = null;

    public static final Formats STRING = new Formats() {
        protected String formatValueInt(Object value) {
            return value.toString();
        }
        protected Object parseValueInt(String value) {
            return value;
        }
        public int getAlignment() {
            return SwingConstants.LEFT;
        }
    };
    public static final Formats INT = new NumberFormats(false) {
        protected Format getFormat() {
            DecimalFormat f = new DecimalFormat("#,##0");
            // Parsing stops at the decimal point, so "12.5" leaves index 2 of 4 and the
            // whole-string check in NumberFormats rejects it, while "1,234" gives 1234.
            f.setParseIntegerOnly(true);
            return f;
        }
    };
    public static final Formats DOUBLE = new NumberFormats(true) {
        protected Format getFormat() {
            // No grouping and one to two decimals: 3 shows as "3.0" and 1.5 as "1.5".
            return new DecimalFormat("#0.0#");
        }
    };
    public static final Formats CURRENCY = new NumberFormats(true) {
        protected Format getFormat() {
            return new DecimalFormat(currencyPattern);
        }
    };
    /** A fraction shown as a percentage: 0.1 is "10%"; "10" and "10%" both parse to 0.1. */
    public static final Formats PERCENT = new NumberFormats(true) {
        protected Format getFormat() {
            return new DecimalFormat("#,##0.##%");
        }
        @Override
        protected Object parseValueInt(String value) throws ParseException {
            return super.parseValueInt(value.endsWith("%") ? value : value + "%");
        }
    };
    public static final Formats TIMESTAMP = new Formats() {
        private DateFormat getFormat() {
            return dateTimePattern == null
                    ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    : new SimpleDateFormat(dateTimePattern);
        }
        protected String formatValueInt(Object value) {
            return getFormat().format((Date) value);
        }
        protected Object parseValueInt(String value) throws ParseException {
            return getFormat().parse(value);
        }
        public int getAlignment() {
            return SwingConstants.CENTER;
        }
    };

    /** Takes the currency and date-time patterns from the settings (format.currency, format.datetime). */
    public static void init(AppProperties props) {
        String currency = props.getProperty("format.currency");
        if (currency != null && !currency.isEmpty()) {
            currencyPattern = currency;
        }
        String datetime = props.getProperty("format.datetime");
        // Unlike the currency pattern, a missing or empty setting resets to null and restores the
        // locale default.
        dateTimePattern = datetime == null || datetime.isEmpty() ? null : datetime;
    }

    public static int getCurrencyDecimals() {
        // Derived from the pattern: "#,##0.00" gives 2 and "#,##0" gives 0.
        return new DecimalFormat(currencyPattern).getMaximumFractionDigits();
    }

    public String formatValue(Object value) {
        return value == null ? "" : formatValueInt(value);
    }

    public Object parseValue(String value) throws BasicException {
        // Whitespace-only text counts as empty; the text is trimmed before parsing, so " 5 "
        // parses as "5".
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return parseValueInt(value.trim());
        } catch (ParseException e) {
            // Callers see only BasicException, with the ParseException kept as its cause.
            throw new BasicException(e.getMessage(), e);
        }
    }

    protected abstract String formatValueInt(Object value);

    protected abstract Object parseValueInt(String value) throws ParseException;

    public abstract int getAlignment();

    private abstract static class NumberFormats extends Formats {

        private final boolean decimal;

        NumberFormats(boolean decimal) {
            this.decimal = decimal;
        }

        protected abstract Format getFormat();

        protected String formatValueInt(Object value) {
            return getFormat().format(value);
        }

        protected Object parseValueInt(String value) throws ParseException {
            // The ParsePosition form reports failure through a null result and the error index
            // instead of throwing.
            ParsePosition pos = new ParsePosition(0);
            Number n = (Number) getFormat().parseObject(value, pos);
            // The whole text must be used: for "12abc" the parse stops at index 2 of 5 and is
            // rejected.
            if (n == null || pos.getIndex() != value.length()) {
                throw new ParseException("Not a number: " + value, pos.getErrorIndex());
            }
            // Checked on the double value because intValue would return a wrong number for a value
            // outside the int range, such as 3000000000.
            if (!decimal && (n.doubleValue() > Integer.MAX_VALUE || n.doubleValue() < Integer.MIN_VALUE)) {
                throw new ParseException("Number out of range: " + value, 0);
            }
            // The Object casts keep the conditional from widening the int branch to double, so INT
            // returns an Integer and the others a Double.
            return decimal ? (Object) n.doubleValue() : (Object) n.intValue();
        }

        public int getAlignment() {
            return SwingConstants.RIGHT;
        }
    }
}

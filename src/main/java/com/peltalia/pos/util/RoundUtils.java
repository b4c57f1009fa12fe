package com.peltalia.pos.util;

import com.peltalia.format.Formats;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding and comparison of money amounts to the decimals of the currency format.
 */
public class RoundUtils {

    private RoundUtils() {
    }

    public static double round(double dValue) {
        return BigDecimal.valueOf(dValue).setScale(Formats.getCurrencyDecimals(), RoundingMode.HALF_UP).doubleValue();
    }

    /** Negative, zero or positive as a is less than, equal to or greater than b once rounded. */
    public static int compare(double a, double b) {
        return Double.compare(round(a), round(b));
    }

    public static double getValue(Double value) {
        return value == null ? 0.0 : round(value);
    }
}

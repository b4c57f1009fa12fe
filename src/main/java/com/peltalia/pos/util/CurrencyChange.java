/*
 * Converts between euros and Pts at the fixed rate of 166.386 Pts per euro, using Math.rint. Pts
 * round to whole units, so 1 euro gives 166, and euros round to cents, so 1000 Pts give 6.01.
 */
package com.peltalia.pos.util;

public final class CurrencyChange {
    
    public static final double EUROS_CHANGE = 166.386;
    
    private CurrencyChange() {
    }
    
    public static double changeEurosToPts(double dEuros) {
        return Math.rint(dEuros * EUROS_CHANGE);
    }
    
    public static double changePtsToEuros(double dPts) {
        return Math.rint(100.0 * dPts / EUROS_CHANGE) / 100.0;
    }
}

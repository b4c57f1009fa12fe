package com.peltalia.beans;

/**
 * The telephone keypad of the delivery screen: digits, 'C' and 'K' (search prefixes), '-'
 * (delete last), '+' (new call), '\u007f' (clear) and '\n' (enter).
 */
public class JTelephoneKeys extends JNumberKeys {

    public JTelephoneKeys() {
        super(new String[] {"1", "2", "3", "C", "4", "5", "6", "K", "7", "8", "9", "\u2190", "CE", "0", "+", "\u21b5"},
                "123C456K789-\u007f0+\n");
    }
}

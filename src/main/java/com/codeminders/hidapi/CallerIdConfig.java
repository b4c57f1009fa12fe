package com.codeminders.hidapi;

/**
 * The USB ids of the caller-ID box in the settings.
 */
public class CallerIdConfig {

    /** A vendor or product id, decimal or hexadecimal with 0x; anything else throws IllegalArgumentException. */
    public static int parseUsbId(String value) {
        String s = value.trim();
        int id = s.toLowerCase().startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
        if (id < 0 || id > 0xFFFF) {
            throw new IllegalArgumentException("Not a USB id: " + value);
        }
        return id;
    }
}

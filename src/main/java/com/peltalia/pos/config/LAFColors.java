/*
 * Holds the application's colour palette as mutable static fields. setLAF rewrites only the
 * theme-dependent ones (panels, labels, buttons, LCD backgrounds), while the button-state colours
 * keep one value for both themes.
 */
package com.peltalia.pos.config;

import java.awt.Color;

/**
 * The application's colours, chosen by the theme name in the setting "swing.defaultlaf":
 * "Dark", or "Light Gray" (the default, also for any other name).
 */
public class LAFColors {

    /**
     * Element 0 is applied at class load; only "Dark" is tested by setLAF, so any other entry gets
     * the light palette.
     */
    static final String[] THEMES = {"Light Gray", "Dark"};

    public static Color COLOR_PANEL;
    public static Color COLOR_PANEL_LIGHT;
    public static Color COLOR_LABEL;
    public static Color COLOR_BUTTON;
    public static Color COLOR_BUTTON_TEXT;
    /**
     * From here to the rejected colour, setLAF never reassigns these fields.
     */
    public static Color COLOR_BUTTON_START = new Color(46, 139, 87);
    public static Color COLOR_BUTTON_SETTLEMENT = new Color(70, 130, 180);
    public static Color COLOR_BUTTON_TABLE_RED = new Color(205, 55, 55);
    public static Color COLOR_BUTTON_CALL = new Color(100, 149, 237);
    public static Color COLOR_BUTTON_CALL_PENDING = new Color(255, 165, 0);
    public static Color COLOR_BUTTON_CALL_READY = new Color(60, 179, 113);
    public static Color COLOR_BUTTON_CALL_DELIVERED = new Color(128, 128, 128);
    public static Color COLOR_BUTTON_CALL_ASSIGNED = new Color(147, 112, 219);
    public static Color COLOR_BUTTON_CALL_PICKED = new Color(32, 178, 170);
    public static Color COLOR_BUTTON_CALL_REJECTED = new Color(205, 55, 55);
    public static Color LCD_BACK;
    public static Color LCD_BACK_LIGHT;

    static {
        // Runs once when the class loads, so the theme fields are set, not null, before any caller
        // reads them.
        setLAF(THEMES[0]);
    }

    private LAFColors() {
    }

    public static void setLAF(String theme) {
        // The match is exact and case-sensitive, so "dark" or null takes the light branch.
        if ("Dark".equals(theme)) {
            COLOR_PANEL = new Color(45, 45, 48);
            COLOR_PANEL_LIGHT = new Color(62, 62, 66);
            COLOR_LABEL = new Color(230, 230, 230);
            COLOR_BUTTON = new Color(80, 80, 86);
            COLOR_BUTTON_TEXT = Color.WHITE;
            LCD_BACK = new Color(20, 40, 20);
            LCD_BACK_LIGHT = new Color(40, 70, 40);
        } else {
            COLOR_PANEL = new Color(225, 225, 225);
            COLOR_PANEL_LIGHT = new Color(242, 242, 242);
            COLOR_LABEL = new Color(30, 30, 30);
            COLOR_BUTTON = new Color(205, 205, 210);
            COLOR_BUTTON_TEXT = Color.BLACK;
            LCD_BACK = new Color(200, 220, 180);
            LCD_BACK_LIGHT = new Color(225, 240, 210);
        }
    }
}

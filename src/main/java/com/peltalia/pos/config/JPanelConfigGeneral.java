/*
 * Lists the settings of this machine, the look and the font, each field written to the key named
 * beside it; the theme choices come from LAFColors.THEMES.
 */
package com.peltalia.pos.config;

/**
 * Settings tab of this machine, the theme and the font (machine.*, swing.*, font.*).
 */
public class JPanelConfigGeneral extends PropertyPanel {

    public JPanelConfigGeneral() {
        super("General");
        addText("Host name", "machine.hostname");
        addText("Machine name", "machine.name");
        addText("Receipt host", "machine.receipthost");
        // The stored value is one of the listed strings, such as "Fullscreen".
        addCombo("Screen mode", "machine.screenmode", "Fullscreen", "Window");
        addText("Tickets bag", "machine.ticketsbag");
        addCombo("Cloud mode", "machine.cloud_mode", "Disabled", "ZATCA");
        addCheck("Keep alive", "machine.keepalive");
        addCheck("Single instance", "machine.uniqueinstance");
        addCombo("Theme", "swing.defaultlaf", LAFColors.THEMES);
        addCheck("Plain graphics", "swing.plaingraphics");
        addText("Font name", "font.name");
        addCombo("Font style", "font.style", "Plain", "Bold");
        addText("Font size", "font.size");
    }
}

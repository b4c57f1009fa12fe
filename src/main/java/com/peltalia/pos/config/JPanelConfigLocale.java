/*
 * Lists the language and format settings; format.currency and format.datetime are the keys
 * Formats.init reads, where an empty value keeps the default currency pattern or selects the
 * locale date-time style.
 */
package com.peltalia.pos.config;

/**
 * Settings tab of the language and the formats (user.language/country/variant, format.*).
 */
public class JPanelConfigLocale extends PropertyPanel {

    public JPanelConfigLocale() {
        super("Locale");
        addText("Language", "user.language");
        addText("Country", "user.country");
        addText("Variant", "user.variant");
        addText("Currency format", "format.currency");
        addText("Date and time format", "format.datetime");
        addText("Date format", "format.date");
        addText("Time format", "format.time");
    }
}

/*
 * Builds the WhatsApp settings tab by registering text and password fields, each bound to one
 * property key, on a panel titled "WhatsApp"; the upper-case WHATSAPP_* and lower-case whatsapp.*
 * key families are edited side by side.
 */
package com.peltalia.pos.config;

/**
 * Settings tab of the WhatsApp services (whatsapp.*, WHATSAPP_*, Whatsapp.URL).
 */
public class JPanelConfigWhatsApp extends PropertyPanel {

    public JPanelConfigWhatsApp() {
        super("WhatsApp");
        addText("Template endpoint", "WHATSAPP_ENDPOINT");
        addPassword("API token", "WHATSAPP_API_TOKEN", null);
        addText("API URL", "whatsapp.api_url");
        addPassword("Auth token", "whatsapp.auth_token", null);
        addText("Receipt template", "whatsapp.receipt_template");
        addText("Receipt language", "whatsapp.receipt_language");
        addText("Gateway URL", "Whatsapp.URL");
    }
}

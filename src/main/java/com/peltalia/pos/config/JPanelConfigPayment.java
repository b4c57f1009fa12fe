/*
 * Lists the payment gateway settings, with the commerce password entry given no linked key.
 */
package com.peltalia.pos.config;

/**
 * Settings tab of the payment gateway (payment.*).
 */
public class JPanelConfigPayment extends PropertyPanel {

    public JPanelConfigPayment() {
        super("Payment");
        addText("Gateway", "payment.gateway");
        addText("Card reader", "payment.magcardreader");
        addCheck("Test mode", "payment.testmode");
        addText("Commerce ID", "payment.commerceid");
        addPassword("Commerce password", "payment.commercepassword", null);
    }
}

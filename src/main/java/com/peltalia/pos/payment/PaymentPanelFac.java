/*
 * Chooses the payment panel for a configured reader type: the two card reader names give a
 * PaymentPanelMagCard around a new matching reader, "Keyboard" gives a PaymentPanelType, and
 * "Bank" gives the bank list panel.
 */
package com.peltalia.pos.payment;

import com.peltalia.pos.forms.AppView;

public class PaymentPanelFac {

    private PaymentPanelFac() {
    }

    public static PaymentPanel getPaymentPanel(String sReader, JPaymentNotifier notifier, AppView app) {
        if ("Intelligent".equals(sReader)) {
            return new PaymentPanelMagCard(new MagCardReaderIntelligent(), notifier);
        } else if ("Generic".equals(sReader)) {
            return new PaymentPanelMagCard(new MagCardReaderGeneric(), notifier);
        } else if ("Keyboard".equals(sReader)) {
            return new PaymentPanelType(notifier);
        } else if ("Bank".equals(sReader)) {
            return new PaymentPanelBank(notifier, app);
        } else {
            // Any other name, including null, falls back to the basic panel, so this method never
            // returns null.
            return new PaymentPanelBasic(notifier);
        }
    }
}

/*
 * Contract for a card payment panel: activate prepares it for a transaction, and it then provides
 * the card payment details.
 */
package com.peltalia.pos.payment;

import javax.swing.JComponent;

public interface PaymentPanel {

    public JComponent getComponent();

    public PaymentInfoMagcard getPaymentInfoMagcard();

    public void activate(String transactionID, double dTotalAmount);
}

package com.peltalia.pos.payment;

import com.peltalia.pos.customers.CustomerInfoExt;

import java.awt.Component;

/**
 * One payment page of the payment dialog.
 */
public interface JPaymentInterface {

    public void activate(CustomerInfoExt customerext, double dTotal, String transID);

    public Component getComponent();

    public PaymentInfo executePayment();
}

package com.peltalia.pos.payment;

/**
 * Told by a payment page what its current entry allows: isPositive = it can be taken as a part
 * payment, isComplete = it settles the amount due.
 */
public interface JPaymentNotifier {

    public void setStatus(boolean isPositive, boolean isComplete);
}

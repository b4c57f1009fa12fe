package com.peltalia.pos.payment;

import com.peltalia.format.Formats;

/**
 * One payment line of a ticket.
 */
public abstract class PaymentInfo {

    public abstract String getName();

    public abstract double getTotal();

    public abstract PaymentInfo copyPayment();

    public abstract String getTransactionID();

    /**
     * Payments that hold a fixed recorded amount (currency, online) keep it; the others override.
     */
    public void setTotal(double dTotal) {
    }

    public String printTotal() {
        return Formats.CURRENCY.formatValue(getTotal());
    }
}

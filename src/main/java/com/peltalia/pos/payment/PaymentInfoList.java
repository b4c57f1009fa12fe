/*
 * Keeps payment lines in the order added; getPayments hands out the live list, not a copy.
 */
package com.peltalia.pos.payment;

import java.util.ArrayList;
import java.util.List;

public class PaymentInfoList {

    private final List<PaymentInfo> m_payments = new ArrayList<>();

    public List<PaymentInfo> getPayments() {
        return m_payments;
    }

    public void add(PaymentInfo payment) {
        m_payments.add(payment);
    }
}

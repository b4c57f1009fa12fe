package com.peltalia.pos.payment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A payment recorded by its name and amount (voucher, points, cheque, debt, free, cash refund).
 * Voucher and points payments also carry how many pieces of each "title##value" were given.
 */
public class PaymentInfoTicket extends PaymentInfo {

    private double m_dTotal;
    private final String m_sName;
    private final HashMap<String, Integer> m_denomination;

    public PaymentInfoTicket(double dTotal, String sName, HashMap<String, Integer> denomination) {
        m_dTotal = dTotal;
        m_sName = sName;
        m_denomination = denomination;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoTicket(m_dTotal, m_sName, m_denomination == null ? null : new HashMap<>(m_denomination));
    }

    @Override
    public String getName() {
        return m_sName;
    }

    @Override
    public double getTotal() {
        return m_dTotal;
    }

    @Override
    public void setTotal(double dTotal) {
        m_dTotal = dTotal;
    }

    /**
     * The pieces given, e.g. "Voucher##10.0=2,Voucher##5.0=1"; null when none were counted.
     */
    @Override
    public String getTransactionID() {
        if (m_denomination == null || m_denomination.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : new TreeMap<>(m_denomination).entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}

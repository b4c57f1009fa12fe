package com.peltalia.pos.payment;

import com.peltalia.format.Formats;

/**
 * Cash taken: the amount charged and the amount tendered; the difference is the change.
 */
public class PaymentInfoCash extends PaymentInfo {

    private double m_dTotal;
    private double m_dPaid;
    private final String m_sTransactionID;

    public PaymentInfoCash(double dTotal, double dPaid, String sTransactionID) {
        m_dTotal = dTotal;
        m_dPaid = dPaid;
        m_sTransactionID = sTransactionID;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoCash(m_dTotal, m_dPaid, m_sTransactionID);
    }

    @Override
    public String getName() {
        return "cash";
    }

    @Override
    public double getTotal() {
        return m_dTotal;
    }

    /**
     * The tendered amount moves with the total, so the change given stays the same.
     */
    @Override
    public void setTotal(double dTotal) {
        m_dPaid += dTotal - m_dTotal;
        m_dTotal = dTotal;
    }

    public double getPaid() {
        return m_dPaid;
    }

    public double getChange() {
        return m_dPaid - m_dTotal;
    }

    @Override
    public String getTransactionID() {
        return m_sTransactionID;
    }

    public String printPaid() {
        return Formats.CURRENCY.formatValue(m_dPaid);
    }

    public String printChange() {
        return Formats.CURRENCY.formatValue(getChange());
    }
}

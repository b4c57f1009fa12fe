/*
 * Payment record for an online service: the amount paid is always the total, and the service name
 * serves as the transaction ID.
 */
package com.peltalia.pos.payment;

public class PaymentInfoOnline extends PaymentInfo {

    private double m_dTotal;
    final String m_sService;

    /** Creates a new instance of PaymentInfoOnline
     * @param dTotal
     * @param sService */
    public PaymentInfoOnline(double dTotal, String sService) {

        m_dTotal = dTotal;
        m_sService = sService;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoOnline(m_dTotal, m_sService);
    }

    @Override
    public String getName() {
        return "online";
    }

    @Override
    public double getTotal() {
        return m_dTotal;
    }

    /**
     * No change is possible, so the paid amount is the total itself.
     */
    public double getPaid() {
        return m_dTotal;
    }

    @Override
    public String getTransactionID() {
        return m_sService;
    }
}

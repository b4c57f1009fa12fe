/*
 * Payment record for cash in a foreign currency. It holds amounts in both the base and the foreign
 * currency, converted with a rate given in foreign units per base unit. It reports change in both
 * currencies and packs the foreign figures into its transaction ID.
 */
package com.peltalia.pos.payment;

import com.peltalia.format.Formats;

public class PaymentInfoCurrency extends PaymentInfo {

    final double m_dPaid;
    final double m_dPaidCurrency;
    final double m_dTotal;
    final double m_dTotalCurrency;
    final double m_dRate;
    final String m_sCurrency;

    /**
     * Creates a new instance of PaymentInfoCurrency
     * @param dTotal
     * @param dPaid
     * @param dPaidCurrency
     * @param dRate
     * @param sCurrency
     */
    public PaymentInfoCurrency(double dTotal, double dPaid, double dPaidCurrency, double dRate, String sCurrency) {

        m_dTotal = dTotal;
        // Example: a total of 10 at rate 1.5 is 15 in the foreign currency; copyPayment recomputes
        // it the same way.
        m_dTotalCurrency = dTotal * dRate;
        m_dPaid = dPaid;
        m_dPaidCurrency = dPaidCurrency;
        m_dRate = dRate;
        m_sCurrency = sCurrency;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoCurrency(m_dTotal, m_dPaid, m_dPaidCurrency, m_dRate, m_sCurrency);
    }

    @Override
    public String getName() {
        return "currency";
    }

    @Override
    public double getTotal() {
        return m_dTotal;
    }

    public double getPaid() {
        return m_dPaid;
    }

    public double getPaidCurrency() {
        return m_dPaidCurrency;
    }

    public double getRate() {
        return m_dRate;
    }

    /**
     * Change in the base currency; negative when less than the total was paid.
     */
    public double getChange() {
        return m_dPaid - m_dTotal;
    }

    @Override
    public String getTransactionID() {
        // Comma-separated currency code, foreign total, rate and foreign amount paid, in that
        // order, each figure formatted as currency.
        return m_sCurrency + "," + Formats.CURRENCY.formatValue(m_dTotalCurrency) + "," + Formats.CURRENCY.formatValue(m_dRate) + ","
            + Formats.CURRENCY.formatValue(m_dPaidCurrency);
    }

    public String printPaid() {
        return Formats.CURRENCY.formatValue(m_dPaid);
    }

    public String printPaidCurrency() {
        return Formats.CURRENCY.formatValue(m_dPaidCurrency);
    }

    public String printRate() {
        return Formats.CURRENCY.formatValue(m_dRate);
    }

    public String printCurrency() {
        return m_sCurrency;
    }

    public String printChange() {
        return Formats.CURRENCY.formatValue(m_dPaid - m_dTotal);
    }

    public String printChangeCurrency() {
        // Change in the foreign currency: with 20 paid, a total of 10 and rate 1.5, this is 20 -
        // 15 = 5.
        return Formats.CURRENCY.formatValue(m_dPaidCurrency - m_dTotal * m_dRate);
    }
}

package com.peltalia.pos.payment;

import com.peltalia.pos.forms.AppLocal;

/**
 * Card payment: the card data read or typed (any may be empty) and the transaction it belongs to.
 */
public class PaymentInfoMagcard extends PaymentInfo {

    protected final String m_sHolderName;
    protected final String m_sCardNumber;
    protected final String m_sExpirationDate;
    protected final String m_sTrack1;
    protected final String m_sTrack2;
    protected final String m_sTrack3;
    protected final String m_sTransactionID;
    protected double m_dTotal;

    public PaymentInfoMagcard(String sHolderName, String sCardNumber, String sExpirationDate,
            String sTrack1, String sTrack2, String sTrack3, String sTransactionID, double dTotal) {
        m_sHolderName = sHolderName;
        m_sCardNumber = sCardNumber;
        m_sExpirationDate = sExpirationDate;
        m_sTrack1 = sTrack1;
        m_sTrack2 = sTrack2;
        m_sTrack3 = sTrack3;
        m_sTransactionID = sTransactionID;
        m_dTotal = dTotal;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoMagcard(m_sHolderName, m_sCardNumber, m_sExpirationDate, m_sTrack1, m_sTrack2, m_sTrack3,
                m_sTransactionID, m_dTotal);
    }

    @Override
    public String getName() {
        return "magcard";
    }

    @Override
    public double getTotal() {
        return m_dTotal;
    }

    @Override
    public void setTotal(double dTotal) {
        m_dTotal = dTotal;
    }

    @Override
    public String getTransactionID() {
        return m_sTransactionID;
    }

    /**
     * The card is charged on the external terminal before it is entered here, so it is accepted.
     */
    public String getReturnMessage() {
        return AppLocal.getIntString("button.ok");
    }
}

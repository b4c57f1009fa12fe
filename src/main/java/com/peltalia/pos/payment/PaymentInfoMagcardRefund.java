/*
 * Card refund: the card data and transaction of a sale, told apart only by the name
 * "magcardrefund".
 */
package com.peltalia.pos.payment;

public class PaymentInfoMagcardRefund extends PaymentInfoMagcard {

    public PaymentInfoMagcardRefund(String sHolderName, String sCardNumber, String sExpirationDate,
            String sTrack1, String sTrack2, String sTrack3, String sTransactionID, double dTotal) {
        super(sHolderName, sCardNumber, sExpirationDate, sTrack1, sTrack2, sTrack3, sTransactionID, dTotal);
    }

    @Override
    public PaymentInfo copyPayment() {
        // Builds this subclass, not the parent, so a copied refund keeps its refund name.
        return new PaymentInfoMagcardRefund(m_sHolderName, m_sCardNumber, m_sExpirationDate, m_sTrack1, m_sTrack2, m_sTrack3,
                m_sTransactionID, m_dTotal);
    }

    @Override
    public String getName() {
        return "magcardrefund";
    }
}

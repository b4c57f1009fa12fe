/*
 * Takes card details typed by hand. Every edit of any of the three fields re-runs printState,
 * which sets both notifier flags to whether the number and expiry are well formed. activate clears
 * the fields and runs the same check, so the panel starts not ready. getPaymentInfoMagcard returns
 * the trimmed field values with no track data, as a sale or a refund by the sign of the total.
 */
package com.peltalia.pos.payment;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Card payment typed in by hand: holder, card number and expiry date (MMYY). Number and expiry
 * are required.
 */
public class PaymentPanelType extends JPanel implements PaymentPanel {

    private final JPaymentNotifier m_notifier;
    private String m_sTransactionID;
    private double m_dTotal;

    private final JTextField m_jHolderName = new JTextField();
    private final JTextField m_jCardNumber = new JTextField();
    private final JTextField m_jExpirationDate = new JTextField();

    public PaymentPanelType(JPaymentNotifier notifier) {
        m_notifier = notifier;

        setBackground(LAFColors.COLOR_PANEL_LIGHT);
        setLayout(new GridLayout(3, 2, 5, 5));
        addField("label.name", m_jHolderName);
        addField("Label.Card", m_jCardNumber);
        addField("Label.EndDate", m_jExpirationDate);
    }

    private void addField(String sKey, JTextField field) {
        JLabel label = new JLabel(AppLocal.getIntString(sKey));
        label.setForeground(LAFColors.COLOR_LABEL);
        add(label);
        add(field);
        // All three document events re-check, so typing, deleting and pasting each update the
        // status at once; the holder field only triggers the check and is never validated.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                printState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                printState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                printState();
            }
        });
    }

    private void printState() {
        // Both values are trimmed before matching: the number needs 12 to 19 digits with no
        // spaces, so "1234 5678 9012" fails; the expiry is MMYY with month 01 to 12, so "0127"
        // passes and "1327" fails.
        boolean bValid = m_jCardNumber.getText().trim().matches("\\d{12,19}")
                && m_jExpirationDate.getText().trim().matches("(0[1-9]|1[0-2])\\d\\d");
        m_notifier.setStatus(bValid, bValid);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void activate(String sTransactionID, double dTotal) {
        m_sTransactionID = sTransactionID;
        m_dTotal = dTotal;
        m_jHolderName.setText(null);
        m_jCardNumber.setText(null);
        m_jExpirationDate.setText(null);
        printState();
    }

    @Override
    public PaymentInfoMagcard getPaymentInfoMagcard() {
        String sHolder = m_jHolderName.getText().trim();
        String sNumber = m_jCardNumber.getText().trim();
        String sExpiry = m_jExpirationDate.getText().trim();
        if (m_dTotal > 0.0) {
            return new PaymentInfoMagcard(sHolder, sNumber, sExpiry, null, null, null, m_sTransactionID, m_dTotal);
        } else {
            return new PaymentInfoMagcardRefund(sHolder, sNumber, sExpiry, null, null, null, m_sTransactionID, m_dTotal);
        }
    }
}

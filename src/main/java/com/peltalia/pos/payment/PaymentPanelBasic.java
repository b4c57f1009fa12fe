/*
 * Provides a payment panel where the cashier keys in an amount on an on-screen keypad, and the
 * panel reports whether that amount fits the total. activate stores the transaction id and total,
 * clears and activates the currency editor, picks a sale or refund message, and computes the
 * state. Every edit fires the editor's "Edition" property change, which runs printState again;
 * that method works out the paid amount, displays it and sends two status flags to the notifier.
 * getPaymentInfoMagcard packages the last computed paid amount, not the total.
 */
package com.peltalia.pos.payment;

import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.util.RoundUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public class PaymentPanelBasic extends javax.swing.JPanel implements PaymentPanel {

    private double m_dTotal;
    /**
     * Amount being paid, recomputed by printState; it equals the total whenever the field is empty
     * or zero.
     */
    private double m_dPaid;
    private String m_sTransactionID;

    private JPaymentNotifier m_notifier;

    /**
     *
     * @param notifier
     */
    public PaymentPanelBasic(JPaymentNotifier notifier) {

        m_notifier = notifier;

        initComponents();

        // Links every edit of the tendered field to printState, so the shown amount and the
        // notifier status follow each keypress.
        m_jTendered.addPropertyChangeListener("Edition", new EditionListener());

        // Routes presses on the keypad into the tendered editor.
        m_jTendered.addEditorKeys(m_jKeys);
    }

    @Override
    public JComponent getComponent() {

        return this;
    }

    @Override
    public void activate(String sTransactionID, double dTotal) {

        m_sTransactionID = sTransactionID;
        m_dTotal = dTotal;

        // reset clears an amount left from a previous payment, so the printState call below falls
        // back to the total.
        m_jTendered.reset();
        m_jTendered.activate();

        // A zero or negative total gets the refund message.
        jLabel1.setText(m_dTotal > 0.0
                ? AppLocal.getIntString("message.paymentgatewayext")
                : AppLocal.getIntString("message.paymentgatewayextrefund"));
        printState();
    }

    @Override
    public PaymentInfoMagcard getPaymentInfoMagcard() {
        // The sign of the total, not of the paid amount, chooses between the sale and refund
        // record.
        if (m_dTotal > 0.0) {
            return new PaymentInfoMagcard("", "", "", null, null, null, m_sTransactionID, m_dPaid);
        } else {
            return new PaymentInfoMagcardRefund("", "", "", null, null, null, m_sTransactionID, m_dPaid);
        }
    }

    /**
     * Ignores what the event carries and simply recomputes the state after any edit.
     */
    private class EditionListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            printState();
        }
    }

    private void printState() {

        Double dValue = m_jTendered.getDoubleValue();
        // A null or zero entry means the whole total is paid.
        if (dValue == null || dValue == 0.0f) {
            m_dPaid = m_dTotal;
        } else {
            m_dPaid = dValue;
        }

        // Only the sign of iComp and whether it equals zero are used below.
        int iComp = RoundUtils.compare(m_dPaid, m_dTotal);
        m_jMoneyEuros.setText(Formats.CURRENCY.formatValue(m_dPaid));

        // The first flag needs a positive paid amount with iComp at most zero; the second needs
        // iComp exactly zero. With the field empty and a total of 10.00, paid becomes 10.00. With
        // a refund total of -5.00 and the field empty, paid becomes -5.00, so the first flag is
        // false.
        m_notifier.setStatus(m_dPaid > 0.0 && iComp <= 0, iComp == 0);
        super.repaint();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        m_jMoneyEuros = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        m_jKeys = new com.peltalia.editor.JEditorKeys();
        jPanel7 = new javax.swing.JPanel();
        m_jTendered = new com.peltalia.editor.JEditorCurrencyPositive();

        setBackground(LAFColors.COLOR_PANEL_LIGHT);
        setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel5.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel5.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        // jPanel4 has no layout manager, so its label and amount box depend on the setBounds calls
        // below; the 100px preferred height keeps room for them.
        jPanel4.setPreferredSize(new java.awt.Dimension(0, 100));
        jPanel4.setLayout(null);

        jLabel8.setForeground(LAFColors.COLOR_LABEL);
        jLabel8.setText(AppLocal.getIntString("Label.InputCash"));
        jPanel4.add(jLabel8);
        jLabel8.setBounds(20, 20, 100, 14);

        m_jMoneyEuros.setBackground(new java.awt.Color(153, 153, 255));
        m_jMoneyEuros.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jMoneyEuros.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jMoneyEuros.setOpaque(true);
        m_jMoneyEuros.setPreferredSize(new java.awt.Dimension(150, 25));
        jPanel4.add(m_jMoneyEuros);
        m_jMoneyEuros.setBounds(120, 20, 150, 25);

        jPanel5.add(jPanel4, java.awt.BorderLayout.NORTH);

        jPanel6.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel6.setMinimumSize(new java.awt.Dimension(215, 280));
        jPanel6.setPreferredSize(new java.awt.Dimension(215, 280));

        jLabel1.setForeground(LAFColors.COLOR_LABEL);
        jLabel1.setMinimumSize(new java.awt.Dimension(0, 200));
        jLabel1.setPreferredSize(new java.awt.Dimension(0, 200));
        jPanel6.add(jLabel1);

        jPanel5.add(jPanel6, java.awt.BorderLayout.CENTER);

        jPanel1.add(jPanel5, java.awt.BorderLayout.CENTER);

        jPanel2.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel2.setMinimumSize(new java.awt.Dimension(215, 280));
        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel3.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.Y_AXIS));

        jPanel3.add(m_jKeys);

        jPanel7.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel7.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel7.setLayout(new java.awt.BorderLayout());
        // The tendered editor sits under the keypad in a vertical box on the panel's right edge.
        jPanel7.add(m_jTendered, java.awt.BorderLayout.CENTER);

        jPanel3.add(jPanel7);

        jPanel2.add(jPanel3, java.awt.BorderLayout.NORTH);

        jPanel1.add(jPanel2, java.awt.BorderLayout.LINE_END);

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private com.peltalia.editor.JEditorKeys m_jKeys;
    private javax.swing.JLabel m_jMoneyEuros;
    private com.peltalia.editor.JEditorCurrencyPositive m_jTendered;
}

/*
 * Payment panel for bank transfers: the cashier picks a bank from a list loaded from the database,
 * and the chosen name is sent inside the transaction ID. The constructor only prepares the bank
 * query. activate runs the query each time, fills the combo and reports the status to the
 * notifier. getPaymentInfoMagcard then builds a sale or a refund record depending on the sign of
 * the total.
 */
package com.peltalia.pos.payment;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;

import java.awt.BorderLayout;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class PaymentPanelBank extends javax.swing.JPanel implements PaymentPanel {

    private double m_dTotal;
    private String m_sTransactionID;
    private JPaymentNotifier m_notifier;
    private ComboBoxValModel m_BankModel;
    private SentenceList m_sentbank;
    private DataLogicSales m_dlSales;

    /** Creates new form PaymentPanelBank
     * @param notifier
     * @param app */
    public PaymentPanelBank(JPaymentNotifier notifier, AppView app) {

        m_notifier = notifier;

        initComponents();

        // The bank query is obtained here but not run until activate, so each activation reloads
        // the current bank list.
        m_dlSales = (DataLogicSales) app.getBean("com.peltalia.pos.forms.DataLogicSales");
        m_sentbank = m_dlSales.getBanksList();
        // Empty model until activate replaces it with one holding the loaded banks.
        m_BankModel = new ComboBoxValModel();

    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void activate(String sTransaction, double dTotal) {

        m_sTransactionID = sTransaction;
        m_dTotal = dTotal;
        // Status is set before loading, and is withdrawn below if loading fails.
        resetState();

        try {
            m_BankModel = new ComboBoxValModel(m_sentbank.list());
            jBankNameCombo.setModel(m_BankModel);
        } catch (BasicException e) {
            // After a load failure the combo keeps its previous model, and the notifier is told
            // the payment cannot go ahead.
            m_notifier.setStatus(false, false);
        }
    }

    private void resetState() {
        // Tells the notifier the payment is ready; the whole total is always used, so there is no
        // amount to enter.
        m_notifier.setStatus(true, true);
    }

    @Override
    public PaymentInfoMagcard getPaymentInfoMagcard() {

        // With no selection the bank part is empty, e.g. transaction "T1" gives "T1##".
        String bankname = "";
        if (jBankNameCombo.getSelectedItem() != null) {
            bankname = jBankNameCombo.getSelectedItem().toString();
        }

        // Positive totals give a sale record; zero and negative totals give a refund record with
        // the same fields.
        if (m_dTotal > 0.0) {
            // The bank name follows "##" in the transaction ID, e.g. "T1##First Bank"; the card
            // fields are left empty or null.
            return new PaymentInfoMagcard("", "", "", null, null, null, m_sTransactionID + "##" + bankname, m_dTotal);
        } else {
            return new PaymentInfoMagcardRefund("", "", "", null, null, null, m_sTransactionID + "##" + bankname, m_dTotal);
        }
    }

    /**
     * This method is invoked from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel4 = new JPanel();
        jLabel8 = new JLabel();
        jBankNameCombo = new JComboBox<>();
        jPanel5 = new JPanel();
        jLabel1 = new JLabel();

        setLayout(new BorderLayout());

        jLabel8.setText(AppLocal.getIntString("label.bankname"));

        // Puts the label and a 150-pixel combo on one baseline, 20 pixels from the left and 15
        // from the top.
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup().addGap(20, 20, 20).addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jBankNameCombo, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup().addGap(15, 15, 15).addGroup(jPanel4Layout
                .createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel8).addComponent(jBankNameCombo, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(47, Short.MAX_VALUE))
        );

        add(jPanel4, BorderLayout.CENTER);

        jLabel1.setText(AppLocal.getIntString("message.paymentgatewaybank"));
        jPanel5.add(jLabel1);

        add(jPanel5, BorderLayout.NORTH);
    }

    private JComboBox jBankNameCombo;
    private JLabel jLabel1;
    private JLabel jLabel8;
    private JPanel jPanel4;
    private JPanel jPanel5;
}

/*
 * Provides a payment panel where the cashier picks a bank from a combo box, and the panel turns
 * that choice into a card-style payment record. The constructor gets the sales data bean from the
 * view and keeps its bank list query. Each activate call stores the transaction id and amount,
 * reports a ready status to the notifier, then runs the query to fill the combo box.
 * getPaymentInfoMagcard reads the current selection and builds a sale or a refund record from the
 * sign of the stored total, so activate must run before it.
 */
package com.peltalia.pos.payment;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;

import javax.swing.JComponent;

public class PaymentPanelBank extends javax.swing.JPanel implements PaymentPanel {

    /**
     * Amount to settle, passed through unchanged; its sign decides between a sale and a refund
     * record in getPaymentInfoMagcard.
     */
    private double m_dTotal;
    /**
     * Transaction id from the last activate, joined with the chosen bank name into one reference
     * string.
     */
    private String m_sTransactionID;
    private JPaymentNotifier m_notifier;
    private ComboBoxValModel m_BankModel;
    /**
     * Bank list query, obtained once here and run again on every activate.
     */
    private SentenceList m_sentbank;
    private DataLogicSales m_dlSales;

    /**
     *
     * @param notifier
     * @param f
     */
    public PaymentPanelBank(JPaymentNotifier notifier, AppView f) {

        m_notifier = notifier;

        initComponents();

        // The bean is looked up by a class-name string, and the cast requires the registered bean
        // to be a DataLogicSales.
        m_dlSales = (DataLogicSales) f.getBean("com.peltalia.pos.forms.DataLogicSales");
        m_sentbank = m_dlSales.getBanksList();

        // An empty model that is not attached to the combo box; the combo gets a model only in
        // activate.
        m_BankModel = new ComboBoxValModel();

    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void activate(String sTransactionID, double dTotal) {

        m_sTransactionID = sTransactionID;
        m_dTotal = dTotal;
        // Status is set before the list loads, and is withdrawn below if loading the banks fails.
        resetState();
        try {
            // A new model for each activation replaces the previous list, so the combo shows the
            // query's current results.
            m_BankModel = new ComboBoxValModel(m_sentbank.list());
            jBankNameCombo.setModel(m_BankModel);
        } catch (BasicException e) {
            // Sets both notifier flags to false, which withdraws the true/true set by resetState;
            // the combo keeps whatever model it had before.
            m_notifier.setStatus(false, false);
        }
    }

    /**
     * Sets both notifier flags to true, because this panel takes no typed amount and always pays
     * the full stored total.
     */
    private void resetState() {
        m_notifier.setStatus(true, true);
    }

    @Override
    public PaymentInfoMagcard getPaymentInfoMagcard() {
        // Stays empty when nothing is selected, so the reference becomes "T1##" rather than
        // containing "null".
        String BankName = "";
        if (jBankNameCombo.getSelectedItem() != null) {
            BankName = jBankNameCombo.getSelectedItem().toString();
        }

        // A positive total builds a sale record, and a zero or negative total builds the refund
        // subclass. For example, id "T1", bank "Alpha" and total 25.0 give the reference
        // "T1##Alpha" with amount 25.0.
        if (m_dTotal > 0.0) {
            return new PaymentInfoMagcard("", "", "", null, null, null, m_sTransactionID + "##" + BankName, m_dTotal);
        } else {
            return new PaymentInfoMagcardRefund("", "", "", null, null, null, m_sTransactionID + "##" + BankName, m_dTotal);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel4 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        jBankNameCombo = new javax.swing.JComboBox<>();
        jPanel5 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();

        setBackground(LAFColors.COLOR_PANEL_LIGHT);
        setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);

        jLabel8.setForeground(LAFColors.COLOR_LABEL);
        jLabel8.setText(AppLocal.getIntString("label.bankname"));

        // Horizontally there is a 20px indent, a 90px label and a 150px combo; vertically both sit
        // on a shared baseline 15px from the top.
        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(jLabel8, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jBankNameCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(jBankNameCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(47, Short.MAX_VALUE))
        );

        add(jPanel4, java.awt.BorderLayout.CENTER);

        jPanel5.setBackground(LAFColors.COLOR_PANEL_LIGHT);

        jLabel1.setForeground(LAFColors.COLOR_LABEL);
        jLabel1.setText(AppLocal.getIntString("message.paymentgatewaybank"));
        jPanel5.add(jLabel1);

        add(jPanel5, java.awt.BorderLayout.NORTH);
    }

    private javax.swing.JComboBox<String> jBankNameCombo;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
}

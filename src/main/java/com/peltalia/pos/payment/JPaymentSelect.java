/*
 * Collects the payments for one amount in a modal tabbed dialog and reports whether the user
 * accepted them. showDialog resets the state and blocks. Each tab change, Add or round-off toggle
 * recomputes paid and remaining from the collected PaymentInfo list and passes the remaining
 * amount to the selected page. Pages call back setStatus, which enables Add and OK from the page's
 * answer and from whether the amount is already settled. Subclasses fill the tabs in addTabs,
 * which init calls, so init must come before showDialog; m_pages and the tab pane share their
 * indexes.
 */
package com.peltalia.pos.payment;

import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.util.RoundUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * Modal payment dialog: one tab per payment type. Add takes the current tab's entry as a part
 * payment; OK takes it as the last one (or closes when nothing is left to pay).
 */
public abstract class JPaymentSelect extends JDialog implements JPaymentNotifier {

    protected AppView m_App;
    protected DataLogicSystem m_dlSystem;

    private final List<JPaymentInterface> m_pages = new ArrayList<>();
    /**
     * Payments taken so far; showDialog and addFastPayment each replace it with a new list, and
     * callers read it through getSelectedPayments.
     */
    private List<PaymentInfo> m_aPaymentInfo = new ArrayList<>();
    private String m_sTransactionID;
    private CustomerInfoExt m_customer;
    private double m_dTotal;
    private double m_dPayableGiven;
    /**
     * What the dialog asks for: either m_dPayableGiven, the amount passed in, or its rounded-off
     * value.
     */
    private double m_dPayable;
    private boolean m_bAccepted;
    /**
     * True only while showDialog runs, so change events fired while init builds the tabs do not
     * activate pages before there is an amount.
     */
    private boolean m_bShowing;

    /**
     * Round-off settings: the check box shows only in "manual" mode, and the method, unit and
     * threshold feed roundedTotal.
     */
    private String m_sRoundMode = "none";
    private String m_sRoundMethod = "nearest";
    private double m_dRoundUnit = 1.0;
    private double m_dRoundThreshold = 0.5;

    private final JLabel m_jTotal = new JLabel();
    private final JLabel m_jPaid = new JLabel();
    private final JLabel m_jRemaining = new JLabel();
    private final JTabbedPane m_jTabPayment = new JTabbedPane();
    private final JCheckBox m_jPrint = new JCheckBox(AppLocal.getIntString("Button.Print"));
    private final JCheckBox m_jMail = new JCheckBox(AppLocal.getIntString("button.email"));
    private final JCheckBox m_jWhatsapp = new JCheckBox(AppLocal.getIntString("button.whatsapp"));
    private final JCheckBox m_jRoundOff = new JCheckBox(AppLocal.getIntString("label.roundoff"));
    private final JButton m_jButtonAdd = new JButton(AppLocal.getIntString("Button.Add"));
    private final JButton m_jButtonOK = new JButton(AppLocal.getIntString("Button.OK"));
    private final JButton m_jButtonCancel = new JButton(AppLocal.getIntString("Button.Cancel"));

    protected JPaymentSelect(Window parent) {
        super(parent, ModalityType.APPLICATION_MODAL);
        setTitle(AppLocal.getIntString("Label.Payment"));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        JPanel jHeader = new JPanel(new GridLayout(2, 3, 10, 2));
        jHeader.setBackground(LAFColors.COLOR_PANEL);
        for (String sKey : new String[] {"label.totalcash", "label.paid", "label.remaining"}) {
            JLabel l = new JLabel(AppLocal.getIntString(sKey));
            l.setForeground(LAFColors.COLOR_LABEL);
            jHeader.add(l);
        }
        jHeader.add(m_jTotal);
        jHeader.add(m_jPaid);
        jHeader.add(m_jRemaining);

        // Switching tabs hands the remaining amount to the newly shown page.
        m_jTabPayment.addChangeListener(e -> activatePage());
        m_jRoundOff.addActionListener(e -> {
            // Turning round-off on rounds the full total m_dTotal, not the payable amount, then
            // passes the result through RoundUtils.round. Turning it off restores the payable
            // amount given to showDialog. Payments already added are kept.
            m_dPayable = m_jRoundOff.isSelected() ? RoundUtils.round(roundedTotal(m_dTotal)) : m_dPayableGiven;
            activatePage();
        });
        m_jButtonAdd.addActionListener(e -> {
            // Add takes the page's entry as a part payment and keeps the dialog open; activatePage
            // then hands the smaller remainder back to the page.
            m_aPaymentInfo.add(currentPage().executePayment());
            activatePage();
        });
        m_jButtonOK.addActionListener(e -> {
            // When earlier payments already settle the amount, OK adds nothing more, so an exact
            // set of part payments is not topped up by a further one from the page.
            if (!isSettled()) {
                m_aPaymentInfo.add(currentPage().executePayment());
            }
            m_bAccepted = true;
            setVisible(false);
        });
        // Cancel, like closing the window, hides the dialog with m_bAccepted still false.
        m_jButtonCancel.addActionListener(e -> setVisible(false));

        JPanel jFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jFooter.setBackground(LAFColors.COLOR_PANEL);
        for (Component c : new Component[] {m_jRoundOff, m_jPrint, m_jMail, m_jWhatsapp, m_jButtonAdd, m_jButtonOK, m_jButtonCancel}) {
            jFooter.add(c);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jHeader, BorderLayout.NORTH);
        getContentPane().add(m_jTabPayment, BorderLayout.CENTER);
        getContentPane().add(jFooter, BorderLayout.SOUTH);
        setSize(760, 560);
        setLocationRelativeTo(parent);
    }

    /** Adds this dialog's payment tabs; m_App and m_dlSystem are set. */
    protected abstract void addTabs();

    protected void addTab(String sTitleKey, JPaymentInterface page) {
        m_pages.add(page);
        m_jTabPayment.addTab(AppLocal.getIntString(sTitleKey), page.getComponent());
    }

    /** The card page chosen by the "payment.magcardreader" setting. */
    protected JPaymentInterface getCardPage() {
        // Reads the reader type from the application properties on each call and passes this
        // dialog on as the notifier.
        return new JPaymentCard(PaymentPanelFac.getPaymentPanel(m_App.getProperties().getProperty("payment.magcardreader"), this, m_App));
    }

    public void init(AppView app) {
        m_App = app;
        // Fetched before addTabs, so pages built there can use it. Clearing the pages and tabs
        // first lets init run again without duplicate tabs.
        m_dlSystem = (DataLogicSystem) app.getBean("com.peltalia.pos.forms.DataLogicSystem");
        m_pages.clear();
        m_jTabPayment.removeAll();
        addTabs();
    }

    public void setTransactionID(String sTransactionID) {
        m_sTransactionID = sTransactionID;
    }

    public void setRoundOffConfig(String sMode, String sMethod, double dUnit, double dThreshold) {
        m_sRoundMode = sMode;
        m_sRoundMethod = sMethod;
        m_dRoundUnit = dUnit;
        m_dRoundThreshold = dThreshold;
    }

    /** Sets one payment of the whole amount in the given type, without showing the dialog. */
    public void addFastPayment(double dAmount, String sType) {
        // Sets the payable amount and a fresh one-payment list, so getSelectedPayments and
        // getPayableTotal work without showDialog. A negative amount picks the refund form for
        // cash and card. Any other type becomes a PaymentInfoTicket under that name.
        m_dPayable = dAmount;
        m_aPaymentInfo = new ArrayList<>();
        if ("cash".equals(sType)) {
            m_aPaymentInfo.add(dAmount < 0.0 ? new PaymentInfoTicket(dAmount, "cashrefund", null)
                    : new PaymentInfoCash(dAmount, dAmount, m_sTransactionID));
        } else if ("magcard".equals(sType)) {
            m_aPaymentInfo.add(dAmount < 0.0 ? new PaymentInfoMagcardRefund("", "", "", null, null, null, m_sTransactionID, dAmount)
                    : new PaymentInfoMagcard("", "", "", null, null, null, m_sTransactionID, dAmount));
        } else {
            m_aPaymentInfo.add(new PaymentInfoTicket(dAmount, sType, null));
        }
    }

    public boolean showDialog(double dTotal, CustomerInfoExt customer, String sType) {
        return showDialog(dTotal, dTotal, customer, sType);
    }

    /**
     * Shows the dialog for the payable amount; true when it was paid. sType ("receipt", "refund",
     * "customer") names the purpose in the title.
     */
    public boolean showDialog(double dTotal, double dPayable, CustomerInfoExt customer, String sType) {
        m_dTotal = dTotal;
        m_dPayableGiven = RoundUtils.round(dPayable);
        m_dPayable = m_dPayableGiven;
        m_customer = customer;
        m_aPaymentInfo = new ArrayList<>();
        m_bAccepted = false;
        // The round-off check box is offered only in "manual" mode and always starts unchecked, so
        // each dialog begins with the amount given.
        m_jRoundOff.setVisible("manual".equals(m_sRoundMode));
        m_jRoundOff.setSelected(false);
        setTitle(AppLocal.getIntString("Label.Payment") + " - " + sType);

        m_bShowing = true;
        // m_bShowing is set before the first tab is selected, so that selection change activates
        // the page. The explicit activatePage call covers the case where tab 0 was already
        // selected and no change event fires.
        if (m_jTabPayment.getTabCount() > 0) {
            m_jTabPayment.setSelectedIndex(0);
        }
        activatePage();
        // Modal: blocks until OK, Cancel or closing hides the dialog. The result is m_bAccepted,
        // which only OK sets.
        setVisible(true);
        m_bShowing = false;
        return m_bAccepted;
    }

    public CustomerInfoExt getCustomer() {
        return m_customer;
    }

    public List<PaymentInfo> getSelectedPayments() {
        return m_aPaymentInfo;
    }

    public double getPayableTotal() {
        return m_dPayable;
    }

    public boolean isPrintSelected() {
        return m_jPrint.isSelected();
    }

    public void setPrintSelected(boolean value) {
        m_jPrint.setSelected(value);
    }

    public boolean isMailSelected() {
        return m_jMail.isSelected();
    }

    public void setMailSelected(boolean value) {
        m_jMail.setSelected(value);
    }

    public boolean isWhatsappSelected() {
        return m_jWhatsapp.isSelected();
    }

    public void setWhatsappSelected(boolean value) {
        m_jWhatsapp.setSelected(value);
    }

    @Override
    public void setStatus(boolean isPositive, boolean isComplete) {
        // Add needs a positive entry and something still left to pay. OK is enabled when the entry
        // settles the rest or when earlier payments already do. Example: with 10.00 due, a cash
        // page reporting 4.00 tendered (positive, not complete) turns Add on and OK off.
        boolean bSettled = isSettled();
        m_jButtonAdd.setEnabled(isPositive && !bSettled);
        m_jButtonOK.setEnabled(isComplete || bSettled);
    }

    private JPaymentInterface currentPage() {
        int i = m_jTabPayment.getSelectedIndex();
        // addTab adds each tab and its page together, so the tab index is the page index; the
        // result is null when no tab is selected.
        return i < 0 ? null : m_pages.get(i);
    }

    private double getPaid() {
        double dPaid = 0.0;
        for (PaymentInfo p : m_aPaymentInfo) {
            dPaid += p.getTotal();
        }
        // The sum of all collected payment totals, passed through RoundUtils.round before it is
        // shown or compared.
        return RoundUtils.round(dPaid);
    }

    private double getRemaining() {
        return RoundUtils.round(m_dPayable - getPaid());
    }

    /** Nothing left to pay: the remaining amount is zero or was overpaid (for refunds, sign turned). */
    private boolean isSettled() {
        // Payable 10.00 with 10.00 paid leaves 0, which is settled. Payable -10.00 with -6.00 paid
        // leaves -4.00; the sign flip makes that 4.00, so it is not settled.
        return RoundUtils.compare(m_dPayable < 0.0 ? -getRemaining() : getRemaining(), 0.0) <= 0;
    }

    /** Shows the amounts and hands what is left to pay to the selected tab. */
    private void activatePage() {
        if (!m_bShowing) {
            return;
        }
        m_jTotal.setText(Formats.CURRENCY.formatValue(m_dPayable));
        m_jPaid.setText(Formats.CURRENCY.formatValue(getPaid()));
        m_jRemaining.setText(Formats.CURRENCY.formatValue(getRemaining()));
        JPaymentInterface page = currentPage();
        // With no tabs there is no page to activate, so both buttons are switched off.
        if (page == null) {
            setStatus(false, false);
            return;
        }
        page.activate(m_customer, getRemaining(), m_sTransactionID);
        // The points page is also told the total of the "points" payments already in the list,
        // matched by name.
        if (page instanceof JPaymentPoints && m_customer != null) {
            double dUsed = 0.0;
            for (PaymentInfo p : m_aPaymentInfo) {
                if ("points".equals(p.getName())) {
                    dUsed += p.getTotal();
                }
            }
            ((JPaymentPoints) page).setTendered(dUsed);
        }
    }

    /** The total rounded to the unit by the configured method (absolute value, sign kept). */
    private double roundedTotal(double dTotal) {
        // Example with unit 0.05 and total 12.37: scaled is about 247.4. "down" gives 247 (12.35)
        // and "up" gives 248 (12.40). "custom" with threshold 0.5 also gives 247, because the
        // fraction 0.4 is below the threshold. Any other method rounds to nearest, which is 247. A
        // negative total gets the same magnitude with its sign restored.
        double scaled = Math.abs(dTotal) / m_dRoundUnit;
        double rounded;
        if ("down".equals(m_sRoundMethod)) {
            rounded = Math.floor(scaled);
        } else if ("up".equals(m_sRoundMethod)) {
            rounded = Math.ceil(scaled);
        } else if ("custom".equals(m_sRoundMethod)) {
            rounded = scaled - Math.floor(scaled) >= m_dRoundThreshold ? Math.floor(scaled) + 1.0 : Math.floor(scaled);
        } else {
            rounded = Math.round(scaled);
        }
        return Math.signum(dTotal) * rounded * m_dRoundUnit;
    }

    /** Card page: the panel chosen by PaymentPanelFac. */
    static class JPaymentCard implements JPaymentInterface {

        private final PaymentPanel m_panel;

        JPaymentCard(PaymentPanel panel) {
            m_panel = panel;
        }

        @Override
        public void activate(CustomerInfoExt customerext, double dTotal, String transID) {
            // Only the remaining amount and the transaction ID reach the panel; the customer is
            // not used.
            m_panel.activate(transID, dTotal);
        }

        @Override
        public Component getComponent() {
            return m_panel.getComponent();
        }

        @Override
        public PaymentInfo executePayment() {
            // Returns the panel's magcard payment info as it stands.
            return m_panel.getPaymentInfoMagcard();
        }
    }

    /**
     * Page that takes the whole amount due under one payment name (cheque, debt, free, cash
     * refund). A debt page needs a customer to charge.
     */
    static class JPaymentFixed extends JPanel implements JPaymentInterface {

        private final JPaymentNotifier m_notifier;
        private final String m_sName;
        private final boolean m_bNeedsCustomer;
        private final JLabel m_jAmount = new JLabel();
        private final JLabel m_jMessage = new JLabel();
        private double m_dTotal;

        JPaymentFixed(JPaymentNotifier notifier, String sName, boolean bNeedsCustomer) {
            super(new GridLayout(4, 1, 5, 5));
            m_notifier = notifier;
            m_sName = sName;
            m_bNeedsCustomer = bNeedsCustomer;
            setBackground(LAFColors.COLOR_PANEL_LIGHT);
            m_jAmount.setForeground(LAFColors.COLOR_LABEL);
            m_jMessage.setForeground(LAFColors.COLOR_LABEL);
            add(m_jAmount);
            add(m_jMessage);
        }

        @Override
        public void activate(CustomerInfoExt customerext, double dTotal, String transID) {
            m_dTotal = dTotal;
            m_jAmount.setText(Formats.CURRENCY.formatValue(dTotal));
            // A debt page with no customer shows a notice and disables both Add and OK. Otherwise
            // both are enabled, since the page always takes the whole remaining amount.
            boolean bAllowed = !m_bNeedsCustomer || customerext != null;
            m_jMessage.setText(!bAllowed ? AppLocal.getIntString("message.nocustomer")
                    : customerext != null ? customerext.getName() : null);
            m_notifier.setStatus(bAllowed, bAllowed);
        }

        @Override
        public Component getComponent() {
            return this;
        }

        @Override
        public PaymentInfo executePayment() {
            // Records exactly the remaining amount last passed to activate, under this page's
            // name.
            return new PaymentInfoTicket(m_dTotal, m_sName, null);
        }
    }

    /**
     * Cash page: the tendered amount (empty = exactly the amount due). Tendering more gives change;
     * less is a part payment.
     */
    static class JPaymentCash extends JPanel implements JPaymentInterface {

        private final JPaymentNotifier m_notifier;
        private final com.peltalia.editor.JEditorKeys m_jKeys = new com.peltalia.editor.JEditorKeys();
        private final com.peltalia.editor.JEditorCurrencyPositive m_jTendered = new com.peltalia.editor.JEditorCurrencyPositive();
        private final JLabel m_jPaid = new JLabel();
        private final JLabel m_jChange = new JLabel();
        private double m_dTotal;
        private double m_dPaid;
        private String m_sTransactionID;

        JPaymentCash(JPaymentNotifier notifier) {
            super(new BorderLayout());
            m_notifier = notifier;
            setBackground(LAFColors.COLOR_PANEL_LIGHT);

            JPanel jAmounts = new JPanel(new GridLayout(4, 2, 5, 5));
            jAmounts.setBackground(LAFColors.COLOR_PANEL_LIGHT);
            for (Object[] row : new Object[][] {{"Label.InputCash", m_jPaid}, {"label.change", m_jChange}}) {
                JLabel l = new JLabel(AppLocal.getIntString((String) row[0]));
                l.setForeground(LAFColors.COLOR_LABEL);
                jAmounts.add(l);
                jAmounts.add((JLabel) row[1]);
            }
            add(jAmounts, BorderLayout.CENTER);

            JPanel jInput = new JPanel(new BorderLayout());
            jInput.setBackground(LAFColors.COLOR_PANEL_LIGHT);
            jInput.add(m_jKeys, BorderLayout.CENTER);
            jInput.add(m_jTendered, BorderLayout.SOUTH);
            add(jInput, BorderLayout.EAST);

            m_jTendered.addEditorKeys(m_jKeys);
            m_jTendered.addPropertyChangeListener("Edition", e -> printState());
        }

        @Override
        public void activate(CustomerInfoExt customerext, double dTotal, String transID) {
            m_dTotal = dTotal;
            m_sTransactionID = transID;
            m_jTendered.reset();
            // Each activation clears the entry, so a part payment just added is not offered again.
            m_jTendered.activate();
            printState();
        }

        private void printState() {
            Double dValue = m_jTendered.getDoubleValue();
            // An empty or zero entry counts as the exact amount due, so OK works without typing.
            // For example, 20.00 due with 50.00 tendered gives change 30.00. 5.00 tendered gives
            // change 0 and leaves only Add enabled.
            m_dPaid = dValue == null || dValue == 0.0 ? m_dTotal : dValue;
            int iComp = RoundUtils.compare(m_dPaid, m_dTotal);
            m_jPaid.setText(Formats.CURRENCY.formatValue(m_dPaid));
            m_jChange.setText(Formats.CURRENCY.formatValue(iComp > 0 ? m_dPaid - m_dTotal : 0.0));
            m_notifier.setStatus(m_dPaid > 0.0, iComp >= 0);
        }

        @Override
        public Component getComponent() {
            return this;
        }

        @Override
        public PaymentInfo executePayment() {
            // The first amount is capped at the amount due and the second is the full tendered
            // sum: 50.00 tendered on 20.00 due passes 20.00 and 50.00.
            return new PaymentInfoCash(Math.min(m_dPaid, m_dTotal), m_dPaid, m_sTransactionID);
        }
    }
}

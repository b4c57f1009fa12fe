/*
 * Lets a cashier pay a ticket with a customer's loyalty points by clicking voucher buttons that a
 * BeanShell script registers during construction. The script receives a ScriptPaymentPoints
 * bridge, which it uses to set the earning rules and add buttons. activate then works out the
 * points earned on the total and shows the customer's balance. Each button click, through
 * AddAmount, adds its value to the hidden tendered editor and counts the voucher in
 * m_denomination; printState then updates m_dTicket and the notifier, and executePayment packs
 * both into a PaymentInfoTicket.
 */
package com.peltalia.pos.payment;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.editor.JEditorCurrencyPositive;
import com.peltalia.format.Formats;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.util.RoundUtils;
import com.peltalia.pos.util.ThumbNailBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class JPaymentPoints extends javax.swing.JPanel implements JPaymentInterface {

    private JPaymentNotifier m_notifier;
    private CustomerInfoExt customerext;

    /**
     * Amount covered by vouchers so far, refreshed by printState from the editor; zero when
     * nothing is tendered.
     */
    private double m_dTicket;
    /**
     * Ticket total passed to activate; both the points earned and whether the tendered amount
     * covers the payment are judged against it.
     */
    private double m_dTotal;
    private String m_sPaper;
    /**
     * Earning rules, written by the script through SetValues; they stay zero if there is no script
     * or it fails.
     */
    private double minPurAmount = 0;
    private double minPoints = 0;
    private double slabAmount = 0;
    private double topupPoints = 0;
    /**
     * Points already spent, set by setTendered; subtracted from the balance shown and from what
     * the buttons may still spend.
     */
    private double usedPoints = 0;
    /**
     * Maps the voucher key "name##amount" to how many times that voucher was clicked; a new map
     * replaces it on the first click while the editor holds zero.
     */
    private HashMap<String, Integer> m_denomination;

    /** Creates new form JPaymentPoints
     * @param notifier
     * @param sPaper
     * @param dlSystem */
    public JPaymentPoints(JPaymentNotifier notifier, String sPaper, DataLogicSystem dlSystem) {

        m_notifier = notifier;
        m_sPaper = sPaper;

        initComponents();

        // Clicks change the editor's value, and its "Edition" event reruns printState, so the
        // display and the notifier follow the editor.
        m_jTendered.addPropertyChangeListener("Edition", new RecalculateState());

        // The editor is hidden, so the tendered amount can only grow through the voucher buttons.
        m_jTendered.setVisible(false);

        // The script runs after initComponents because addButton puts buttons into jPanel6, which
        // must already exist.
        String code = dlSystem.getResourceAsXML("payment.points");
        if (code != null) {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("beanshell");
                script.put("pointsin", new ScriptPaymentPoints(dlSystem));
                script.eval(code);
            } catch (ScriptException e) {
                // On failure the error is shown, and the panel is still built, with zero earning
                // rules and no buttons.
                MessageInf msg = new MessageInf(-67108864, AppLocal.getIntString("message.cannotexecute"), e);
                msg.show(this);
            }
        }
    }

    @Override
    public void activate(CustomerInfoExt customerext, double dTotal, String transID) {

        this.customerext = customerext;

        m_dTotal = dTotal;

        // Reseteamos el estado
        m_jTendered.reset();

        // Example: minPurAmount 100, minPoints 5, slabAmount 50, topupPoints 2 and a total of 230
        // give 5 base points; (230-100)/50 = 2.6 is truncated to 2 slabs, adding 4, for 9 points.
        double points = 0d;

        // Script Values are global
        if (m_dTotal >= minPurAmount) {
            points = minPoints;
        }

        if (m_dTotal - minPurAmount >= slabAmount) {
            int result = (int) ((m_dTotal - minPurAmount) / slabAmount);
            points += result * topupPoints;
        }

        // Without a customer the earned points are shown unformatted and every voucher button is
        // disabled, so no click can reach AddAmount.
        if (customerext == null) {
            m_jName.setText(null);
            txtPoints.setText(null);
            txtPointsEarned.setText(Double.toString(points));
            for (int i = 0; i < jPanel6.getComponentCount(); i++) {                                           
                Component ctl = jPanel6.getComponent(i);    
                ctl.setEnabled(false);
            }
        } else {
            // The earned points are stored on the customer object, and the balance shown is the
            // customer's points minus usedPoints.
            customerext.setPointsEarned(points);
            m_jName.setText(customerext.getName());
            txtPoints.setText(Formats.CURRENCY.formatValue(RoundUtils.getValue(customerext.getPoints() - usedPoints)));
            txtPointsEarned.setText(Formats.CURRENCY.formatValue(RoundUtils.getValue(customerext.getPointsEarned())));
            for (int i = 0; i < jPanel6.getComponentCount(); i++) {                                           
                Component ctl = jPanel6.getComponent(i);    
                ctl.setEnabled(true);
            }
        }

        // Running printState after the editor reset pushes the zero tendered amount to the label
        // and the notifier.
        printState();
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public PaymentInfo executePayment() {
        // Carries the amount and voucher counts as they stood after the last printState.
        return new PaymentInfoTicket(m_dTicket, m_sPaper, m_denomination);
    }

    /**
     * Records points spent elsewhere and redisplays the remaining balance; it reads customerext,
     * so a customer must have been set by activate.
     */
    public void setTendered(Double tendered) {
        usedPoints = tendered;
        txtPoints.setText(Formats.CURRENCY.formatValue(RoundUtils.getValue(customerext.getPoints() - usedPoints)));
    }

    /**
     * Derives m_dTicket from the editor, treating an empty editor as zero, and shows it in the
     * amount label.
     */
    private void printState() {
        Double value = m_jTendered.getDoubleValue();
        if (value == null) {
            m_dTicket = 0.0;
        } else {
            m_dTicket = value;
        }
        m_jMoneyEuros.setText(Formats.CURRENCY.formatValue(new Double(m_dTicket)));

        int iCompare = RoundUtils.compare(m_dTicket, m_dTotal);

        // Update status
        m_notifier.setStatus(m_dTicket > 0.0, iCompare >= 0);
    }

    /**
     * Forwards the editor's "Edition" property changes to printState.
     */
    private class RecalculateState implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            printState();
        }
    }

    /**
     * This method is invoked from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel11 = new JPanel();
        jPanel12 = new JPanel();
        jPanel1 = new JPanel();
        jPanel4 = new JPanel();
        jLabel8 = new JLabel();
        m_jMoneyEuros = new JLabel();
        jLabel3 = new JLabel();
        m_jName = new JTextField();
        txtPoints = new JTextField();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        txtPointsEarned = new JTextField();
        jPanel6 = new JPanel();
        m_jTendered = new JEditorCurrencyPositive();

        setLayout(new BorderLayout());

        jPanel11.setLayout(new BorderLayout());

        jPanel12.setLayout(new BoxLayout(jPanel12, 1));

        jPanel1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel1.setLayout(new BorderLayout());
        jPanel12.add(jPanel1);

        jPanel11.add(jPanel12, BorderLayout.NORTH);

        add(jPanel11, BorderLayout.EAST);

        // jPanel4 uses absolute positioning, so each child gets explicit bounds after it is added.
        jPanel4.setLayout(null);

        jLabel8.setText(AppLocal.getIntString("Label.InputCash"));
        jPanel4.add(jLabel8);
        jLabel8.setBounds(20, 20, 70, 14);

        m_jMoneyEuros.setBackground(new Color(153, 153, 255));
        m_jMoneyEuros.setHorizontalAlignment(4);
        m_jMoneyEuros.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")),
            BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jMoneyEuros.setOpaque(true);
        m_jMoneyEuros.setPreferredSize(new Dimension(150, 25));
        jPanel4.add(m_jMoneyEuros);
        m_jMoneyEuros.setBounds(100, 20, 150, 25);

        jLabel3.setText(AppLocal.getIntString("label.name"));
        jPanel4.add(jLabel3);
        jLabel3.setBounds(20, 50, 70, 14);

        m_jName.setEditable(false);
        jPanel4.add(m_jName);
        m_jName.setBounds(100, 50, 200, 25);

        txtPoints.setEditable(false);
        txtPoints.setHorizontalAlignment(4);
        jPanel4.add(txtPoints);
        txtPoints.setBounds(100, 80, 130, 25);

        jLabel4.setText(AppLocal.getIntString("tab.points"));
        jPanel4.add(jLabel4);
        jLabel4.setBounds(20, 80, 70, 14);

        jLabel5.setText(AppLocal.getIntString("label.earned"));
        jPanel4.add(jLabel5);
        jLabel5.setBounds(20, 110, 70, 14);

        txtPointsEarned.setEditable(false);
        txtPointsEarned.setHorizontalAlignment(4);
        jPanel4.add(txtPointsEarned);
        txtPointsEarned.setBounds(100, 110, 130, 25);

        // Holds the script's voucher buttons in left-aligned flow order; these are the controls
        // that activate enables or disables.
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT));
        jPanel4.add(jPanel6);
        jPanel6.setBounds(0, 150, 530, 150);

        // The editor cannot be focused or typed into; its value changes only through
        // setDoubleValue.
        m_jTendered.setEnabled(false);
        m_jTendered.setFocusable(false);
        jPanel4.add(m_jTendered);
        m_jTendered.setBounds(270, 20, 132, 25);

        add(jPanel4, BorderLayout.CENTER);
    }

    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JPanel jPanel4;
    private JPanel jPanel6;
    private JLabel m_jMoneyEuros;
    private JTextField m_jName;
    private JEditorCurrencyPositive m_jTendered;
    private JTextField txtPoints;
    private JTextField txtPointsEarned;

    /**
     * Payment points Script Interface.
     */
    public class ScriptPaymentPoints {

        private DataLogicSystem dlSystem;
        /**
         * Builds 64 by 54 button images on top of the points icon resource.
         */
        private ThumbNailBuilder tnbbutton;

        public ScriptPaymentPoints(DataLogicSystem dlSystem) {
            this.dlSystem = dlSystem;
            tnbbutton = new ThumbNailBuilder(64, 54, dlSystem.getResourceAsImage("/com/peltalia/pos/templates/payment.icon.points.png"));
        }

        /**
         * As an inner class it writes the rules straight into the enclosing panel, so they take
         * effect on the next activate.
         */
        public void setValues(double minPurAmount, double minPoints, double slabAmount, double topupPoints) {
            JPaymentPoints.this.SetValues(minPurAmount, minPoints, slabAmount, topupPoints);
        }

        /**
         * Each button shows the given image with the formatted amount as its caption and, when
         * clicked, adds that amount under voucherName; buttons are only ever appended.
         */
        public void addButton(String voucherName, String image, double amount) {
            JButton btn = new JButton();
            btn.setIcon(new ImageIcon(tnbbutton.getThumbNailText(dlSystem.getResourceAsImage(image),
                Formats.CURRENCY.formatValue(Double.valueOf(amount)))));
            btn.setFocusPainted(false);
            btn.setFocusable(false);
            btn.setRequestFocusEnabled(false);
            btn.setHorizontalTextPosition(SwingConstants.CENTER);
            btn.setVerticalTextPosition(SwingConstants.BOTTOM);
            btn.setMargin(new Insets(2, 2, 2, 2));
            btn.addActionListener(new AddAmount(voucherName, amount));
            jPanel6.add(btn);
        }

    }

    private void SetValues(double minPurAmount, double minPoints, double slabAmount, double topupPoints) {
        this.minPurAmount = minPurAmount;
        this.minPoints = minPoints;
        this.slabAmount = slabAmount;
        this.topupPoints = topupPoints;
    }

    /**
     * Click handler for one voucher button, holding the name and the value it adds.
     */
    private class AddAmount implements ActionListener {

        private String voucherName;
        private double amount;

        public AddAmount(String voucherName, double amount) {
            this.voucherName = voucherName;
            this.amount = amount;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // An empty editor counts as zero tendered.
            Double tendered = m_jTendered.getDoubleValue();
            if (tendered == null) {
                tendered = 0d;
            }

            // A click is accepted only if the balance covers this voucher plus what is already
            // tendered and used; otherwise nothing happens. Example: with 50 points, 0 used and 30
            // tendered, a 20 voucher passes (50 >= 50), and a further 20 click is ignored.
            if (customerext.getPoints() >= amount + tendered + usedPoints) {
                // The key joins name and amount, e.g. "Gold" and 10 give "Gold##10.0", so the same
                // name with different values is counted separately.
                String voucher = voucherName + "##" + amount;
                // A zero editor marks a new payment, so counts left from an earlier payment are
                // dropped.
                if (tendered == 0d) {
                    m_denomination = new HashMap<>();
                    m_denomination.put(voucher, 1);
                    m_jTendered.setDoubleValue(amount);
                } else {
                    if (m_denomination.get(voucher) == null) {
                        m_denomination.put(voucher, 1);
                    } else {
                        m_denomination.put(voucher, m_denomination.get(voucher) + 1);
                    }
                    m_jTendered.setDoubleValue(tendered + amount);
                }
                // Refreshes m_dTicket, the label and the notifier status from the new editor
                // value.
                printState();
            }
        }
    }
}

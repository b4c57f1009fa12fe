/*
 * Builds a tender panel for paper vouchers: a currency editor with keypad in the east column, a
 * total label, and a panel of voucher buttons that a beanshell script adds through
 * ScriptPaymentPaper. The tendered amount comes from one of two sources. Button presses add to
 * m_dTendered and to a count map keyed "title##value". Without button presses, the number typed
 * into the editor is used. printState merges these into m_dTicket and reports it to the notifier.
 * activate must run before each payment to clear the previous one, and executePayment packages the
 * result.
 */
package com.peltalia.pos.payment;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.util.RoundUtils;
import com.peltalia.pos.util.ThumbNailBuilder;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class JPaymentPaper extends JPanel implements JPaymentInterface {
    
    /**
     * Receives the status updates that printState sends after every change.
     */
    private JPaymentNotifier m_notifier;
    
    /**
     * Amount this panel reports as paid; printState recomputes it and executePayment returns it.
     */
    private double m_dTicket;
    
    private double m_dTotal;
    /**
     * Running sum of voucher button presses since the last activate; while positive, it takes
     * precedence over the editor value.
     */
    private double m_dTendered;
    
    private String m_sPaper;
    private String m_sPaymentTitle;
    /**
     * Count of vouchers per "title##value" key. It stays null until the first button press or
     * until executePayment fills it.
     */
    private HashMap<String, Integer> m_denomination;
    
    /** Creates the paper payment panel and runs the "payment.voucher" script
     *  that adds the voucher buttons.
     */
    public JPaymentPaper(JPaymentNotifier notifier, String sPaper, String sPaymentTitle, DataLogicSystem dlSystem) {
        
        m_notifier = notifier;
        m_sPaper = sPaper;
        m_sPaymentTitle = sPaymentTitle;
        
        initComponents();
             
        // Any edit of the tendered value reruns printState, so the shown amount and the notifier
        // status follow the keypad.
        m_jTendered.addPropertyChangeListener("Edition", new TenderedChangeListener());
        
        m_jTendered.addEditorKeys(m_jKeys);
        
        // A null resource means no script runs and the panel has no voucher buttons.
        String sScript = dlSystem.getResourceAsXML("payment.voucher");
        if (sScript != null) {
            try {
                 ScriptEngine script = ScriptFactory.getScriptEngine("beanshell");
                 // The script reaches addButton through the name "paperin".
                 script.put("paperin", new ScriptPaymentPaper(dlSystem));
                 script.eval(sScript);
            } catch (ScriptException e) {
                 // A script failure is shown as a message; the panel is still usable, but without
                 // some or all voucher buttons.
                 new MessageInf(-67108864, AppLocal.getIntString("message.cannotexecute"), e).show(this);
            }
        }   
    }
      
    public void activate(CustomerInfoExt customerext, double dTotal, String transID) {
        
        m_dTotal = dTotal;
        m_dTendered = 0.0; 
        
        // Cleared so the next button press or executePayment starts a new map instead of adding to
        // the previous payment.
        m_denomination = null;
        
        m_jTendered.reset();
        m_jTendered.activate();
        
        // The editor was just reset, so this normally reports a ticket of 0 and nothing paid.
        printState();
    } 

    public Component getComponent() {
        return this;
    }
    
    public PaymentInfo executePayment() {        
        // With no button pressed, a single entry with count 1 is recorded. Its value is the typed
        // amount or, if the editor is empty, the whole total. For example, title "Voucher", total
        // 25.0 and an empty editor give "Voucher##25.0" → 1.
        if (m_denomination == null)
        {
        	m_denomination = new HashMap<String, Integer>();
        	
        	if(m_jTendered.getDoubleValue() == null)
        		m_denomination.put(m_sPaymentTitle + "##" + m_dTotal, 1);
        	else
        		m_denomination.put(m_sPaymentTitle + "##" + m_jTendered.getDoubleValue(), 1);
        }
        
        return new PaymentInfoTicket(m_dTicket, m_sPaper, m_denomination);
    }
    
    private void printState() {
        
        Double valTendered = m_jTendered.getDoubleValue();
        // The three cases are: nothing entered gives 0, a button sum wins over the editor, and
        // otherwise the typed value is used. For example, two presses of 10 with the editor
        // showing 5 give a ticket of 20.
        if(m_dTendered == 0.0 && valTendered == null) {
            m_dTicket = 0.0;
        } else if (m_dTendered > 0.0) {
            m_dTicket = m_dTendered;
        } else {
            m_dTicket = valTendered;
        }
        
        m_jMoneyEuros.setText(Formats.CURRENCY.formatValue(m_dTicket));
        
        // A result of zero or more means the ticket reaches the total as judged by
        // RoundUtils.compare.
        int compareResult = RoundUtils.compare(m_dTicket, m_dTotal);
        // The first flag says something is paid, the second says the total is covered.
        m_notifier.setStatus(m_dTicket > 0.0, compareResult >= 0);   
    }
   
    private class TenderedChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            printState();
        }
    }
    
    /**
     * Exposed to the payment.voucher script so that it can add buttons for this panel.
     */
    public class ScriptPaymentPaper {
        
        private DataLogicSystem dlSystem;
        private ThumbNailBuilder tnbbutton;
        
        public ScriptPaymentPaper(DataLogicSystem dlSystem) {
            this.dlSystem = dlSystem;
            // Every button is drawn at 64×54 on top of the default voucher icon.
            tnbbutton = new ThumbNailBuilder(64, 54, dlSystem.getResourceAsImage("/com/peltalia/pos/templates/payment.icon.voucher.png"));
        }      
        
        public void addButton(String sPaper, String sIcon, double dPaid) {
            // Only buttons whose paper matches this panel's title are added, so one script can
            // define buttons for several voucher types.
            if(sPaper.equals(m_sPaymentTitle)){
                JButton btn = new JButton();       
                // The button image combines the given icon with the formatted amount as text.
                btn.setIcon(new ImageIcon(tnbbutton.getThumbNailText(dlSystem.getResourceAsImage(sIcon), Formats.CURRENCY.formatValue(dPaid))));
                
                btn.setFocusPainted(false);
                btn.setFocusable(false);
                
                btn.setBackground(LAFColors.COLOR_BUTTON);
                btn.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                
                btn.setRequestFocusEnabled(false);
                
                btn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                btn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);   
                btn.setMargin(new Insets(2, 2, 2, 2));
                
                btn.addActionListener(new PaperButtonListener(sPaper, dPaid));   
                // The button goes into the button area below the total label.
                jButtons.add(btn);                    
            }
        }
    }     
    
    private class PaperButtonListener implements ActionListener {
        
        private String title;
        private double amount;
        
        public PaperButtonListener(String paperTitle, double paidAmount) {
            this.title = paperTitle;
            this.amount = paidAmount;
        }
        
        /**
         * Adds one or more vouchers of this value to the payment and to the count map.
         */
        public void actionPerformed(ActionEvent evt) {     
        	Double valTend = new Double(0.0);
        	Integer valCount = new Integer(0);  
        	
        	// a number typed in the editor is the count of vouchers of this value
        	if (m_jTendered.getDoubleValue() != null)
        	{
        		// A typed number is cut to an int and used as the count. For example, typing 3
        		// with a 10.0 voucher adds 3 to the count and 30.0 to the tendered sum.
        		valCount = m_jTendered.getDoubleValue().intValue();
        		valTend = amount * valCount;
        	}
        	else
        	{
        		valCount = 1;
        		valTend = amount;
        	}
        	
        	// The key must match the one executePayment builds, so that both paths produce the
        	// same map format.
        	String strMapKey = title + "##" + amount;
        	
        	// Merges the count into the map. A repeated key adds to its existing count, so
        	// pressing 10.0 twice gives "title##10.0" → 2.
        	if (m_denomination == null)
        	{        		
        		m_denomination = new HashMap<String, Integer>();
        		m_denomination.put(strMapKey, valCount);
        	}
        	else if (m_denomination.get(strMapKey) == null)
        		m_denomination.put(strMapKey, valCount);
        	else m_denomination.put(strMapKey, m_denomination.get(strMapKey) + valCount);   		
       
        	// Clearing the editor lets the next typed number act as a fresh count instead of being
        	// reused.
        	m_jTendered.reset();
            m_dTendered = m_dTendered + valTend;              

            // m_dTendered is now positive, so printState reports the button sum.
            printState();
        }
    }    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Places the keypad and editor in the east column, the fixed-position total label at the
        // top of the centre, and the voucher button panel below it.
        jPanel11 = new javax.swing.JPanel();
        jPanel12 = new javax.swing.JPanel();
        m_jKeys = new com.peltalia.editor.JEditorKeys();
        jPanel1 = new javax.swing.JPanel();
        m_jTendered = new com.peltalia.editor.JEditorCurrencyPositive();
        jPanel5 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        m_jMoneyEuros = new javax.swing.JLabel();
        jButtons = new javax.swing.JPanel();

        setBackground(LAFColors.COLOR_PANEL_LIGHT);
        setLayout(new java.awt.BorderLayout());

        jPanel11.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel11.setLayout(new java.awt.BorderLayout());

        jPanel12.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel12.setLayout(new javax.swing.BoxLayout(jPanel12, javax.swing.BoxLayout.Y_AXIS));
        jPanel12.add(m_jKeys);

        jPanel1.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel1.setLayout(new java.awt.BorderLayout());
        jPanel1.add(m_jTendered, java.awt.BorderLayout.CENTER);

        jPanel12.add(jPanel1);

        jPanel11.add(jPanel12, java.awt.BorderLayout.NORTH);

        add(jPanel11, java.awt.BorderLayout.EAST);

        jPanel5.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel5.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel4.setPreferredSize(new java.awt.Dimension(0, 100));
        // With no layout manager, the label and amount display are placed by their setBounds
        // calls.
        jPanel4.setLayout(null);

        jLabel8.setForeground(LAFColors.COLOR_LABEL);
        jLabel8.setText(AppLocal.getIntString("Label.InputCash"));
        jPanel4.add(jLabel8);
        jLabel8.setBounds(20, 20, 100, 14);

        m_jMoneyEuros.setBackground(new java.awt.Color(153, 153, 255));
        m_jMoneyEuros.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jMoneyEuros.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jMoneyEuros.setOpaque(true);
        m_jMoneyEuros.setPreferredSize(new java.awt.Dimension(150, 25));
        jPanel4.add(m_jMoneyEuros);
        m_jMoneyEuros.setBounds(120, 20, 150, 25);

        jPanel5.add(jPanel4, java.awt.BorderLayout.NORTH);

        jButtons.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel5.add(jButtons, java.awt.BorderLayout.CENTER);

        add(jPanel5, java.awt.BorderLayout.CENTER);
    }
    
    
    // Variables declaration
    private javax.swing.JPanel jButtons;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private com.peltalia.editor.JEditorKeys m_jKeys;
    private javax.swing.JLabel m_jMoneyEuros;
    private com.peltalia.editor.JEditorCurrencyPositive m_jTendered;
    // End of variables declaration
    
}

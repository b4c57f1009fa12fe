/*
 * Builds a tender panel that pays with a customer's loyalty points. The beanshell script
 * payment.points sets the earning rules through setValues and adds point-value buttons. activate
 * computes the points the sale earns, writes them to the customer, shows the name and remaining
 * balance, and enables the buttons only when a customer is present. Each button press is accepted
 * only if the balance covers it, adds its value to a hidden currency editor and counts it per
 * "title##value". printState then reports the editor value to the notifier as the amount paid.
 * setTendered lets the caller subtract points already used from the shown balance.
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
import java.awt.FlowLayout;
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

public class JPaymentPoints extends JPanel implements JPaymentInterface {
    
    private JPaymentNotifier m_notifier;
    /**
     * Set by each activate call and may be null; the button listener and setTendered read the
     * balance from it.
     */
    private CustomerInfoExt customerext;
    
    /**
     * Points reported as paid, always copied from the hidden editor by printState.
     */
    private double m_dTicket;
    
    private double m_dTotal;
    
    private String m_sPaper;
    /**
     * Count of each button value pressed, replaced by a new map on the first press after the
     * editor is empty.
     */
    private HashMap<String, Integer> m_denomination;
    
    /**
     * Earning rules in the order minimum purchase, points for reaching it, slab size, and points
     * per full slab. All four stay 0 unless the script calls setValues.
     */
    private double minPurAmount = 0.0;
    private double minPoints = 0.0;
    private double slabAmount = 0.0;
    private double topupPoints = 0.0;
    /**
     * Points already used, subtracted both from the shown balance and in the button balance check.
     */
    private double usedPoints = 0.0;
    
    /** Creates the points payment panel and runs the "payment.points" script
     *  that sets the earning rules and adds the points buttons.
     */
    public JPaymentPoints(JPaymentNotifier notifier, String sPaper, DataLogicSystem dlSystem) {
        
        m_notifier = notifier;
        m_sPaper = sPaper;
        
        initComponents();
        
        // Edits of the hidden editor rerun printState.
        m_jTendered.addPropertyChangeListener("Edition", new TenderedChangeListener());
        // The editor is hidden and serves only to hold the running total of selected points.
        m_jTendered.setVisible(false);
        
        String sScript = dlSystem.getResourceAsXML("payment.points");
        if (sScript != null) {
            try {
                 ScriptEngine script = ScriptFactory.getScriptEngine("beanshell");
                 // The script reaches setValues and addButton through the name "pointsin".
                 script.put("pointsin", new ScriptPaymentPoints(dlSystem));
                 script.eval(sScript);
            } catch (ScriptException e) {
                 new MessageInf(-67108864, AppLocal.getIntString("message.cannotexecute"), e).show(this);
            }
        }
        
    }
      
    public void activate(CustomerInfoExt customerext, double dTotal, String transID) {
        
        this.customerext = customerext;
        this.m_dTotal = dTotal;
        
        m_jTendered.reset();
        
        // minimum points once the minimum purchase is reached, plus top-up points per full slab above it
        double earned = 0d;
        // Reaching the minimum purchase earns minPoints, and each full slab above the minimum adds
        // topupPoints. For example, minimum 100, minPoints 10, slab 50, top-up 5 and total 230
        // give 10 + (130/50 = 2)·5 = 20.
        if(m_dTotal >= minPurAmount)
        	earned = minPoints;
        
        if(m_dTotal-minPurAmount >= slabAmount)
        {
        	// The cast drops any partial slab, so 130/50 counts as 2 slabs.
        	int qty = (int) ((m_dTotal-minPurAmount)/slabAmount);
        	earned += qty*topupPoints;
        }
        
        // Without a customer, the fields are cleared, the earned points are shown unformatted and
        // every points button is disabled.
        if(customerext == null)
        {
        	m_jName.setText(null);                  
            txtPoints.setText(null);
            txtPointsEarned.setText(Double.toString(earned));
            
            for (int i = 0; i < jPanel6.getComponentCount(); i++) {
                Component comp =jPanel6.getComponent(i);
                comp.setEnabled(false);
            }
        }
        else
        {
        	// The earned points are stored on the customer object for later use outside this
        	// panel.
        	customerext.setPointsEarned(earned);
        	
            m_jName.setText(customerext.getName());                  
            // The shown balance already excludes points used elsewhere.
            txtPoints.setText(Formats.CURRENCY.formatValue(RoundUtils.getValue(customerext.getPoints() - usedPoints)));
            txtPointsEarned.setText(Formats.CURRENCY.formatValue(RoundUtils.getValue(customerext.getPointsEarned())));
            
            for (int i = 0; i < jPanel6.getComponentCount(); i++) {
                Component comp =jPanel6.getComponent(i);
                comp.setEnabled(true);
            }
        }
        
        // The editor was just reset, so this reports a ticket of 0.
        printState();
    } 

    public Component getComponent() {
        return this;
    }
    
    public PaymentInfo executePayment() {
        // Returns the points total and the per-value counts as a ticket-style payment.
        return new PaymentInfoTicket(m_dTicket, m_sPaper, m_denomination);
    }

    public void setTendered(Double usedPoints) {
        this.usedPoints = usedPoints;
        
        // Needs a customer from the last activate to read the balance.
        txtPoints.setText(Formats.CURRENCY.formatValue(RoundUtils.getValue(customerext.getPoints() - usedPoints)));        
    }
    
    private void printState() {
        
        Double valTendered = m_jTendered.getDoubleValue();
        // An empty editor counts as 0 points paid.
        if(valTendered == null) {
            m_dTicket = 0.0;
        } else {
            m_dTicket = valTendered;
        }
        
        m_jMoneyEuros.setText(Formats.CURRENCY.formatValue(m_dTicket));
        
        int compareResult = RoundUtils.compare(m_dTicket, m_dTotal);
        m_notifier.setStatus(m_dTicket > 0.0, compareResult >= 0);   
    }
   
    private class TenderedChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            printState();
        }
    }
    
    /**
     * Exposed to the payment.points script so that it can set the rules and add buttons.
     */
    public class ScriptPaymentPoints {
        
        private DataLogicSystem dlSystem;
        private ThumbNailBuilder tnbbutton;
        
        public ScriptPaymentPoints(DataLogicSystem dlSystem) {
            this.dlSystem = dlSystem;
            tnbbutton = new ThumbNailBuilder(64, 54, dlSystem.getResourceAsImage("/com/peltalia/pos/templates/payment.icon.points.png"));
        }      
        
        public void setValues(double mp, double pe, double sa, double tp) {
            // Passes the arguments on in the order minimum purchase, minimum points, slab amount,
            // top-up points.
            SetValues(mp, pe, sa, tp);
        }
        
        /**
         * Unlike the voucher panel, this method applies no title filter, so every call adds a
         * button.
         */
        public void addButton(String sPaper, String sIcon, double dPaid) {
                JButton btn = new JButton();
                btn.setIcon(new ImageIcon(tnbbutton.getThumbNailText(dlSystem.getResourceAsImage(sIcon), Formats.CURRENCY.formatValue(dPaid))));

                btn.setFocusPainted(false);
                btn.setFocusable(false);

                btn.setBackground(LAFColors.COLOR_BUTTON);
                btn.setForeground(LAFColors.COLOR_BUTTON_TEXT);

                btn.setRequestFocusEnabled(false);

                btn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                btn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
                btn.setMargin(new Insets(2, 2, 2, 2));

                btn.addActionListener(new PointsButtonListener(sPaper, dPaid));
                // Buttons go into jPanel6, the panel that activate enables or disables as a whole.
                jPanel6.add(btn);
        }
    }     
    
    private void SetValues(double minPurAmount, double minPoints, double slabAmount, double topupPoints)
    {
    	this.minPurAmount = minPurAmount;
    	this.minPoints = minPoints;
    	this.slabAmount = slabAmount;
    	this.topupPoints = topupPoints;
    }
    
    private class PointsButtonListener implements ActionListener {
        
        private String title;
        private double amount;
        
        public PointsButtonListener(String paperTitle, double paidAmount) {
            this.title = paperTitle;
            this.amount = paidAmount;
        }
        
        public void actionPerformed(ActionEvent evt) {
        	// The current selection total, with an empty editor counting as 0.
        	Double valTend = m_jTendered.getDoubleValue();
        	if(valTend == null) valTend = 0d;
        	
        	// A press is ignored unless the balance covers this value plus the points already
        	// selected and used. For example, balance 100, used 20, selected 50 and a 40 button
        	// give 110 > 100, so the press is rejected.
        	if (customerext.getPoints() >= amount + valTend + usedPoints)
        	{
        		String strMapKey = title + "##" + amount;
            	
            	// An empty editor starts a new selection: a new map with count 1 and the editor
            	// set to this value.
            	if (valTend == 0d)
            	{        		
            		m_denomination = new HashMap<String, Integer>();
            		m_denomination.put(strMapKey, 1);
            		
            		m_jTendered.setDoubleValue(new Double(amount));
            	}
            	else 
            	{
            		// Later presses add 1 to this value's count and raise the editor total by the
            		// button value.
            		if (m_denomination.get(strMapKey) == null)
	            		m_denomination.put(strMapKey, 1);
	            	else m_denomination.put(strMapKey, m_denomination.get(strMapKey) + 1);            	
            	
            		m_jTendered.setDoubleValue(new Double(valTend + amount)); 
            	}
            	
            	// Updates the amount display and the notifier from the new editor value.
            	printState();
        	}
        }
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Lays out the labels, read-only fields, button panel and hidden editor at fixed positions
        // in jPanel4, which fills the centre.
        jPanel11 = new javax.swing.JPanel();
        jPanel12 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        m_jMoneyEuros = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        m_jName = new javax.swing.JTextField();
        txtPoints = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        txtPointsEarned = new javax.swing.JTextField();
        jPanel6 = new javax.swing.JPanel();
        m_jTendered = new com.peltalia.editor.JEditorCurrencyPositive();

        setBackground(LAFColors.COLOR_PANEL_LIGHT);
        setLayout(new java.awt.BorderLayout());

        jPanel11.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel11.setLayout(new java.awt.BorderLayout());

        jPanel12.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel12.setLayout(new javax.swing.BoxLayout(jPanel12, javax.swing.BoxLayout.Y_AXIS));

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel1.setLayout(new java.awt.BorderLayout());        

        jPanel12.add(jPanel1);

        jPanel11.add(jPanel12, java.awt.BorderLayout.NORTH);

        add(jPanel11, java.awt.BorderLayout.EAST);

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        // With no layout manager, every child is placed by its own setBounds call.
        jPanel4.setLayout(null);

        jLabel8.setForeground(LAFColors.COLOR_LABEL);
        jLabel8.setText(AppLocal.getIntString("Label.InputCash"));
        jPanel4.add(jLabel8);
        jLabel8.setBounds(20, 20, 70, 14);

        m_jMoneyEuros.setBackground(new java.awt.Color(153, 153, 255));
        m_jMoneyEuros.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jMoneyEuros.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jMoneyEuros.setOpaque(true);
        m_jMoneyEuros.setPreferredSize(new java.awt.Dimension(150, 25));
        jPanel4.add(m_jMoneyEuros);
        m_jMoneyEuros.setBounds(100, 20, 150, 25);
        
        jLabel3.setForeground(LAFColors.COLOR_LABEL);
        jLabel3.setText(AppLocal.getIntString("label.name"));
        jPanel4.add(jLabel3);
        jLabel3.setBounds(20, 50, 70, 14);
        
        m_jName.setEditable(false);
        jPanel4.add(m_jName);
        m_jName.setBounds(100, 50, 200, 25);
        
        txtPoints.setEditable(false);
        txtPoints.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jPanel4.add(txtPoints);
        txtPoints.setBounds(100, 80, 130, 25);
        
        jLabel4.setForeground(LAFColors.COLOR_LABEL);
        jLabel4.setText(AppLocal.getIntString("tab.points"));
        jPanel4.add(jLabel4);
        jLabel4.setBounds(20, 80, 70, 14);
        
        jLabel5.setForeground(LAFColors.COLOR_LABEL);
        jLabel5.setText(AppLocal.getIntString("label.earned"));
        jPanel4.add(jLabel5);
        jLabel5.setBounds(20, 110, 70, 14);
        
        txtPointsEarned.setEditable(false);
        txtPointsEarned.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jPanel4.add(txtPointsEarned);
        txtPointsEarned.setBounds(100, 110, 130, 25);
               
        jPanel6.setBackground(LAFColors.COLOR_PANEL_LIGHT);        
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT));        
        jPanel4.add(jPanel6);        
        // The buttons flow left to right in a 530×150 area below the text fields.
        jPanel6.setBounds(0, 150, 530, 150);
        
        // Disabled and unfocusable, so only the button listener changes the editor, through
        // setDoubleValue.
        m_jTendered.setEnabled(false);
        m_jTendered.setFocusable(false);
        jPanel4.add(m_jTendered);
        m_jTendered.setBounds(270, 20, 132, 25);
        add(jPanel4, java.awt.BorderLayout.CENTER);                
    }
    
    
    // Variables declaration
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JTextField m_jName;
    private javax.swing.JLabel m_jMoneyEuros;
    private javax.swing.JTextField txtPoints;
    private javax.swing.JTextField txtPointsEarned;
    private com.peltalia.editor.JEditorCurrencyPositive m_jTendered;
    // End of variables declaration
    
}

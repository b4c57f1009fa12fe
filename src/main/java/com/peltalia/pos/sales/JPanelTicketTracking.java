/*
 * Shows the unpaid receipts for a chosen range as one button each, and lets the user select them
 * by clicking a button or by typing a ticket number on the keypad. The running totals of all
 * listed and of selected tickets are shown beside the buttons. Two lists hold the state:
 * unpaidtickets is everything loaded, and unpaidticketsSelected is the subset whose buttons are
 * painted orange. Acting on an already selected ticket marks it paid, and the chosen driver
 * decides how. Selected tickets can be settled through a payment dialog, have their properties
 * edited, or be opened in an order history window. init must run before activate, because activate
 * and loadData use the application and the data-logic beans that init stores.
 */
package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.JFlowPanel;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.editor.JEditorIntegerPositive;
import com.peltalia.editor.JEditorKeys;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.payment.JPaymentSelectReceipt;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.sales.delivery.JOrderHistory;
import com.peltalia.pos.sales.delivery.SelectDriver;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Serves as its own bean for the application and as its own component in the view framework, so
 * both getBean and getComponent return this instance.
 */
public class JPanelTicketTracking extends JPanel
        implements BeanFactoryApp, JPanelView {

    /**
     * Data-logic objects stay null until init looks them up in the application by class name; no
     * database call works before that.
     */
    private DataLogicSales m_dlSales= null;
    private DataLogicSystem m_dlSystem = null;
    protected DataLogicCustomers dlCustomers= null;
    private DataLogicReceipts dlReceipts=null;
    /**
     * printTicket resets device printer "1" of this DeviceTicket before each print, while the text
     * itself goes out through m_TTP.
     */
    private DeviceTicket m_TP;
    /**
     * Parses and prints the evaluated preview template on the application's own ticket device.
     */
    private TicketParser m_TTP;
    private TicketParser m_TTP2;
    private AppView m_App;
    protected JPanelButtons m_jbtnconfig;
    /**
     * The tab that holds the ticket buttons, replaced on every loadData. readTicket and
     * TicketButtonListener reach the buttons through it as JScrollPane, then JViewport, then
     * JFlowPanel, so that nesting must hold.
     */
    private JSettelmentTab jcurrTab;
    /**
     * All tickets loaded for the current range. Every element of unpaidticketsSelected is also in
     * this list, and both lists are replaced together on each reload.
     */
    List<UnPaidTicketInfo> unpaidtickets=new ArrayList<UnPaidTicketInfo>();
    List<UnPaidTicketInfo> unpaidticketsSelected=new ArrayList<UnPaidTicketInfo>();
    /**
     * When non-null, markTicketPaid records a delivery order for this driver instead of setting
     * the ticket status. It is cleared on activate and whenever the driver dialog is cancelled.
     */
    SelectDriver selectdriver;
    private JButton btnSelectDriver;
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;

    private JButton jButton1;

    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    /**
     * These three radios choose which range loadData queries; the selection is only read when
     * loadData runs.
     */
    private JRadioButton jradioAll;
    private JRadioButton jradioCurrent;
    private JRadioButton jradioPrevious;
    private JPanel m_jButtons;
    private JEditorKeys m_jKeys;
    private JLabel m_jLblTotalEuros1;
    private JLabel m_jLblTotalEuros3;
    private JPanel m_jOptions;
    private JPanel m_jPanTotals;
    private JPanel m_jPanelTicket;
    private JButton m_jSearch;
    private JLabel m_jSelected;
    private JButton m_jSettlePayment;
    private JButton m_jSettlePayment1;
    private JButton m_jShowReceipt;
    /**
     * Holds the typed ticket number that readTicket looks up when the keypad fires or the OK
     * button is pressed.
     */
    private JEditorIntegerPositive m_jTicketEditor;
    /**
     * Shows the sum of every listed ticket, while m_jSelected shows the sum of only the selected
     * ones; updateTotals sets both.
     */
    private JLabel m_jTotal;

    /**
     * Builds the widgets first, because addEditorKeys needs both m_jTicketEditor and m_jKeys to
     * exist; after that, keypad presses feed the number editor.
     */
    public JPanelTicketTracking() {
        initComponents();
        m_jTicketEditor.addEditorKeys(m_jKeys);
    }

    /**
     * Stores the application, looks up the sales, receipts, system and customer data logic, and
     * builds the printer objects. It also shows or hides the totals panel based on the user's
     * permissions.
     */
    public void init(AppView app) {

         m_App = app;
         m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");

         dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");
         m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
         dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");
         m_TP = new DeviceTicket();
         m_TTP = new TicketParser(m_App.getDeviceTicket(), m_dlSystem, false);

        // Users without the "settlement.ShowTotal" permission never see the due and selected sums,
        // though updateTotals still fills them.
        if(m_App.getAppUserView().getUser().hasPermission("settlement.ShowTotal"))
            m_jPanTotals.setVisible(true);
        else
            m_jPanTotals.setVisible(false);


    }
    
    public Object getBean() {
        return this;
    }
    
    public JComponent getComponent() {
        return this;
    }
    
    public String getTitle() {
        return AppLocal.getIntString("Menu.Settlement");
    }   

    /**
     * Always returns true, so leaving this view is never blocked and no state is saved on exit.
     */
    public boolean deactivate(){
        return true;
    }
    
    /**
     * Called each time the view is shown. It clears the number editor and any chosen driver,
     * reloads the ticket list, and shows the settle button only to users holding
     * "settlement.SettlePayment".
     */
    public void activate() {   
    
         m_jTicketEditor.reset();
         m_jTicketEditor.activate();
        // Drops the driver from an earlier visit so later mark-paid actions set the plain status
        // until a driver is picked again.
        selectdriver=null;
        btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
        loadData();    

        m_jSettlePayment.setVisible(m_App.getAppUserView().getUser().hasPermission("settlement.SettlePayment"));

        // Groups the three range radios so that selecting one deselects the others; a new group is
        // built on each activation.
        ButtonGroup bg = new ButtonGroup();
        bg.add(jradioCurrent);
        bg.add(jradioAll);
        bg.add(jradioPrevious);
        
    }
    /**
     * Rebuilds the ticket tab from scratch and reloads the unpaid tickets for the selected range,
     * discarding any previous selection. It adds one button per ticket and refreshes the totals. A
     * BasicException from the query is shown to the user and leaves the lists empty.
     */
    private void loadData(){
    
         try {
             // Removes the previous tab so old buttons and their listeners are not shown next to
             // the new ones.
             m_jPanelTicket.removeAll();
             jcurrTab=new JSettelmentTab();
             jcurrTab.applyComponentOrientation(getComponentOrientation());
             m_jPanelTicket.add(jcurrTab, BorderLayout.CENTER);
             // Both lists are reset before querying, so a failed query leaves nothing listed or
             // selected rather than stale entries.
             unpaidtickets=new ArrayList<UnPaidTicketInfo>();
             unpaidticketsSelected=new ArrayList<UnPaidTicketInfo>();
             if(jradioCurrent.isSelected()){
                 // An empty receipt host selects the overload without a host; any other value is
                 // passed as an extra argument. For example, with host "" and Current chosen, the
                 // call is getUnPaidTicketList(activeCashIndex).
                 if(m_App.getReceiptHost().equals(""))
                    unpaidtickets = dlReceipts.getUnPaidTicketList(m_App.getActiveCashIndex());
                 else
                   unpaidtickets = dlReceipts.getUnPaidTicketList(m_App.getActiveCashIndex(),m_App.getReceiptHost());
             }else if(jradioPrevious.isSelected()){
                 // The Previous range passes the fixed string "30" in place of a cash index.
                 if(m_App.getReceiptHost().equals(""))
                    unpaidtickets = dlReceipts.getUnPaidTicketList("30");
                 else
                   unpaidtickets = dlReceipts.getUnPaidTicketList("30",m_App.getReceiptHost());
             }else{
                 // The All range passes null as the first argument, with the same host rule as the
                 // other branches.
                 if(m_App.getReceiptHost().equals(""))
                    unpaidtickets = dlReceipts.getUnPaidTicketList(null);
                 else
                     unpaidtickets = dlReceipts.getUnPaidTicketList(null,m_App.getReceiptHost());
             }
             // With no tickets the tab stays empty and the number editor is not reset here.
             if (!unpaidtickets.isEmpty()) {
                for(int i=0;i<unpaidtickets.size();i++){
                 // Each button gets the ticket name as label and tooltip argument, plus a listener
                 // bound to that ticket object. readTicket later finds buttons by searching
                 // tooltip text for the ticket number.
                 jcurrTab.addButton(unpaidtickets.get(i).getName(), new TicketButtonListener(unpaidtickets.get(i)), unpaidtickets.get(i).getName(),null);
                 updateTotals();
                 }
                 m_jPanelTicket.add(jcurrTab);
                 m_jPanelTicket.revalidate();

                 m_jTicketEditor.reset();
                 m_jTicketEditor.activate();

             }


         } catch (BasicException eD) {
             new MessageInf(eD).show(this);
         }
         // Runs on every path, including an empty or failed load, so both total labels are blanked
         // when nothing is listed.
         updateTotals();
    }
    
    /**
     * Puts the business profile and the ticket into a velocity engine and evaluates the
     * "Printer.TicketPreview" XML resource as a template. The result is printed through m_TTP. A
     * null ticket prints nothing.
     */
    private void printTicket(TicketInfo m_ticket) {
		
        m_TP.getDevicePrinter("1").reset();
        try {
            
            if (m_ticket != null) {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("business", BusinessProfile.current(m_dlSystem));
                script.put("ticket", m_ticket);
                m_TTP.printTicket(script.eval(m_dlSystem.getResourceAsXML("Printer.TicketPreview")).toString());
            }
        }
        catch (ScriptException e) {
            // Template and printer failures both end in the same "cannot print ticket" message;
            // neither stops the caller.
            new MessageInf(-33554432,AppLocal.getIntString("message.cannotprintticket"), e).show(this);
	}        		
	catch (TicketPrinterException eTP) {
            new MessageInf(-33554432,AppLocal.getIntString("message.cannotprintticket"), eTP).show(this);
        }
    }
    
    /**
     * Reloads the ticket by number and records it as handled. With a driver chosen, it creates a
     * delivery order and saves the updated ticket properties; otherwise it only sets the ticket
     * status to 1. Numbers of zero or below, or a ticket that does not load, change nothing.
     */
    private void markTicketPaid(Integer ticketid) {		

        if (ticketid > 0) {
            try {
                TicketInfo m_ticket=null;
                m_ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL,ticketid);
                if (m_ticket!=null){
                    try {
                        ByteArrayOutputStream m_AttrBuffer = new ByteArrayOutputStream();
                        if(selectdriver!=null){
                        // One random UUID serves both as the ticket's "DeliveryOrder" property and
                        // as the delivery order row key, which links the two records.
                        String deliveryorderid = UUID.randomUUID().toString();
                         m_ticket.setProperty("DeliveryOrder", deliveryorderid);
                         m_ticket.setProperty("Driver", selectdriver.getDriver().getName());


                         // Serialises the properties only after both setProperty calls, so the
                         // stored UTF-8 XML includes the delivery order and the driver name.
                         m_ticket.getProperties().storeToXML(m_AttrBuffer, AppLocal.APP_NAME, "UTF-8");
                         dlReceipts.insertDeliveryOrderStandard(deliveryorderid,selectdriver.getDriver().getID(),
                                                         m_ticket.getId());

                         dlReceipts.setReceiptAttributes(m_ticket.getId(),m_AttrBuffer);

                        }else{
                         // Only the path without a driver sets status 1; the delivery-order path
                         // leaves the status as it was.
                         dlReceipts.setTicketStatus(m_ticket.getId(),1);
                        }
                    } catch (IOException e) { }
                }
            } catch (BasicException eD) {
                // A load or update failure is reported, and the caller still goes on to hide and
                // drop the ticket's button.
                new MessageInf(eD).show(this);            
            } 
			
        }
        
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        m_jOptions = new javax.swing.JPanel();
        m_jButtons = new javax.swing.JPanel();
        m_jSettlePayment = new javax.swing.JButton();
        m_jSettlePayment1 = new javax.swing.JButton();
        btnSelectDriver = new javax.swing.JButton();
        m_jShowReceipt = new javax.swing.JButton();
        m_jSearch = new javax.swing.JButton();
        jradioCurrent = new javax.swing.JRadioButton();
        jradioPrevious = new javax.swing.JRadioButton();
        jradioAll = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        m_jPanelTicket = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jKeys = new com.peltalia.editor.JEditorKeys();
        jPanel5 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        m_jTicketEditor = new com.peltalia.editor.JEditorIntegerPositive();
        jPanel1 = new javax.swing.JPanel();
        m_jPanTotals = new javax.swing.JPanel();
        m_jSelected = new javax.swing.JLabel();
        m_jLblTotalEuros1 = new javax.swing.JLabel();
        m_jTotal = new javax.swing.JLabel();
        m_jLblTotalEuros3 = new javax.swing.JLabel();

        // Options and range radios go at the top, the ticket tab in the centre, and the keypad,
        // number editor and totals panel on the right.
        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

        m_jOptions.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jOptions.setLayout(new java.awt.BorderLayout());

        m_jButtons.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        m_jSettlePayment.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSettlePayment.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jSettlePayment.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/greenled.png")));
        m_jSettlePayment.setText(AppLocal.getIntString("button.editpayment"));
        m_jSettlePayment.setFocusPainted(false);
        m_jSettlePayment.setFocusable(false);
        m_jSettlePayment.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jSettlePayment.setRequestFocusEnabled(false);
        m_jSettlePayment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jSettlePaymentActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jSettlePayment);

        m_jSettlePayment1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSettlePayment1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jSettlePayment1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/properties16.png")));
        m_jSettlePayment1.setText(AppLocal.getIntString("label.prodproperties"));
        m_jSettlePayment1.setFocusPainted(false);
        m_jSettlePayment1.setFocusable(false);
        m_jSettlePayment1.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jSettlePayment1.setRequestFocusEnabled(false);
        m_jSettlePayment1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jSettlePayment1ActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jSettlePayment1);

        btnSelectDriver.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        btnSelectDriver.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        btnSelectDriver.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/driversmall.png")));
        btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
        btnSelectDriver.setFocusPainted(false);
        btnSelectDriver.setFocusable(false);
        btnSelectDriver.setMargin(new java.awt.Insets(8, 14, 8, 14));
        btnSelectDriver.setRequestFocusEnabled(false);
        btnSelectDriver.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectDriverActionPerformed(evt);
            }
        });
        m_jButtons.add(btnSelectDriver);

        m_jShowReceipt.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jShowReceipt.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jShowReceipt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png")));
        m_jShowReceipt.setText(AppLocal.getIntString("label.showreceipt"));
        m_jShowReceipt.setFocusPainted(false);
        m_jShowReceipt.setFocusable(false);
        m_jShowReceipt.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jShowReceipt.setRequestFocusEnabled(false);
        m_jShowReceipt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jShowReceiptActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jShowReceipt);

        m_jSearch.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSearch.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jSearch.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/reload.png")));
        m_jSearch.setText(AppLocal.getIntString("button.reloadticket"));
        m_jSearch.setFocusPainted(false);
        m_jSearch.setFocusable(false);
        m_jSearch.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jSearch.setRequestFocusEnabled(false);
        m_jSearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jSearchActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jSearch);

        jradioCurrent.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        // Current is preselected, so the first loadData queries by the active cash index.
        jradioCurrent.setSelected(true);
        jradioCurrent.setText(AppLocal.getIntString("radio.currentsequence"));
        jradioCurrent.setOpaque(false);
        m_jButtons.add(jradioCurrent);

        jradioPrevious.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioPrevious.setText(AppLocal.getIntString("radio.previoussequence"));
        jradioPrevious.setOpaque(false);
        m_jButtons.add(jradioPrevious);

        jradioAll.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioAll.setText(AppLocal.getIntString("radio.allsequence"));
        jradioAll.setOpaque(false);
        m_jButtons.add(jradioAll);

        m_jOptions.add(m_jButtons, java.awt.BorderLayout.WEST);

        jPanel2.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        m_jOptions.add(jPanel2, java.awt.BorderLayout.CENTER);

        add(m_jOptions, java.awt.BorderLayout.NORTH);

        m_jPanelTicket.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelTicket.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jPanelTicket.setLayout(new java.awt.BorderLayout());
        add(m_jPanelTicket, java.awt.BorderLayout.CENTER);

        jPanel3.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel4.setLayout(new javax.swing.BoxLayout(jPanel4, javax.swing.BoxLayout.Y_AXIS));

        // A keypad action runs the same lookup as the OK button.
        m_jKeys.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jKeysActionPerformed(evt);
            }
        });
        jPanel4.add(m_jKeys);

        jPanel5.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel5.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel5.setLayout(new java.awt.GridBagLayout());

        jButton1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        jButton1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png")));
        jButton1.setFocusPainted(false);
        jButton1.setFocusable(false);
        jButton1.setMargin(new java.awt.Insets(8, 14, 8, 14));
        jButton1.setRequestFocusEnabled(false);
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        // The OK button fills grid column 1 beside the number editor in column 0.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        jPanel5.add(jButton1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel5.add(m_jTicketEditor, gridBagConstraints);

        jPanel4.add(jPanel5);

        jPanel3.add(jPanel4, java.awt.BorderLayout.NORTH);

        jPanel1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

        m_jPanTotals.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        m_jPanTotals.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 10));
        m_jPanTotals.setPreferredSize(new java.awt.Dimension(200, 72));

        m_jSelected.setBackground(new java.awt.Color(0, 57, 249));
        m_jSelected.setFont(m_jSelected.getFont().deriveFont(m_jSelected.getFont().getSize()+5f));
        m_jSelected.setForeground(new java.awt.Color(255, 255, 255));
        m_jSelected.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jSelected.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jSelected.setOpaque(true);
        m_jSelected.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jSelected.setRequestFocusEnabled(false);

        m_jLblTotalEuros1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros1.setText(AppLocal.getIntString("label.totalcash"));

        m_jTotal.setBackground(new java.awt.Color(0, 57, 249));
        m_jTotal.setFont(m_jTotal.getFont().deriveFont(m_jTotal.getFont().getSize()+5f));
        m_jTotal.setForeground(new java.awt.Color(255, 255, 255));
        m_jTotal.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jTotal.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jTotal.setOpaque(true);
        m_jTotal.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jTotal.setRequestFocusEnabled(false);

        m_jLblTotalEuros3.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros3.setText(AppLocal.getIntString("label.subtotalcash"));

        // Lays out two right-aligned rows, with the overall total and its label on top and the
        // selected subtotal below.
        org.jdesktop.layout.GroupLayout m_jPanTotalsLayout = new org.jdesktop.layout.GroupLayout(m_jPanTotals);
        m_jPanTotals.setLayout(m_jPanTotalsLayout);
        m_jPanTotalsLayout.setHorizontalGroup(
            m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jPanTotalsLayout.createSequentialGroup()
                .addContainerGap()
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, m_jPanTotalsLayout.createSequentialGroup()
                        .add(m_jLblTotalEuros3)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(m_jSelected, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, m_jPanTotalsLayout.createSequentialGroup()
                        .add(m_jLblTotalEuros1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(m_jTotal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        m_jPanTotalsLayout.setVerticalGroup(
            m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jPanTotalsLayout.createSequentialGroup()
                .add(5, 5, 5)
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jTotal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jLblTotalEuros1))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jSelected, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jLblTotalEuros3))
                .addContainerGap())
        );

        jPanel1.add(m_jPanTotals);

        jPanel3.add(jPanel1, java.awt.BorderLayout.CENTER);

        add(jPanel3, java.awt.BorderLayout.EAST);
    }

    /**
     * Only getValueInteger can raise BasicException here, since readTicket declares none. On
     * failure the editor is cleared and refocused for a new number.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        try {
            readTicket(m_jTicketEditor.getValueInteger(), 0);
        } catch (BasicException eData) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();
        }
}

    /**
     * Same lookup as the OK button, fired by the keypad's action.
     */
    private void m_jKeysActionPerformed(java.awt.event.ActionEvent evt) {

        try {
            readTicket(m_jTicketEditor.getValueInteger(), 0);
        } catch (BasicException eData) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();
        }       
}

    /**
     * Reloads using whichever range radio is currently selected, which also clears the selection.
     */
    private void m_jSearchActionPerformed(java.awt.event.ActionEvent evt) {

         loadData();
}

    /**
     * With at least one ticket selected and the "sales.Total" permission, each selected ticket is
     * loaded and settled in its own payment dialog. Afterwards the editor is reset and the list
     * reloaded whatever happened, so without the permission nothing is settled but the selection
     * is still cleared.
     */
    private void m_jSettlePaymentActionPerformed(java.awt.event.ActionEvent evt) {
         JPaymentSelect paymentdialog;
         if(unpaidticketsSelected.size()>0){
             paymentdialog = JPaymentSelectReceipt.getDialog(this);
             paymentdialog.init(m_App);
             if(m_App.getAppUserView().getUser().hasPermission("sales.Total")){
                 for(int i=0;i<unpaidticketsSelected.size();i++){
                     try{
                        TicketInfo ticket=m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL,unpaidticketsSelected.get(i).getTicketId());

                        if (ticket.getTotal()>=0.0) {
                            ticket.resetPayments(); //Only resets if it is not a refund
                        }
                        // The dialog is given the ticket's transaction id before being shown, and
                        // it is reused for every ticket in the loop.
                        paymentdialog.setTransactionID(ticket.getTransactionID());
                        // Cancelling the dialog skips only this ticket; the loop continues with
                        // the next one.
                        if (paymentdialog.showDialog(ticket.getTotal(), ticket.getCustomer(), "receipt")) {
                            ticket.setCustomer(paymentdialog.getCustomer());
                            ticket.setPayments(paymentdialog.getSelectedPayments());
                            ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
                            // A BasicException from settlePayment jumps to the catch, so
                            // markTicketPaid runs only after settling succeeds.
                            m_dlSales.settlePayment(ticket);
                            markTicketPaid(unpaidticketsSelected.get(i).getTicketId());
                            if (paymentdialog.isPrintSelected()) {
                                printTicket(ticket);
                            }
                        }
                     } catch (BasicException eData) {
                     // A failure on one ticket is reported, and the remaining selected tickets are
                     // still processed.
                     new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
                     }
                 }
             }
         }
         m_jTicketEditor.reset();
         m_jTicketEditor.activate();
         loadData();
}

/**
 * Runs only when StringUtils.m_blTicketProperties is true. It opens the attribute editor for each
 * selected ticket in turn and, when the user confirms, stores the ticket properties as UTF-8 XML.
 */
private void m_jSettlePayment1ActionPerformed(java.awt.event.ActionEvent evt) {
    if (StringUtils.m_blTicketProperties) {
        if(unpaidticketsSelected.size()>0){
            for(int i=0;i<unpaidticketsSelected.size();i++){
                try{
                    TicketInfo ticket=m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL,unpaidticketsSelected.get(i).getTicketId());
                    JProductAttEdit attedit = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                    // The editor is opened with "-1" as its first argument and the loaded ticket
                    // to edit.
                    attedit.editTicketAttributes("-1", ticket);

                    attedit.setVisible(true);
                    if (attedit.isOK()) {
                        try {
                            ByteArrayOutputStream m_AttrBuffer = new ByteArrayOutputStream();
                            ticket.getProperties().storeToXML(m_AttrBuffer, AppLocal.APP_NAME, "UTF-8");
                            // The attributes are saved under the listing entry's getId(), whereas
                            // markTicketPaid saves under the loaded ticket's getId().
                            dlReceipts.setReceiptAttributes(unpaidticketsSelected.get(i).getId(),m_AttrBuffer);
                        } catch (IOException e) { }
                    }
                } catch (BasicException eData) {
                     new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindattributes"), eData).show(this);
                }
            }
        }
    }
}

/**
 * Opens an order-history window with the "Printer.TicketPreview" template for each selected ticket
 * whose number is above zero. Any exception stops the loop and is reported.
 */
private void m_jShowReceiptActionPerformed(java.awt.event.ActionEvent evt) {
    try{
        for(int i=0;i<unpaidticketsSelected.size();i++){
            if(unpaidticketsSelected.get(i).getTicketId()>0){
                JOrderHistory.getOrderHistory(this, m_App, m_dlSystem, m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL,unpaidticketsSelected.get(i).getTicketId()), "Printer.TicketPreview").setVisible(true);
            }
        }
    } catch (Exception e) {
        new MessageInf (-33554432, "Error loading receipt.", e).show(this);
        System.err.println(e.getMessage());
    }
}

/**
 * Loads the driver list and shows the selection dialog. Confirming keeps the dialog in
 * selectdriver and shows the driver's name on the button; cancelling clears it and restores the
 * default caption. Errors are shown without changing the current choice.
 */
private void btnSelectDriverActionPerformed(java.awt.event.ActionEvent evt) {

    try {
            List alst = dlReceipts.getDrivers();
            selectdriver = SelectDriver.getSelectDriver(this, m_App, alst, m_dlSystem, null);
            selectdriver.setVisible(true);
            if (selectdriver.isOK()) {
                if(selectdriver.getDriver()!=null){
                  btnSelectDriver.setText(selectdriver.getDriver().getName());
                }
            } else{
             selectdriver=null;
             btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
            }
    } catch (Exception e) {
            new MessageInf (e).show(this);
    }
}

/**
 * Searches unpaidtickets for the typed number, then searches the tab's buttons for that number.
 * The first hit on a ticket selects its button; a hit on an already selected one marks the ticket
 * paid and removes it. tickettype is not read. The editor is always reset at the end.
 */
private void readTicket(int ticketno, int tickettype) {
        Boolean foundit = false;
        for (int i = 0; i < unpaidtickets.size(); i++) {
            if (unpaidtickets.get(i).getTicketId() == ticketno) {
                foundit = true;
                // The component path assumes the tab's first child is the scroll pane, whose
                // viewport holds the flow panel of buttons.
                JScrollPane pane = (JScrollPane) jcurrTab.getComponent(0);
                JViewport vport = (JViewport) pane.getComponent(0);
                JFlowPanel panel = (JFlowPanel) vport.getComponent(0);
                for (int j = 0; j < panel.getComponentCount(); j++) {
                    JButton button = (JButton) panel.getComponent(j);
                     // The match needs the "<center>" before the number and "<br>" after it. For
                     // example, typing 42 matches a tooltip containing "<html><center>42<br>" but
                     // not one containing "<html><center>142<br>".
                     if (button.getToolTipText().contains("<html><center>" + ticketno + "<br>")) {
                       // The orange background is the selection marker shared with
                       // TicketButtonListener, compared by reference with Color.ORANGE.
                       if(button.getBackground() == Color.ORANGE){
                           markTicketPaid(ticketno);
                           button.setVisible(false);
                           panel.remove(button);
                           // Removed from the selection before the index-based removal below,
                           // because get(i) would return a different ticket afterwards.
                           unpaidticketsSelected.remove(unpaidtickets.get(i));
                           unpaidtickets.remove(i);
                       }else{
                           unpaidticketsSelected.add(unpaidtickets.get(i));
                           button.setBackground(Color.ORANGE);
                           button.requestFocus();
                           button.scrollRectToVisible(button.getBounds());
                       }
                       updateTotals();
                     }
                }
            }
        }
        // foundit depends only on the id match in unpaidtickets, so the message is not shown when
        // the id exists but no button tooltip matches.
        if (!foundit) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), null).show(this);
        }

        m_jTicketEditor.reset();
        m_jTicketEditor.activate();
    }
/**
 * Blanks both labels, then sums getAmount over all listed and over selected tickets and formats
 * each sum with the currency format. An empty list leaves its label blank rather than showing
 * zero. For example, amounts 10.00 and 5.50 with only the second selected give a total of 15.50
 * and a selected sum of 5.50.
 */
private void updateTotals(){
    m_jTotal.setText("");
    m_jSelected.setText("");
    if(unpaidtickets!=null && unpaidtickets.size()>0){
         Double dueamount = 0.0;
            for(int i=0;i<unpaidtickets.size();i++){
               dueamount = dueamount + unpaidtickets.get(i).getAmount();
            }
            m_jTotal.setText(Formats.CURRENCY.formatValue(dueamount));
    }
    if(unpaidticketsSelected!=null && unpaidticketsSelected.size()>0){
         Double dueamount = 0.0;
            for(int i=0;i<unpaidticketsSelected.size();i++){
               dueamount = dueamount + unpaidticketsSelected.get(i).getAmount();
            }
            m_jSelected.setText(Formats.CURRENCY.formatValue(dueamount));
    }
}

/** First click selects a ticket button, a second click on a selected one marks the ticket paid. */
private class TicketButtonListener implements ActionListener {
        /**
         * The ticket this listener's button stands for; removals below compare against this same
         * object.
         */
        private UnPaidTicketInfo t;
        public TicketButtonListener(UnPaidTicketInfo tId) {
            t = tId;
        }

        public void actionPerformed(ActionEvent arg0) {
            JButton button = (JButton) arg0.getSource();


            // An orange button means the ticket is already selected, so this click marks it paid,
            // hides the button and drops the ticket from both lists.
            if (button.getBackground() == Color.ORANGE) {
                markTicketPaid(t.getTicketId());
                button.setVisible(false);
                unpaidticketsSelected.remove(t);
                unpaidtickets.remove(t);
            }else{
                // A first click adds the ticket to the selection and paints the button orange, so
                // the next click on it takes the mark-paid branch.
                unpaidticketsSelected.add(t);
                JScrollPane pane = (JScrollPane) jcurrTab.getComponent(0);
                JViewport vport = (JViewport) pane.getComponent(0);
                JFlowPanel panel = (JFlowPanel) vport.getComponent(0);
                button.setBackground(Color.ORANGE);
            }
            // Refreshes both sums after either branch so the labels match the lists.
            updateTotals();
        }
    }
}

/*
 * Shows delivery tickets in two button lists, those not yet given to a driver on top and those
 * assigned to the chosen driver below, and lets the user assign, settle, unassign and print them.
 * Data flows from DataLogicReceipts queries into the unpaidtickets and paidtickets lists, then
 * into JSettelmentTab buttons whose TicketButtonListener, or a ticket id typed into the editor via
 * readTicket, decides what happens by checking which list holds the ticket. Settling a driver's
 * ticket takes two steps: the first click or entry turns its button orange and stores selTicketID,
 * and the second settles it, sets status 1 and opens the drawer. The fields selectdriver,
 * customerext, selTicketID and both lists are shared by every handler, and init must run before
 * activate because activate loads data through beans that init fetches. After any change, loadData
 * is called and then loadDriverTickets when a driver is set, since loadData empties the driver
 * panel too.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.JFlowPanel;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.editor.JEditorIntegerPositive;
import com.peltalia.editor.JEditorKeys;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerInfo;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.customers.JCustomerFinder;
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
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JPanelButtons;
import com.peltalia.pos.sales.JProductAttEdit;
import com.peltalia.pos.sales.JSettelmentTab;
import com.peltalia.pos.sales.UnPaidTicketInfo;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.pos.util.ThumbNailBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Serves as its own bean through getBean and as its own view through getComponent; the host calls
 * init once, then activate each time the panel is shown.
 */
public class JPanelDeliveryTracking2 extends JPanel implements BeanFactoryApp,JPanelView{
        /**
         * Data-logic beans stay null until init looks them up from the AppView, so no handler can
         * run before init.
         */
        private DataLogicSales m_dlSales = null;
        private DataLogicSystem m_dlSystem = null;
        protected DataLogicCustomers dlCustomers = null;

        /**
         * Supplies the delivery ticket lists, the driver list, delivery order rows, receipt
         * attributes and ticket status updates.
         */
        private DataLogicReceipts dlReceipts = null;
        /**
         * Used only to reset device printer "1" before a preview is printed; the printed output
         * itself goes through m_TTP.
         */
        private DeviceTicket m_TP;
        /**
         * m_TTP is built in init over the application's device ticket and prints previews, the
         * driver diary and the drawer-open command.
         */
        private TicketParser m_TTP, m_TTP2;
        private AppView m_App;
        protected JPanelButtons m_jbtnconfig;        
        /**
         * jcurrTab holds the unassigned buttons and jcurrDriverTab the driver's buttons; each load
         * replaces the tab object, so buttons found before a reload no longer belong to the
         * visible panel.
         */
        private JSettelmentTab jcurrTab,jcurrDriverTab;        
        private ThumbNailBuilder tnbbutton;
        /**
         * Ticket id of the driver ticket last highlighted orange, or 0 for none; the settle,
         * properties, last-order and remove actions act only when it is above 0.
         */
        private Integer selTicketID = 0;
        /**
         * Optional customer filter; when null the list queries get a null customer and return
         * tickets of every customer.
         */
        private CustomerInfoExt customerext;
        /**
         * Tickets with no driver, filled by loadData; a ticket's presence here makes a click or
         * typed id assign it to the driver.
         */
        List<UnPaidTicketInfo> unpaidtickets = new ArrayList<UnPaidTicketInfo>();
        /**
         * Tickets assigned to the selected driver, filled by loadDriverTickets and emptied by
         * loadData; a ticket's presence here makes a click highlight or settle it.
         */
        List<UnPaidTicketInfo> paidtickets = new ArrayList<UnPaidTicketInfo>();
        /**
         * Last driver dialog shown; null when no driver was picked or the dialog was cancelled,
         * and handlers also check that its getDriver is not null.
         */
        SelectDriver selectdriver;


        /** Creates new form JPanelDeliveryTracking2 */
        public JPanelDeliveryTracking2() {

            // Must run before the next line, because the editor and keypad fields are created
            // inside initComponents.
            initComponents();

            // Connects the keypad to the ticket-id editor so keypad presses enter digits into it.
            m_jTicketEditor.addEditorKeys(m_jKeys);
        }

        @Override
        public void init(AppView app) {

            // Stores the application view; every later bean lookup, cash index, user and
            // permission check goes through it.
            m_App = app;
            m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
            dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");
            m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
            dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

            // TicketParser is given false as built here; m_TP is only a separate DeviceTicket for
            // the reset in printTicket.
            m_TP = new DeviceTicket();
            m_TTP = new TicketParser(m_App.getDeviceTicket(), m_dlSystem, false);
        }

        @Override
        public Object getBean() {

            return this;
        }

        @Override
        public JComponent getComponent() {

            return this;
        }

        @Override
        public String getTitle() {

            // The host uses this localized text as the panel title.
            return AppLocal.getIntString("Menu.Settlement");
        }

        @Override
        public boolean deactivate() {

            // Leaving the panel is never blocked and no state is saved.
            return true;
        }

        /**
         * Returns true while the active cash session has no end date; otherwise it shows the
         * closed-sequence message and returns false, and the settle paths then stop without
         * changing anything.
         */
        private boolean isActiveCashOpen() {

            if (m_App.getActiveCashDateEnd() == null) {
                // The cash sequence is still open
                return true;
            } else {
                // The cash sequence has already been closed
                new MessageInf(-67108864, AppLocal.getIntString("message.cashsequenceclosed"))
                        .show(JPanelDeliveryTracking2.this);
                return false;
            }
        }

        @Override
        public void activate() {



            // Clears any ticket id left in the editor from the last visit before focus returns to
            // it.
            m_jTicketEditor.reset();

            m_jTicketEditor.activate();
            // The driver choice is dropped on each activation, so the bottom list stays empty
            // until a driver is picked again.
            selectdriver = null;
            btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
            // Loads the unassigned tickets for the selected period and customer; this also clears
            // the driver panel and paidtickets.
            loadData();

            // The payment-edit button is shown only to users with the settlement.SettlePayment
            // permission, checked again on each activation.
            m_jSettlePayment.setVisible(m_App.getAppUserView().getUser().hasPermission("settlement.SettlePayment"));
            
            // Grouping the three period radios makes them exclusive, so exactly one of current,
            // previous or all drives the list queries.
            ButtonGroup bg = new ButtonGroup();
            bg.add(jradioCurrent);
            bg.add(jradioAll);
            bg.add(jradioPrevious);


        }


        /**
         * load relevant tickets for settlement
         */
        private void loadData() {

            try { 
                tnbbutton = new ThumbNailBuilder(170, 70, "com/peltalia/images/settlement.png");
                // Both panels are emptied here, so callers that keep a driver must call
                // loadDriverTickets after this method to rebuild the bottom list.
                m_jPanelTicket.removeAll();
                m_jPanelTicket1.removeAll();

                // A fresh tab is built each time so old buttons and their listeners, bound to old
                // list entries, are dropped.
                jcurrTab = new JSettelmentTab();
                jcurrTab.applyComponentOrientation(getComponentOrientation());
                m_jPanelTicket.add(jcurrTab, BorderLayout.CENTER); 

                // paidtickets is emptied as well, which matches the emptied driver panel until
                // loadDriverTickets refills it.
                unpaidtickets = new ArrayList<UnPaidTicketInfo>();
                paidtickets = new ArrayList<UnPaidTicketInfo>();

                // Clearing the selection is needed because the buttons that carried the orange
                // mark are gone.
                selTicketID = 0;
                String Customer = null;
                if (customerext != null) {
                    Customer = customerext.getId();
                }
                 
                // The period picks the first query argument: current passes the active cash index,
                // previous passes the string "30" and all passes null; the customer id, or null,
                // goes second.
                if (jradioCurrent.isSelected()) {
                    unpaidtickets = dlReceipts.getUnassignedDeliveryTicketList2(m_App.getActiveCashIndex(), Customer);
                } else if (jradioPrevious.isSelected()) {
                    unpaidtickets = dlReceipts.getUnassignedDeliveryTicketList2("30", Customer);
                }else{
                    unpaidtickets = dlReceipts.getUnassignedDeliveryTicketList2(null, Customer);
                }
               
                // Each ticket gets one button whose label and tooltip are its name; the listener
                // is bound to that exact list entry, so list membership later decides the action.
                if (!unpaidtickets.isEmpty()) {
                    for (int i = 0; i < unpaidtickets.size(); i++) {

                        jcurrTab.addButton(unpaidtickets.get(i).getName(),
                                new TicketButtonListener(unpaidtickets.get(i)),
                                unpaidtickets.get(i).getName(),
                                null);
                    }
                    m_jPanelTicket.add(jcurrTab);
                    // Revalidate is needed because components were added after layout, otherwise
                    // the new buttons would not be laid out.
                    m_jPanelTicket.revalidate();
                    

                    // Editor is cleared and refocused only when the list has tickets; an empty
                    // result leaves it as it was.
                    m_jTicketEditor.reset();
                    m_jTicketEditor.activate();
                }
                 
            } catch (BasicException e) {
                // A failed query shows the error; the lists stay as the empty ones made above, so
                // the totals below come out blank.
                new MessageInf(e).show(JPanelDeliveryTracking2.this);
            }
            // Runs even after an error so the total labels match whatever the lists now hold.
            updateTotals();
        }

        /**
         * Rebuilds only the bottom panel with the tickets assigned to the given driver id, using
         * the same period and customer rules as loadData.
         */
        private void loadDriverTickets(String driver) {
           
            try { 
                tnbbutton = new ThumbNailBuilder(170, 70, "com/peltalia/images/settlement.png");
                // Only the driver panel is cleared; the unassigned panel and unpaidtickets are
                // left as loadData built them.
                m_jPanelTicket1.removeAll();

                jcurrDriverTab = new JSettelmentTab();
                jcurrDriverTab.applyComponentOrientation(getComponentOrientation());
                m_jPanelTicket1.add(jcurrDriverTab, BorderLayout.CENTER);

                paidtickets = new ArrayList<UnPaidTicketInfo>();

                selTicketID = 0;
                String Customer = null;
                if (customerext != null) {
                    Customer = customerext.getId();
                }
                 
                // Same period choice as in loadData: active cash index, "30" or null, plus the
                // driver id and the customer id or null.
                if (jradioCurrent.isSelected()) {
                    paidtickets = dlReceipts.getAssignedDeliveryTicketListByDriver(m_App.getActiveCashIndex(), driver, Customer);
                } else if (jradioPrevious.isSelected()) {
                    paidtickets = dlReceipts.getAssignedDeliveryTicketListByDriver("30", driver, Customer);
                }else{
                    paidtickets = dlReceipts.getAssignedDeliveryTicketListByDriver(null, driver, Customer);
                }
               
                if (!paidtickets.isEmpty()) {
                    for (int i = 0; i < paidtickets.size(); i++) {

                        // Buttons are added in list order, so button position matches the index in
                        // paidtickets right after a load.
                        jcurrDriverTab.addButton(paidtickets.get(i).getName(),
                                new TicketButtonListener(paidtickets.get(i)),
                                paidtickets.get(i).getName(),
                                null);
                    }
                    m_jPanelTicket1.add(jcurrDriverTab);
                    m_jPanelTicket1.revalidate();
                    

                    m_jTicketEditor.reset();
                    m_jTicketEditor.activate();
                }
                 
            } catch (BasicException e) {
            }
            // Totals are recomputed so the Settled label shows the sum of this driver's tickets.
            updateTotals();
        }

        /**
         * Renders the Printer.TicketPreview template through the velocity engine with the business
         * profile and ticket, then prints the result; a null ticket only resets the printer.
         */
        private void printTicket(TicketInfo ticket) {

            m_TP.getDevicePrinter("1").reset();
            if (ticket != null) {
                try {
                    ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                    script.put("business", BusinessProfile.current(m_dlSystem));
                    script.put("ticket", ticket);
                    // Template output is evaluated to a string and handed to the parser, which
                    // sends it to the configured ticket device.
                    m_TTP.printTicket(script.eval(m_dlSystem.getResourceAsXML("Printer.TicketPreview")).toString());

                } catch (ScriptException e) {
                    // Script and printer failures show the same cannot-print message with the
                    // cause attached; nothing is retried.
                    new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
                            .show(JPanelDeliveryTracking2.this);
                } catch (TicketPrinterException e) {
                    new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
                            .show(JPanelDeliveryTracking2.this);
                }
            }

        }

        /**
         * Assigns a ticket to the selected driver: it stamps the ticket properties with a new
         * delivery order id and the driver name, saves them as receipt attributes and inserts the
         * delivery order row; selectdriver and its driver must be set first.
         */
        private void addTicketToDelivery(Integer ticketID, String transid) {

            // Ticket ids of 0 or below are ignored, so no load or insert happens.
            if (ticketID > 0) {
                try {
                    // Loads the full ticket as a normal receipt; a null result skips the
                    // assignment without a message.
                    TicketInfo t = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticketID);

                    if (t != null) {               

                        try {
                            // A random UUID is the order id; the same value goes into the
                            // DeliveryOrder property and the delivery row, which lets
                            // deleteDelivery find the row later through the property.
                            String orderid = UUID.randomUUID().toString();
                            t.setProperty("DeliveryOrder", orderid);
                            t.setProperty("Driver", selectdriver.getDriver().getName());
                            ByteArrayOutputStream o = new ByteArrayOutputStream();
                            // The whole property set is written as UTF-8 XML, so other existing
                            // properties are saved along with the two new ones.
                            t.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                            dlReceipts.setReceiptAttributes(t.getId(), o);
                            // The delivery row links the order id, the driver id and the ticket
                            // id.
                            dlReceipts.insertDeliveryOrderStandard(orderid, selectdriver.getDriver().getID(),t.getId());
                        } catch (IOException e) {
                        }
                    }
                } catch (BasicException e) {
                    new MessageInf(e).show(JPanelDeliveryTracking2.this);
                }
            }


        }

        /**
         * Sets the ticket's status to 0 and clears the driver on the delivery order named by its
         * DeliveryOrder property; ids of 0 or below are ignored.
         */
        private void markTicketUnPaid(Integer ticketid) {

            if (ticketid > 0) {
                try {
                    TicketInfo t = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticketid);

                    if (t != null) {
                        try {
                            dlReceipts.setTicketStatus(t.getId(), 0);
                            dlReceipts.updateDeliveryDriver(null, t.getProperty("DeliveryOrder"));
                        } catch (Exception e) {
                        }
                    }
                } catch (BasicException e) {
                    new MessageInf(e).show(JPanelDeliveryTracking2.this);
                }
            }


        }
        /**
         * Undoes addTicketToDelivery: deletes the delivery row, removes the DeliveryOrder and
         * Driver properties and saves the remaining properties back as receipt attributes.
         */
        private void deleteDelivery(Integer ticketID) {

            if (ticketID > 0) {
                try {
                    TicketInfo t = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticketID);

                    if (t != null) {
                        try {
                            // Tickets without a DeliveryOrder property are left unchanged, so
                            // calling this on an unassigned ticket does nothing.
                            if (t.getProperty("DeliveryOrder") != null) {
                                dlReceipts.deleteDelivery(t.getProperty("DeliveryOrder"));
                                t.getProperties().remove("DeliveryOrder");
                                t.getProperties().remove("Driver");
                                ByteArrayOutputStream o = new ByteArrayOutputStream();
                                // Properties are saved again after removal so the stored
                                // attributes no longer name an order or driver.
                                t.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                                dlReceipts.setReceiptAttributes(t.getId(), o);
                            }
                        } catch (Exception e) {
                            // Failures while deleting or saving show the error; the delivery row
                            // may already be gone if the later save failed.
                            new MessageInf(e).show(JPanelDeliveryTracking2.this);
                        }

                    }
                } catch (BasicException e) {
                    new MessageInf(e).show(JPanelDeliveryTracking2.this);
                }
            }


        }
            
        /** This method is called from within the constructor to
         * initialize the form.
         */
        @SuppressWarnings("unchecked")
        private void initComponents() {

                // Builds the layout: a north bar with reload, period radios and customer filter;
                // an east column with keypad, ticket-id editor, OK button and totals; and a centre
                // vertical split with unassigned tickets above and the driver's tickets and
                // actions below.
                buttonGroup1 = new ButtonGroup();
                m_jOptions = new JPanel();
                m_jButtons = new JPanel();
                m_jSearch = new JButton();
                jradioCurrent = new JRadioButton();
                jradioPrevious = new JRadioButton();
                jradioAll = new JRadioButton();
                
                m_jButtons1 = new JPanel();
                m_jTicketId = new JLabel();
                btnCustomer = new JButton();
                jPanel2 = new JPanel();
                jPanel3 = new JPanel();
                jPanel4 = new JPanel();
                m_jKeys = new JEditorKeys();
                jPanel5 = new JPanel();
                jButton1 = new JButton();
                m_jTicketEditor = new JEditorIntegerPositive();
                jPanel1 = new JPanel();
                m_jPanTotals = new JPanel();
                m_jSelected = new JLabel();
                m_jLblTotalEuros1 = new JLabel();
                m_jTotal = new JLabel();
                m_jLblTotalEuros3 = new JLabel();
                m_jPanelCentral = new JPanel();
                jSplitPane2 = new JSplitPane();
                jPanel6 = new JPanel();
                m_jPanelTicket = new JPanel();
                jPanel7 = new JPanel();
                jPanel8 = new JPanel();
                jPanel9 = new JPanel();
                btnSelectDriver = new JButton();
                btnPrint = new JButton();
                m_jRemove = new JButton();
                m_jRemoveAll = new JButton();
                jBtnLastOrder = new JButton();
                m_jSettlePayment = new JButton();
                m_jSettlePayment1 = new JButton();
                jPanel10 = new JPanel();
                m_jPanelTicket1 = new JPanel();

                setBackground(LAFColors.COLOR_PANEL);
                setLayout(new BorderLayout());

                m_jOptions.setBackground(LAFColors.COLOR_PANEL);
                m_jOptions.setLayout(new BorderLayout());

                m_jButtons.setBackground(LAFColors.COLOR_PANEL);
                m_jButtons.setLayout(new FlowLayout(FlowLayout.LEFT));

                m_jSearch.setBackground(LAFColors.COLOR_BUTTON);
                m_jSearch.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                // Icons are loaded from the classpath by absolute resource path.
                m_jSearch.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/reload.png"))); 
                m_jSearch.setText(AppLocal.getIntString("button.reloadticket"));
                m_jSearch.setFocusPainted(false);
                m_jSearch.setFocusable(false);
                m_jSearch.setMargin(new Insets(8, 14, 8, 14));
                m_jSearch.setRequestFocusEnabled(false);
                // Reload calls loadData only, so the driver list below is emptied until an action
                // reloads it or a driver is picked again.
                m_jSearch.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        m_jSearchActionPerformed(evt);
                    }
                });
                m_jButtons.add(m_jSearch);

                jradioCurrent.setForeground(LAFColors.COLOR_LABEL);
                // Current sequence is selected by default, so the first load uses the active cash
                // index.
                jradioCurrent.setSelected(true);
                jradioCurrent.setText(AppLocal.getIntString("radio.currentsequence")); // NOI18N
                jradioCurrent.setOpaque(false);
                m_jButtons.add(jradioCurrent);

                jradioPrevious.setForeground(LAFColors.COLOR_LABEL);
                jradioPrevious.setText(AppLocal.getIntString("radio.previoussequence")); // NOI18N
                jradioPrevious.setOpaque(false);
                m_jButtons.add(jradioPrevious);

                jradioAll.setForeground(LAFColors.COLOR_LABEL);
                jradioAll.setText(AppLocal.getIntString("radio.allsequence")); // NOI18N
                jradioAll.setOpaque(false);
                m_jButtons.add(jradioAll);

                m_jButtons1.setBackground(LAFColors.COLOR_PANEL);

                // Shows the chosen customer's name; empty text means no customer filter is in
                // force.
                m_jTicketId.setHorizontalAlignment(SwingConstants.CENTER);
                m_jTicketId.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")), BorderFactory.createEmptyBorder(1, 4, 1, 4)));
                m_jTicketId.setOpaque(true);
                m_jTicketId.setPreferredSize(new Dimension(160, 25));
                m_jTicketId.setRequestFocusEnabled(false);
                m_jButtons1.add(m_jTicketId);

                btnCustomer.setBackground(LAFColors.COLOR_BUTTON);
                btnCustomer.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                btnCustomer.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/kuser.png"))); 
                btnCustomer.setToolTipText("Select Customer (F1)");
                btnCustomer.setFocusPainted(false);
                btnCustomer.setFocusable(false);
                btnCustomer.setMargin(new Insets(8, 14, 8, 14));
                btnCustomer.setRequestFocusEnabled(false);
                btnCustomer.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnCustomerActionPerformed(evt);
                    }
                });
                m_jButtons1.add(btnCustomer);

                m_jButtons.add(m_jButtons1);

                m_jOptions.add(m_jButtons, BorderLayout.WEST);

                jPanel2.setBackground(LAFColors.COLOR_PANEL);
                jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));
                m_jOptions.add(jPanel2, BorderLayout.CENTER);

                add(m_jOptions, BorderLayout.NORTH);

                jPanel3.setBackground(LAFColors.COLOR_PANEL_LIGHT);
                jPanel3.setLayout(new BorderLayout());

                jPanel4.setBackground(LAFColors.COLOR_PANEL);
                jPanel4.setLayout(new BoxLayout(jPanel4, BoxLayout.Y_AXIS));

                // The keypad's action does the same as the OK button: read the editor's integer
                // and pass it to readTicket.
                m_jKeys.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        m_jKeysActionPerformed(evt);
                    }
                });
                jPanel4.add(m_jKeys);

                jPanel5.setBackground(LAFColors.COLOR_PANEL_LIGHT);
                jPanel5.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                jPanel5.setLayout(new GridBagLayout());

                jButton1.setBackground(LAFColors.COLOR_BUTTON);
                jButton1.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                jButton1.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); 
                jButton1.setFocusPainted(false);
                jButton1.setFocusable(false);
                jButton1.setMargin(new Insets(8, 14, 8, 14));
                jButton1.setRequestFocusEnabled(false);
                jButton1.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        jButton1ActionPerformed(evt);
                    }
                });
                // The OK button sits in column 1 and fills the spare space, while the editor keeps
                // column 0 at its own size.
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 1;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.weightx = 1.0;
                gridBagConstraints.weighty = 1.0;
                gridBagConstraints.insets = new Insets(0, 5, 0, 0);
                jPanel5.add(jButton1, gridBagConstraints);

                m_jTicketEditor.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(KeyEvent evt) {
                        m_jTicketEditorKeyTyped(evt);
                    }
                });
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                jPanel5.add(m_jTicketEditor, gridBagConstraints);

                jPanel4.add(jPanel5);

                jPanel3.add(jPanel4, BorderLayout.NORTH);

                jPanel1.setBackground(LAFColors.COLOR_PANEL_LIGHT);
                jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.LINE_AXIS));

                m_jPanTotals.setBackground(LAFColors.COLOR_PANEL_LIGHT);
                m_jPanTotals.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 10));
                m_jPanTotals.setPreferredSize(new Dimension(200, 72));

                // m_jSelected shows the sum for the driver's tickets next to the Settled label,
                // and m_jTotal the sum for unassigned tickets next to the Unsettled label.
                m_jSelected.setBackground(new Color(0, 57, 249));
                m_jSelected.setFont(m_jSelected.getFont().deriveFont(m_jSelected.getFont().getSize()+5f));
                m_jSelected.setForeground(new Color(255, 255, 255));
                m_jSelected.setHorizontalAlignment(SwingConstants.TRAILING);
                m_jSelected.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")), BorderFactory.createEmptyBorder(1, 4, 1, 4)));
                m_jSelected.setOpaque(true);
                m_jSelected.setPreferredSize(new Dimension(125, 25));
                m_jSelected.setRequestFocusEnabled(false);

                m_jLblTotalEuros1.setForeground(LAFColors.COLOR_LABEL);
                m_jLblTotalEuros1.setText("Unsettled"); // NOI18N

                m_jTotal.setBackground(new Color(0, 57, 249));
                m_jTotal.setFont(m_jTotal.getFont().deriveFont(m_jTotal.getFont().getSize()+5f));
                m_jTotal.setForeground(new Color(255, 255, 255));
                m_jTotal.setHorizontalAlignment(SwingConstants.TRAILING);
                m_jTotal.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")), BorderFactory.createEmptyBorder(1, 4, 1, 4)));
                m_jTotal.setOpaque(true);
                m_jTotal.setPreferredSize(new Dimension(125, 25));
                m_jTotal.setRequestFocusEnabled(false);

                m_jLblTotalEuros3.setForeground(LAFColors.COLOR_LABEL);
                m_jLblTotalEuros3.setText("Settled"); // NOI18N

                // Each row puts a label on the left and its value on the right with a stretchable
                // gap, so the values line up at the trailing edge.
                GroupLayout m_jPanTotalsLayout = new GroupLayout(m_jPanTotals);
                m_jPanTotals.setLayout(m_jPanTotalsLayout);
                m_jPanTotalsLayout.setHorizontalGroup(
                    m_jPanTotalsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(m_jPanTotalsLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(m_jPanTotalsLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(GroupLayout.TRAILING, m_jPanTotalsLayout.createSequentialGroup()
                                .add(m_jLblTotalEuros3)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(m_jSelected, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .add(GroupLayout.TRAILING, m_jPanTotalsLayout.createSequentialGroup()
                                .add(m_jLblTotalEuros1)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(m_jTotal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
                );
                // Vertically, the Unsettled row comes first and the Settled row second, with a
                // 5-pixel top gap.
                m_jPanTotalsLayout.setVerticalGroup(
                    m_jPanTotalsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(m_jPanTotalsLayout.createSequentialGroup()
                        .add(5, 5, 5)
                        .add(m_jPanTotalsLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(m_jTotal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(m_jLblTotalEuros1))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(m_jPanTotalsLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(m_jSelected, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(m_jLblTotalEuros3))
                        .addContainerGap())
                );
 
                jPanel1.add(m_jPanTotals);

                jPanel3.add(jPanel1, BorderLayout.CENTER);

                add(jPanel3, BorderLayout.EAST);

                m_jPanelCentral.setBackground(LAFColors.COLOR_PANEL);
                m_jPanelCentral.setLayout(new BorderLayout());

                jSplitPane2.setBackground(LAFColors.COLOR_PANEL);
                jSplitPane2.setBorder(null);
                jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
                // A resize weight of 0.5 gives the two lists equal shares of any extra height.
                jSplitPane2.setResizeWeight(0.5);

                jPanel6.setBackground(LAFColors.COLOR_PANEL);
                jPanel6.setLayout(new BoxLayout(jPanel6, BoxLayout.LINE_AXIS));

                m_jPanelTicket.setBackground(LAFColors.COLOR_PANEL);
                // Top list border title marks it as unsettled orders.
                m_jPanelTicket.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.unsettledorders"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
                m_jPanelTicket.setFocusable(false);
                m_jPanelTicket.setLayout(new BorderLayout());
                jPanel6.add(m_jPanelTicket);

                jSplitPane2.setLeftComponent(jPanel6);

                jPanel7.setBackground(LAFColors.COLOR_PANEL);
                jPanel7.setLayout(new BorderLayout());

                jPanel8.setBackground(LAFColors.COLOR_PANEL);
                jPanel8.setLayout(new BoxLayout(jPanel8, BoxLayout.Y_AXIS));

                jPanel9.setBackground(LAFColors.COLOR_PANEL);
                jPanel9.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

                // This button's text is replaced by the chosen driver's name and set back to the
                // prompt text when no driver is chosen.
                btnSelectDriver.setBackground(LAFColors.COLOR_BUTTON);
                btnSelectDriver.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                btnSelectDriver.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/driversmall.png"))); 
                btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle")); // NOI18N
                btnSelectDriver.setFocusPainted(false);
                btnSelectDriver.setFocusable(false);
                btnSelectDriver.setMargin(new Insets(8, 14, 8, 14));
                btnSelectDriver.setRequestFocusEnabled(false);
                btnSelectDriver.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnSelectDriverActionPerformed(evt);
                    }
                });
                jPanel9.add(btnSelectDriver);

                btnPrint.setBackground(LAFColors.COLOR_BUTTON);
                btnPrint.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                btnPrint.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/printer.png"))); 
                btnPrint.setText(AppLocal.getIntString("button.print")); // NOI18N
                btnPrint.setFocusPainted(false);
                btnPrint.setFocusable(false);
                btnPrint.setMargin(new Insets(8, 14, 8, 14));
                btnPrint.setRequestFocusEnabled(false);
                btnPrint.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnPrintActionPerformed(evt);
                    }
                });
                jPanel9.add(btnPrint);

                m_jRemove.setBackground(LAFColors.COLOR_BUTTON);
                m_jRemove.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                m_jRemove.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/1uparrow.png"))); // NOI18N
                // Removes the highlighted ticket from the driver; m_jRemoveAll below removes every
                // listed ticket of that driver.
                m_jRemove.setText(AppLocal.getIntString("button.deliveryremove")); // NOI18N
                m_jRemove.setToolTipText("Remove");
                m_jRemove.setFocusPainted(false);
                m_jRemove.setFocusable(false);
                m_jRemove.setMargin(new Insets(8, 14, 8, 14));
                m_jRemove.setRequestFocusEnabled(false);
                m_jRemove.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        m_jRemoveActionPerformed(evt);
                    }
                });
                jPanel9.add(m_jRemove);

                m_jRemoveAll.setBackground(LAFColors.COLOR_BUTTON);
                m_jRemoveAll.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                m_jRemoveAll.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/2uparrow.png"))); 
                m_jRemoveAll.setText(AppLocal.getIntString("button.deliveryremoveall")); // NOI18N
                m_jRemoveAll.setToolTipText("Remove All");
                m_jRemoveAll.setFocusPainted(false);
                m_jRemoveAll.setFocusable(false);
                m_jRemoveAll.setMargin(new Insets(8, 14, 8, 14));
                m_jRemoveAll.setRequestFocusEnabled(false);
                m_jRemoveAll.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        m_jRemoveAllActionPerformed(evt);
                    }
                });
                jPanel9.add(m_jRemoveAll);

                jBtnLastOrder.setBackground(LAFColors.COLOR_BUTTON);
                jBtnLastOrder.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                jBtnLastOrder.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png"))); // NOI18N
                // Opens the order history of the highlighted ticket.
                jBtnLastOrder.setToolTipText("Last Order (F4)");
                jBtnLastOrder.setFocusPainted(false);
                jBtnLastOrder.setFocusable(false);
                jBtnLastOrder.setMargin(new Insets(8, 14, 8, 14));
                jBtnLastOrder.setRequestFocusEnabled(false);
                jBtnLastOrder.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        jBtnLastOrderActionPerformed(evt);
                    }
                });
                jPanel9.add(jBtnLastOrder);

                m_jSettlePayment.setBackground(LAFColors.COLOR_BUTTON);
                m_jSettlePayment.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                m_jSettlePayment.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/greenled.png"))); // NOI18N
                m_jSettlePayment.setText(AppLocal.getIntString("button.editpayment")); // NOI18N
                m_jSettlePayment.setFocusPainted(false);
                m_jSettlePayment.setFocusable(false);
                m_jSettlePayment.setMargin(new Insets(8, 14, 8, 14));
                m_jSettlePayment.setRequestFocusEnabled(false);
                m_jSettlePayment.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        m_jSettlePaymentActionPerformed(evt);
                    }
                });
                jPanel9.add(m_jSettlePayment);

                // Despite its name this button edits ticket properties, not payments.
                m_jSettlePayment1.setBackground(LAFColors.COLOR_BUTTON);
                m_jSettlePayment1.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                m_jSettlePayment1.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/properties16.png"))); 
                m_jSettlePayment1.setText(AppLocal.getIntString("label.prodproperties")); // NOI18N
                m_jSettlePayment1.setFocusPainted(false);
                m_jSettlePayment1.setFocusable(false);
                m_jSettlePayment1.setMargin(new Insets(8, 14, 8, 14));
                m_jSettlePayment1.setRequestFocusEnabled(false);
                m_jSettlePayment1.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        m_jSettlePayment1ActionPerformed(evt);
                    }
                });
                jPanel9.add(m_jSettlePayment1);

                jPanel8.add(jPanel9);

                jPanel7.add(jPanel8, BorderLayout.NORTH);

                jPanel10.setBackground(LAFColors.COLOR_PANEL);
                jPanel10.setLayout(new BoxLayout(jPanel10, BoxLayout.LINE_AXIS));

                m_jPanelTicket1.setBackground(LAFColors.COLOR_PANEL);
                // Bottom list border title marks it as settled orders; it holds the driver's
                // tickets.
                m_jPanelTicket1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.settledorders"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
                m_jPanelTicket1.setFocusable(false);
                m_jPanelTicket1.setLayout(new BorderLayout());
                jPanel10.add(m_jPanelTicket1);

                jPanel7.add(jPanel10, BorderLayout.CENTER);

                jSplitPane2.setRightComponent(jPanel7);

                m_jPanelCentral.add(jSplitPane2, BorderLayout.CENTER);

                add(m_jPanelCentral, BorderLayout.CENTER);
            }//GEN-END:initComponents

        /**
         * Reads the typed ticket id and passes it to readTicket with 0; when the editor cannot
         * give an integer it throws BasicException, which shows an error and clears the editor.
         */
        private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed

                        try {
                            readTicket(m_jTicketEditor.getValueInteger(), 0);
                        } catch (BasicException eData) {
                            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData)
                                    .show(JPanelDeliveryTracking2.this);

                            m_jTicketEditor.reset();
                            m_jTicketEditor.activate();
                        }
        }//GEN-LAST:event_jButton1ActionPerformed

        /**
         * Same path as the OK button, triggered from the keypad.
         */
        private void m_jKeysActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jKeysActionPerformed
              try {
                            readTicket(m_jTicketEditor.getValueInteger(), 0);
                        } catch (BasicException eData) {
                            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData)
                                    .show(JPanelDeliveryTracking2.this);

                            m_jTicketEditor.reset();
                            m_jTicketEditor.activate();
                        }
    }//GEN-LAST:event_m_jKeysActionPerformed

        /**
         * Rebuilds the unassigned list with the current period and customer filter.
         */
        private void m_jSearchActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jSearchActionPerformed

            loadData();

    }//GEN-LAST:event_m_jSearchActionPerformed

        /**
         * Edits payments for the highlighted ticket: needs selTicketID above 0 and the sales.Total
         * permission, loads the ticket, shows the payment dialog for its total and, on acceptance,
         * settles it, marks status 1, opens the drawer, may print and reloads both lists.
         */
        private void m_jSettlePaymentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jSettlePaymentActionPerformed

            if (selTicketID > 0) {
                JPaymentSelect paymentdialog = JPaymentSelectReceipt.getDialog(JPanelDeliveryTracking2.this);
                paymentdialog.init(m_App);
                if (m_App.getAppUserView().getUser().hasPermission("sales.Total")) {
                    try {
                        TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, selTicketID);
                        // For a total of 0 or more the old payments are cleared so the dialog
                        // starts from nothing; a negative total keeps its payments.
                        if (ticket.getTotal() >= 0.0) {
                            ticket.resetPayments();
                        }
                        // The dialog gets the ticket's transaction id before it is shown.
                        paymentdialog.setTransactionID(ticket.getTransactionID());
                        // A closed cash session stops here with a message and the dialog is not
                        // shown.
                        if (isActiveCashOpen()) {
                            // showDialog returns false when the user cancels, and then the ticket
                            // is left unchanged.
                            if (paymentdialog.showDialog(ticket.getTotal(), ticket.getCustomer(), "customer")) {

                                ticket.setCustomer(paymentdialog.getCustomer());
                                ticket.setPayments(paymentdialog.getSelectedPayments());
                                ticket.setUser(m_App.getAppUserView().getUser().getUserInfo()); // El usuario que cobra
                                // Payments are saved first, then the status is set to 1, so a
                                // failed save leaves the status untouched.
                                m_dlSales.settlePayment(ticket);
                                dlReceipts.setTicketStatus(ticket.getId(), 1);
                                // open cashdrawer
                                OpenDrawer();

                                // print ticket
                                if (paymentdialog.isPrintSelected()) {
                                    printTicket(ticket);
                                }
                                // Reloading clears the highlight and rebuilds both lists so the
                                // settled ticket shows its new state.
                                loadData();
                                // The driver list is rebuilt only when a driver is still chosen,
                                // since loadData emptied that panel.
                                if (selectdriver != null && selectdriver.getDriver() != null) {
                                    loadDriverTickets(selectdriver.getDriver().getID());
                                }
                            }
                        }

                    } catch (BasicException e) {
                        new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), e)
                                .show(JPanelDeliveryTracking2.this);
                    }
                }
            }


    }//GEN-LAST:event_m_jSettlePaymentActionPerformed

        private void m_jTicketEditorKeyTyped(KeyEvent evt) {//GEN-FIRST:event_m_jTicketEditorKeyTyped
    }//GEN-LAST:event_m_jTicketEditorKeyTyped

        /**
         * Opens the attributes editor for the highlighted ticket when the ticket-properties flag
         * is on and selTicketID is above 0; if the user confirms, the edited properties are saved
         * as UTF-8 XML receipt attributes.
         */
        private void m_jSettlePayment1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jSettlePayment1ActionPerformed

        if (StringUtils.m_blTicketProperties) {
            if (selTicketID > 0) {
                try {
                    TicketInfo t = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, selTicketID);
                    JProductAttEdit dlAttributes = JProductAttEdit.getAttributesEditor(JPanelDeliveryTracking2.this, m_App.getSession());
                    // The editor is given "-1" and the loaded ticket, whose properties it edits in
                    // place.
                    dlAttributes.editTicketAttributes("-1", t);
                    dlAttributes.setVisible(true);
                    // isOK is read after setVisible returns, and only a confirmed edit is saved.
                    if (dlAttributes.isOK()) {
                        try {
                            
                            ByteArrayOutputStream o = new ByteArrayOutputStream();
                            t.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                            dlReceipts.setReceiptAttributes(t.getId(), o);
                        } catch (IOException e) {
                        }
                    }
                } catch (BasicException e) {
                    new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindattributes"), e).show(JPanelDeliveryTracking2.this);
                }
            }
        }

    }//GEN-LAST:event_m_jSettlePayment1ActionPerformed

        /**
         * Removes the highlighted ticket from the selected driver: it scans the driver's buttons
         * for the orange mark and, with selTicketID above 0, deletes that ticket's delivery and
         * reloads both lists; without a driver it shows the select-driver message.
         */
        private void m_jRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jRemoveActionPerformed
            // remove ticket from driver
        if (selectdriver != null) {
            if (selectdriver.getDriver() != null) {

                // The tab's first child is a scroll pane whose viewport holds the flow panel of
                // ticket buttons; this cast chain relies on that structure.
                JFlowPanel panel = (JFlowPanel) ((JViewport) ((JScrollPane) jcurrDriverTab.getComponent(0)).getComponent(0)).getComponent(0);
                JButton b;

                for (int j = 0; j < panel.getComponentCount(); j++) {
                    b = (JButton) panel.getComponent(j);

                    // Orange is the selection mark set by a click or typed id; comparing
                    // references works because Color.ORANGE is the same constant object that was
                    // set.
                    if (b.getBackground() == Color.ORANGE) {
                        if (selTicketID > 0) {
                            deleteDelivery(selTicketID);
                            loadData();
                            loadDriverTickets(selectdriver.getDriver().getID());
                        }
                    }
                }
            } else {
                new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
            }

        } else {
            new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
        }


    }//GEN-LAST:event_m_jRemoveActionPerformed

        /**
         * Asks for confirmation, then deletes the delivery of every ticket in paidtickets and
         * reloads both lists.
         */
        private void m_jRemoveAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jRemoveAllActionPerformed
if (selectdriver != null) {
            if (selectdriver.getDriver() != null) {

             if (JOptionPane.showConfirmDialog(this, "Are you sure you want to remove all tickets from selected driver?", AppLocal.getIntString("title.editor"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

                // Each entry's ticket id is passed to deleteDelivery, which skips tickets that
                // have no DeliveryOrder property.
                for (int i = 0; i < paidtickets.size(); i++) {

                    deleteDelivery(paidtickets.get(i).getTicketId());
                }

                // Reload order matters: loadData empties the driver panel, then loadDriverTickets
                // rebuilds it for the same driver.
                loadData();
                loadDriverTickets(selectdriver.getDriver().getID());
            }
            } else {
                new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
            }

        } else {
            new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
        }

    }//GEN-LAST:event_m_jRemoveAllActionPerformed

        /**
         * Prints the driver's diary: sums the amounts of the driver's listed tickets and passes
         * the list, the driver and the total to the Printer.DriverDiary template.
         */
        private void btnPrintActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPrintActionPerformed
if (selectdriver != null) {
            if (selectdriver.getDriver() != null) {

            // Example: amounts 12.50 and 7.25 sum to 19.75, which printDriverDiary formats as
            // currency; an empty list prints a total of 0.00.
            Double total = 0.00;
            if (paidtickets != null && paidtickets.size() > 0) {
                for (int i = 0; i < paidtickets.size(); i++) {
                    total = total + paidtickets.get(i).getAmount();
                }
            }
            printDriverDiary("Printer.DriverDiary", paidtickets, selectdriver.getDriver(), total);
            } else {
                new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
            }

        } else {
            new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
        }

    }//GEN-LAST:event_btnPrintActionPerformed

        /**
         * Opens the order history dialog for the highlighted ticket, using the
         * Printer.TicketPreview template; any failure is only written to standard error.
         */
        private void jBtnLastOrderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jBtnLastOrderActionPerformed
        if (selTicketID > 0) {
           if(selTicketID > 0){
                       try {
                       JOrderHistory orderHistory = JOrderHistory.getOrderHistory(this, m_App, m_dlSystem, m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, selTicketID), "Printer.TicketPreview");
                        orderHistory.setVisible(true);
                                        } catch (Exception e) {
                                            System.err.println(e.getMessage());
                                        }
                    }  
        } 
    }//GEN-LAST:event_jBtnLastOrderActionPerformed

        /**
         * Shows the driver picker over the list from getDrivers; on OK with a driver, the button
         * takes its name and the driver's tickets are loaded; on cancel, the driver, button text,
         * bottom panel and paidtickets are all cleared.
         */
        private void btnSelectDriverActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectDriverActionPerformed

            try {
                List drivers = dlReceipts.getDrivers();
                selectdriver = SelectDriver.getSelectDriver(this, m_App, drivers, m_dlSystem, null);
                selectdriver.setVisible(true);

                if (selectdriver.isOK()) {

                    // OK with no driver picked keeps selectdriver set but leaves the display as it
                    // was, which is why other handlers also check getDriver.
                    if (selectdriver.getDriver() != null) {
                        btnSelectDriver.setText(selectdriver.getDriver().getName());
                        loadDriverTickets(selectdriver.getDriver().getID());
                    }

                } else {
                    selectdriver = null;
                    btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
                    m_jPanelTicket1.removeAll();
                    // repaint is needed after removeAll so the emptied panel is redrawn at once.
                    m_jPanelTicket1.repaint();
                    paidtickets = new ArrayList<UnPaidTicketInfo>();
                }

            } catch (Exception ex) {
                new MessageInf(ex).show(JPanelDeliveryTracking2.this);
            }

    }//GEN-LAST:event_btnSelectDriverActionPerformed

        /**
         * Opens the customer finder prefilled with the current filter; a picked customer becomes
         * the filter and its name is shown, while no pick clears the filter. The new filter takes
         * effect on the next list load.
         */
        private void btnCustomerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCustomerActionPerformed


            JCustomerFinder finder = JCustomerFinder.getCustomerFinder(this, dlCustomers);
            finder.search(customerext);
            finder.setVisible(true);

            CustomerInfo customer = finder.getSelectedCustomer();
            if (customer != null) {
                // input customer and proceed...
                try {
                    // The extended customer record is loaded by id; a null result leaves
                    // customerext null, so the filter is cleared too.
                    customerext = m_dlSales.loadCustomerExt(customer.getId());

                    if (customerext == null) {
                        new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindcustomer"))
                                .show(JPanelDeliveryTracking2.this);
                    } else {
                        m_jTicketId.setText(customerext.getName());
                    }
                } catch (BasicException e) {
                    new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindcustomer"), e)
                            .show(JPanelDeliveryTracking2.this);
                }
            } else {
                // Closing the finder without a pick removes the filter and clears the shown name.
                customerext = null;
                m_jTicketId.setText("");
            }

    }//GEN-LAST:event_btnCustomerActionPerformed

        /**
         * Looks up the named template; if it is missing, shows the cannot-print message, otherwise
         * evaluates it through velocity with diary, driver and the formatted total and prints the
         * result.
         */
        private void printDriverDiary(String stemplateName, List<UnPaidTicketInfo> diary, DriverInfo customer, Double total) {

            String sresource = m_dlSystem.getResourceAsXML(stemplateName);
            if (sresource == null) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"))
                        .show(JPanelDeliveryTracking2.this);
            } else {
                try {
                    ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                    script.put("diary", diary);
                    script.put("driver", customer);
                    // The total is formatted as currency before it reaches the template, so the
                    // template gets text, not a number.
                    script.put("total", Formats.CURRENCY.formatValue(total));
                    m_TTP.printTicket(script.eval(sresource).toString());
                } catch (ScriptException e) {
                    new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
                            .show(JPanelDeliveryTracking2.this);
                } catch (TicketPrinterException e) {
                    new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
                            .show(JPanelDeliveryTracking2.this);
                }
            }
        }

        /**
         * Acts on a typed ticket id: finds its entry in the driver list, then in the unassigned
         * list, where a later match replaces an earlier one; an unassigned ticket is assigned to
         * the chosen driver, and a driver ticket is highlighted on first entry and settled on the
         * second.
         */
        private void readTicket(int ticketid, int l) {
            // receive ticket from code
            UnPaidTicketInfo ticktinfo = null;
            for (int i = 0; i < paidtickets.size(); i++) {
                if (paidtickets.get(i).getTicketId() == ticketid) {
                    ticktinfo = paidtickets.get(i);
                }
            }
            for (int i = 0; i < unpaidtickets.size(); i++) {
                if (unpaidtickets.get(i).getTicketId() == ticketid) {
                    ticktinfo = unpaidtickets.get(i);
                }
            }
        
            // contains compares with the entry found above, so the branch depends on which list
            // that entry came from.
            if (unpaidtickets.contains(ticktinfo)) {
           
                // Assigning needs a chosen driver; otherwise the localized select-driver message
                // is shown and nothing changes.
                if (selectdriver != null && selectdriver.getDriver() != null) { 
                       
                        // assign ticket to driver
                       
                        addTicketToDelivery(ticktinfo.getTicketId(), selectdriver.getDriver().getID());
                        // The button is looked up in the driver panel, which does not yet hold the
                        // new ticket; the reloads below rebuild both panels anyway.
                        JButton b = getTicketButton(ticktinfo.getTicketId());
                        if(b !=null){
                            b.setVisible(true);
                        }
                        // After the reload the ticket moves from the unassigned list to the driver
                        // list.
                        loadData();
                        loadDriverTickets(selectdriver.getDriver().getID());
                        updateTotals();
                }
                else {
                        new MessageInf(-67108864, AppLocal.getIntString("Message.SelectDriver"), null).show(JPanelDeliveryTracking2.this);
                }
                   
            } else if (paidtickets.contains(ticktinfo)) {

                // getTicketButton also sets selTicketID to 0, so the selection is set again only
                // when the ticket is highlighted below.
                JButton bb = getTicketButton(ticktinfo.getTicketId());
                if (bb.getBackground() == Color.ORANGE) {
                    try {
                        // With the cash session closed, isActiveCashOpen shows a message and
                        // settling is skipped; the button stays orange.
                        if (!isActiveCashOpen()) {
                            return;
                        }
                        // settle ticket
                        m_dlSales.settlePayment2(m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticktinfo.getTicketId()), m_App.getActiveCashIndex(), m_App.getAppUserView().getUser().getId());
                        dlReceipts.setTicketStatus(ticktinfo.getId(), 1);

                        // open cashdrawer
                        OpenDrawer();
                    } catch (Exception ex) {
                        // On failure the method returns before the button is hidden, so the ticket
                        // stays listed and orange for another try.
                        new MessageInf(ex).show(JPanelDeliveryTracking2.this);
                        return;
                    }

                    // The settled ticket is hidden and dropped from paidtickets without a reload.
                    bb.setVisible(false);
                    paidtickets.remove(ticktinfo);
                } else {
                    // First entry only marks the ticket: its id becomes the selection and its
                    // button turns orange.
                    selTicketID = ticktinfo.getTicketId();
                    bb.setBackground(Color.ORANGE);
                }

            }

            // Editor is cleared after every typed id so the next entry starts empty.
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();
     
        }

        /**
         * Evaluates the Printer.OpenDrawer resource through velocity and sends the result to the
         * ticket printer, which opens the cash drawer; failures show the cannot-print message.
         */
        private void OpenDrawer() {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                m_TTP.printTicket(script.eval(m_dlSystem.getResourceAsXML("Printer.OpenDrawer")).toString());
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(JPanelDeliveryTracking2.this);
            } catch (TicketPrinterException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(JPanelDeliveryTracking2.this);
            }
        }

        /**
         * Click handler bound to one list entry: in the unassigned list a click assigns it to the
         * chosen driver, and in the driver list the first click highlights it and a click on an
         * orange button settles it.
         */
        private class TicketButtonListener implements ActionListener {

            private UnPaidTicketInfo ticketinfo;

            public TicketButtonListener(UnPaidTicketInfo ticketinfo) {
                this.ticketinfo = ticketinfo;
            }

            @Override
            public void actionPerformed(ActionEvent e) {

                // The clicked button comes from the event, so the handler knows which button to
                // hide.
                JButton b = (JButton) e.getSource();

                // Membership uses the entry captured at construction, so a listener from an older
                // load matches only while its entry is still in the list.
                if (unpaidtickets.contains(ticketinfo)) {
                    if (selectdriver != null) {
                        if (selectdriver.getDriver() != null) {
                            addTicketToDelivery(ticketinfo.getTicketId(), selectdriver.getDriver().getID());
                            // The button is hidden at once; the reloads that follow rebuild both
                            // panels.
                            b.setVisible(false);
                            loadData();
                            loadDriverTickets(selectdriver.getDriver().getID());
                            updateTotals();
                        } else {
                            new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
                        }

                    } else {
                        new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking2.this);
                    }
                } else if (paidtickets.contains(ticketinfo)) {
                    // Same scroll pane, viewport and flow panel structure as in
                    // m_jRemoveActionPerformed; the driver tab must already exist.
                    JFlowPanel panel = (JFlowPanel) ((JViewport) ((JScrollPane) jcurrDriverTab.getComponent(0)).getComponent(0)).getComponent(0);
                    JButton b2;
                    // The selection is cleared first and set again only if the ticket is
                    // highlighted below.
                    selTicketID = 0;
                    for (int i = 0; i < panel.getComponentCount(); i++) {

                        b2 = (JButton) panel.getComponent(i);

                        // A button matches when its tooltip holds the html center tag, the ticket
                        // id and a line break; for id 42 the text "<html><center>42<br>" does not
                        // match a button for 420, because the break follows the number directly.
                        if (b2.getToolTipText().contains("<html><center>" + ticketinfo.getTicketId() + "<br>")) {



                            // A button that is already orange is settled; any other one is
                            // highlighted.
                            if (b2.getBackground() == Color.ORANGE) {
                                try {
                                    if (!isActiveCashOpen()) {
                                        return;
                                    }
                                    // settle ticket
                                    m_dlSales.settlePayment2(m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticketinfo.getTicketId()), m_App.getActiveCashIndex(), m_App.getAppUserView().getUser().getId());
                                    dlReceipts.setTicketStatus(ticketinfo.getId(), 1);

                                    // open cashdrawer
                                    OpenDrawer();
                                } catch (Exception ex) {
                                    new MessageInf(ex).show(JPanelDeliveryTracking2.this);
                                    return;
                                }
                                // The settled button is hidden and removed from the flow panel so
                                // it no longer lists the ticket.
                                b2.setVisible(false);
                                panel.remove(b2);
                                paidtickets.remove(paidtickets.get(i));
                            } else {
                                selTicketID = ticketinfo.getTicketId();
                                b2.setBackground(Color.ORANGE);
                            }
                        }
                    }
                }
                // Editor is cleared and refocused after every click so typing can resume.
                m_jTicketEditor.reset();
                m_jTicketEditor.activate();
            }
        }

        /**
         * Finds the driver-panel button whose tooltip holds the given id in the same form used by
         * the listener, and sets selTicketID to 0 as a side effect; with no match it returns the
         * last button checked, or null when the panel is empty.
         */
        private JButton getTicketButton(int ticketID) {

        JViewport viewport2 = (JViewport) ((JScrollPane) jcurrDriverTab.getComponent(0)).getComponent(0);
        JButton b2 = null;
        JFlowPanel panel = (JFlowPanel) viewport2.getComponent(0);
        selTicketID = 0;
        for (int i = 0; i < panel.getComponentCount(); i++) {

            b2 = (JButton) panel.getComponent(i);

            if (b2.getToolTipText().contains("<html><center>" + ticketID + "<br>")) {

                return b2;

            }

        }
        return b2;
    }

        /**
         * Blanks both labels, then writes the currency sum of each non-empty list; for example
         * amounts 10.00 and 5.50 show as 15.50, while an empty list leaves its label blank instead
         * of showing zero.
         */
        private void updateTotals() {
            m_jTotal.setText("");
            m_jSelected.setText("");

            if (unpaidtickets != null) {
                if (unpaidtickets.size() > 0) {
                    Double total = 0.00;
                    for (int i = 0; i < unpaidtickets.size(); i++) {
                        total = total + unpaidtickets.get(i).getAmount();
                    }
                    m_jTotal.setText(Formats.CURRENCY.formatValue(total));
                }
            }
            if (paidtickets != null) {
                if (paidtickets.size() > 0) {
                    Double total = 0.00;
                    for (int i = 0; i < paidtickets.size(); i++) {
                        total = total + paidtickets.get(i).getAmount();
                    }
                    m_jSelected.setText(Formats.CURRENCY.formatValue(total));
                }
            }

        }


        /**
         * Inserts a delivery order row with a new UUID for the entry's getId and the chosen
         * driver; unlike addTicketToDelivery it writes no ticket properties, and selectdriver must
         * not be null.
         */
        private void addTicketToPaid(UnPaidTicketInfo ticketinfo) {

            if (selectdriver.getDriver() != null) {
                try {

                    String deliveryOrderId = UUID.randomUUID().toString();

 
                    dlReceipts.insertDeliveryOrderStandard(deliveryOrderId, selectdriver.getDriver().getID(),ticketinfo.getId());
                } catch (Exception e) {
                    new MessageInf(e).show(JPanelDeliveryTracking2.this);
                }
            }

        }
        // Variables declaration - do not modify//GEN-BEGIN:variables
        private ButtonGroup buttonGroup1;
        /**
         * Opens the customer finder that sets the list filter.
         */
        private JButton btnCustomer;
        private JButton btnPrint;
        private JButton btnSelectDriver;
        private JButton jBtnLastOrder;
        private JButton jButton1;
        private JPanel jPanel1;
        private JPanel jPanel10;
        private JPanel jPanel2;
        private JPanel jPanel3;
        private JPanel jPanel4;
        private JPanel jPanel5;
        private JPanel jPanel6;
        private JPanel jPanel7;
        private JPanel jPanel8;
        private JPanel jPanel9;
        private JSplitPane jSplitPane2;
        private JRadioButton jradioAll;
        private JRadioButton jradioCurrent;
        private JRadioButton jradioPrevious;
        private JPanel m_jButtons;
        private JPanel m_jButtons1;
        /**
         * Keypad wired to m_jTicketEditor in the constructor; its action runs readTicket.
         */
        private JEditorKeys m_jKeys;
        private JLabel m_jLblTotalEuros1;
        private JLabel m_jLblTotalEuros3;
        private JPanel m_jOptions;
        private JPanel m_jPanTotals;
        private JPanel m_jPanelCentral;
        /**
         * Holds the unassigned tickets tab; m_jPanelTicket1 below holds the selected driver's tab.
         */
        private JPanel m_jPanelTicket;
        private JPanel m_jPanelTicket1;
        private JButton m_jRemove;
        private JButton m_jRemoveAll;
        private JButton m_jSearch;
        /**
         * Shows the driver list total; m_jTotal shows the unassigned total.
         */
        private JLabel m_jSelected;
        private JButton m_jSettlePayment;
        private JButton m_jSettlePayment1;
        /**
         * Holds the ticket id typed by hand or on the keypad; it is reset and refocused after each
         * action.
         */
        private JEditorIntegerPositive m_jTicketEditor;
        /**
         * Shows the filter customer's name; it is not a ticket id.
         */
        private JLabel m_jTicketId;
        private JLabel m_jTotal;
        // End of variables declaration//GEN-END:variables
}

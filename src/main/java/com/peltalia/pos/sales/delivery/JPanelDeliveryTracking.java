/*
 * Screen for handing delivery tickets to drivers and settling them. Three lists drive it:
 * unassigned tickets loaded by loadData, and the chosen driver's assigned and paid tickets loaded
 * by loadDriverTickets. Each list gets a tab of buttons whose TicketButtonListener picks an action
 * from the list that still holds its ticket. Assigning, releasing and paying write to the database
 * through DataLogicReceipts and DataLogicSales; each action then reloads lists and tabs, and
 * updateTotals recomputes the five amount labels. init must run before activate, and every
 * driver-side action checks selectdriver first.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.JFlowPanel;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.payment.JPaymentSelectReceipt;
import com.peltalia.pos.payment.PaymentInfo;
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
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivery settlement screen. Tickets fall into three groups: unassigned, assigned to the selected
 * driver, and paid by that driver. Clicking a ticket button or typing its number moves or selects
 * it. Every driver-side action needs a driver selected first.
 */
public class JPanelDeliveryTracking extends javax.swing.JPanel implements JPanelView, BeanFactoryApp {

    /**
     * Looked up in init from the application's beans. Used to load tickets by id and to settle
     * their payments.
     */
    private DataLogicSales m_dlSales = null;
    private DataLogicSystem m_dlSystem = null;
    protected DataLogicCustomers dlCustomers = null;
    /**
     * Delivery queries and updates: ticket lists by scope and driver, the driver list, statuses,
     * driver and payment on the delivery order, and receipt attributes.
     */
    private DataLogicReceipts dlReceipts = null;
    /**
     * A DeviceTicket made in init, separate from the application's device; printTicket resets its
     * printer "1".
     */
    private DeviceTicket m_TP;
    /**
     * Built on the application's device ticket. Both printTicket and printDriverDiary print
     * through it.
     */
    private TicketParser m_TTP;
    private TicketParser m_TTP2;
    private AppView m_App;

    protected JPanelButtons m_jbtnconfig;
    /**
     * The Ticket.Buttons XML with comments removed; getTicketButtonEventResource searches it for
     * event tags.
     */
    private String ticketbuttons;
    /**
     * Unassigned tab, replaced on every loadData.
     */
    private JSettelmentTab jcurrTab;
    /**
     * Assigned and paid tabs, replaced on every loadDriverTickets. The selection toggles reach
     * into these to recolour buttons.
     */
    private JSettelmentTab jcurrAssignedTab;
    private JSettelmentTab jcurrPaidTab;
    private ThumbNailBuilder tnbbutton;
    /**
     * Ticket id of the last clicked button. 0 means none, and both reloads set it back to 0.
     */
    private Integer selTicketID = 0;
    
    /**
     * Lists for the current scope. Each button's listener holds an element of one of these exact
     * lists, and the listener tests membership by identity, since UnPaidTicketInfo defines no
     * equals.
     */
    List<UnPaidTicketInfo> unassignedtickets = new ArrayList<>();
    List<UnPaidTicketInfo> assignedtickets = new ArrayList<>();
    List<UnPaidTicketInfo> paidtickets = new ArrayList<>();
    /**
     * Assigned tickets picked for settling or releasing; each click toggles one in or out.
     */
    List<UnPaidTicketInfo> selectedtickets = new ArrayList<>();
    /**
     * Paid tickets picked for releasing.
     */
    List<UnPaidTicketInfo> paidselectedtickets = new ArrayList<>();

    /**
     * Null until a driver is chosen. Replaced on every driver dialog, and set back to null by
     * activate, reload and a cancelled driver dialog.
     */
    SelectDriver selectdriver;

    private javax.swing.JButton btnPrint;
    private javax.swing.JButton btnSelectDriver;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jBtnLastOrder;
    private javax.swing.JButton jButton1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JRadioButton jradioAll;
    private javax.swing.JRadioButton jradioCurrent;
    private javax.swing.JRadioButton jradioPrevious;
    private javax.swing.JLabel m_jAssigned;
    private javax.swing.JPanel m_jButtons;
    private com.peltalia.editor.JEditorKeys m_jKeys;
    private javax.swing.JLabel m_jLblTotalEuros1;
    private javax.swing.JLabel m_jLblTotalEuros3;
    private javax.swing.JLabel m_jLblTotalEuros4;
    private javax.swing.JLabel m_jLblTotalEuros5;
    private javax.swing.JLabel m_jLblTotalEuros6;
    private javax.swing.JPanel m_jOptions;
    private javax.swing.JLabel m_jPaid;
    private javax.swing.JLabel m_jPaidCard;
    private javax.swing.JLabel m_jPaidCash;
    private javax.swing.JPanel m_jPanTotals;
    private javax.swing.JPanel m_jPanelCentral;
    private javax.swing.JPanel m_jPanelTicketAssigned;
    private javax.swing.JPanel m_jPanelTicketPaid;
    private javax.swing.JPanel m_jPanelTicketUnassigned;
    private javax.swing.JButton m_jRemove;
    private javax.swing.JButton m_jRemoveAll;
    private javax.swing.JButton m_jSearch;
    private javax.swing.JButton m_jSettlePayment;
    private javax.swing.JButton m_jSettlePayment1;
    private com.peltalia.editor.JEditorIntegerPositive m_jTicketEditor;
    private javax.swing.JLabel m_jUnassigned;

    /**
     * Creates new form JPanelDeliveryTracking
     */
    public JPanelDeliveryTracking() {
        // Keypad input goes into the ticket number editor.
        initComponents();
        // Both the editor and the keypad exist only after initComponents, so the link is made
        // afterwards.
        m_jTicketEditor.addEditorKeys(m_jKeys);
    }

    /**
     * Must run before activate, since the data logic beans and the Ticket.Buttons resource are
     * read here.
     */
    @Override
    public void init(AppView app) {
        // Kept for the beans, the active cash sequence, the user and the properties that later
        // actions read.
        m_App = app;

        // Obtenemos el dlSales y el dlSystem
        m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        // Each bean is looked up by its fully qualified class name.
        dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        ticketbuttons = m_dlSystem.getResourceAsXML("Ticket.Buttons");
        // XML comments are stripped so a commented-out event tag is never matched by the regex in
        // getTicketButtonEventResource. A missing resource becomes an empty string, which matches
        // no event.
        ticketbuttons = ticketbuttons == null ? "" : ticketbuttons.replaceAll("(?s)<!--.*?-->", "");

        m_TP = new DeviceTicket();
        m_TTP = new TicketParser(m_App.getDeviceTicket(), m_dlSystem, false);

    }

    @Override
    public Object getBean() {
        // This panel serves as its own bean.
        return this;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Settlement");
    }

    @Override
    public boolean deactivate() {
        // Leaving the screen is never refused.
        return true;
    }

    /**
     * True while the active cash sequence has no end date; otherwise shows a message and returns
     * false.
     */
    private boolean isActiveCashOpen() {
        // A null end date marks the active cash sequence as still open.
        if (m_App.getActiveCashDateEnd() == null) {
            return true;
        } else {
            new MessageInf(-67108864, AppLocal.getIntString("message.cashsequenceclosed")).show(this);
            return false;
        }
    }

    /**
     * Each activation clears the driver choice and reloads unassigned tickets. The settle button
     * shows only with the settlement.SettlePayment permission.
     */
    @Override
    public void activate() {
        // Clears any half-typed ticket number and makes the editor active.
        m_jTicketEditor.reset();
        m_jTicketEditor.activate();
        // With the driver forgotten, the driver tabs that loadData empties stay empty until a
        // driver is chosen again.
        selectdriver = null;
        btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
        loadData();
        // Checked on every activation, so a different user's permission applies the next time the
        // screen opens.
        m_jSettlePayment.setVisible(m_App.getAppUserView().getUser().hasPermission("settlement.SettlePayment"));
        // A new group each activation makes the three scope radios mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(jradioCurrent);
        bg.add(jradioAll);
        bg.add(jradioPrevious);
    }
    /**
     * Rebuilds the unassigned panel and empties every list, including assigned, paid and both
     * selections, and resets selTicketID. After this the assigned and paid totals read zero, so a
     * caller that keeps a driver selected must follow with loadDriverTickets.
     */
    private void loadData() {
        try {
            tnbbutton = new ThumbNailBuilder(170, 70, "com/peltalia/images/settlement.png");
            // All three panels are emptied here. The driver panels stay empty until
            // loadDriverTickets adds fresh tabs.
            m_jPanelTicketUnassigned.removeAll();
            m_jPanelTicketUnassigned.repaint();
            m_jPanelTicketAssigned.removeAll();
            m_jPanelTicketAssigned.repaint();
            m_jPanelTicketPaid.removeAll();
            m_jPanelTicketPaid.repaint();

            // A fresh tab each time, so no button from the previous load survives.
            jcurrTab = new JSettelmentTab();
            jcurrTab.applyComponentOrientation(this.getComponentOrientation());
            m_jPanelTicketUnassigned.add(jcurrTab, BorderLayout.CENTER);

            // Each list is replaced with a new object instead of being cleared, and every button
            // made below holds an element of the new lists.
            unassignedtickets = new ArrayList<>();
            assignedtickets = new ArrayList<>();
            paidtickets = new ArrayList<>();
            selectedtickets = new ArrayList<>();
            paidselectedtickets = new ArrayList<>();
            selTicketID = 0;

            // Scope follows the radio buttons: Current passes the active cash index, Previous
            // passes "30", All passes null. loadDriverTickets uses the same three choices.
            if (jradioCurrent.isSelected()) {
                // Current scope: the active cash index limits the list to the open sequence.
                unassignedtickets = dlReceipts.getUnassignedDeliveryTicketList(m_App.getActiveCashIndex());
            } else if (jradioPrevious.isSelected()) {
                unassignedtickets = dlReceipts.getUnassignedDeliveryTicketList("30");
            } else {
                unassignedtickets = dlReceipts.getUnassignedDeliveryTicketList(null);
            }
            // With no tickets, the empty tab created above stays in the panel.
            if (!unassignedtickets.isEmpty()) {
                for (int i = 0; i < unassignedtickets.size(); i++) {

                    // The ticket's HTML name is the button text and is also passed as the third
                    // argument. The selection toggles later look for its "<html><center>id<br>"
                    // prefix in button tooltips.
                    jcurrTab.addButton(unassignedtickets.get(i).getName(), new TicketButtonListener(unassignedtickets.get(i)), unassignedtickets.get(i).getName(), null);

                }
                // Adding the tab again with no constraint puts it in BorderLayout's center, where
                // it already sits; Container.add removes a component from its current parent
                // first.
                m_jPanelTicketUnassigned.add(jcurrTab);
                m_jPanelTicketUnassigned.revalidate();
                // The editor is reset here only when tickets were found.
                m_jTicketEditor.reset();
                m_jTicketEditor.activate();
            }
        } catch (BasicException e) {
            // The error goes to standard error and to a message box.
            System.err.println(e.getMessage());
            new MessageInf(e).show(this);
        }
        // Runs even after a failure. A list whose query failed still holds the empty list set
        // above, so its total reads zero.
        updateTotals();
    }
    /**
     * Reloads the selected driver's assigned and paid tickets into two fresh tabs. It clears both
     * selections and selTicketID, since those refer to buttons on the discarded tabs.
     */
    private void loadDriverTickets(String driverId) {
        try {
            tnbbutton = new ThumbNailBuilder(170, 70, "com/peltalia/images/settlement.png");
            // The old tabs are removed before the new ones go in, so each panel holds only the
            // current tab.
            m_jPanelTicketAssigned.removeAll();
            m_jPanelTicketPaid.removeAll();

            // Both tabs are created and placed before any query runs, so a failed query still
            // leaves empty tabs in the panels.
            jcurrAssignedTab = new JSettelmentTab();
            jcurrPaidTab = new JSettelmentTab();

            jcurrAssignedTab.applyComponentOrientation(this.getComponentOrientation());
            m_jPanelTicketAssigned.add(jcurrAssignedTab, BorderLayout.CENTER);
            jcurrPaidTab.applyComponentOrientation(this.getComponentOrientation());
            m_jPanelTicketPaid.add(jcurrPaidTab, BorderLayout.CENTER);

            assignedtickets = new ArrayList<>();
            paidtickets = new ArrayList<>();
            selectedtickets = new ArrayList<>();
            paidselectedtickets = new ArrayList<>();
            selTicketID = 0;

            if (jradioCurrent.isSelected()) {
                // Assigned and paid use the same scope and driver; the third argument is null in
                // every branch.
                assignedtickets = dlReceipts.getAssignedDeliveryTicketListByDriver(m_App.getActiveCashIndex(), driverId,null);
                paidtickets = dlReceipts.getPaidDeliveryTicketListByDriver(m_App.getActiveCashIndex(), driverId,null);
            } else if (jradioPrevious.isSelected()) {
                assignedtickets = dlReceipts.getAssignedDeliveryTicketListByDriver("30", driverId,null);
                paidtickets = dlReceipts.getPaidDeliveryTicketListByDriver("30", driverId,null);
            } else {
                assignedtickets = dlReceipts.getAssignedDeliveryTicketListByDriver(null, driverId,null);
                paidtickets = dlReceipts.getPaidDeliveryTicketListByDriver(null, driverId,null);
            }
            // Buttons are added only after both queries succeed. If the paid query throws,
            // assignedtickets is already set and its total counts, but the assigned tab stays
            // without buttons.
            if (!assignedtickets.isEmpty()) {

                for (int i = 0; i < assignedtickets.size(); i++) {
                    jcurrAssignedTab.addButton(assignedtickets.get(i).getName(), new TicketButtonListener(assignedtickets.get(i)), assignedtickets.get(i).getName(), null);
                }

            }
            if (!paidtickets.isEmpty()) {
                for (int i = 0; i < paidtickets.size(); i++) {
                    jcurrPaidTab.addButton(paidtickets.get(i).getName(), new TicketButtonListener(paidtickets.get(i)), paidtickets.get(i).getName(), null);
                }
            }

            // Same re-add into the center region as in loadData.
            m_jPanelTicketAssigned.add(jcurrAssignedTab);
            m_jPanelTicketAssigned.revalidate();
            m_jPanelTicketPaid.add(jcurrPaidTab);
            m_jPanelTicketPaid.revalidate();
            // The editor is cleared after every successful driver load.
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();

        } catch (BasicException e) {
            System.err.println(e.getMessage());
            new MessageInf(e).show(this);
        }
        // Totals recompute from whatever lists the try left in place.
        updateTotals();
    }
    /**
     * Resets device printer "1", then prints the ticket through the Printer.TicketPreview
     * template. A null ticket only resets the printer. Script and printer failures are shown to
     * the user.
     */
    private void printTicket(TicketInfo ticketInfo) {

        // Runs before the null check, so the printer is reset even when nothing is printed.
        m_TP.getDevicePrinter("1").reset();

        if (ticketInfo != null) {
            try {
                // A fresh Velocity engine per print, with the business profile and the ticket as
                // template variables.
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("business", BusinessProfile.current(m_dlSystem));
                script.put("ticket", ticketInfo);
                // The template's output is turned to text and handed to the ticket parser, which
                // prints it.
                m_TTP.printTicket(script.eval(m_dlSystem.getResourceAsXML("Printer.TicketPreview")).toString());
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException eTP) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), eTP).show(this);
            }
        }
    }
    /**
     * Ticket IDs of zero or less are ignored. Requires selectdriver with a driver, since the
     * driver's name is written into the Driver attribute. The database updates and the Driver
     * attribute are stored before the ticket.orderassigned event runs, so an event script sees the
     * driver already set on the ticket.
     */
    private void markTicketAssigned(Integer ticketID, String driverID) {
        // ticketID is unboxed for the comparison, so a null id throws NullPointerException.
        if (ticketID > 0) {

            try {
                // The ticket is loaded again from the database by id as a normal receipt; a null
                // result skips every update.
                TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticketID);

                if (ticket != null) {
                    try {
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        // Driver and payment are keyed by the ticket's DeliveryOrder property, not
                        // by the ticket id.
                        dlReceipts.updateDeliveryDriver(driverID, ticket.getProperty("DeliveryOrder"));
                        // The Call property keys the call status update, so the call is marked
                        // delivered as soon as the ticket is assigned.
                        dlReceipts.updateCallStatus(DeliveryCall.CALL_DELIVERED, ticket.getProperty("Call"));
                        // selectdriver is read directly here, so callers check it first; the
                        // driver's ID goes to the database and the name to the ticket.
                        ticket.setProperty("Driver", selectdriver.getDriver().getName());
                        // The properties, saved as UTF-8 XML, replace the receipt attributes.
                        // Driver holds the driver's name; the delivery order holds the driver's
                        // ID.
                        ticket.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                        dlReceipts.setReceiptAttributes(ticket.getId(), o);
                        // Runs after the receipt attributes are written. A script failure is shown
                        // by executeTicketButtonEvent and does not undo the assignment.
                        executeTicketButtonEvent(ticket, "ticket.orderassigned", selectdriver.getDriver());
                    } catch (IOException e) {

                    }

                }

            } catch (BasicException e) {
                // A load or update failure shows a message; database updates made before it stay.
                new MessageInf(e).show(this);

            }
        }
    }
    /**
     * Puts an assigned or paid ticket back in the unassigned pool. It sets status 0, clears the
     * driver and the stored payment detail, and removes the Driver attribute. This method neither
     * calls settlePayment nor changes the ticket's payments.
     */
    private void markTicketUnassigned(Integer ticketID) {
        // Same null-id rule as markTicketAssigned: the id is unboxed for the comparison.
        if (ticketID > 0) {

            try {
                TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticketID);
                if (ticket != null) {
                    try {
                        dlReceipts.setTicketStatus(ticket.getId(), 0);
                        // Null clears both the driver and the payment detail of the delivery order
                        // named by the ticket's DeliveryOrder property.
                        dlReceipts.updateDeliveryDriver(null, ticket.getProperty("DeliveryOrder"));
                        dlReceipts.updateDeliveryOrderPayment(null, ticket.getProperty("DeliveryOrder"));
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        // Removing the Driver key before storing means the rewritten attributes no
                        // longer name a driver.
                        ticket.getProperties().remove("Driver");
                        ticket.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                        dlReceipts.setReceiptAttributes(ticket.getId(), o);
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                        new MessageInf(e).show(this);
                    }

                }

            } catch (BasicException e) {
                new MessageInf(e).show(this);

            }

        }

    }
    /**
     * Stores only the payment detail string on the delivery order. The caller runs settlePayment
     * before this.
     */
    private void markTicketPaid(Integer ticketID, String payment) {
        // Same null-id rule as markTicketAssigned.
        if (ticketID > 0) {

            try {
                TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, ticketID);
                if (ticket != null) {
                    // With a null ticket nothing is stored. Only the delivery order's payment text
                    // changes here.
                    dlReceipts.updateDeliveryOrderPayment(payment, ticket.getProperty("DeliveryOrder"));
                }
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }
        }
    }
    /**
     * Builds the fixed layout: reload button and scope radios along the top, keypad, ticket editor
     * and totals on the right, and a vertical split with unassigned tickets above and the driver
     * buttons with the assigned and paid tabs below.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        m_jOptions = new javax.swing.JPanel();
        m_jButtons = new javax.swing.JPanel();
        m_jSearch = new javax.swing.JButton();
        jradioCurrent = new javax.swing.JRadioButton();
        jradioPrevious = new javax.swing.JRadioButton();
        jradioAll = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jKeys = new com.peltalia.editor.JEditorKeys();
        jPanel5 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        m_jTicketEditor = new com.peltalia.editor.JEditorIntegerPositive();
        jPanel1 = new javax.swing.JPanel();
        m_jPanTotals = new javax.swing.JPanel();
        m_jAssigned = new javax.swing.JLabel();
        m_jLblTotalEuros1 = new javax.swing.JLabel();
        m_jUnassigned = new javax.swing.JLabel();
        m_jLblTotalEuros3 = new javax.swing.JLabel();
        m_jLblTotalEuros4 = new javax.swing.JLabel();
        m_jPaid = new javax.swing.JLabel();
        m_jLblTotalEuros5 = new javax.swing.JLabel();
        m_jPaidCash = new javax.swing.JLabel();
        m_jLblTotalEuros6 = new javax.swing.JLabel();
        m_jPaidCard = new javax.swing.JLabel();
        m_jPanelCentral = new javax.swing.JPanel();
        jSplitPane2 = new javax.swing.JSplitPane();
        jPanel6 = new javax.swing.JPanel();
        m_jPanelTicketUnassigned = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        jPanel9 = new javax.swing.JPanel();
        btnSelectDriver = new javax.swing.JButton();
        btnPrint = new javax.swing.JButton();
        m_jRemove = new javax.swing.JButton();
        m_jRemoveAll = new javax.swing.JButton();
        jBtnLastOrder = new javax.swing.JButton();
        m_jSettlePayment = new javax.swing.JButton();
        m_jSettlePayment1 = new javax.swing.JButton();
        jPanel10 = new javax.swing.JPanel();
        m_jPanelTicketAssigned = new javax.swing.JPanel();
        m_jPanelTicketPaid = new javax.swing.JPanel();

        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

        m_jOptions.setLayout(new java.awt.BorderLayout());

        m_jButtons.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        // A left-aligned flow keeps the reload button and the radios together at the left.
        m_jButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        m_jSearch.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSearch.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        // Icons load from the classpath under /com/peltalia/images.
        m_jSearch.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/reload.png"))); // NOI18N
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

        jradioCurrent.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioCurrent.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        // Current is the default scope, so the first load uses the active cash sequence.
        jradioCurrent.setSelected(true);
        jradioCurrent.setText(AppLocal.getIntString("radio.currentsequence"));
        jradioCurrent.setOpaque(false);
        m_jButtons.add(jradioCurrent);

        jradioPrevious.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioPrevious.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioPrevious.setText(AppLocal.getIntString("radio.previoussequence"));
        jradioPrevious.setOpaque(false);
        m_jButtons.add(jradioPrevious);

        jradioAll.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioAll.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioAll.setText(AppLocal.getIntString("radio.allsequence"));
        jradioAll.setOpaque(false);
        m_jButtons.add(jradioAll);

        // The west region keeps the buttons at their preferred width; the filler panel in the
        // center takes the rest.
        m_jOptions.add(m_jButtons, java.awt.BorderLayout.WEST);

        jPanel2.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        m_jOptions.add(jPanel2, java.awt.BorderLayout.CENTER);

        add(m_jOptions, java.awt.BorderLayout.NORTH);

        jPanel3.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        // Stacks the keypad above the row that holds the editor and the OK button.
        jPanel4.setLayout(new javax.swing.BoxLayout(jPanel4, javax.swing.BoxLayout.Y_AXIS));

        // Any keypad action runs the same lookup as the OK button, with the number currently in
        // the editor.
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
        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jButton1.setFocusPainted(false);
        jButton1.setFocusable(false);
        jButton1.setMargin(new java.awt.Insets(8, 14, 8, 14));
        jButton1.setRequestFocusEnabled(false);
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        // The OK button sits in column 1 and takes all spare space; the editor in column 0 keeps
        // its preferred size.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        jPanel5.add(jButton1, gridBagConstraints);

        // Typed keys go to a handler whose body is empty.
        m_jTicketEditor.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                m_jTicketEditorKeyTyped(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel5.add(m_jTicketEditor, gridBagConstraints);

        jPanel4.add(jPanel5);

        jPanel3.add(jPanel4, java.awt.BorderLayout.NORTH);

        jPanel1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

        m_jPanTotals.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        m_jPanTotals.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 10));
        // The totals area asks for 200 by 72 pixels.
        m_jPanTotals.setPreferredSize(new java.awt.Dimension(200, 72));

        // Each amount label is opaque, because a JLabel paints its background colour only when
        // opaque.
        m_jAssigned.setBackground(new java.awt.Color(0, 57, 249));
        // The unassigned, assigned and paid amounts use a font 5 points larger; cash and card use
        // one 3 points larger.
        m_jAssigned.setFont(m_jAssigned.getFont().deriveFont(m_jAssigned.getFont().getSize()+5.0f));
        m_jAssigned.setForeground(new java.awt.Color(255, 255, 255));
        m_jAssigned.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jAssigned.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jAssigned.setOpaque(true);
        m_jAssigned.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jAssigned.setRequestFocusEnabled(false);

        m_jLblTotalEuros1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        // Captions come straight from the pos_messages bundle; a key it lacks throws
        // MissingResourceException.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pos_messages"); // NOI18N
        m_jLblTotalEuros1.setText(bundle.getString("label.unassignedorders")); // NOI18N
        m_jLblTotalEuros1.setInheritsPopupMenu(false);

        m_jUnassigned.setBackground(new java.awt.Color(0, 57, 249));
        m_jUnassigned.setFont(m_jUnassigned.getFont().deriveFont(m_jUnassigned.getFont().getSize()+5.0f));
        m_jUnassigned.setForeground(new java.awt.Color(255, 255, 255));
        m_jUnassigned.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jUnassigned.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jUnassigned.setOpaque(true);
        m_jUnassigned.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jUnassigned.setRequestFocusEnabled(false);

        m_jLblTotalEuros3.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros3.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros3.setText(bundle.getString("label.assignedorders")); // NOI18N
        m_jLblTotalEuros3.setInheritsPopupMenu(false);

        m_jLblTotalEuros4.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros4.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros4.setText(bundle.getString("label.paidorders")); // NOI18N
        m_jLblTotalEuros4.setInheritsPopupMenu(false);

        m_jPaid.setBackground(new java.awt.Color(0, 57, 249));
        m_jPaid.setFont(m_jPaid.getFont().deriveFont(m_jPaid.getFont().getSize()+5.0f));
        m_jPaid.setForeground(new java.awt.Color(255, 255, 255));
        m_jPaid.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jPaid.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jPaid.setOpaque(true);
        m_jPaid.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jPaid.setRequestFocusEnabled(false);

        m_jLblTotalEuros5.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros5.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros5.setText(bundle.getString("tab.cash")); // NOI18N
        m_jLblTotalEuros5.setInheritsPopupMenu(false);

        m_jPaidCash.setBackground(new java.awt.Color(0, 57, 249));
        m_jPaidCash.setFont(m_jPaidCash.getFont().deriveFont(m_jPaidCash.getFont().getSize()+3.0f));
        m_jPaidCash.setForeground(new java.awt.Color(255, 255, 255));
        m_jPaidCash.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jPaidCash.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jPaidCash.setOpaque(true);
        m_jPaidCash.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jPaidCash.setRequestFocusEnabled(false);

        m_jLblTotalEuros6.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros6.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros6.setText(bundle.getString("tab.magcard")); // NOI18N
        m_jLblTotalEuros6.setInheritsPopupMenu(false);

        m_jPaidCard.setBackground(new java.awt.Color(0, 57, 249));
        m_jPaidCard.setFont(m_jPaidCard.getFont().deriveFont(m_jPaidCard.getFont().getSize()+3.0f));
        m_jPaidCard.setForeground(new java.awt.Color(255, 255, 255));
        m_jPaidCard.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jPaidCard.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jPaidCard.setOpaque(true);
        m_jPaidCard.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jPaidCard.setRequestFocusEnabled(false);

        // Horizontal layout: three captions in one column and three amounts in another at a fixed
        // 100 pixels, then the cash and card rows as separate caption and amount pairs.
        org.jdesktop.layout.GroupLayout m_jPanTotalsLayout = new org.jdesktop.layout.GroupLayout(m_jPanTotals);
        m_jPanTotals.setLayout(m_jPanTotalsLayout);
        m_jPanTotalsLayout.setHorizontalGroup(
            m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jPanTotalsLayout.createSequentialGroup()
                .addContainerGap()
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jPanTotalsLayout.createSequentialGroup()
                        .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(m_jLblTotalEuros1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(2, m_jLblTotalEuros3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(2, m_jLblTotalEuros4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(2, m_jPaid, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(2, m_jAssigned, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(2, m_jUnassigned, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .add(m_jPanTotalsLayout.createSequentialGroup()
                        .add(m_jLblTotalEuros5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(m_jPaidCash, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(m_jPanTotalsLayout.createSequentialGroup()
                        .add(m_jLblTotalEuros6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(m_jPaidCard, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertical layout: a 5-pixel top gap, then rows for unassigned, assigned, paid, cash and
        // card in that order.
        m_jPanTotalsLayout.setVerticalGroup(
            m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jPanTotalsLayout.createSequentialGroup()
                .add(5, 5, 5)
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jUnassigned, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jLblTotalEuros1))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jAssigned, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jLblTotalEuros3))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jPaid, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jLblTotalEuros4))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jPaidCash, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jLblTotalEuros5))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jPaidCard, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jLblTotalEuros6))
                .addContainerGap())
        );

        jPanel1.add(m_jPanTotals);

        jPanel3.add(jPanel1, java.awt.BorderLayout.CENTER);

        // Keypad, editor and totals all sit in the east column.
        add(jPanel3, java.awt.BorderLayout.EAST);

        m_jPanelCentral.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelCentral.setLayout(new java.awt.BorderLayout());

        jSplitPane2.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jSplitPane2.setBorder(null);
        // In a vertical split the left component is the top part and the right component the
        // bottom part.
        jSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        // Extra height is shared evenly between the unassigned list and the driver section.
        jSplitPane2.setResizeWeight(0.5);

        jPanel6.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel6.setLayout(new javax.swing.BoxLayout(jPanel6, javax.swing.BoxLayout.LINE_AXIS));

        m_jPanelTicketUnassigned.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        // Etched border titled with the translated caption; the assigned and paid panels use the
        // same style.
        m_jPanelTicketUnassigned.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.unassignedorders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), com.peltalia.pos.config.LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelTicketUnassigned.setFocusable(false);
        m_jPanelTicketUnassigned.setLayout(new java.awt.BorderLayout());
        jPanel6.add(m_jPanelTicketUnassigned);

        // Unassigned tickets fill the top part.
        jSplitPane2.setLeftComponent(jPanel6);

        jPanel7.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel7.setLayout(new java.awt.BorderLayout());

        jPanel8.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel8.setLayout(new javax.swing.BoxLayout(jPanel8, javax.swing.BoxLayout.Y_AXIS));

        jPanel9.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel9.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));

        btnSelectDriver.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        btnSelectDriver.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        btnSelectDriver.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/driversmall.png"))); // NOI18N
        btnSelectDriver.setText(AppLocal.getIntString("label.driver"));
        btnSelectDriver.setFocusPainted(false);
        btnSelectDriver.setFocusable(false);
        btnSelectDriver.setMargin(new java.awt.Insets(8, 14, 8, 14));
        btnSelectDriver.setRequestFocusEnabled(false);
        btnSelectDriver.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectDriverActionPerformed(evt);
            }
        });
        // Driver, print, release, release-all, last order, settle and properties buttons share one
        // flow row.
        jPanel9.add(btnSelectDriver);

        btnPrint.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        btnPrint.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        btnPrint.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/printer.png"))); // NOI18N
        btnPrint.setText(AppLocal.getIntString("button.print"));
        btnPrint.setFocusPainted(false);
        btnPrint.setFocusable(false);
        btnPrint.setMargin(new java.awt.Insets(8, 14, 8, 14));
        btnPrint.setRequestFocusEnabled(false);
        btnPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrintActionPerformed(evt);
            }
        });
        jPanel9.add(btnPrint);

        m_jRemove.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jRemove.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/1uparrow.png"))); // NOI18N
        m_jRemove.setText(AppLocal.getIntString("button.deliveryremove"));
        m_jRemove.setToolTipText("Remove");
        m_jRemove.setFocusPainted(false);
        m_jRemove.setFocusable(false);
        m_jRemove.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jRemove.setRequestFocusEnabled(false);
        m_jRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jRemoveActionPerformed(evt);
            }
        });
        jPanel9.add(m_jRemove);

        m_jRemoveAll.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jRemoveAll.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jRemoveAll.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/2uparrow.png"))); // NOI18N
        m_jRemoveAll.setText(AppLocal.getIntString("button.deliveryremoveall"));
        m_jRemoveAll.setToolTipText("Remove All");
        m_jRemoveAll.setFocusPainted(false);
        m_jRemoveAll.setFocusable(false);
        m_jRemoveAll.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jRemoveAll.setRequestFocusEnabled(false);
        m_jRemoveAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jRemoveAllActionPerformed(evt);
            }
        });
        jPanel9.add(m_jRemoveAll);

        jBtnLastOrder.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        jBtnLastOrder.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jBtnLastOrder.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png"))); // NOI18N
        jBtnLastOrder.setToolTipText("Last Order (F4)");
        jBtnLastOrder.setFocusPainted(false);
        jBtnLastOrder.setFocusable(false);
        jBtnLastOrder.setMargin(new java.awt.Insets(8, 14, 8, 14));
        jBtnLastOrder.setRequestFocusEnabled(false);
        jBtnLastOrder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnLastOrderActionPerformed(evt);
            }
        });
        jPanel9.add(jBtnLastOrder);

        // Its visibility is set in activate from the settlement.SettlePayment permission.
        m_jSettlePayment.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSettlePayment.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jSettlePayment.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/greenled.png"))); // NOI18N
        m_jSettlePayment.setText(AppLocal.getIntString("button.editpayment")); // NOI18N
        m_jSettlePayment.setFocusPainted(false);
        m_jSettlePayment.setFocusable(false);
        m_jSettlePayment.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jSettlePayment.setRequestFocusEnabled(false);
        m_jSettlePayment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jSettlePaymentActionPerformed(evt);
            }
        });
        jPanel9.add(m_jSettlePayment);

        // This button opens the ticket properties editor.
        m_jSettlePayment1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSettlePayment1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jSettlePayment1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/properties16.png"))); // NOI18N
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
        jPanel9.add(m_jSettlePayment1);

        jPanel8.add(jPanel9);

        jPanel7.add(jPanel8, java.awt.BorderLayout.NORTH);

        jPanel10.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel10.setLayout(new javax.swing.BoxLayout(jPanel10, javax.swing.BoxLayout.LINE_AXIS));

        // Assigned and paid tabs sit side by side in the bottom part.
        m_jPanelTicketAssigned.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelTicketAssigned.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.assignedorders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), com.peltalia.pos.config.LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelTicketAssigned.setFocusable(false);
        m_jPanelTicketAssigned.setLayout(new java.awt.BorderLayout());
        jPanel10.add(m_jPanelTicketAssigned);

        m_jPanelTicketPaid.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelTicketPaid.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.paidorders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), com.peltalia.pos.config.LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelTicketPaid.setFocusable(false);
        m_jPanelTicketPaid.setLayout(new java.awt.BorderLayout());
        jPanel10.add(m_jPanelTicketPaid);

        jPanel7.add(jPanel10, java.awt.BorderLayout.CENTER);

        // The driver buttons and both tabs fill the bottom part.
        jSplitPane2.setRightComponent(jPanel7);

        m_jPanelCentral.add(jSplitPane2, java.awt.BorderLayout.CENTER);

        add(m_jPanelCentral, java.awt.BorderLayout.CENTER);
    }

    /**
     * The OK button and the keypad both read the typed ticket number. On a load failure the editor
     * is cleared.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // readTicket declares no exceptions, so this catch handles a failure to read a number
            // from the editor.
            readTicket(m_jTicketEditor.getValueInteger(), 0);
        } catch (BasicException eData) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();
        }
    }

    /**
     * Runs the same lookup as the OK button, with the same recovery.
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
     * Reloading drops the driver choice, as activate does.
     */
    private void m_jSearchActionPerformed(java.awt.event.ActionEvent evt) {
        // The driver is cleared before the reload, so the driver tabs stay empty afterwards.
        selectdriver = null;
        btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
        loadData();
    }

    /**
     * Pays the selected assigned tickets through the receipt payment dialog. It stores each
     * ticket's payments as JSON on its delivery order, prints each ticket on request, and reloads
     * the driver's tabs.
     */
    private void m_jSettlePaymentActionPerformed(java.awt.event.ActionEvent evt) {

        // Settling needs a driver and at least one assigned ticket selected. Paid selections play
        // no part here.
        if(selectdriver!=null && selectdriver.getDriver()!=null && !selectedtickets.isEmpty()){
            try {
                // A new payment dialog is built and initialised on every press.
                JPaymentSelect paymentdialog = JPaymentSelectReceipt.getDialog(this);
                paymentdialog.init(m_App);
                JPaymentSelect newwarranty = paymentdialog;

                // Without the sales.Total permission the button does nothing and shows no message.
                if (m_App.getAppUserView().getUser().hasPermission("sales.Total")) {

                    // Sums the selected tickets' amounts, e.g. 12.50 + 7.50 = 20.00, offered as
                    // the amount due.
                    double TotalPrice = 0.0;

                    if (!selectedtickets.isEmpty()) {
                        for (int i = 0; i < selectedtickets.size(); i++) {
                            TotalPrice = TotalPrice + selectedtickets.get(i).getAmount();
                        }
                    }

                    JPaymentSelect jpayment = paymentdialog;

                    // Every settlement from this screen carries the same transaction id.
                    jpayment.setTransactionID("DELIVERYORDER");
                    // Printing starts unchecked. Each ticket prints only if the cashier turns
                    // printing on in the dialog.
                    jpayment.setPrintSelected(false);

                    // Nothing is settled while the active cash sequence has an end date;
                    // isActiveCashOpen shows the message.
                    if (isActiveCashOpen()) {
                        // The dialog offers the summed amount; true means the cashier confirmed
                        // the payments.
                        if (jpayment.showDialog(TotalPrice, null, "receipt")) {

                            // Rejected only when there is more than one ticket and the payment
                            // count is other than one. A single ticket may take any mix of
                            // payments; several tickets must share exactly one payment.
                            if (jpayment.getSelectedPayments().size() != 1 && selectedtickets.size() != 1) {
                                new MessageInf(-33554432, "Please select single bill when using combined payment methods.").show(this);
                            } else {

                                for (int i = 0; i < selectedtickets.size(); i++) {

                                    // Each ticket is loaded again from the database, so its own
                                    // total drives the payment set on it.
                                    TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, selectedtickets.get(i).getTicketId());

                                    // With one ticket the selected payments are applied as they
                                    // are. With several, the first payment's total is set to each
                                    // ticket's own total before settling. For example, tickets of
                                    // 12.50 and 7.50 paid together in cash settle as 12.50 and
                                    // 7.50, not as the 20.00 entered.
                                    if(selectedtickets.size()==1){
                                        ticket.setPayments(jpayment.getSelectedPayments());
                                        m_dlSales.settlePayment(ticket);
                                    }else{
                                        // The same payment list is set on every ticket. Each
                                        // ticket is settled before the next pass changes the first
                                        // payment's total, so each settlement stores its own
                                        // figure.
                                        jpayment.getSelectedPayments().get(0).setTotal(ticket.getTotal());
                                        ticket.setPayments(jpayment.getSelectedPayments());
                                        m_dlSales.settlePayment(ticket);
                                    }

                                    //Add Payments to Delivery
                                    JSONArray _payments = new JSONArray();
                                    // The stored string looks like
                                    // {"payments":[{"type":"cash","amount":12.5}]}. updateTotals
                                    // reads these same keys, so both sides must change together.
                                    JSONObject newPaymentObj = null;
                                    // Built from the ticket's payments after settling, so each
                                    // entry carries the amount set on that ticket.
                                    for (PaymentInfo payment : ticket.getPayments()) {
                                        newPaymentObj = new JSONObject();
                                        // The payment's name is stored as its type; updateTotals
                                        // splits out the names cash and magcard.
                                        newPaymentObj.put("type", payment.getName());
                                        newPaymentObj.put("amount", payment.getTotal());
                                        _payments.put(newPaymentObj);
                                    }

                                    JSONObject paymentDetails = new JSONObject();
                                    paymentDetails.put("payments", _payments);
                                    // Relies on selectdriver being non-null, which the check at
                                    // the top ensures.
                                    addTicketToPaid(selectedtickets.get(i),paymentDetails.toString());

                                    if (jpayment.isPrintSelected()) {
                                        // Prints the reloaded ticket with the payments just set on
                                        // it.
                                        printTicket(ticket);
                                    }

                                }
                                // The reload runs once, after every ticket is settled. A
                                // BasicException part way through jumps to the catch, leaving
                                // earlier tickets settled and the panels not reloaded.
                                loadDriverTickets(selectdriver.getDriver().getID());
                            }
                        }
                    }
                }
            } catch (BasicException eData) {
                // A load or settle failure shows the cannot-load message.
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
            } catch (JSONException ex) {
                // A JSON failure is only logged.
                Logger.getLogger(JPanelDeliveryTracking.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void m_jTicketEditorKeyTyped(java.awt.event.KeyEvent evt) {
    }

    /**
     * Runs only when ticket properties are enabled and a ticket button has been clicked since the
     * last reload; readTicket does not set selTicketID. Edited properties are stored as receipt
     * attributes in XML.
     */
    private void m_jSettlePayment1ActionPerformed(java.awt.event.ActionEvent evt) {

        // m_blTicketProperties is a global switch; while it is off the button does nothing.
        if (StringUtils.m_blTicketProperties && selTicketID > 0) {
            try {
                // The ticket is loaded fresh, so editing starts from its stored attributes.
                TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, selTicketID);

                JProductAttEdit attedit = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                // The editor changes the ticket's properties on the loaded object.
                attedit.editTicketAttributes("-1", ticket);
                attedit.setVisible(true);
                if (attedit.isOK()) {
                    try {
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        ticket.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                        // The whole property set replaces the stored receipt attributes.
                        dlReceipts.setReceiptAttributes(ticket.getId(), o);
                    } catch (IOException e) {

                    }
                }
            } catch (BasicException eData) {
                // A load failure shows the cannot-find-attributes message.
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindattributes"), eData).show(this);
            }
        }
    }

    /**
     * Releases every selected assigned and paid ticket, then reloads the unassigned and driver
     * views. Without a driver nothing happens.
     */
    private void m_jRemoveActionPerformed(java.awt.event.ActionEvent evt) {
        if(selectdriver!=null && selectdriver.getDriver()!=null){

            if (!selectedtickets.isEmpty()) {
                for (int i = 0; i < selectedtickets.size(); i++) {
                   // Each release writes to the database at once. markTicketUnassigned shows its
                   // own failures, so the loop goes on with the next ticket.
                   markTicketUnassigned(selectedtickets.get(i).getTicketId());
                }
            }
            if (!paidselectedtickets.isEmpty()) {
                for (int i = 0; i < paidselectedtickets.size(); i++) {
                   markTicketUnassigned(paidselectedtickets.get(i).getTicketId());
                }
            }
            // Both reloads run even when nothing was selected, and they also clear both
            // selections.
            loadData();
            loadDriverTickets(selectdriver.getDriver().getID());
        }
    }

    private void m_jRemoveAllActionPerformed(java.awt.event.ActionEvent evt) {
        if(selectdriver!=null && selectdriver.getDriver()!=null){

            // Asks the user to confirm before anything is released.
            int option = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to remove all tickets from selected driver?", AppLocal.getIntString("title.editor"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // showConfirmDialog returns YES_OPTION, which equals OK_OPTION (both 0). So Yes
            // proceeds, and No or closing the dialog does nothing.
            if (option == JOptionPane.OK_OPTION) {
                // Works on the lists as last loaded, so the radio-button scope at the last reload
                // decides which tickets are released.
                for (int i = 0; i < assignedtickets.size(); i++) {
                    // Releases every assigned and paid ticket in the lists, not only the selected
                    // ones.
                    markTicketUnassigned(assignedtickets.get(i).getTicketId());
                }
                for (int i = 0; i < paidtickets.size(); i++) {
                    markTicketUnassigned(paidtickets.get(i).getTicketId());
                }
                // Same reload order as a single release.
                loadData();
                loadDriverTickets(selectdriver.getDriver().getID());
            }

        }
    }

    /**
     * Prints one driver diary for assigned tickets and another for paid tickets, each with its own
     * total; for example, assigned tickets of 10.00 and 5.00 print 15.00. An empty list prints
     * nothing for that group.
     */
    private void btnPrintActionPerformed(java.awt.event.ActionEvent evt) {
        if(selectdriver!=null && selectdriver.getDriver()!=null){
            // One running total, used for the assigned group and reset before the paid group.
            Double total = 0.00;
            if(assignedtickets!=null && assignedtickets.size()>0){
                for (int i = 0; i < assignedtickets.size(); i++) {
                    total = total + assignedtickets.get(i).getAmount();
                }
                // Both groups use the same Printer.DriverDiary template; only the list and the
                // total differ.
                printDriverDiary("Printer.DriverDiary", assignedtickets, selectdriver.getDriver(), total);
            }
            total = 0.00;
            if(paidtickets!=null && paidtickets.size()>0){
                for (int i = 0; i < paidtickets.size(); i++) {
                    total = total + paidtickets.get(i).getAmount();
                }
                printDriverDiary("Printer.DriverDiary", paidtickets, selectdriver.getDriver(), total);
            }
        }else{
            // Without a driver a message is shown and nothing prints.
            new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(this);
        }
    }

    /**
     * Opens the order history of the last clicked ticket. Any failure is shown in a message.
     */
    private void jBtnLastOrderActionPerformed(java.awt.event.ActionEvent evt) {
        // Nothing happens until a ticket button has been clicked since the last reload.
        if(selTicketID>0){
           try {
                TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, selTicketID);
                // The order history dialog previews through the Printer.TicketPreview template.
                JOrderHistory dlg = JOrderHistory.getOrderHistory(this, m_App, m_dlSystem,ticket,"Printer.TicketPreview");
                dlg.setVisible(true);
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                // Any exception, runtime ones included, is caught and shown.
                new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotloadticket"), ex).show(this);
            }
        }
    }

    /**
     * Cancelling clears the driver, both driver panels and their lists. Pressing OK with no driver
     * chosen leaves selectdriver set with a null driver, which every action check treats as no
     * driver.
     */
    private void btnSelectDriverActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Drivers are read from the database on every press.
            List<DriverInfo> drivers = dlReceipts.getDrivers();
            // selectdriver is replaced at once by the new dialog, before the user chooses.
            selectdriver = SelectDriver.getSelectDriver(this, m_App, drivers, m_dlSystem, null);
            selectdriver.setVisible(true);
            if (selectdriver.isOK()) {
                if (selectdriver.getDriver() != null) {
                    // The button caption becomes the chosen driver's name.
                    btnSelectDriver.setText(selectdriver.getDriver().getName());
                    loadDriverTickets(selectdriver.getDriver().getID());
                }
            } else {
                selectdriver = null;
                btnSelectDriver.setText(AppLocal.getIntString("form.selectdrivertitle"));
                // The driver tabs are removed without reloading the unassigned list.
                m_jPanelTicketAssigned.removeAll();
                m_jPanelTicketAssigned.repaint();
                assignedtickets = new ArrayList<>();
                m_jPanelTicketPaid.removeAll();
                m_jPanelTicketPaid.repaint();
                paidtickets = new ArrayList<>();
                // Totals recompute with the emptied driver lists.
                updateTotals();
            }
        } catch (Exception ex) {
            // A failure to read drivers or to show the dialog is shown in a message.
            new MessageInf(ex).show(this);
        }
    }
    /**
     * A missing template shows the cannot-print message. The total is passed already formatted as
     * currency text.
     */
    private void printDriverDiary(String resourceName, List<UnPaidTicketInfo> lstToSync, DriverInfo driver, Double total) {
        // The template is looked up by name on each print.
        String sresourceName = m_dlSystem.getResourceAsXML(resourceName);
        if (sresourceName == null) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                // The ticket list goes to the template unchanged, as "diary".
                script.put("diary", lstToSync);
                script.put("driver", driver);
                script.put("total", Formats.CURRENCY.formatValue(total));
                // Prints through the same parser as printTicket.
                m_TTP.printTicket(script.eval(sresourceName).toString());
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }
    /**
     * Looks up the typed number in unassigned, then assigned, then paid tickets. The first list
     * that holds it decides the action, the same as clicking its button. Unlike a click, it leaves
     * selTicketID unchanged. A driver must be selected first.
     */
    private void readTicket(int ticket, int repeat) {

        // Once a match is found, the later lists are not searched.
        Boolean found = false;
        if(selectdriver!=null && selectdriver.getDriver()!=null){

            // A typed number of an unassigned ticket assigns it to the driver and reloads both
            // views.
            for (int j = 0; j < unassignedtickets.size(); j++) { if (unassignedtickets.get(j).getTicketId() == ticket) { found = true; addTicketToAssigned(unassignedtickets.get(j));loadData();loadDriverTickets(selectdriver.getDriver().getID()); } }
            // A typed assigned ticket toggles its selection, as a click does.
            if(!found){for (int j = 0; j < assignedtickets.size(); j++) { if (assignedtickets.get(j).getTicketId() == ticket) { found = true; addTicketToSelected(assignedtickets.get(j)); } } }
            if(!found){
                // A typed paid ticket toggles its paid selection.
                for (int j = 0; j < paidtickets.size(); j++) { if (paidtickets.get(j).getTicketId() == ticket) { found = true; addTicketToPaidSelected(paidtickets.get(j)); } }
            }

            if (!found) {
                // Shown when the number is in none of the three loaded lists.
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), null).show(this);
            }

        }else{
            new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(this);
        }

        // The editor is cleared after every lookup, whether or not the ticket was found.
        m_jTicketEditor.reset();
        m_jTicketEditor.activate();
    }
    /**
     * Every label is set to zero first, so a null or empty list shows zero instead of a stale
     * figure.
     */
    private void updateTotals() {
        m_jUnassigned.setText(Formats.CURRENCY.formatValue(0.00));
        m_jAssigned.setText(Formats.CURRENCY.formatValue(0.00));
        m_jPaid.setText(Formats.CURRENCY.formatValue(0.00));
        m_jPaidCard.setText(Formats.CURRENCY.formatValue(0.00));
        m_jPaidCash.setText(Formats.CURRENCY.formatValue(0.00));
        if (unassignedtickets != null && unassignedtickets.size() > 0) {
            // Example: unassigned tickets of 10.00 and 5.50 show 15.50.
            Double total = 0.00;
            for (int i = 0; i < unassignedtickets.size(); i++) {
                total = total + unassignedtickets.get(i).getAmount();
            }
            m_jUnassigned.setText(Formats.CURRENCY.formatValue(total));
        }
        if (assignedtickets != null && assignedtickets.size() > 0) {
            Double total = 0.00;
            for (int i = 0; i < assignedtickets.size(); i++) {
                total = total + assignedtickets.get(i).getAmount();
            }
            m_jAssigned.setText(Formats.CURRENCY.formatValue(total));
        }
        // The paid total sums ticket amounts. The cash and card figures sum only payment entries
        // of type "cash" and "magcard". Example: a 15.00 ticket paid 8.00 cash, 4.00 magcard and
        // 3.00 of another type gives paid 15.00, cash 8.00 and card 4.00.
        if (paidtickets != null && paidtickets.size() > 0) {
            Double total = 0.00;
            Double cash_total = 0.00;
            Double magcard_total = 0.00;
            for (int i = 0; i < paidtickets.size(); i++) {
                total = total + paidtickets.get(i).getAmount();
                try {
                    // Unparseable payment detail is logged. The ticket still counts in the paid
                    // total, and entries read before the failure stay counted.
                    JSONObject mainObj = new JSONObject(paidtickets.get(i).getPayment());
                    // getJSONArray, getDouble and getString throw JSONException on an absent key,
                    // which lands in the catch below.
                    JSONArray arr = mainObj.getJSONArray("payments");
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject obj = arr.getJSONObject(j);
                        Double amount = obj.getDouble("amount");
                        String name = obj.getString("type");
                        // Type names compare exactly and case-sensitively.
                        if(name.equals("cash")){
                            cash_total = cash_total+amount;
                        }else if(name.equals("magcard")){
                            magcard_total = magcard_total +amount;
                        }
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(JPanelDeliveryTracking.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // All three paid labels are set only when there is at least one paid ticket; otherwise
            // they keep the zeros set above.
            m_jPaid.setText(Formats.CURRENCY.formatValue(total));
            m_jPaidCash.setText(Formats.CURRENCY.formatValue(cash_total));
            m_jPaidCard.setText(Formats.CURRENCY.formatValue(magcard_total));
        }
    }

    /**
     * One listener per ticket button. The action depends on which list currently holds the ticket:
     * an unassigned ticket is assigned to the driver, while an assigned or paid ticket has its
     * selection toggled.
     */
    private class TicketButtonListener implements ActionListener {

        /**
         * The ticket this button was built for, an element of the list that was current when the
         * button was made.
         */
        private UnPaidTicketInfo ticket;

        public TicketButtonListener(UnPaidTicketInfo ticket) {
            this.ticket = ticket;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The source is the clicked button itself.
            JButton b = (JButton) e.getSource();
            // Recorded even when no driver is selected, because the properties and order-history
            // buttons act on this ticket.
            selTicketID = ticket.getTicketId();
            // contains compares by identity, so the branch depends on which current list holds
            // this exact object.
            if (unassignedtickets.contains(ticket)) {
                if(selectdriver!=null && selectdriver.getDriver()!=null) {
                    addTicketToAssigned(ticket);
                    // Hidden at once for feedback; loadData then rebuilds the panel anyway.
                    b.setVisible(false);
                    // loadData empties the driver lists, so loadDriverTickets must follow to show
                    // the new assignment.
                    loadData();
                    loadDriverTickets(selectdriver.getDriver().getID());
                }else{
                     new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking.this);
                }
            } else if (assignedtickets.contains(ticket)) {
                if(selectdriver!=null && selectdriver.getDriver()!=null) {
                    // Toggles the selection and recolours the button orange or back.
                    addTicketToSelected(ticket);
                } else {
                    new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking.this);
                }
            } else if (paidtickets.contains(ticket)) {
                 if(selectdriver!=null && selectdriver.getDriver()!=null) {
                    addTicketToPaidSelected(ticket);
                }else{
                     new MessageInf(-67108864, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking.this);
                }
            }
            // Every click clears the editor.
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();
        }
    }
    
    /**
     * Returns null when no event is configured for eventKey, the script's result when it runs, or
     * the shown MessageInf when it fails. markTicketAssigned ignores the result.
     */
    private Object executeTicketButtonEvent(TicketInfo ticket, String eventKey, DriverInfo driver) {
        // Looks up the resource name configured for the event in Ticket.Buttons.
        String eventResource = getTicketButtonEventResource(eventKey);
        if (eventResource == null) {
            return null;
        } else {
            // The code attribute names a further resource that holds the script text.
            String orderEvent = m_dlSystem.getResourceAsXML(eventResource);
            try {
                // Event scripts run in BeanShell, while the print templates run in Velocity.
                ScriptEngine orderEventScript = ScriptFactory.getScriptEngine("beanshell");
                orderEventScript.put("ticket", ticket);
                orderEventScript.put("driver", driver);
                // The logged-in user is also visible to the script.
                orderEventScript.put("user", m_App.getAppUserView().getUser());
                // Scripts reach the sync helpers through "sales", which is bound to the same
                // ticket and driver.
                orderEventScript.put("sales", new ScriptObject(ticket, driver));
                // The script's result is returned unchanged.
                return orderEventScript.eval(orderEvent);
            } catch (ScriptException e) {
                MessageInf message = new MessageInf(-33554432, AppLocal.getIntString("message.cannotexecute"), e);
                message.show(this);
                return message;
            }
        }
    }
    /**
     * Returns null for a null key or a null Ticket.Buttons text.
     */
    private String getTicketButtonEventResource(String eventKey) {
        if (ticketbuttons == null || eventKey == null) {
            return null;
        }

        // Matches an event tag whose key attribute equals eventKey exactly and captures its code
        // attribute. The key must come before code in the tag. Pattern.quote keeps the dots in
        // keys such as "ticket.orderassigned" literal. Example: <event key="ticket.orderassigned"
        // code="Event.Assigned"/> yields "Event.Assigned".
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("<\\s*event\\b[^>]*\\bkey\\s*=\\s*\"" + java.util.regex.Pattern.quote(eventKey) + "\"[^>]*\\bcode\\s*=\\s*\"([^\"]*)\"")
                .matcher(ticketbuttons);

        // Only the first matching tag counts. With no match the result is null, and then no script
        // runs.
        return matcher.find() ? matcher.group(1) : null;
    }
    /**
     * Script-side helper exposed as "sales". Only this panel can build it, through the private
     * constructor.
     */
    public class ScriptObject {

        /**
         * Set when the event runs; both helpers act on this ticket and driver.
         */
        private TicketInfo ticket;
        private DriverInfo driver;

        private ScriptObject(TicketInfo ticket, DriverInfo driver) {
            this.ticket = ticket;
            this.driver = driver;
        }

        public void syncDeliveryPartnerOrderAssigned() {
            try {
                // A new connector built from the application properties on each call.
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                connector.syncDriverAssigned(ticket, driver);
            } catch (Exception e) {
                // A failed sync is only printed, so the driver assignment already stored stays in
                // place.
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        /**
         * Makes the same call as syncDeliveryPartnerOrderAssigned, under a separate name scripts
         * can use.
         */
        public void syncDeliveryPartnerOrderReadyThenAssigned() {
            syncDeliveryPartnerOrderAssigned();
        }
    }
    /**
     * selectdriver must be non-null; with no driver inside it, nothing happens.
     */
    private void addTicketToAssigned(UnPaidTicketInfo ticket) {
        // The driver ID written is the one in selectdriver at the time of the call.
        if(selectdriver.getDriver()!=null){
            markTicketAssigned(ticket.getTicketId(), selectdriver.getDriver().getID());
        }
    }
    /**
     * selectdriver must be non-null; with no driver inside it, the payment detail is not stored.
     */
    private void addTicketToPaid(UnPaidTicketInfo ticket, String payment) {
        // Passes the JSON payment detail on unchanged.
        if(selectdriver.getDriver()!=null){
            markTicketPaid(ticket.getTicketId(), payment);
        }
    }
    /**
     * Toggles a ticket in or out of selectedtickets and recolours its button: orange when
     * selected, COLOR_BUTTON_SETTLEMENT when not. selectdriver must be non-null, because only
     * getDriver() is checked here.
     */
    private void addTicketToSelected(UnPaidTicketInfo ticket) {

        if(selectdriver.getDriver()!=null){
            // Walks tab, JScrollPane, JViewport, JFlowPanel by index. Any change to
            // JSettelmentTab's component layout breaks these casts.
            JFlowPanel ff = (JFlowPanel) ((JViewport) ((JScrollPane) jcurrAssignedTab.getComponent(0)).getComponent(0)).getComponent(0);
            if (selectedtickets.contains(ticket)) {
                // Removal is by identity, as UnPaidTicketInfo defines no equals.
                selectedtickets.remove(ticket);
                for (int j = 0; j < ff.getComponentCount(); j++) {
                    JButton btn = (JButton) ff.getComponent(j);
                    // The button is found by its tooltip text. The "<br>" after the id keeps
                    // ticket 12 from matching the button of ticket 123.
                    if (btn.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        // Every button whose tooltip matches is recoloured, not only the first.
                        btn.setBackground(LAFColors.COLOR_BUTTON_SETTLEMENT);
                    }
                }
            } else {
                selectedtickets.add(ticket);
                for (int j = 0; j < ff.getComponentCount(); j++) {
                    JButton btn = (JButton) ff.getComponent(j);
                    if (btn.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        btn.setBackground(Color.ORANGE);
                    }
                }
            }
        }

    }
    /**
     * The same toggle as addTicketToSelected, applied to paidselectedtickets and the paid tab.
     */
    private void addTicketToPaidSelected(UnPaidTicketInfo ticket) {

        if(selectdriver.getDriver()!=null){
            // Same component walk as addTicketToSelected, on the paid tab.
            JFlowPanel ff = (JFlowPanel) ((JViewport) ((JScrollPane) jcurrPaidTab.getComponent(0)).getComponent(0)).getComponent(0);
            if (paidselectedtickets.contains(ticket)) {
                paidselectedtickets.remove(ticket);
                 for (int j = 0; j < ff.getComponentCount(); j++) {
                    JButton btn = (JButton) ff.getComponent(j);
                    if (btn.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        btn.setBackground(LAFColors.COLOR_BUTTON_SETTLEMENT);
                    }
                }
            } else {
                // A newly selected paid ticket turns orange, the same as in the assigned tab.
                paidselectedtickets.add(ticket);
                for (int j = 0; j < ff.getComponentCount(); j++) {
                    JButton btn = (JButton) ff.getComponent(j);
                    if (btn.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        btn.setBackground(Color.ORANGE);
                    }
                }
            }
        }

    }
}

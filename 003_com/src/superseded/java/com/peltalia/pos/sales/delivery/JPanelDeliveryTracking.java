/*
 * Runs a Swing settlement screen for delivery orders that moves tickets between drivers and
 * records how they were paid. The top area lists unassigned delivery tickets for the chosen
 * cash-sequence filter. Once a driver is picked, the lower area lists that driver's assigned and
 * paid tickets. Clicking an unassigned ticket, or typing its number, assigns it to the driver,
 * saves the change and runs an event script found in the "Ticket.Buttons" resource; clicking an
 * assigned or paid ticket toggles a selection that the remove and payment actions read. All
 * handlers share the ticket lists, the selection lists, driverSelector and selectedTicketId, and
 * every reload replaces the lists, clears the selections and ends in refreshTotals. init must run
 * before activate or any handler, because they all use appView and the data logic objects it fills
 * in.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own bean (getBean returns this) and as a view whose component is this panel; the
 * host app calls init once and then activate each time the view is shown.
 */
public class JPanelDeliveryTracking extends JPanel implements BeanFactoryApp, JPanelView {

    /**
     * Data access objects looked up in init from the app's bean registry by class-name strings;
     * they stay null until init runs, so no handler can work before then.
     */
    private DataLogicSales salesLogic = null;
    private DataLogicSystem systemLogic = null;
    protected DataLogicCustomers dlCustomers = null;
    private DataLogicReceipts receiptsLogic = null;
    /**
     * Created in init; printTicket resets its printer "1" before each preview print, while the
     * text itself is sent through ticketParser.
     */
    private DeviceTicket deviceTicket;
    /**
     * Built in init over the app's own device ticket; both printTicket and printDriverDiary print
     * through it.
     */
    private TicketParser ticketParser;
    private TicketParser ticketParserAlt;
    private AppView appView;
    protected com.peltalia.pos.sales.JPanelButtons m_jbtnconfig;
    /**
     * The "Ticket.Buttons" resource with its XML comments removed, or an empty string when the
     * resource is missing; findEventCode searches it for event elements.
     */
    private String buttonsXml;
    /**
     * Id of the last ticket button clicked; 0 means none. The properties and order-history buttons
     * act on it, and both reload methods set it back to 0, so any reload clears it.
     */
    private Integer selectedTicketId = 0;
    private ThumbNailBuilder thumbNailBuilder;
    /**
     * These three lists back the three button areas. The reload methods assign new lists instead
     * of clearing these, and TicketButtonListener decides what a click means by checking which
     * list contains its ticket.
     */
    List<UnPaidTicketInfo> unassignedTickets = new ArrayList<UnPaidTicketInfo>();
    List<UnPaidTicketInfo> assignedTickets = new ArrayList<UnPaidTicketInfo>();
    List<UnPaidTicketInfo> paidTickets = new ArrayList<UnPaidTicketInfo>();
    /**
     * Tickets the user has toggled in the assigned and paid areas, in click order. Remove acts on
     * both lists, while edit-payment uses the assigned one only; every reload empties both.
     */
    List<UnPaidTicketInfo> selectedAssignedTickets = new ArrayList<UnPaidTicketInfo>();
    List<UnPaidTicketInfo> selectedPaidTickets = new ArrayList<UnPaidTicketInfo>();
    /**
     * The last driver dialog that was confirmed; null, or a dialog whose getDriver is null, means
     * no driver is chosen, and most actions then show a warning or do nothing.
     */
    SelectDriver driverSelector;
    /**
     * Button tabs rebuilt on each reload; assignedTab and paidTab exist only after
     * loadDriverTickets has run, which the selection toggles rely on.
     */
    private JSettelmentTab unassignedTab;
    private JSettelmentTab assignedTab;
    private JSettelmentTab paidTab;

    /**
     * Creates new form JPanelDeliveryTracking
     */
    public JPanelDeliveryTracking() {
        // initComponents must run first because it creates ticketIdEditor and editorKeys; linking
        // them lets the on-screen keypad type into the ticket number field.
        initComponents();
        ticketIdEditor.addEditorKeys(editorKeys);
    }

    @Override
    public void init(AppView app) {
        // Must run before activate: every later call reads appView, and the data logic objects are
        // fetched here.
        appView = app;
        salesLogic = (DataLogicSales) appView.getBean("com.peltalia.pos.forms.DataLogicSales");
        receiptsLogic = (DataLogicReceipts) appView.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        systemLogic = (DataLogicSystem) appView.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) appView.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        // The buttons resource is read once per init, so later edits to it are not seen until init
        // runs again.
        buttonsXml = systemLogic.getResourceAsXML("Ticket.Buttons");
        // Stripping comments keeps findEventCode from matching a commented-out event element; (?s)
        // lets a comment span lines, and the lazy .*? stops each match at the first closing
        // marker, so text between two comments survives.
        buttonsXml = (buttonsXml == null) ? "" : buttonsXml.replaceAll("(?s)<!--.*?-->", "");

        deviceTicket = new DeviceTicket();
        // The parser is bound to the app's device ticket, not to the local deviceTicket made on
        // the line above.
        ticketParser = new TicketParser(appView.getDeviceTicket(), systemLogic, false);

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
        // Title text comes from the localized "Menu.Settlement" key.
        return AppLocal.getIntString("Menu.Settlement");
    }

    @Override
    public boolean deactivate() {
        // Returning true lets the app leave this view at any time; no state is saved on the way
        // out.
        return true;
    }

    /**
     * Returns true while the active cash sequence has no end date, meaning it is still open.
     * Otherwise it shows a warning and returns false, and the payment flow stops before any ticket
     * is settled.
     */
    private boolean isCashSequenceOpen() {
        if (appView.getActiveCashDateEnd() == null) {
            return true;
        }
        MessageInf msg = new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cashsequenceclosed"));
        msg.show(this);
        return false;
    }

    @Override
    public void activate() {
        // Each activation starts from a clean state: empty number field, no driver, fresh
        // unassigned list and lists for the driver areas emptied by reloadTickets.
        ticketIdEditor.reset();
        ticketIdEditor.activate();

        driverSelector = null;
        driverButton.setText(AppLocal.getIntString("form.selectdrivertitle"));
        reloadTickets();
        // The edit-payment button is shown only to users holding the "settlement.SettlePayment"
        // permission; the other buttons are not gated here.
        editPaymentButton.setVisible(appView.getAppUserView().getUser().hasPermission("settlement.SettlePayment"));

        // Grouping the three filter radios makes them exclusive, so reloadTickets and
        // loadDriverTickets see exactly one selected in their if-else chains.
        ButtonGroup bgroup = new ButtonGroup();
        bgroup.add(currentSequenceRadio);
        bgroup.add(allSequenceRadio);
        bgroup.add(previousSequenceRadio);
    }

    /**
     * Rebuilds the unassigned area and empties both driver areas and every list and selection.
     * Callers that still have a driver must call loadDriverTickets afterwards, which is why assign
     * and remove actions call the two in that order.
     */
    private void reloadTickets() {
        try {
            thumbNailBuilder = new ThumbNailBuilder(170, 70, "com/peltalia/images/settlement.png");
            // Emptying the driver containers here means a plain reload leaves the driver areas
            // blank until a driver is loaded again.
            unassignedPanel.removeAll();
            unassignedPanel.repaint();
            assignedContainer.removeAll();
            assignedContainer.repaint();
            paidContainer.removeAll();
            paidContainer.repaint();
            unassignedTab = new JSettelmentTab();
            unassignedTab.applyComponentOrientation(getComponentOrientation());
            unassignedPanel.add(unassignedTab, BorderLayout.CENTER);
            // New list objects replace the old ones, so a listener built before the reload holds a
            // ticket that no longer appears in these lists.
            unassignedTickets = new ArrayList<UnPaidTicketInfo>();
            assignedTickets = new ArrayList<UnPaidTicketInfo>();
            paidTickets = new ArrayList<UnPaidTicketInfo>();
            selectedAssignedTickets = new ArrayList<UnPaidTicketInfo>();
            selectedPaidTickets = new ArrayList<UnPaidTicketInfo>();
            selectedTicketId = 0;

            // The radios choose the first argument of the query: the active cash index for the
            // current sequence, "30" for the previous one, and null for all sequences.
            if (currentSequenceRadio.isSelected()) {
                unassignedTickets = receiptsLogic.getUnassignedDeliveryTicketList(appView.getActiveCashIndex());
            } else if (previousSequenceRadio.isSelected()) {
                unassignedTickets = receiptsLogic.getUnassignedDeliveryTicketList("30");
            } else {
                unassignedTickets = receiptsLogic.getUnassignedDeliveryTicketList(null);
            }
            if (!unassignedTickets.isEmpty()) {
                for (int i = 0; i < unassignedTickets.size(); i++) {
                    // Each ticket's name is used both as the button text and as its tooltip; the
                    // selection toggles later find a button by searching that tooltip for the
                    // ticket id.
                    unassignedTab.addButton(unassignedTickets.get(i).getName(), new TicketButtonListener(unassignedTickets.get(i)), unassignedTickets.get(i).getName(), null);
                }

                unassignedPanel.add(unassignedTab);
                unassignedPanel.revalidate();

                // Focus goes back to the number field so the next ticket number can be typed
                // straight away.
                ticketIdEditor.reset();
                ticketIdEditor.activate();
            }

        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
        // If the query fails, the lists stay the empty ones created above. The panel then shows no
        // tickets and zero totals, and the error is shown in a message.
        refreshTotals();
    }

    /**
     * Rebuilds the assigned and paid areas for one driver id, using the same sequence filter as
     * reloadTickets. The unassigned list is left as it is, so refreshTotals at the end recomputes
     * every total, including the unassigned one.
     */
    private void loadDriverTickets(String driverId) {
        try {
            thumbNailBuilder = new ThumbNailBuilder(170, 70, "com/peltalia/images/settlement.png");
            assignedContainer.removeAll();
            paidContainer.removeAll();
            assignedTab = new JSettelmentTab();
            paidTab = new JSettelmentTab();
            assignedTab.applyComponentOrientation(getComponentOrientation());
            assignedContainer.add(assignedTab, BorderLayout.CENTER);
            paidTab.applyComponentOrientation(getComponentOrientation());
            paidContainer.add(paidTab, BorderLayout.CENTER);
            // Both selection lists are emptied, so a selection never survives a driver reload.
            assignedTickets = new ArrayList<UnPaidTicketInfo>();
            paidTickets = new ArrayList<UnPaidTicketInfo>();
            selectedAssignedTickets = new ArrayList<UnPaidTicketInfo>();
            selectedPaidTickets = new ArrayList<UnPaidTicketInfo>();
            selectedTicketId = 0;
            // The third argument is passed as null for both queries under every filter.
            if (currentSequenceRadio.isSelected()) {
                assignedTickets = receiptsLogic.getAssignedDeliveryTicketListByDriver(appView.getActiveCashIndex(), driverId, null);
                paidTickets = receiptsLogic.getPaidDeliveryTicketListByDriver(appView.getActiveCashIndex(), driverId, null);
            } else if (previousSequenceRadio.isSelected()) {
                assignedTickets = receiptsLogic.getAssignedDeliveryTicketListByDriver("30", driverId, null);
                paidTickets = receiptsLogic.getPaidDeliveryTicketListByDriver("30", driverId, null);
            } else {
                assignedTickets = receiptsLogic.getAssignedDeliveryTicketListByDriver(null, driverId, null);
                paidTickets = receiptsLogic.getPaidDeliveryTicketListByDriver(null, driverId, null);
            }
            if (!assignedTickets.isEmpty()) {
                for (int i = 0; i < assignedTickets.size(); i++) {
                    assignedTab.addButton(assignedTickets.get(i).getName(), new TicketButtonListener(assignedTickets.get(i)), assignedTickets.get(i).getName(), null);
                }

            }
            if (!paidTickets.isEmpty()) {
                for (int i = 0; i < paidTickets.size(); i++) {
                    paidTab.addButton(paidTickets.get(i).getName(), new TicketButtonListener(paidTickets.get(i)), paidTickets.get(i).getName(), null);
                }

            }
            // The tabs are added even when empty, so the toggles can always reach assignedTab and
            // paidTab after this method has run.
            assignedContainer.add(assignedTab);
            assignedContainer.revalidate();
            paidContainer.add(paidTab);
            paidContainer.revalidate();
            ticketIdEditor.reset();
            ticketIdEditor.activate();

        } catch (BasicException e) {
            System.err.println(e.getMessage());
            new MessageInf(e).show(this);
        }
        // Runs also after a failed query, when the lists hold the empty ones made above, so totals
        // show zero rather than stale values.
        refreshTotals();
    }

    /**
     * Fills the "Printer.TicketPreview" template through Velocity with the business profile and
     * the ticket, then prints the result; with a null ticket only the reset happens. Template and
     * printer errors are both shown as a cannot-print message.
     */
    private void printTicket(TicketInfo ticket) {
        // We select the nearest ticket printer
        deviceTicket.getDevicePrinter("1").reset();

        if (ticket != null) {
            try {

                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("business", BusinessProfile.current(systemLogic));
                script.put("ticket", ticket);
                ticketParser.printTicket(script.eval(systemLogic.getResourceAsXML("Printer.TicketPreview")).toString());             

            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException ex) {
                new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotprintticket"), ex).show(this);
            }
        }
    }

    /**
     * One listener per ticket button. It keeps the ticket it was built for and, on a click, works
     * out which area that ticket is in from which list contains it.
     */
    private class TicketButtonListener implements ActionListener {

        private UnPaidTicketInfo ticketInfo;

        public TicketButtonListener(UnPaidTicketInfo ti) {
            this.ticketInfo = ti;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because this listener is only attached through addButton in the
            // reload methods.
            JButton b = (JButton) e.getSource();
            // Set before any check, so even a click rejected for lack of a driver makes this
            // ticket the target of the properties and history buttons.
            selectedTicketId = ticketInfo.getTicketId();

            // contains uses UnPaidTicketInfo equality, and the checks run unassigned, then
            // assigned, then paid, so a ticket found in an earlier list is never handled by a
            // later branch.
            if (unassignedTickets.contains(ticketInfo)) {
                if (driverSelector != null && driverSelector.getDriver() != null) {
                    assignTicket(ticketInfo);
                    // Hiding the button gives instant feedback; the reloads below rebuild every
                    // area anyway, and they also reset selectedTicketId to 0.
                    b.setVisible(false);
                    reloadTickets();
                    loadDriverTickets(driverSelector.getDriver().getID());
                } else {
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking.this);
                }
            } else if (assignedTickets.contains(ticketInfo)) {
                if (driverSelector != null && driverSelector.getDriver() != null) {
                    toggleAssignedSelection(ticketInfo);
                } else {
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking.this);
                }
            } else if (paidTickets.contains(ticketInfo)) {
                if (driverSelector != null && driverSelector.getDriver() != null) {
                    togglePaidSelection(ticketInfo);
                } else {
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("Please select a driver."), null).show(JPanelDeliveryTracking.this);
                }
            }
            // Runs after every branch so the number field is cleared and focused even when a
            // warning was shown.
            ticketIdEditor.reset();
            ticketIdEditor.activate();
        }
    }

    /**
     * Assigns one ticket to driverId: loads it, sets the driver on its delivery order, updates the
     * call status, stores the driver's name in the ticket's properties and saves them, then runs
     * the "ticket.orderassigned" event script. Ids of zero or below do nothing. It reads
     * driverSelector directly, so a driver must already be chosen.
     */
    private void assignDriver(Integer ticketId, String driverId) {
        if (ticketId > 0) {
            try {
                TicketInfo ticketInfo = salesLogic.loadTicket(0, ticketId);
                if (ticketInfo != null) {
                    try {
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        // The delivery order and the call are located through the ticket's
                        // "DeliveryOrder" and "Call" properties; the call status is set to 3.
                        receiptsLogic.updateDeliveryDriver(driverId, ticketInfo.getProperty("DeliveryOrder"));
                        receiptsLogic.updateCallStatus(3, ticketInfo.getProperty("Call"));
                        // The stored name comes from the current dialog's driver, not from the
                        // driverId argument, so both must refer to the same driver.
                        ticketInfo.setProperty("Driver", driverSelector.getDriver().getName());
                        // The ticket's full property set is written as UTF-8 XML and saved as its
                        // receipt attributes, which is how the Driver entry persists.
                        ticketInfo.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                        receiptsLogic.setReceiptAttributes(ticketInfo.getId(), o);
                        // The event script runs only after all the saves above succeed, so it sees
                        // the ticket with its Driver property already set.
                        executeEventScript(ticketInfo, "ticket.orderassigned", driverSelector.getDriver());
                    } catch (IOException ex) {
                    }
                }
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }

        }
    }

    /**
     * Reverses an assignment in this order: ticket status 0, driver and stored payment cleared on
     * the delivery order, Driver property removed and properties saved. Any failure is shown in
     * a message, and steps already done stay applied. Because the payment is cleared, a removed paid
     * ticket no longer counts toward the cash or card totals.
     */
    private void unassignTicket(Integer ticketId) {
        // Ids of zero or below are ignored with no message; the callers pass ids taken from the
        // listed tickets.
        if (ticketId > 0) {
            try {
                TicketInfo ticketInfo = salesLogic.loadTicket(0, ticketId);
                if (ticketInfo != null) {
                    try {
                        receiptsLogic.setTicketStatus(ticketInfo.getId(), 0);
                        receiptsLogic.updateDeliveryDriver(null, ticketInfo.getProperty("DeliveryOrder"));
                        receiptsLogic.updateDeliveryOrderPayment(null, ticketInfo.getProperty("DeliveryOrder"));
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        ticketInfo.getProperties().remove("Driver");
                        ticketInfo.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                        receiptsLogic.setReceiptAttributes(ticketInfo.getId(), o);
                    } catch (Exception ex) {
                        System.err.println(ex.getMessage());
                        new MessageInf(ex).show(this);
                    }
                }
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }

        }
    }
    
    /**
     * Stores the payment string on the ticket's delivery order, found through the "DeliveryOrder"
     * property. Ids of zero or below, and tickets that do not load, leave everything unchanged;
     * load errors are shown in a message.
     */
    private void updateDeliveryPayment(Integer ticketId, String pmnt) {
        if (ticketId > 0) {
            try {
                TicketInfo ticketInfo = salesLogic.loadTicket(0, ticketId);
                if (ticketInfo != null) {
                    receiptsLogic.updateDeliveryOrderPayment(pmnt, ticketInfo.getProperty("DeliveryOrder"));
                   
                }
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }

        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        filterGroup = new javax.swing.ButtonGroup();
        topPanel = new javax.swing.JPanel();
        filterButtonsPanel = new javax.swing.JPanel();
        reloadButton = new javax.swing.JButton();
        // The current-sequence radio starts selected, so the first reload uses the active cash
        // index.
        currentSequenceRadio = new javax.swing.JRadioButton();
        previousSequenceRadio = new javax.swing.JRadioButton();
        allSequenceRadio = new javax.swing.JRadioButton();
        filterPanel = new javax.swing.JPanel();
        eastPanel = new javax.swing.JPanel();
        keysPanel = new javax.swing.JPanel();
        editorKeys = new com.peltalia.editor.JEditorKeys();
        okPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        ticketIdEditor = new com.peltalia.editor.JEditorIntegerPositive();
        summaryPanel = new javax.swing.JPanel();
        summaryContainer = new javax.swing.JPanel();
        assignedTotalLabel = new javax.swing.JLabel();
        unassignedOrdersLabel = new javax.swing.JLabel();
        unassignedTotalLabel = new javax.swing.JLabel();
        assignedOrdersLabel = new javax.swing.JLabel();
        paidOrdersLabel = new javax.swing.JLabel();
        paidTotalLabel = new javax.swing.JLabel();
        cashLabel = new javax.swing.JLabel();
        cashTotalLabel = new javax.swing.JLabel();
        magcardLabel = new javax.swing.JLabel();
        magcardTotalLabel = new javax.swing.JLabel();
        centerPanel = new javax.swing.JPanel();
        // A vertical split whose first component sits on top: the unassigned area above, the
        // driver buttons and areas below. A resize weight of 0.5 shares extra height evenly.
        splitPane = new javax.swing.JSplitPane();
        leftPanel = new javax.swing.JPanel();
        unassignedPanel = new javax.swing.JPanel();
        rightPanel = new javax.swing.JPanel();
        buttonsWrapper = new javax.swing.JPanel();
        actionButtonsPanel = new javax.swing.JPanel();
        driverButton = new javax.swing.JButton();
        printButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        removeAllButton = new javax.swing.JButton();
        orderHistoryButton = new javax.swing.JButton();
        editPaymentButton = new javax.swing.JButton();
        propertiesButton = new javax.swing.JButton();
        ticketsPanel = new javax.swing.JPanel();
        assignedContainer = new javax.swing.JPanel();
        paidContainer = new javax.swing.JPanel();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

        topPanel.setLayout(new java.awt.BorderLayout());

        filterButtonsPanel.setBackground(LAFColors.COLOR_PANEL);
        filterButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        reloadButton.setBackground(LAFColors.COLOR_BUTTON);
        reloadButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        reloadButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/reload.png"))); // NOI18N
        reloadButton.setText(AppLocal.getIntString("button.reloadticket"));
        reloadButton.setFocusPainted(false);
        reloadButton.setFocusable(false);
        reloadButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        reloadButton.setRequestFocusEnabled(false);
        reloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onReloadClicked(evt);
            }
        });
        filterButtonsPanel.add(reloadButton);

        currentSequenceRadio.setBackground(LAFColors.COLOR_LABEL);
        currentSequenceRadio.setForeground(LAFColors.COLOR_LABEL);
        currentSequenceRadio.setSelected(true);
        currentSequenceRadio.setText(AppLocal.getIntString("radio.currentsequence"));
        currentSequenceRadio.setOpaque(false);
        filterButtonsPanel.add(currentSequenceRadio);

        previousSequenceRadio.setBackground(LAFColors.COLOR_LABEL);
        previousSequenceRadio.setForeground(LAFColors.COLOR_LABEL);
        previousSequenceRadio.setText(AppLocal.getIntString("radio.previoussequence"));
        previousSequenceRadio.setOpaque(false);
        filterButtonsPanel.add(previousSequenceRadio);

        allSequenceRadio.setBackground(LAFColors.COLOR_LABEL);
        allSequenceRadio.setForeground(LAFColors.COLOR_LABEL);
        allSequenceRadio.setText(AppLocal.getIntString("radio.allsequence"));
        allSequenceRadio.setOpaque(false);
        filterButtonsPanel.add(allSequenceRadio);

        topPanel.add(filterButtonsPanel, java.awt.BorderLayout.WEST);

        filterPanel.setBackground(LAFColors.COLOR_PANEL);
        filterPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        topPanel.add(filterPanel, java.awt.BorderLayout.CENTER);

        add(topPanel, java.awt.BorderLayout.NORTH);

        eastPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        eastPanel.setLayout(new java.awt.BorderLayout());

        keysPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        keysPanel.setLayout(new javax.swing.BoxLayout(keysPanel, javax.swing.BoxLayout.Y_AXIS));

        // Keypad presses and the OK button both call selectTicketById with the number in
        // ticketIdEditor.
        editorKeys.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEditorAction(evt);
            }
        });
        keysPanel.add(editorKeys);

        okPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        okPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        okPanel.setLayout(new java.awt.GridBagLayout());

        okButton.setBackground(LAFColors.COLOR_BUTTON);
        okButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        okButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        okButton.setFocusPainted(false);
        okButton.setFocusable(false);
        okButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        okButton.setRequestFocusEnabled(false);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOkAction(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        okPanel.add(okButton, gridBagConstraints);

        ticketIdEditor.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                onKeyTyped(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        okPanel.add(ticketIdEditor, gridBagConstraints1);

        keysPanel.add(okPanel);

        eastPanel.add(keysPanel, java.awt.BorderLayout.NORTH);

        summaryPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        summaryPanel.setLayout(new javax.swing.BoxLayout(summaryPanel, javax.swing.BoxLayout.LINE_AXIS));

        summaryContainer.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        summaryContainer.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 10));
        // The summary box has a fixed preferred size of 200 by 72; the five total labels inside it
        // are laid out by the GroupLayout below.
        summaryContainer.setPreferredSize(new java.awt.Dimension(200, 72));

        // The three order totals use white text on blue and a font 5 points larger than the
        // default; the cash and card totals further down are enlarged by 3.
        assignedTotalLabel.setBackground(new java.awt.Color(0, 57, 249));
        assignedTotalLabel.setFont(assignedTotalLabel.getFont().deriveFont(assignedTotalLabel.getFont().getSize()+5f));
        assignedTotalLabel.setForeground(new java.awt.Color(255, 255, 255));
        assignedTotalLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        assignedTotalLabel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        assignedTotalLabel.setOpaque(true);
        assignedTotalLabel.setPreferredSize(new java.awt.Dimension(125, 25));
        assignedTotalLabel.setRequestFocusEnabled(false);

        unassignedOrdersLabel.setBackground(LAFColors.COLOR_LABEL);
        unassignedOrdersLabel.setForeground(LAFColors.COLOR_LABEL);
                // These summary captions come straight from the "pos_messages" bundle, while the
                // rest of the panel reads its text through AppLocal.
                java.util.ResourceBundle localBundle = java.util.ResourceBundle.getBundle("pos_messages");
                unassignedOrdersLabel.setText(localBundle.getString("label.unassignedorders"));
                unassignedOrdersLabel.setInheritsPopupMenu(false);

                unassignedTotalLabel.setBackground(new java.awt.Color(0, 57, 249));
                unassignedTotalLabel.setFont(unassignedTotalLabel.getFont().deriveFont(unassignedTotalLabel.getFont().getSize()+5f));
                unassignedTotalLabel.setForeground(new java.awt.Color(255, 255, 255));
                unassignedTotalLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                unassignedTotalLabel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
                unassignedTotalLabel.setOpaque(true);
                unassignedTotalLabel.setPreferredSize(new java.awt.Dimension(125, 25));
                unassignedTotalLabel.setRequestFocusEnabled(false);

                assignedOrdersLabel.setBackground(LAFColors.COLOR_LABEL);
                assignedOrdersLabel.setForeground(LAFColors.COLOR_LABEL);
                assignedOrdersLabel.setText(localBundle.getString("label.assignedorders"));
                assignedOrdersLabel.setInheritsPopupMenu(false);

                paidOrdersLabel.setBackground(LAFColors.COLOR_LABEL);
                paidOrdersLabel.setForeground(LAFColors.COLOR_LABEL);
                paidOrdersLabel.setText(localBundle.getString("label.paidorders"));
                paidOrdersLabel.setInheritsPopupMenu(false);

                paidTotalLabel.setBackground(new java.awt.Color(0, 57, 249));
                paidTotalLabel.setFont(paidTotalLabel.getFont().deriveFont(paidTotalLabel.getFont().getSize()+5f));
                paidTotalLabel.setForeground(new java.awt.Color(255, 255, 255));
                paidTotalLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                paidTotalLabel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
                paidTotalLabel.setOpaque(true);
                paidTotalLabel.setPreferredSize(new java.awt.Dimension(125, 25));
                paidTotalLabel.setRequestFocusEnabled(false);

                cashLabel.setBackground(LAFColors.COLOR_LABEL);
                cashLabel.setForeground(LAFColors.COLOR_LABEL);
                cashLabel.setText(localBundle.getString("tab.cash"));
                cashLabel.setInheritsPopupMenu(false);

                cashTotalLabel.setBackground(new java.awt.Color(0, 57, 249));
                cashTotalLabel.setFont(cashTotalLabel.getFont().deriveFont(cashTotalLabel.getFont().getSize()+3f));
                cashTotalLabel.setForeground(new java.awt.Color(255, 255, 255));
                cashTotalLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                cashTotalLabel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
                cashTotalLabel.setOpaque(true);
                cashTotalLabel.setPreferredSize(new java.awt.Dimension(125, 25));
                cashTotalLabel.setRequestFocusEnabled(false);

                magcardLabel.setBackground(LAFColors.COLOR_LABEL);
                magcardLabel.setForeground(LAFColors.COLOR_LABEL);
                magcardLabel.setText(localBundle.getString("tab.magcard"));
                magcardLabel.setInheritsPopupMenu(false);

                magcardTotalLabel.setBackground(new java.awt.Color(0, 57, 249));
                magcardTotalLabel.setFont(magcardTotalLabel.getFont().deriveFont(magcardTotalLabel.getFont().getSize()+3f));
                magcardTotalLabel.setForeground(new java.awt.Color(255, 255, 255));
                magcardTotalLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
                magcardTotalLabel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.darkShadow")), javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
                magcardTotalLabel.setOpaque(true);
                magcardTotalLabel.setPreferredSize(new java.awt.Dimension(125, 25));
                magcardTotalLabel.setRequestFocusEnabled(false);

                // GroupLayout from the org.jdesktop.layout package places the three order captions
                // and totals in one aligned block, with the cash and card rows each as their own
                // caption-and-total pair beneath it.
                org.jdesktop.layout.GroupLayout summaryContainerLayout = new org.jdesktop.layout.GroupLayout(summaryContainer);
                summaryContainer.setLayout(summaryContainerLayout);
                summaryContainerLayout.setHorizontalGroup(
                    summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(summaryContainerLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(summaryContainerLayout.createSequentialGroup()
                                .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(unassignedOrdersLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, assignedOrdersLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, paidOrdersLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                                .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, paidTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, assignedTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, unassignedTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                            .add(summaryContainerLayout.createSequentialGroup()
                                .add(cashLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                                .add(cashTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(summaryContainerLayout.createSequentialGroup()
                                .add(magcardLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                                .add(magcardTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
                );
                summaryContainerLayout.setVerticalGroup(
                    summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(summaryContainerLayout.createSequentialGroup()
                        .add(5, 5, 5)
                        .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(unassignedTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(unassignedOrdersLabel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(assignedTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(assignedOrdersLabel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(paidTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(paidOrdersLabel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(cashTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(cashLabel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(summaryContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(magcardTotalLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(magcardLabel))
                        .addContainerGap())
                );

                summaryPanel.add(summaryContainer);

                eastPanel.add(summaryPanel, java.awt.BorderLayout.CENTER);

                add(eastPanel, java.awt.BorderLayout.EAST);

                centerPanel.setBackground(LAFColors.COLOR_PANEL);
                centerPanel.setLayout(new java.awt.BorderLayout());

                splitPane.setBackground(LAFColors.COLOR_PANEL);
                splitPane.setBorder(null);
                splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
                splitPane.setResizeWeight(0.5);

                leftPanel.setBackground(LAFColors.COLOR_PANEL);
                leftPanel.setLayout(new javax.swing.BoxLayout(leftPanel, javax.swing.BoxLayout.LINE_AXIS));

                unassignedPanel.setBackground(LAFColors.COLOR_PANEL);
                // Each ticket area gets an etched, titled border in 11-point Tahoma, using the
                // same localized caption keys as the summary labels.
                unassignedPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.unassignedorders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
                unassignedPanel.setFocusable(false);
                unassignedPanel.setLayout(new java.awt.BorderLayout());
                leftPanel.add(unassignedPanel);

                splitPane.setLeftComponent(leftPanel);

                rightPanel.setBackground(LAFColors.COLOR_PANEL);
                rightPanel.setLayout(new java.awt.BorderLayout());

                buttonsWrapper.setBackground(LAFColors.COLOR_PANEL);
                buttonsWrapper.setLayout(new javax.swing.BoxLayout(buttonsWrapper, javax.swing.BoxLayout.Y_AXIS));

                actionButtonsPanel.setBackground(LAFColors.COLOR_PANEL);
                actionButtonsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));

                driverButton.setBackground(LAFColors.COLOR_BUTTON);
                driverButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                driverButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/driversmall.png"))); // NOI18N
                driverButton.setText(AppLocal.getIntString("label.driver"));
                driverButton.setFocusPainted(false);
                driverButton.setFocusable(false);
                driverButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
                driverButton.setRequestFocusEnabled(false);
                // Opens the driver chooser; most other actions refuse to work until a driver has
                // been chosen here.
                driverButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        onDriverClicked(evt);
                    }
                });
                actionButtonsPanel.add(driverButton);

                printButton.setBackground(LAFColors.COLOR_BUTTON);
                printButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                printButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/printer.png"))); // NOI18N
                printButton.setText(AppLocal.getIntString("button.print"));
                printButton.setFocusPainted(false);
                printButton.setFocusable(false);
                printButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
                printButton.setRequestFocusEnabled(false);
                printButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        onPrintClicked(evt);
                    }
                });
                actionButtonsPanel.add(printButton);

                removeButton.setBackground(LAFColors.COLOR_BUTTON);
                removeButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                removeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/1uparrow.png"))); // NOI18N
                removeButton.setText(AppLocal.getIntString("button.deliveryremove"));
                removeButton.setToolTipText("Remove");
                removeButton.setFocusPainted(false);
                removeButton.setFocusable(false);
                removeButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
                removeButton.setRequestFocusEnabled(false);
                // Removes only the toggled tickets; removeAllButton removes every ticket of the
                // driver after a confirmation.
                removeButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        onRemoveClicked(evt);
                    }
                });
                actionButtonsPanel.add(removeButton);

                removeAllButton.setBackground(LAFColors.COLOR_BUTTON);
                removeAllButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                removeAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/2uparrow.png"))); // NOI18N
                removeAllButton.setText(AppLocal.getIntString("button.deliveryremoveall"));
                removeAllButton.setToolTipText("Remove All");
                removeAllButton.setFocusPainted(false);
                removeAllButton.setFocusable(false);
                removeAllButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
                removeAllButton.setRequestFocusEnabled(false);
                removeAllButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        onRemoveAllClicked(evt);
                    }
                });
                actionButtonsPanel.add(removeAllButton);

                orderHistoryButton.setBackground(LAFColors.COLOR_BUTTON);
                orderHistoryButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                orderHistoryButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png"))); // NOI18N
                orderHistoryButton.setToolTipText("Last Order (F4)");
                orderHistoryButton.setFocusPainted(false);
                orderHistoryButton.setFocusable(false);
                orderHistoryButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
                orderHistoryButton.setRequestFocusEnabled(false);
                orderHistoryButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        onOrderHistoryClicked(evt);
                    }
                });
                actionButtonsPanel.add(orderHistoryButton);

                editPaymentButton.setBackground(LAFColors.COLOR_BUTTON);
                editPaymentButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                editPaymentButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/greenled.png"))); // NOI18N
                editPaymentButton.setText(AppLocal.getIntString("button.editpayment"));
                editPaymentButton.setFocusPainted(false);
                editPaymentButton.setFocusable(false);
                editPaymentButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
                editPaymentButton.setRequestFocusEnabled(false);
                // Visibility of this button is set in activate from the user's permissions.
                editPaymentButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        onEditPaymentClicked(evt);
                    }
                });
                actionButtonsPanel.add(editPaymentButton);

                propertiesButton.setBackground(LAFColors.COLOR_BUTTON);
                propertiesButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                propertiesButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/properties16.png"))); // NOI18N
                propertiesButton.setText(AppLocal.getIntString("label.prodproperties"));
                propertiesButton.setFocusPainted(false);
                propertiesButton.setFocusable(false);
                propertiesButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
                propertiesButton.setRequestFocusEnabled(false);
                propertiesButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        onProductPropertiesClicked(evt);
                    }
                });
                actionButtonsPanel.add(propertiesButton);

                buttonsWrapper.add(actionButtonsPanel);

                rightPanel.add(buttonsWrapper, java.awt.BorderLayout.NORTH);

                ticketsPanel.setBackground(LAFColors.COLOR_PANEL);
                ticketsPanel.setLayout(new javax.swing.BoxLayout(ticketsPanel, javax.swing.BoxLayout.LINE_AXIS));

                // The assigned and paid areas sit side by side, since ticketsPanel lays them out
                // along the line axis.
                assignedContainer.setBackground(LAFColors.COLOR_PANEL);
                assignedContainer.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.assignedorders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
                assignedContainer.setFocusable(false);
                assignedContainer.setLayout(new java.awt.BorderLayout());
                ticketsPanel.add(assignedContainer);

                paidContainer.setBackground(LAFColors.COLOR_PANEL);
                paidContainer.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), AppLocal.getIntString("label.paidorders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
                paidContainer.setFocusable(false);
                paidContainer.setLayout(new java.awt.BorderLayout());
                ticketsPanel.add(paidContainer);

                rightPanel.add(ticketsPanel, java.awt.BorderLayout.CENTER);

                splitPane.setRightComponent(rightPanel);

                centerPanel.add(splitPane, java.awt.BorderLayout.CENTER);

                add(centerPanel, java.awt.BorderLayout.CENTER);
            }// </editor-fold>//GEN-END:initComponents

    /**
     * The only checked exception here can come from getValueInteger, since selectTicketById
     * declares none; on that failure the error is shown and the field is cleared and refocused.
     */
    private void onOkAction(ActionEvent evt) {//GEN-FIRST:event_onOkActionPerformed
        try {
            selectTicketById(ticketIdEditor.getValueInteger(), 0);
        } catch (BasicException ex) {
            MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotloadticket"), ex);
            msg.show(this);
            ticketIdEditor.reset();
            ticketIdEditor.activate();
        }
    }

    // GEN-LAST:event_onOkActionPerformed
    private void onEditorAction(ActionEvent evt) {//GEN-FIRST:event_onEditorAction
        // Does the same as onOkAction, so a keypad action and the OK button look up the typed
        // ticket number the same way.
        try {
            selectTicketById(ticketIdEditor.getValueInteger(), 0);
        } catch (BasicException ex) {
            MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotloadticket"), ex);
            msg.show(this);
            ticketIdEditor.reset();
            ticketIdEditor.activate();
        }
    }

    // GEN-LAST:event_onEditorAction
    private void onReloadClicked(ActionEvent evt) {//GEN-FIRST:event_onReloadClicked
        // Forgets the driver, and reloadTickets then empties the driver areas, so after a reload
        // only the unassigned area is filled.
        driverSelector = null;
        driverButton.setText(AppLocal.getIntString("form.selectdrivertitle"));
        reloadTickets();
    }

    // GEN-LAST:event_onReloadClicked
    private void onEditPaymentClicked(ActionEvent evt) {//GEN-FIRST:event_onEditPaymentClicked
        // Settles the selected assigned tickets through the receipt payment dialog. The dialog is
        // offered the sum of their amounts, each ticket is settled and its payments are stored as
        // JSON on its delivery order, and then the driver's lists are reloaded. Nothing happens
        // without a driver or without a selection.
        if (driverSelector != null && driverSelector.getDriver() != null && !selectedAssignedTickets.isEmpty()) {
            try {
                JPaymentSelect paymentDialog = JPaymentSelectReceipt.getDialog(this);		
                paymentDialog.init(appView);

                JPaymentSelect currentDialog = paymentDialog;

                // A user without "sales.Total" gets no message; the method returns after the
                // dialog has been built but before it is shown.
                if (!appView.getAppUserView().getUser().hasPermission("sales.Total")) {
                    return;
                }
                
                // Example: selected tickets of 10.00 and 25.00 give a total of 35.00, which is the
                // amount the dialog asks for.
                double total = 0.0;
                if(!selectedAssignedTickets.isEmpty()) {
                    for(int i = 0; i < selectedAssignedTickets.size(); i++){
                        total += selectedAssignedTickets.get(i).getAmount();
                    }
                }
                // The dialog starts with printing switched off; isPrintSelected below reports
                // whether the user turned it on.
                currentDialog.setTransactionID("DELIVERYORDER");
                currentDialog.setPrintSelected(false);

                // A closed cash sequence shows a warning and stops before the dialog opens; a
                // cancelled dialog also stops with nothing saved.
                if (isCashSequenceOpen()) {
                    if (currentDialog.showDialog(total, null, "receipt")) {
                        // Goes on when the dialog returned exactly one payment line or exactly one
                        // ticket is selected; several tickets paid with split methods are
                        // rejected, because a split could not be divided between tickets.
                        if(currentDialog.getSelectedPayments().size() == 1 || selectedAssignedTickets.size() == 1) {
                            for (int i = 0; i < selectedAssignedTickets.size(); i++){
                                TicketInfo ticket;
                                ticket = salesLogic.loadTicket(0, selectedAssignedTickets.get(i).getTicketId());
                                // A single ticket takes the dialog's payments exactly as entered,
                                // split methods included.
                                if(selectedAssignedTickets.size() == 1) {
                                    ticket.setPayments(currentDialog.getSelectedPayments());
                                    salesLogic.settlePayment(ticket);
                                } else {
                                    // With several tickets, one payment list is handed to each
                                    // ticket in turn, and its single entry's total is overwritten
                                    // with that ticket's total just before settling. Example: one
                                    // cash payment for tickets of 10.00 and 25.00 settles the
                                    // first with cash 10.00 and the second with cash 25.00.
                                    currentDialog.getSelectedPayments().get(0).setTotal(ticket.getTotal());
                                    ticket.setPayments(currentDialog.getSelectedPayments());
                                    salesLogic.settlePayment(ticket);
                                }
                                
                                // Builds {"payments":[{"type":name,"amount":total},...]} from the
                                // settled payments; refreshTotals reads the same shape to split
                                // paid totals into cash and card.
                                JSONArray paymentArray =  new JSONArray();
                                JSONObject paymentJson = new JSONObject();
                                
                                for (PaymentInfo payment : ticket.getPayments()) {
                                    JSONObject jp = new JSONObject();
                                    jp.put("type", payment.getName());
                                    jp.put("amount", payment.getTotal());
                                    paymentArray.put(jp);
                                }
                                paymentJson.put("payments", paymentArray);
                                // The JSON is stored for the listed ticket at index i, which is
                                // the same ticket just loaded and settled.
                                setTicketPayment(selectedAssignedTickets.get(i), paymentJson.toString());
                                if(currentDialog.isPrintSelected()) {
                                    printTicket(ticket); 
                                }

                            }
                            // Only the driver's lists are reloaded, so the unassigned area is left
                            // unchanged; this also empties the selection.
                            loadDriverTickets(driverSelector.getDriver().getID()); 

                        } else {
                            // This message text is fixed English rather than a localized key.
                            MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, "Please select single bill when using combined payment methods.");
                            msg.show(this);
                        }
                    }
                }
            } catch (BasicException eData) {
                MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotloadticket"), eData);
                msg.show(this);
            } catch (JSONException ex) {
                Logger.getLogger(JPanelDeliveryTracking.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    // GEN-LAST:event_onEditPaymentClicked
    private void onKeyTyped(KeyEvent evt) {//GEN-FIRST:event_onKeyTyped

    }

    // GEN-LAST:event_onKeyTyped
    private void onProductPropertiesClicked(ActionEvent evt) {//GEN-FIRST:event_onProductPropertiesClicked
        // The whole action is switched off unless the static ticket-properties flag in StringUtils
        // is set, and it needs a ticket clicked since the last reload.
        if (StringUtils.m_blTicketProperties) {
            if (selectedTicketId > 0) {
                try {
                    TicketInfo t = salesLogic.loadTicket(0, selectedTicketId);
                    JProductAttEdit attedit = com.peltalia.pos.sales.JProductAttEdit.getAttributesEditor(JPanelDeliveryTracking.this, appView.getSession());
                    attedit.editTicketAttributes("-1", t);
                    attedit.setVisible(true);
                    // Properties are saved only when the editor closes with OK; otherwise the
                    // edits made to the loaded ticket are dropped with it.
                    if (attedit.isOK()) {
                        try {
                            ByteArrayOutputStream o = new ByteArrayOutputStream();
                            t.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                            receiptsLogic.setReceiptAttributes(t.getId(), o);

                        } catch (IOException ex) {

                        }
                    }
                } catch (BasicException ex) {
                    MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotfindattributes"), ex);
                    msg.show(this);
                }
            }
        }
    }

    // GEN-LAST:event_onProductPropertiesClicked
    private void onRemoveClicked(ActionEvent evt) {//GEN-FIRST:event_onRemoveClicked
        // Unassigns every toggled ticket, assigned ones first and then paid ones, with no
        // confirmation, then rebuilds both areas. An empty selection still triggers the reload.
        if (driverSelector != null && driverSelector.getDriver() != null) {
            if (!selectedAssignedTickets.isEmpty()) {
                for (int i = 0; i < selectedAssignedTickets.size(); i++) {
                    unassignTicket(Integer.valueOf(selectedAssignedTickets.get(i).getTicketId()));
                }
            }
            if (!selectedPaidTickets.isEmpty()) {
                for (int i = 0; i < selectedPaidTickets.size(); i++) {
                    unassignTicket(Integer.valueOf(selectedPaidTickets.get(i).getTicketId()));
                }
            }
            // reloadTickets must come first because it empties the driver areas, and
            // loadDriverTickets then refills them.
            reloadTickets();
            loadDriverTickets(driverSelector.getDriver().getID());
        }
    }

    // GEN-LAST:event_onRemoveClicked
    private void onRemoveAllClicked(ActionEvent evt) {//GEN-FIRST:event_onRemoveAllClicked
        // Unassigns every ticket in both of the driver's lists after a confirmation, whether or
        // not it was toggled.
        if (driverSelector != null && driverSelector.getDriver() != null) {
            // The option codes 0 and 3 are JOptionPane.YES_NO_OPTION and QUESTION_MESSAGE, and a
            // result of 0 is YES_OPTION, so No or closing the dialog changes nothing.
            int bevent = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove all tickets from selected driver?", AppLocal.getIntString("title.editor"), 0, 3);
            if (bevent == 0) {
                if (!assignedTickets.isEmpty()) {
                    for (int i = 0; i < assignedTickets.size(); i++) {
                        unassignTicket(Integer.valueOf(assignedTickets.get(i).getTicketId()));
                    }
                }
                if (!paidTickets.isEmpty()) {
                    for (int i = 0; i < paidTickets.size(); i++) {
                        unassignTicket(Integer.valueOf(paidTickets.get(i).getTicketId()));
                    }
                }
                reloadTickets();
                loadDriverTickets(driverSelector.getDriver().getID());
            }
        }

    }

    // GEN-LAST:event_onRemoveAllClicked
    private void onPrintClicked(ActionEvent evt) {//GEN-FIRST:event_onPrintClicked
        // Prints up to two driver diaries from the "Printer.DriverDiary" template, one for
        // assigned tickets and one for paid tickets, each with its own total; an empty list prints
        // nothing.
        if (driverSelector != null && driverSelector.getDriver() != null) {
            Double total = 0.0;
            if (assignedTickets != null) {
                if (assignedTickets.size() > 0) {
                    for (int i = 0; i < assignedTickets.size(); i++) {
                        total += assignedTickets.get(i).getAmount();
                    }
                    // Example: assigned amounts of 12.50 and 7.50 give a diary total of 20.00.
                    printDriverDiary("Printer.DriverDiary", assignedTickets, driverSelector.getDriver(), total);
                }
            }
            // The total is reset so the paid diary does not include the assigned amounts.
            total = 0.0;
            if (paidTickets != null) {
                if (paidTickets.size() > 0) {
                    for (int i = 0; i < paidTickets.size(); i++) {
                        total += paidTickets.get(i).getAmount();
                    }
                    printDriverDiary("Printer.DriverDiary", paidTickets, driverSelector.getDriver(), total);
                }
            }
        } else {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("Please select a driver."), null).show(this);
        }
    }

    // GEN-LAST:event_onPrintClicked
    private void onOrderHistoryClicked(ActionEvent evt) {//GEN-FIRST:event_onOrderHistoryClicked
        // Uses the last clicked ticket; any failure is shown in a message.
        if (selectedTicketId > 0) {
            // "Printer.TicketPreview" is passed so the history dialog can render the ticket with
            // the same template used by printTicket.
            try {
                TicketInfo t = salesLogic.loadTicket(0, selectedTicketId);
                JOrderHistory history = JOrderHistory.getOrderHistory(this, appView, this.systemLogic, t, "Printer.TicketPreview");
                history.setVisible(true);
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotloadticket"), ex).show(this);
            }

        }
    }

    // GEN-LAST:event_onOrderHistoryClicked
    private void onDriverClicked(ActionEvent evt) {//GEN-FIRST:event_onDriverClicked
        // Fetches all drivers and shows the chooser. Confirming with a driver loads that driver's
        // tickets, and confirming without one changes nothing else. Cancelling clears the driver,
        // empties both driver areas and their lists, and refreshes the totals.
        try {
            List drivers = receiptsLogic.getDrivers();
            // The field is replaced before the dialog closes, so after cancelling, the previous
            // driver is gone too and set back to null below.
            driverSelector = SelectDriver.getSelectDriver(this, appView, drivers, systemLogic, null);
            driverSelector.setVisible(true);
            if (driverSelector.isOK()) {
                if (driverSelector.getDriver() != null) {
                    driverButton.setText(driverSelector.getDriver().getName());
                    loadDriverTickets(driverSelector.getDriver().getID());
                } 
            } else {
                // Only the assigned and paid lists are replaced here; the selection lists keep
                // what they held until the next reload.
                driverSelector = null;
                driverButton.setText(AppLocal.getIntString("form.selectdrivertitle"));
                assignedContainer.removeAll();
                assignedContainer.repaint();
                assignedTickets = new ArrayList<UnPaidTicketInfo>();
                paidContainer.removeAll();
                paidContainer.repaint();
                paidTickets = new ArrayList<UnPaidTicketInfo>();
                refreshTotals();
            }

        } catch (Exception ex) {
            MessageInf msg = new MessageInf(ex);
            msg.show(this);
        }
    }

    // GEN-LAST:event_onDriverClicked
    private void printDriverDiary(String res, List<UnPaidTicketInfo> diary, DriverInfo driver, Double total) {
        // Prints one diary from the named template resource. A missing template shows a
        // cannot-print message; otherwise Velocity gets the ticket list, the driver and the total
        // already formatted as currency text.
        String diaryResult = systemLogic.getResourceAsXML(res);
        if (diaryResult == null) {
            MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotprintticket"));
            msg.show(this);
        } else {
            try {
                ScriptEngine scriptDiary = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                scriptDiary.put("diary", diary);
                scriptDiary.put("driver", driver);
                scriptDiary.put("total", Formats.CURRENCY.formatValue(total));
                ticketParser.printTicket(scriptDiary.eval(diaryResult).toString());
            } catch (ScriptException sc) {
                MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotprintticket"), sc);
                msg.show(this);
            } catch (TicketPrinterException ex) {
                MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotprintticket"), ex);
                msg.show(this);
            }
        }
    }

    /**
     * Handles a typed ticket number as if that ticket's button were clicked. It searches
     * unassigned, then assigned, then paid; a hit in an unassigned ticket assigns it, and a hit in
     * either driver list toggles it. If no list has the number, or no driver is chosen, a message
     * is shown.
     */
    private void selectTicketById(int ticketId, int retProd) {
        Boolean ticketLoaded = false;
        if (driverSelector != null && driverSelector.getDriver() != null) {
            // The id is compared as int with ==, so the typed number must equal getTicketId
            // exactly.
            for (int i = 0; i < unassignedTickets.size(); i++) {
                if (unassignedTickets.get(i).getTicketId() == ticketId) {
                    ticketLoaded = true;
                    assignTicket(unassignedTickets.get(i));
                    // The reloads replace unassignedTickets while this loop is still running, so
                    // later passes read the new list.
                    reloadTickets();
                    loadDriverTickets(driverSelector.getDriver().getID());
                }
            }
            // Each later list is searched only when no earlier one matched, so a number is acted
            // on in the first area that holds it.
            if (!ticketLoaded) {
                for (int i = 0; i < assignedTickets.size(); i++) {
                    if (assignedTickets.get(i).getTicketId() == ticketId) {
                        ticketLoaded = true;
                        toggleAssignedSelection(assignedTickets.get(i));
                    }
                }
            }
            if (!ticketLoaded) {
                for (int i = 0; i < paidTickets.size(); i++) {
                    if (paidTickets.get(i).getTicketId() == ticketId) {
                        ticketLoaded = true;
                        togglePaidSelection(paidTickets.get(i));
                    }
                }
            }
            if (!ticketLoaded) {
                MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotloadticket"), null);
                msg.show(this);
            }
        } else {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("Please select a driver."), null).show(this);
        }

        // The field is cleared and refocused whatever the outcome.
        ticketIdEditor.reset();
        ticketIdEditor.activate();
    }

    /**
     * Runs the BeanShell script for an event key. The code attribute found by findEventCode names
     * a resource, and its text is run with ticket, driver, user and a ScriptObject bound as
     * "sales". It returns the script's result, null when the key has no event, or the shown
     * MessageInf when the script fails.
     */
    private Object executeEventScript(TicketInfo ticket, String sentKey, DriverInfo driver) {
        String resultCode = findEventCode(sentKey);
        if (resultCode == null) {
            return null;
        }

        String processedCode;
        try {
            processedCode = systemLogic.getResourceAsXML(resultCode);
            ScriptEngine engine = ScriptFactory.getScriptEngine(ScriptFactory.BEANSHELL);
            engine.put("ticket", ticket);
            engine.put("driver", driver);
            engine.put("user", appView.getAppUserView().getUser());
            // The "sales" binding lets the script call the ScriptObject sync methods for this
            // ticket and driver.
            engine.put("sales", new ScriptObject(ticket, driver));
            return engine.eval(processedCode);
        } catch (ScriptException e) {
            MessageInf msg = new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotexecute"), e);
            msg.show(this);
            // Returning the message object lets a caller tell a failed script from one that simply
            // returned null; assignDriver ignores the value.
            return msg;
        }
    }

    /**
     * Returns the code attribute of the first event element whose key attribute equals eventType,
     * or null when there is no match or either input is null. The key must appear before code in
     * the same tag. Example: <event key="ticket.orderassigned" code="event.assigned"/> gives
     * "event.assigned".
     */
    private String findEventCode(String eventType) {
        if (buttonsXml == null) {
            return null;
        }

        if (eventType == null) {
            return null;
        }

        // Pattern.quote makes dots in the key literal, so "ticket.orderassigned" cannot match some
        // other character in that spot; [^>]* keeps both attributes inside one tag.
        Pattern patternWithKey = Pattern.compile("<\\s*event\\b[^>]*\\bkey\\s*=\\s*\"" + Pattern.quote(eventType) + "\"[^>]*\\bcode\\s*=\\s*\"([^\"]*)\"");
        Matcher resultWithKey = patternWithKey.matcher(buttonsXml);
        if (resultWithKey.find()) {
            return resultWithKey.group(1);
        }

        return null;
    }

    /**
     * Helper bound as "sales" for event scripts, holding the ticket and driver of one assignment.
     */
    public class ScriptObject {

        private TicketInfo ticket;
        private DriverInfo driver;

        private ScriptObject(TicketInfo ticket, DriverInfo driver) {
            this.ticket = ticket;
            this.driver = driver;
        }

        /**
         * Builds a connector from the app's properties on every call and reports the assignment to
         * it. Any exception is caught and printed to the error stream, so a failed sync never
         * stops the script or the assignment.
         */
        public void syncDeliveryPartnerOrderAssigned() {
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(appView.getProperties());
                connector.syncDriverAssigned(ticket, driver);
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderReadyThenAssigned() {
            // Same sync as syncDeliveryPartnerOrderAssigned.
            syncDeliveryPartnerOrderAssigned();
        }
    }

    /**
     * Assigns only when the current dialog has a driver; driverSelector itself must be non-null,
     * which every caller checks first.
     */
    private void assignTicket(UnPaidTicketInfo ticket) {
        if (driverSelector.getDriver() != null) {
            assignDriver(Integer.valueOf(ticket.getTicketId()), driverSelector.getDriver().getID());
        }
    }
    
    /**
     * Stores the payment JSON for a listed ticket, but only while a driver is chosen, as in
     * assignTicket.
     */
    private void setTicketPayment(UnPaidTicketInfo ticket, String pmnt) {
        if (driverSelector.getDriver() != null) {
            updateDeliveryPayment(Integer.valueOf(ticket.getTicketId()), pmnt);
        }
    }

    /**
     * Adds the ticket to, or removes it from, selectedAssignedTickets and recolours its button:
     * orange when selected, the settlement button colour when not. It needs assignedTab to exist,
     * which holds once a driver's tickets have been loaded.
     */
    private void toggleAssignedSelection(UnPaidTicketInfo ticket) {
        if (driverSelector.getDriver() != null) {
            // Walks the tab's nesting as scroll pane, then viewport, then flow panel of buttons; a
            // different nesting inside JSettelmentTab would make these casts throw
            // ClassCastException.
            JScrollPane scrollAssignedTab = (JScrollPane) assignedTab.getComponent(0);
            JViewport viewPortAssignedTab = (JViewport) scrollAssignedTab.getComponent(0);
            JFlowPanel buttonContainerAssignedTab = (JFlowPanel) viewPortAssignedTab.getComponent(0);
            if (selectedAssignedTickets.contains(ticket)) {
                selectedAssignedTickets.remove(ticket); // deselect
                for (int i = 0; i < buttonContainerAssignedTab.getComponentCount(); i++) {
                    JButton b = (JButton) buttonContainerAssignedTab.getComponent(i);
                    // Buttons are found by their tooltip, which is the ticket name. Example: id 42
                    // looks for "<html><center>42<br>", which does not occur in a tooltip starting
                    // "<html><center>142<br>", so similar ids are not confused.
                    if (b.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        b.setBackground(LAFColors.COLOR_BUTTON_SETTLEMENT);
                    }
                }
            } else {
                selectedAssignedTickets.add(ticket); // select
                for (int i = 0; i < buttonContainerAssignedTab.getComponentCount(); i++) {
                    JButton b = (JButton) buttonContainerAssignedTab.getComponent(i);
                    if (b.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        b.setBackground(Color.ORANGE); // Change to selected color
                    }
                }
            }
        }
    }

    /**
     * Same toggle as toggleAssignedSelection, applied to selectedPaidTickets and the buttons in
     * paidTab.
     */
    private void togglePaidSelection(UnPaidTicketInfo ticket) {
        if (driverSelector.getDriver() != null) {
            JScrollPane scrollPaidTab = (JScrollPane) paidTab.getComponent(0);
            JViewport viewPortPaidTab = (JViewport) scrollPaidTab.getComponent(0);
            JFlowPanel buttonContainerPaidTab = (JFlowPanel) viewPortPaidTab.getComponent(0);
            if (selectedPaidTickets.contains(ticket)) {
                selectedPaidTickets.remove(ticket); // deselect
                for (int i = 0; i < buttonContainerPaidTab.getComponentCount(); i++) {
                    JButton b = (JButton) buttonContainerPaidTab.getComponent(i);
                    if (b.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        b.setBackground(LAFColors.COLOR_BUTTON_SETTLEMENT);
                    }
                }
            } else {
                selectedPaidTickets.add(ticket); // select
                for (int i = 0; i < buttonContainerPaidTab.getComponentCount(); i++) {
                    JButton b = (JButton) buttonContainerPaidTab.getComponent(i);
                    if (b.getToolTipText().contains("<html><center>" + ticket.getTicketId() + "<br>")) {
                        b.setBackground(Color.ORANGE); // Change to selected color
                    }
                }
            }
        }
    }

    /**
     * Recomputes all five summary labels from the current lists. Every label is set to zero first,
     * so a null or empty list shows zero instead of its previous value.
     */
    private void refreshTotals() {
        cashTotalLabel.setText(Formats.CURRENCY.formatValue(0.0));
        unassignedTotalLabel.setText(Formats.CURRENCY.formatValue(0.0));
        paidTotalLabel.setText(Formats.CURRENCY.formatValue(0.0));
        magcardTotalLabel.setText(Formats.CURRENCY.formatValue(0.0));
        assignedTotalLabel.setText(Formats.CURRENCY.formatValue(0.0));
        
        if (unassignedTickets != null) {
            if (unassignedTickets.size() > 0) {
                Double total = 0.0;
                for (int i = 0; i < unassignedTickets.size(); i++) {
                    total += unassignedTickets.get(i).getAmount();
                }
                // The unassigned total is the plain sum of amounts; for example, 8.00, 12.00 and
                // 5.50 show 25.50.
                unassignedTotalLabel.setText(Formats.CURRENCY.formatValue(total));
            }
        }
        
        if (assignedTickets != null) {
            if (assignedTickets.size() > 0) {
                Double total = 0.0;
                for (int i = 0; i < assignedTickets.size(); i++) {
                    total += assignedTickets.get(i).getAmount();
                }
                assignedTotalLabel.setText(Formats.CURRENCY.formatValue(total));
            }
        }
        
        // The paid total sums ticket amounts, while cash and card sum the amounts inside each
        // ticket's stored payment JSON, so the cash and card totals need not add up to the paid
        // total.
        if (paidTickets != null) {
            if (paidTickets.size() > 0) {
                
                Double total = 0.0;
                Double cash = 0.0;
                Double magcard = 0.0;
                for (int i = 0; i < paidTickets.size(); i++) {
                    total += paidTickets.get(i).getAmount();
                    
                    JSONArray paymentArray;
                    try {
                        // Expects the JSON written by onEditPaymentClicked. A string that does not
                        // parse raises JSONException, which is logged: that ticket still adds to
                        // the paid total but adds nothing to cash or card.
                        paymentArray = new JSONObject(paidTickets.get(i).getPayment()).getJSONArray("payments");
                        for(int j = 0; j < paymentArray.length(); j++){
                            JSONObject jsonObject = paymentArray.getJSONObject(j); 
                            Double amount = jsonObject.getDouble("amount"); 
                            String type = jsonObject.getString("type");
                            // Only the type names "cash" and "magcard" are counted; any other type
                            // adds to neither. Example: tickets with cash 12 plus magcard 8, and
                            // cash 15, show cash 27 and card 8.
                            if(type.equals("cash")) {
                                cash += amount;
                            } else if(type.equals("magcard")){
                                magcard += amount;
                            }
                        }
                                              
                    } catch (JSONException ex) {
                        Logger.getLogger(JPanelDeliveryTracking.class.getName()).log(Level.SEVERE, null, ex);
                    }                    
                }
                paidTotalLabel.setText(Formats.CURRENCY.formatValue(total));
                cashTotalLabel.setText(Formats.CURRENCY.formatValue(cash));
                magcardTotalLabel.setText(Formats.CURRENCY.formatValue(magcard));
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JRadioButton allSequenceRadio;
    private javax.swing.JPanel assignedContainer;
    private javax.swing.JLabel assignedOrdersLabel;
    private javax.swing.JLabel assignedTotalLabel;
    private javax.swing.JPanel actionButtonsPanel;
    private javax.swing.JPanel buttonsWrapper;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JLabel cashLabel;
    private javax.swing.JLabel cashTotalLabel;
    /**
     * Default filter; it starts selected, so the first reload uses the current cash sequence.
     */
    private javax.swing.JRadioButton currentSequenceRadio;
    private javax.swing.JButton driverButton;
    private javax.swing.JButton editPaymentButton;
    private com.peltalia.editor.JEditorKeys editorKeys;
    private javax.swing.JPanel eastPanel;
    private javax.swing.JPanel filterButtonsPanel;
    private javax.swing.ButtonGroup filterGroup;
    private javax.swing.JPanel filterPanel;
    private javax.swing.JPanel keysPanel;
    private javax.swing.JPanel leftPanel;
    private javax.swing.JLabel magcardLabel;
    private javax.swing.JLabel magcardTotalLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JPanel okPanel;
    private javax.swing.JButton orderHistoryButton;
    private javax.swing.JPanel paidContainer;
    private javax.swing.JLabel paidOrdersLabel;
    private javax.swing.JLabel paidTotalLabel;
    private javax.swing.JButton printButton;
    private javax.swing.JRadioButton previousSequenceRadio;
    private javax.swing.JButton propertiesButton;
    private javax.swing.JButton reloadButton;
    private javax.swing.JButton removeAllButton;
    private javax.swing.JButton removeButton;
    private javax.swing.JPanel rightPanel;
    private javax.swing.JPanel summaryContainer;
    private javax.swing.JPanel summaryPanel;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JPanel ticketsPanel;
    /**
     * Ticket number field for positive integers, filled by typing or by editorKeys and read by the
     * OK and keypad actions.
     */
    private com.peltalia.editor.JEditorIntegerPositive ticketIdEditor;
    private javax.swing.JPanel topPanel;
    private javax.swing.JLabel unassignedOrdersLabel;
    private javax.swing.JPanel unassignedPanel;
    private javax.swing.JLabel unassignedTotalLabel;
    // End of variables declaration//GEN-END:variables
}

/*
 * Runs the delivery screen of the sales panel: phone calls come in from USB caller-ID devices or
 * from the on-screen keypad, are stored as delivery calls, and are shown in three lists (pending
 * orders, ready for delivery, and a filterable call history). Clicking a call moves it forward one
 * step. An incoming call opens or creates its shared order ticket, a billed call asks for a
 * driver, and a delivered call opens a receipt preview. loadCalls rebuilds every list from the
 * database and is called after each change and, if Call.Timer is on, every minute. Scripts named
 * in the Ticket.Buttons resource run at set points and get a ScriptObject for printing, HTTP calls
 * and partner sync.
 */
package com.peltalia.pos.sales.delivery;

import com.codeminders.hidapi.AD101;
import com.codeminders.hidapi.AD102;
import com.codeminders.hidapi.AD106;
import com.codeminders.hidapi.CallerIdConfig;
import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;
import com.codeminders.hidapi.LineMessage;
import com.peltalia.basic.BasicException;
import com.peltalia.beans.JNumberEvent;
import com.peltalia.beans.JNumberEventListener;
import com.peltalia.beans.JTelephoneKeys;
import com.peltalia.data.gui.ListKeyed;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerInfo;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.customers.JCustomerFinder;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.ProductEdition;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JTicketsBag;
import com.peltalia.pos.sales.SelectTicketHistory;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.sales.online.SelectTable;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.AsyncHttpGet;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * A JTicketsBag whose bag view is a CardLayout holding a single "map" card. The card has the
 * pending and ready lists in the centre and a side column with the caller-ID display, the
 * telephone keypad, a hidden key-capture field, the call history and its status filter.
 */
public class JTicketsBagDelivery extends JTicketsBag {
    
    /**
     * Menu component that getBagComponent hands to the ticket editor; activate forwards to it.
     */
    private JTicketsBagDeliveryMenu m_delivery;
    /**
     * Call whose order ticket is open in the editor, or null. setActivePlace and the call buttons
     * set it. updateTicket, deleteTicket and a failed ticket creation clear it. deactivate and
     * updateTicket use its id to save the editor's ticket back to the shared ticket store.
     */
    private DeliveryCall m_CallCurrent;
    private DataLogicReceipts dlReceipts = null;
    private DataLogicSales dlSales = null;
    private DataLogicCustomers dlCustomers;
    protected DataLogicSystem dlSystem;
    private ListKeyed taxcollection; 
    private TaxesLogic taxeslogic;
    private TicketParser m_TTP;    
    private JCallTab jcallTab;
    private JCallTab jpendingTab;
    private JCallTab jreadyTab;
    /**
     * Calls returned by the latest loadCalls. The list is replaced on every reload, so entries
     * must not be held across reloads.
     */
    private List<DeliveryCall> calllog;
    /**
     * Digits and c/k command letters typed so far, mirrored in m_jCallerId. stateToZero creates
     * it, so the keypad methods depend on activate having run first.
     */
    private StringBuffer m_sBarcode;
    /**
     * Device id from the telephone.device setting, "1" when unset. It is stored on every new call
     * and passed to getCallLog, so each terminal lists only the calls saved with its own id.
     */
    private String deviceid;
    private AD101 lineDevice101;
    private AD102 lineDevice102;
    private LineObserver lineObserver;
    /**
     * Paths of matching HID devices. Its indexes line up with lineLabels and with the line id
     * given to each device, which updateLineStatus uses to find the label.
     */
    private ArrayList<String> devicepaths;
    private ArrayList<JLabel> lineLabels;
    private ImageIcon lineIcon;
    /**
     * Static, so the native HID library load result is shared by every instance of this panel.
     */
    private static boolean isHIDLibLoaded = false;
    private String ticketbuttons;
    /**
     * Last caller number and when it was stored. newCall uses the pair to drop a repeat of the
     * same number within 30 seconds.
     */
    private String m_sLastCallerID = "";
    private java.util.Date m_dLastCallerDate = new java.util.Date();
    private SimpleDateFormat simpleDate = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
    /**
     * iStatus of the previous AD102 message, used so that a run of caller-id messages starts only
     * one call.
     */
    public int previLineStatus = 0;
    private String m_sCallLabel; 
    /**
     * Set from the Call.Timer setting. When true, loadCalls puts elapsed-time counters on the
     * pending and ready buttons, and a Swing timer reloads the lists every INTERVAL milliseconds.
     */
    private boolean m_blTimer = false;
    /**
     * Passed to each JCallTab when it is built. It comes from Call.AlertAfter and falls back to 20
     * when that setting is missing or not a number.
     */
    private int m_iAlertAfter = 0;
    /**
     * Defaults for the Call.ActiveIncomingMinutes and Call.ActiveLimit settings. They are only
     * sent to getCallLog while the "active" history filter is selected.
     */
    private static final int DEFAULT_ACTIVE_INCOMING_MINUTES = 60;
    private static final int DEFAULT_ACTIVE_CALL_LIMIT = 100;        
    private static final int INTERVAL = 60000;
    private Timer timer;
    private JComboBox<String> m_jCallHistoryFilter;
    private JList<CustomerInfoExt> m_jCustomerSuggestions;
    private JScrollPane m_jCustomerSuggestionsScroll;
    private JPopupMenu m_jCustomerSuggestionsPopup;
    private boolean m_blPhoneAutocomplete = false;
    /**
     * Set when a key press already accepted a suggestion with Enter, so that the matching
     * key-typed Enter is swallowed instead of being handled a second time.
     */
    private boolean m_blEnterAccepted = false;
    /**
     * Chooser shown when a search matches several calls. setActivePlace skips locking while it is
     * visible.
     */
    SelectCall selectcall;
    
    public JTicketsBagDelivery(AppView app, TicketsEditor panelticket) {
        
        super(app, panelticket);
        
        dlReceipts = (DataLogicReceipts) app.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");
        calllog = new ArrayList<>();
        // The menu is built with this panel as its owner before the Swing components exist.
        m_delivery = new JTicketsBagDeliveryMenu(app, this);
        this.m_CallCurrent = null;
        m_TTP = new TicketParser(m_App.getDeviceTicket(), dlSystem, false);
        
        // initComponents must run before the next two calls, because they add to m_jContEntries
        // and read m_jCallerId, which it creates.
        initComponents();

        addCustomerSuggestionList();
        addStatusFilterPanel();
        
        m_jCallerId.setOpaque(true);

        // The telephone.* settings choose the caller-ID hardware. Vendor and product are USB ids,
        // and version selects the device model.
        String telephone_vendor = StringUtils.config.getProperty("telephone.vendor"); 
        String telephone_product = StringUtils.config.getProperty("telephone.product"); 
        String telephone_version = StringUtils.config.getProperty("telephone.version");
        
        deviceid = StringUtils.config.getProperty("telephone.device");
        if(deviceid == null){
            deviceid = "1";
        }
        
        // Lines are opened only when not running as PDA, vendor and product are set, and no
        // earlier instance has already set up a device. openLines raises
        // StringUtils.m_blIsHidLoaded after the first device it configures.
        if(!ProductEdition.isPda() && telephone_vendor != null && !telephone_vendor.trim().isEmpty() &&
            telephone_product != null && !telephone_product.trim().isEmpty() && !StringUtils.m_blIsHidLoaded) {
            
            try {
                int vendor = CallerIdConfig.parseUsbId(telephone_vendor);
                int product = CallerIdConfig.parseUsbId(telephone_product);
                // Model selection: version "1" gives the AD101 path, "3" or "AD106" (any case)
                // gives the AD106 path, and anything else, including no version, uses the AD102
                // path.
                int ModelOfDevice = 2;
                if("1".equals(telephone_version)) {
                    ModelOfDevice = 1;
                }
                else if("3".equals(telephone_version) || "AD106".equalsIgnoreCase(telephone_version)) {
                    ModelOfDevice = 3;
                }
                // The native library must load before HIDManager can list devices; when it fails,
                // the caller-ID lines stay closed and the screen still works from the keypad.
                loadHidapi();
                if(isHIDLibLoaded) {
                    openLines(vendor, product, ModelOfDevice);
                }
            } catch(IllegalArgumentException e) {
                Logger.getLogger(JTicketsBagDelivery.class.getName())
                    .log(Level.WARNING, "Caller ID disabled: invalid telephone.vendor or telephone.product. Use decimal IDs or hexadecimal IDs prefixed with 0x.", e);
            }
        }
                
        // Each navigation button is shown only when the logged-in user has the matching
        // permission. The panel-switch buttons use the class name of the target panel as the
        // permission name.
        m_jbtnUnlock.setVisible(m_App.getAppUserView().getUser().hasPermission("UnlockTable"));
        m_jbtnRestaurant.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketRestaurant"));
        m_jbtnOnline.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketOnline"));
        m_jbtnStandard.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketStandard"));
        m_jbtnTicketHistory.setVisible(m_App.getAppUserView().getUser().hasPermission("TicketHistory"));
        ticketbuttons = dlSystem.getResourceAsXML("Ticket.Buttons");
        // Strips XML comments, across line breaks thanks to (?s), so commented-out event or
        // setting entries are not found by the contains and regex lookups later.
        ticketbuttons = ticketbuttons.replaceAll("(?s)<!--.*?-->", "");
        m_blPhoneAutocomplete = isPhoneAutocompleteEnabled();

        // Call.Label holds a BeanShell script whose result labels pending and ready buttons. Empty
        // means the call's own name is used.
        m_sCallLabel =  dlSystem.getResourceAsXML("Call.Label");
        if (m_sCallLabel == null) {
            m_sCallLabel = "";
        }
        
        // Only the word true, in any case and with surrounding spaces, turns on the timers.
        String callTimer = StringUtils.config.getProperty("Call.Timer");
        if (callTimer != null && callTimer.trim().toLowerCase().equals("true")){
            m_blTimer = true;
        }

        // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, so both
        // fall back to 20.
        String alertAfter =  StringUtils.config.getProperty("Call.AlertAfter");
        try {
            m_iAlertAfter = Integer.parseInt(alertAfter);
        }
        catch(NumberFormatException | NullPointerException e){
            m_iAlertAfter = 20;
        }

        // With the timer on, loadCalls runs on the event thread every 60000 ms so that counters
        // and new calls refresh without a key press.
        if(m_blTimer){
            timer = new javax.swing.Timer(INTERVAL, new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e){
                    loadCalls();
                }
            });
            timer.start();
        }
    }
    

    /**
     * Finds every HID device whose vendor and product ids match, adds a "Line n" status label for
     * each one, and starts a reader for it according to the model. The label index and the
     * device's line id are both the loop index, so status updates reach the right label.
     */
    public final void openLines(int vendor, int product, int ModelOfDevice){
        
        if(ProductEdition.isPda()) {
            return;
        }
        
        // Both lists are rebuilt here, so calling this again discards the earlier label references
        // without removing the old labels from the button bar.
        devicepaths = new ArrayList();
        lineLabels = new ArrayList();

        try {            
            // listDevices can throw IOException, which ends the whole scan with a printed stack
            // trace.
            HIDDeviceInfo[] devList = HIDManager.getInstance().listDevices();
            if (devList != null) {
                for(int i=0; i < devList.length; i++) {
                    // Every matching device is collected, so a box with several ports shows one
                    // label per port.
                    if(devList[i].getVendor_id() == vendor && devList[i].getProduct_id() == product) {
                        devicepaths.add(devList[i].getPath());
                    }
                }

                for (int i = 0; i < devicepaths.size(); i++) {
                    try{
                        // New labels start with the disconnected icon and sit in the same flow
                        // panel as the navigation buttons.
                        JLabel lblLine = new JLabel("Line " + (i+1), new ImageIcon(getClass().getResource("/com/peltalia/images/linedisconnected.png")), JLabel.CENTER);
                        lblLine.setForeground(LAFColors.COLOR_LABEL);
                        lineLabels.add(lblLine);
                        m_jButtons.add(lblLine);

                        // AD106 devices run as Runnables on their own daemon threads, so they do
                        // not keep the application alive. Caller numbers go through
                        // newCallOnEventThread, and the disconnect callback sets status 0 on the
                        // event thread.
                        if (ModelOfDevice == 3) {
                            final int lineIndex = i;
                            AD106  lineDevice106 = new AD106(devicepaths.get(i), this::newCallOnEventThread, () -> {
                                SwingUtilities.invokeLater(() -> updateLineStatus(lineIndex, 0));
                            });

                            Thread lineThread = new Thread(lineDevice106, "AD106-caller-id-" + (i + 1));
                            lineThread.setDaemon(true);
                            lineThread.start();
                            // The AD106 line is shown as connected at once, without waiting for a
                            // device message.
                            updateLineStatus(lineIndex, 1);
                        }
                        else if (ModelOfDevice == 1) {
                            lineDevice101 = new AD101(devicepaths.get(i), i);
                            lineObserver = new LineObserver(lineDevice101);
                        } else {
                            lineDevice102 = new AD102(devicepaths.get(i), i);
                            lineObserver = new LineObserver(lineDevice102);
                        }
                        // Set after each configured device. This static flag stops later instances
                        // from opening the same hardware again.
                        StringUtils.m_blIsHidLoaded = true;
                    } catch(Exception ex) {
                        System.err.println(ex.getMessage());
                    }
                }
            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Records whether the native HID library loaded. Any exception counts as not loaded.
     */
    private static void loadHidapi() {
        try {
            isHIDLibLoaded = ClassPathLibraryLoader.loadNativeHIDLibrary();             
        } catch (Exception ex) {
            isHIDLibLoaded = false;
            System.err.println(ex.getMessage());
        }              
    }


    /**
     * Renders the named resource as a Velocity template, with the business profile, taxes, ticket
     * and place bound, and sends the text to the ticket printer. A missing resource, a template
     * error or a printer error each show a warning.
     */
    public void printTicket(String sresourcename, TicketInfo ticket, Object ticketext) {
        String sresource = dlSystem.getResourceAsXML(sresourcename);
        if (sresource == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                // The bound names (business, taxes, taxeslogic, ticket, place) are the variables
                // the template can use.
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("taxes", taxcollection);
                script.put("taxeslogic", taxeslogic);
                script.put("ticket", ticket);
                script.put("place", ticketext);
                m_TTP.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }
    
    /**
     * Renders a Velocity resource the same way as printTicket but returns the text. It returns
     * null when the resource is missing or the script fails.
     */
    private String getTicketXML(DataLogicSystem dlSystem, String tablename, TicketInfo ticket, String sresourcename) {
        String sresource = dlSystem.getResourceAsXML(sresourcename);
        if (sresource != null) {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("taxes", taxcollection);
                script.put("taxeslogic", taxeslogic);
                script.put("ticket", ticket);
                script.put("place", tablename);
                return script.eval(sresource).toString();
            } catch (ScriptException e) {
                return null;
            }
        } else {
            return null;
        }
    }
   
    /**
     * Called when the panel is shown: reloads the call lists, clears the keypad state, clears the
     * editor ticket, activates the menu, and shows the one card.
     */
    @Override   
    public void activate() {
        loadCalls();
        stateToZero();
        m_panelticket.setActiveTicket(null, null);
        m_delivery.activate();
        showView ("map");
    } 
    
    /**
     * Saves the open ticket to its call's shared ticket before leaving, then reloads and clears
     * the editor. It always returns true, so leaving the panel is never refused, even when the
     * save fails.
     */
    @Override
    public boolean deactivate() {           

        if (this.m_CallCurrent != null) {
            if (m_panelticket.getActiveTicket() != null) {
                try {
                    this.dlReceipts.updateSharedTicket(this.m_CallCurrent.getId(), m_panelticket.getActiveTicket());
                } catch (BasicException e) {
                    new MessageInf(e).show(this);
                }
                loadCalls();
                m_panelticket.setActiveTicket(null, null);
            }
        }
        return true;
    }
    
    @Override
    protected JComponent getBagComponent() {
        return m_delivery;
    }
    
    @Override
    protected JComponent getNullComponent() {
        return this;
    }
    
    /**
     * Always returns true after showing the lists. The customer argument is not used.
     */
    public boolean viewTables(CustomerInfo soldcustomer) {
        showView ("map");
        loadCalls();
        return true;        
    }
    
    public boolean viewTables() {
        return viewTables (null);
    }
    
    /**
     * Caller-id devices report on their own threads; the call is stored and the lists reloaded on
     * the event thread.
     */
    private void newCallOnEventThread(String callerId) {
        // Store-then-reload runs as one event-thread task, so the new call is in the database
        // before the lists are rebuilt.
        SwingUtilities.invokeLater(() -> {
            newCall(callerId, deviceid);
            loadCalls();
        });
    }

    /**
     * Stores a call for the number, linked to a customer when one is found by loadCustomerExt or,
     * failing that, loadCustomerExt2. A known caller gives one beep and an unknown one two. Errors
     * from the store are shown and leave the last-caller memory unchanged.
     */
    public void newCall(String id, String deviceid) {
        // Elapsed seconds since the last stored call, using whole-second integer division.
        long dtdiff = ((new java.util.Date()).getTime() - this.m_dLastCallerDate.getTime())/1000;
        // Duplicate filter: the same number 20 seconds later is ignored, while at 31 seconds or
        // with a different number a new call is stored. Exactly 30 seconds still counts as a
        // repeat because the test is strictly greater than 30.
        if(!m_sLastCallerID.equals(id) || dtdiff>30){
            try{
                CustomerInfoExt customer = dlSales.loadCustomerExt(id);
                if(customer == null){
                    customer = dlSales.loadCustomerExt2(id);
                }
                if(customer == null){
                    this.dlReceipts.insertCall(new DeliveryCall(id,deviceid,m_App.getActiveCashIndex(),null));
                    java.awt.Toolkit.getDefaultToolkit().beep();
                    java.awt.Toolkit.getDefaultToolkit().beep();
                }
                else {
                    this.dlReceipts.insertCall(new DeliveryCall(id,deviceid,m_App.getActiveCashIndex(),customer.getId()));
                    java.awt.Toolkit.getDefaultToolkit().beep();
                }
                m_sLastCallerID = id;
                m_dLastCallerDate = new java.util.Date();
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }   
        }
    }

    /**
     * Empty Enter or "+" lands here. It stores a call with the fixed caller id "Customer pending"
     * and no customer, creates its delivery ticket at once, and opens it in the editor.
     */
    private void newCustomerPendingCall() {
        try {
            DeliveryCall deliveryCall = new DeliveryCall("Customer pending", deviceid, m_App.getActiveCashIndex(), null);
            this.dlReceipts.insertCall(deliveryCall);
            // createDeliveryTicketForCall can return null, and setActivePlace then opens the call
            // with no ticket.
            TicketInfo ticket = createDeliveryTicketForCall(deliveryCall);
            deliveryCall.setOrder(true);
            setActivePlace(deliveryCall, ticket);
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
    }
    
    /**
     * Saves the editor's ticket to the current call's shared ticket, drops the current call,
     * reloads the lists and empties the editor. With no current call it only reloads and clears.
     */
    public void updateTicket() {
        if (this.m_CallCurrent != null) {
            try {
                this.dlReceipts.updateSharedTicket(this.m_CallCurrent.getId(), m_panelticket.getActiveTicket());
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }
            this.m_CallCurrent = null;
        }
        loadCalls();
        m_panelticket.setActiveTicket(null, null);
    }

    /**
     * Loads the latest order of the open ticket's customer. It returns null when there is no
     * ticket, no customer, or any lookup error, because exceptions are swallowed.
     */
    public TicketInfo getLastOrder() {
        TicketInfo TicketInfoLastOrder = null;
        if (m_panelticket.getActiveTicket() != null &&
            m_panelticket.getActiveTicket().getCustomer() != null    ) {
            try {
                Object customerid = m_panelticket.getActiveTicket().getCustomerId();
                TicketInfoLastOrder = this.dlSales.geCustomerLastOrder((String)customerid);                
            } catch(Exception e) {
            }
        }
        return TicketInfoLastOrder;
    }
    
    /**
     * The same mode value 3 is passed to insertSharedTicket, getOpenTickets and getTicketHistory
     * in this class.
     */
    @Override
    public int getBillingMode() {
        return 3;
    }
    
    /**
     * Removes the current call's shared ticket, clears the current call and the editor, and
     * reloads. A store error is shown but the editor is still cleared.
     */
    @Override
    public void deleteTicket() {
        if (this.m_CallCurrent != null) {
            String id = this.m_CallCurrent.getId();
            try {
                this.dlReceipts.deleteSharedTicket(id);
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }
            this.m_CallCurrent = null;
        }
        loadCalls();
        m_panelticket.setActiveTicket(null, null);
    }

    /**
     * Cancels the order of the current call, but only while no receipt exists for it. Cancelling
     * removes the delivery record, sets the call back to incoming, and drops the shared ticket
     * through deleteTicket.
     */
    public void deleteTicket2() {
        try {
            if (dlReceipts.getDeliveryReceiptID(m_CallCurrent.getId()) == null) {
                
                // Without a ticket.delete entry in Ticket.Buttons the cancel happens directly.
                // With one, the event.delete script decides.
                if (!ticketbuttons.contains("key=\"ticket.delete\"")) {
                    dlReceipts.deleteDelivery(m_CallCurrent.getDeliveryId());
                    dlReceipts.updateCallStatus(DeliveryCall.CALL_INCOMING, m_CallCurrent.getId());
                    deleteTicket(); 
                }   else {                             
                    String script = dlSystem.getResourceAsXML("event.delete");   
                    String tableId = m_panelticket.getActiveTicket().getId();
                    ScriptObject scr = new ScriptObject(m_panelticket.getActiveTicket(), tableId);
                    // The script gets the active ticket as ticket and the ticket id as call.
                    Object response = scr.evalScript(script);                    
                    // A non-null script result vetoes the cancel and leaves the order untouched.
                    if (response == null) {
                        dlReceipts.deleteDelivery(m_CallCurrent.getDeliveryId());
                        dlReceipts.updateCallStatus(DeliveryCall.CALL_INCOMING, m_CallCurrent.getId());
                        deleteTicket(); 
                    }
                }
                
            } else {
                // Deleting is refused once a receipt exists, because the order has already been
                // billed.
                new MessageInf(MessageInf.SGN_NOTICE, "Cannot delete. A Receipt is already generated for this Call.").show(this);
            }     
        } catch (Exception ex) {               
            new MessageInf(MessageInf.SGN_DANGER, ex.getMessage()).show(this);
        }
    }

    /**
     * Resets keypad entry: empties the display and buffer, closes the suggestion popup, and
     * returns focus to the hidden key field so typing keeps working.
     */
    private void stateToZero() {
        m_jCallerId.setText("");
        m_sBarcode = new StringBuffer();
        hideCustomerSuggestions();
        m_jKeyFactory.requestFocus();
    }
    

    /**
     * Rebuilds all three lists from the database. New JCallTab objects replace the old ones in the
     * panels, and each call is added to the ready or pending tab by status and, when the history
     * filter allows, to the history tab. Errors from getCallLog are shown and leave the panels
     * empty.
     */
    public void loadCalls() {
        try {
            m_jPanelCallHistory.removeAll();
            m_jPanelPending.removeAll();
            m_jPanelReady.removeAll();

            // Fresh tabs each time, so the search methods always see buttons from the latest load
            // only.
            jcallTab = new JCallTab(m_iAlertAfter);
            jpendingTab = new JCallTab(m_iAlertAfter);
            jreadyTab = new JCallTab(m_iAlertAfter);

            jcallTab.applyComponentOrientation(getComponentOrientation());
            jpendingTab.applyComponentOrientation(getComponentOrientation());
            jreadyTab.applyComponentOrientation(getComponentOrientation());

            m_jPanelCallHistory.add(jcallTab, BorderLayout.CENTER);
            m_jPanelPending.add(jpendingTab, BorderLayout.CENTER);
            m_jPanelReady.add(jreadyTab, BorderLayout.CENTER);
            
            // The query uses the filter's status list plus the active-only time window and row
            // limit, which are 0 for any other filter.
            calllog.clear();
            calllog = this.dlReceipts.getCallLog(m_App.getActiveCashIndex(), deviceid,
                    statusesForCallLoad(), activeIncomingMinutesForLoad(), activeCallLimitForLoad());
            
            if (!calllog.isEmpty()) {
                for (int i = 0; i < calllog.size(); i++) {
                    long ctimer = 0;
                    String calllabel = "";
                    // Billed calls go to the ready tab. With a Call.Label script or the timer on,
                    // their receipt is loaded to build the label and to start the counter from the
                    // receipt date.
                    if (calllog.get(i).getStatus() == DeliveryCall.CALL_BILLGENERATED) {
                        // Without a label script or timer, no receipt is loaded and the call name
                        // is used.
                        if(!m_sCallLabel.equals("") || m_blTimer){
                            try {
                                TicketInfo m_ticket = dlSales.getReceipt(calllog.get(i).getReceiptId());
                                if(!m_sCallLabel.equals("")){
                                    calllabel = readCallLabel(m_ticket, m_sCallLabel, calllog.get(i));
                                }
                                else {
                                    calllabel = calllog.get(i).getName();
                                }
                                if(m_blTimer){
                                    // setTimer takes the receipt date and getCounter returns the
                                    // elapsed value shown on the button.
                                    calllog.get(i).setTimer(m_ticket.getDate());
                                    ctimer = calllog.get(i).getCounter();
                                }
                            } catch (BasicException e) {
                                new MessageInf(e).show(this);
                            }
                        }
                        else {
                            calllabel = calllog.get(i).getName();
                        }
                        jreadyTab.addButton(calllabel, new CallActionListener(calllog.get(i), this), calllog.get(i).getCallerId(), calllog.get(i).getCallId(), calllog.get(i).getStatus(), ctimer, m_blTimer);
                    } else if (calllog.get(i).getStatus() == DeliveryCall.CALL_ORDERTAKEN) {
                        if(!m_sCallLabel.equals("") || m_blTimer){
                            try {
                                TicketInfo m_ticket = dlReceipts.getSharedTicket(calllog.get(i).getId());
                                if(!m_sCallLabel.equals("")){
                                    calllabel = readCallLabel(m_ticket, m_sCallLabel, calllog.get(i));
                                }
                                else {
                                    calllabel = calllog.get(i).getName();
                                }
                                // The counter is skipped when the shared ticket is gone, leaving
                                // ctimer at 0.
                                if(m_blTimer && m_ticket != null){
                                    calllog.get(i).setTimer(m_ticket.getTimer());
                                    ctimer = calllog.get(i).getCounter();
                                }
                            } catch (BasicException e) {
                                new MessageInf(e).show(this);
                            }
                        }
                        else {
                            calllabel = calllog.get(i).getName();
                        }
                        jpendingTab.addButton(calllabel, new CallActionListener(calllog.get(i), this), calllog.get(i).getCallerId(), calllog.get(i).getCallId(), calllog.get(i).getStatus(), ctimer, m_blTimer);
                    }

                    // History buttons show the call name with no counter, whichever tab the call
                    // also appears in.
                    if (isVisibleInCallHistory(calllog.get(i))){
                        jcallTab.addButton(calllog.get(i).getName(), new CallActionListener(calllog.get(i), this), calllog.get(i).getCallerId(), calllog.get(i).getCallId(), calllog.get(i).getStatus(), 0, false);
                    }
                }

                m_jPanelCallHistory.revalidate();
                m_jPanelPending.revalidate();
                m_jPanelReady.revalidate();
            }
            
            m_jKeyFactory.setText(null);
            // Focus is requested later on the event queue so it lands after the removed and added
            // components settle.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    m_jKeyFactory.requestFocus();
                }
            });
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
    }

    /**
     * Returns the call's shared ticket, or null when none exists or the read fails; a failure is
     * also shown.
     */
    private TicketInfo getSharedTicketInfo(DeliveryCall call) {
        TicketInfo tkt = null;
        try {
            tkt = dlReceipts.getSharedTicket(call.getId());
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
        return tkt;
    }
    
    /**
     * Runs the Call.Label BeanShell script with the ticket and call bound. It returns the result's
     * text, or an empty string when the result is null or the script fails.
     */
    private String readCallLabel(TicketInfo ticketInfo, String resource, Object call) {
        String value = ""; 
        try {
            ScriptObject scr = new ScriptObject(ticketInfo, call);
            Object response = scr.evalScript(resource);
            if (response == null) {
                value = ""; 
            } else {
                value = response.toString(); 
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
            value = ""; 
        }
        return value;
    }
    
      
    /**
     * Returns the stored properties of a ticket, or null after showing the error.
     */
    private Properties getTicketInfo(String id) {
        Properties props = null;
        try {
           props = dlReceipts.getTicketProperties(id);
        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }
        return props;
    }    
    

    /**
     * Opens the call's ticket in the editor and makes it current. It locks the call for this user
     * first, unless there is no ticket or the multi-match chooser is open; a lock failure is shown
     * but the ticket still opens.
     */
    private void setActivePlace(DeliveryCall call, TicketInfo ticket) {
        try {
            if (ticket != null && (selectcall == null || !selectcall.isVisible())) {
                dlReceipts.lockTable(call.getId(), m_App.getAppUserView().getUser().getName());
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
        this.m_CallCurrent = call;
        m_panelticket.setActiveTicket(ticket, call.getCallerId());
    }

    /**
     * Returns the call's existing shared ticket, or creates one. It refuses, returning null, when
     * a receipt is already stored for the call. Creation gives the call a new random delivery id,
     * records the delivery order, marks the call order-taken, and tags the ticket with
     * DeliveryOrder, CallId and Call properties.
     */
    private TicketInfo createDeliveryTicketForCall(DeliveryCall call) {
        TicketInfo ticket = getSharedTicketInfo(call);
        if (ticket != null) {
            return ticket;
        }
        
        // Reached only when no shared ticket exists; a receipt here means the order was taken and
        // billed already.
        if (dlReceipts.getDeliveryReceiptID(call.getId()) != null) {
            new MessageInf(MessageInf.SGN_NOTICE,
                "An order is already taken for this Call.").show(this);
            return null;
        }

        ticket = new TicketInfo();
        ticket.setCustomer(call.getCustomer());
        call.setDeliveryId(UUID.randomUUID().toString());
        dlReceipts.insertDeliveryOrder(call.getDeliveryId(), call.getId());
        dlReceipts.updateCallStatus(DeliveryCall.CALL_ORDERTAKEN, call.getId());
        ticket.setProperty("DeliveryOrder", call.getDeliveryId());
        ticket.setProperty("CallId", call.getCallId());
        ticket.setProperty("Call", call.getId());
        
        // The event script runs before the ticket is saved, so changes it makes to the ticket are
        // stored with it.
        executeTicketButtonEvent(ticket, call, "ticket.deliveryorderreceived");
        dlReceipts.insertSharedTicket(call.getId(), ticket, 3, m_App.getAppUserView().getUser().getName());
        return ticket;
    }

    
    /**
     * Finds history buttons whose name equals the typed code. One match is clicked, which runs its
     * CallActionListener; several open the chooser; none beeps and warns. Only calls visible under
     * the current history filter can be found.
     */
    private void searchCallerID(String code){
        Component[] components = jcallTab.getButtons();
        List cclist = new ArrayList();
        if(components.length > 0){
            for(int i = 0; i < components.length; i++) {
                JButton btn =  (JButton)components[i];
                if(btn.getName().equals(code)){
                    cclist.add(btn);
                }
            }
        }
        if(cclist.size() > 0){
            if(cclist.size() == 1){
                JButton btn = (JButton) cclist.get(0);                                    
                btn.doClick();
            }
            else {
                selectcall = SelectCall.getSelectDriver(this, cclist);
                selectcall.setVisible(true);
            }
        }
        else {
            java.awt.Toolkit.getDefaultToolkit().beep();
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocall")).show(this);
        }
    }

    /**
     * Same search as searchCallerID but compares the button tooltip text with the code typed after
     * a k.
     */
    private void searchKOT(String kot){
        Component[] components = jcallTab.getButtons();
        List kotlist = new ArrayList();
        if(components.length > 0){
            for(int i = 0; i < components.length; i++) {
                JButton btn =  (JButton)components[i];
                if(btn.getToolTipText().equals(kot)){
                    kotlist.add(btn);
                }
            }
        }
        if(kotlist.size() > 0){
            if(kotlist.size() == 1){
                JButton btn = (JButton) kotlist.get(0);                                    
                btn.doClick();
            }
            else {
                selectcall = SelectCall.getSelectDriver(this, kotlist);
                selectcall.setVisible(true);
            }
        }
        else {
            java.awt.Toolkit.getDefaultToolkit().beep();
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocall")).show(this);
        }
    }   

    /**
     * Looks up the script stored under the resource name and runs it. On a ScriptException it
     * shows a warning and returns that message object, so callers get a non-null result on
     * failure.
     */
    private Object evalScript(ScriptObject scr, String resource) {
        try {
            dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
            String script = dlSystem.getResourceAsXML(resource);
            return scr.evalScript(script);
        } catch (ScriptException e) {
            MessageInf msg = new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute"), e);
            msg.show(this);
            return msg;
        }
    }
    
    private Object executeTicketButtonEvent(TicketInfo ticketInfo, Object associatedObject,String eventName) {
        return executeTicketButtonEvent(ticketInfo, associatedObject, eventName, null);
    }

    /**
     * Runs the script that Ticket.Buttons names for the event. It returns null when no such event
     * is configured, so events are optional.
     */
    private Object executeTicketButtonEvent(TicketInfo ticketInfo, Object associatedObject,String eventName, DriverInfo driverInfo) {
        String resource = getTicketButtonEventResource(eventName);
        if (resource == null) {
            return null;
        } else {
            return evalScript(new ScriptObject(ticketInfo, associatedObject, driverInfo), resource);
        }
    }

    /**
     * Reads the code attribute of the first event element whose key matches exactly. Example:
     * <event key="ticket.orderassigned" code="event.assign"/> gives event.assign. The key
     * attribute must come before code within the element.
     */
    private String getTicketButtonEventResource(String eventName) {
        if (ticketbuttons == null || eventName == null) {
            return null;
        }
        // Pattern.quote makes the dots in event names match literally.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("<\\s*event\\b[^>]*\\bkey\\s*=\\s*\""
                + java.util.regex.Pattern.quote(eventName) + "\"[^>]*\\bcode\\s*=\\s*\"([^\"]*)\"").matcher(ticketbuttons);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Click handler for one call button. It acts on the call's status as loaded. Incoming or
     * order-taken opens the order, billed asks for a driver, and delivered shows a receipt
     * preview.
     */
    private class CallActionListener implements ActionListener {
        private DeliveryCall deliveryCall;
        private Component parentComponent;
        public CallActionListener(DeliveryCall deliveryCall, Component parent) {
            this.deliveryCall = deliveryCall;
            this.parentComponent = parent;
        }

        public void actionPerformed(ActionEvent e) {
            // Incoming and order-taken calls both open the order ticket;
            // createDeliveryTicketForCall reuses the ticket if it exists.
            if (this.deliveryCall.getStatus() == DeliveryCall.CALL_INCOMING || this.deliveryCall.getStatus() == DeliveryCall.CALL_ORDERTAKEN) {
                try {
                    // A lock held by another user stops the open with a warning naming the holder.
                    String lockedBy = dlReceipts.isTableLocked(this.deliveryCall.getId());
                    if (lockedBy != null) {
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.calllocked")
                                + lockedBy).show(JTicketsBagDelivery.this);
                        return;
                    }
                } catch (Exception ex) {
                    new MessageInf(ex).show(JTicketsBagDelivery.this);
                }

                // Made current before the customer lookup so the rest of the flow works on this
                // call.
                JTicketsBagDelivery.this.m_CallCurrent = this.deliveryCall;
                // A call with no customer, other than a customer-pending call, first opens the
                // customer finder keyed on the caller number. The chosen customer is saved to the
                // call, and closing without a choice still goes on to open the order.
                if (this.deliveryCall.getCustomer() == null && !this.deliveryCall.isCustomerPendingCall()) {
                    JCustomerFinder finder = JCustomerFinder.getCustomerFinder(parentComponent, dlCustomers);
                    finder.search(null);
                    finder.setSearchKey(this.deliveryCall.getCallerId());
                    finder.setVisible(true);
                    if (finder.getSelectedCustomer() != null) {
                        try {
                            this.deliveryCall.setCustomer(dlSales.loadCustomerExt(finder.getSelectedCustomer().getId()));
                            dlReceipts.updateCallCustomer(this.deliveryCall);
                        } catch (BasicException ex) {
                            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindcustomer"), ex).show(parentComponent);
                        }
                    }
                }
                TicketInfo ticketInfo = null;
                try {
                    ticketInfo = createDeliveryTicketForCall(this.deliveryCall);
                } catch (BasicException ex) {
                    new MessageInf(ex).show(JTicketsBagDelivery.this);
                }
                // No ticket means the order was already billed or creation failed; the lists are
                // refreshed and the current call is dropped.
                if (ticketInfo == null) {
                    loadCalls();
                    m_CallCurrent = null;
                    return;
                }
                // The order flag is set before setActivePlace hands the call and ticket to the
                // editor.
                this.deliveryCall.setOrder(true);
                JTicketsBagDelivery.this.setActivePlace(this.deliveryCall, ticketInfo);
            } else if (this.deliveryCall.getStatus() == DeliveryCall.CALL_BILLGENERATED) {
                try {
                    List drivers = dlReceipts.getDrivers();
                    SelectDriver d = SelectDriver.getSelectDriver(JTicketsBagDelivery.this,
                                                                  JTicketsBagDelivery.this.m_App,
                                                                  drivers,
                                                                  dlSystem,
                                                                  dlSales.getReceipt(this.deliveryCall.getReceiptId()));
                    d.setVisible(true);
                    if (d.isOK()) {
                        if (d.getDriver() != null) {
                            JTicketsBagDelivery.this.dlReceipts.updateDeliveryDriver(d.getDriver().getID(), this.deliveryCall.getDeliveryId());
                            TicketInfo ticFt = JTicketsBagDelivery.this.dlSales.getReceipt(this.deliveryCall.getReceiptId());                            
                            // The receipt's stored properties are read, the Driver entry is added,
                            // and the whole set is written back.
                            Properties props = getTicketInfo(this.deliveryCall.getReceiptId());  
                            props.setProperty("Driver", d.getDriver().getName());
                            ByteArrayOutputStream o;
                            try {
                                o = new ByteArrayOutputStream();       
                                props.storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                                dlReceipts.setReceiptAttributes(this.deliveryCall.getReceiptId(), o);
                            } catch (IOException ex) {}
                            // The driver is passed so the script's sales object can send it
                            // through syncDeliveryPartnerOrderAssigned.
                            executeTicketButtonEvent(ticFt, deliveryCall, "ticket.orderassigned", d.getDriver());
                        }
                        // Any OK closes the step: the call is marked delivered even when no driver
                        // was picked.
                        JTicketsBagDelivery.this.dlReceipts.updateCallStatus(DeliveryCall.CALL_DELIVERED, this.deliveryCall.getId());
                        // The optional event.driverselected script runs with the receipt and
                        // chosen driver. Its errors are only printed, so the lists still reload.
                        if(ticketbuttons.contains("key=\"ticket.driverselected\"")){
                            try{
                                String script = JTicketsBagDelivery.this.dlSystem.getResourceAsXML("event.driverselected");
                                if (script.trim().length() > 0) {
                                    TicketInfo ticket = JTicketsBagDelivery.this.dlSales.getReceipt(this.deliveryCall.getReceiptId());
                                    ScriptObject scr = new ScriptObject(ticket,d.getDriver());
                                    scr.evalScript(script);
                                }
                            } catch (Exception ex) {
                                System.err.println(ex.getMessage());
                            }
                        }
                        JTicketsBagDelivery.this.loadCalls();
                    }
                } catch (Exception ex) {
                    new MessageInf(ex).show(JTicketsBagDelivery.this);
                }
            } else if (this.deliveryCall.getStatus() == DeliveryCall.CALL_DELIVERED) {
                try {
                    String resource = "Printer.TicketPreview";
                    JOrderHistory oh = JOrderHistory.getOrderHistory(JTicketsBagDelivery.this, JTicketsBagDelivery.this.m_App, dlSystem, dlSales.getReceipt(this.deliveryCall.getReceiptId()), resource);
                    oh.setVisible(true);
                } catch (Exception ex) {
                    new MessageInf(ex).show(JTicketsBagDelivery.this);
                }
            }
        }
    }
    
    /**
     * Object bound as sales in BeanShell event scripts, carrying the ticket, the place (a call,
     * table id or other object) and an optional driver. It lets scripts print, send async HTTP
     * requests and push order changes to the delivery partner.
     */
    public class ScriptObject {  
        private TicketInfo ticket;
        private Object place;
        private DriverInfo driver;

        private ScriptObject(TicketInfo ticket, Object place) {
            this(ticket, place, null);
        }

        private ScriptObject(TicketInfo ticket, Object place, DriverInfo driver) {
            this.ticket = ticket;
            this.place = place;
            this.driver = driver;
        }
        
        /**
         * Prints the named template with this object's ticket and place.
         */
        public void printTicket(String logicalname) {
            JTicketsBagDelivery.this.printTicket(logicalname, ticket, place);
        }

        /**
         * The httpGetAsync overloads and URL helpers pass straight to AsyncHttpGet, so a script
         * can add the body and connect/read timeouts in milliseconds.
         */
        public void httpGetAsync(String url) {
            AsyncHttpGet.send(url);
        }

        public void httpGetAsync(String url, String body) {
            AsyncHttpGet.send(url, body);
        }

        public void httpGetAsync(String url, int connectTimeoutMs, int readTimeoutMs) {
            AsyncHttpGet.send(url, connectTimeoutMs, readTimeoutMs);
        }

        public void httpGetAsync(String url, String body, int connectTimeoutMs, int readTimeoutMs) {
            AsyncHttpGet.send(url, body, connectTimeoutMs, readTimeoutMs);
        }

        public String urlParam(String url, String name, Object value) {
            return AsyncHttpGet.appendParameter(url, name, value);
        }

        public String urlEncode(Object value) {
            return AsyncHttpGet.encode(value);
        }

        /**
         * Each sync method acts only when a ticket is present and the place is a DeliveryCall. It
         * builds a new connector from the app properties per call, and failures are printed rather
         * than thrown, so a partner outage never breaks the script.
         */
        public void syncDeliveryPartnerOrderReceived() {
            if (ticket != null && place instanceof DeliveryCall) {
                try {
                    new DeliveryPartnerConnector(m_App.getProperties()).syncOrderReceived((DeliveryCall) place, ticket);
                } catch (Exception ex) {
                    System.err.println("Delivery partner order sync failed: " + ex.getMessage());
                }
            }
        }

        public void syncDeliveryPartnerOrderAccepted() {
            if (ticket != null && place instanceof DeliveryCall) {
                try {
                    new DeliveryPartnerConnector(m_App.getProperties()).syncOrderAccepted((DeliveryCall) place, ticket);
                } catch (Exception ex) {
                    System.err.println("Delivery partner order sync failed: " + ex.getMessage());
                }
            }
        }

        public void syncDeliveryPartnerOrderRejected() {
            if (ticket != null && place instanceof DeliveryCall) {
                try {
                    new DeliveryPartnerConnector(m_App.getProperties()).syncOrderRejected((DeliveryCall) place, ticket);
                } catch (Exception ex) {
                    System.err.println("Delivery partner order sync failed: " + ex.getMessage());
                }
            }
        }

        public void syncDeliveryPartnerOrderPreparing() {
            if (ticket != null && place instanceof DeliveryCall) {
                try {
                    new DeliveryPartnerConnector(m_App.getProperties()).syncOrderPreparing((DeliveryCall) place, ticket);
                } catch (Exception ex) {
                    System.err.println("Delivery partner order sync failed: " + ex.getMessage());
                }
            }
        }

        public void syncDeliveryPartnerOrderPrepared() {
            if (ticket != null && place instanceof DeliveryCall) {
                try {
                    new DeliveryPartnerConnector(m_App.getProperties()).syncOrderReady((DeliveryCall) place, ticket);
                } catch (Exception ex) {
                    System.err.println("Delivery partner order sync failed: " + ex.getMessage());
                }
            }
        }

        public void syncDeliveryPartnerOrderAssigned() {
            if (ticket != null && place instanceof DeliveryCall) {
                try {
                    new DeliveryPartnerConnector(m_App.getProperties()).syncDriverAssigned((DeliveryCall) place, ticket, driver);
                } catch (Exception ex) {
                    System.err.println("Delivery partner order sync failed: " + ex.getMessage());
                }
            }
        }

        /**
         * Same as syncDeliveryPartnerOrderAssigned, kept as a separate name that scripts can call.
         */
        public void syncDeliveryPartnerOrderReadyThenAssigned() {
            syncDeliveryPartnerOrderAssigned();
        }
        
        /**
         * Runs BeanShell with ticket, call (the place), taxes, taxeslogic, the current user and
         * this object as sales. It returns the script's value, which callers treat as a veto or a
         * label.
         */
        public Object evalScript(String script) throws ScriptException {
            ScriptEngine engine = ScriptFactory.getScriptEngine(ScriptFactory.BEANSHELL);
            engine.put("ticket", ticket);
            engine.put("call", place);
            engine.put("taxes", taxcollection);
            engine.put("taxeslogic", taxeslogic);
            engine.put("user", m_App.getAppUserView().getUser());
            engine.put("sales", this);
            return engine.eval(script); 
        }
    }
    
    
    /**
     * Shows a card of this panel's CardLayout by name; initComponents adds only "map".
     */
    private void showView(String view) {
        CardLayout cl = (CardLayout)(getLayout());
        cl.show(this, view);
    }

    /**
     * Adds the status combo under the call history. Its order matches the index cases in
     * selectedHistoryStatuses: active, new, pending, ready, assigned, all.
     */
    private void addStatusFilterPanel() {
        JPanel filterPanel = new JPanel(new BorderLayout(2, 2));
        filterPanel.setBackground(LAFColors.COLOR_PANEL);
        filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        m_jCallHistoryFilter = new JComboBox<>(new String[]{
            AppLocal.getIntString("delivery.status.active"),
            AppLocal.getIntString("delivery.status.new"),
            AppLocal.getIntString("delivery.status.pending"),
            AppLocal.getIntString("delivery.status.ready"),
            AppLocal.getIntString("delivery.status.assigned"),
            AppLocal.getIntString("delivery.status.all")
        });
        // Not focusable, so keystrokes stay with the hidden key field after a filter change.
        m_jCallHistoryFilter.setFocusable(false);
        m_jCallHistoryFilter.setRequestFocusEnabled(false);
        m_jCallHistoryFilter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadCalls();
            }
        });
        filterPanel.add(m_jCallHistoryFilter, BorderLayout.CENTER);
        m_jContEntries.add(filterPanel, BorderLayout.SOUTH);
    }

    /**
     * Maps the filter index to the call statuses shown in history: new gives {0}, pending {1},
     * ready {2}, assigned {3}, all null (no filter), and active or any other index {0, 1, 2}. A
     * missing combo counts as active.
     */
    private int[] selectedHistoryStatuses() {
        switch(m_jCallHistoryFilter == null ? 0 : m_jCallHistoryFilter.getSelectedIndex()) {
            case 1:
                return new int[]{0};
            case 2:
                return new int[]{1};
            case 3:
                return new int[]{2};
            case 4:
                return new int[]{3};
            case 5:
                return null;
            case 0:
            default:
                return new int[]{0, 1, 2};
        }
    }

    /**
     * True for the active option and while the combo does not exist yet.
     */
    private boolean isActiveHistoryFilterSelected() {
        return m_jCallHistoryFilter == null || m_jCallHistoryFilter.getSelectedIndex() == 0;
    }

    /**
     * Active filter only: the Call.ActiveIncomingMinutes setting, default 60. Other filters pass
     * 0.
     */
    private int activeIncomingMinutesForLoad() {
        return isActiveHistoryFilterSelected() ? readPositiveIntConfig("Call.ActiveIncomingMinutes", DEFAULT_ACTIVE_INCOMING_MINUTES) : 0;
    }

    private int activeCallLimitForLoad() {
        return isActiveHistoryFilterSelected() ? readPositiveIntConfig("Call.ActiveLimit", DEFAULT_ACTIVE_CALL_LIMIT) : 0;
    }

    /**
     * Reads a positive integer setting: " 45 " gives 45, while a missing value, "abc", "0" or "-5"
     * each give the default.
     */
    private int readPositiveIntConfig(String key, int defaultValue) {
        String value = StringUtils.config == null ? null : StringUtils.config.getProperty(key);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed > 0 ? parsed : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Builds the status list for getCallLog so the pending and ready tabs stay filled under any
     * filter. Statuses 1 and 2 are always included, 0 and 3 only when the filter selects them.
     * Examples: active {0,1,2} gives {0,1,2}; assigned {3} gives {1,2,3}; all returns null.
     */
    private int[] statusesForCallLoad() {
        int[] selected = selectedHistoryStatuses();
        if (selected == null) {
            return null;
        }

        // Pending and ready calls are always loaded, whatever the filter.
        boolean includeActive = false;
        // Starts true so that statuses 1 and 2 are included even when the filter selects neither.
        boolean includePending = true;
        boolean includeReady = false;
        for (int i = 0; i < selected.length; i++) {
            switch(selected[i]) {
                case 0: includeActive = true; break;
                case 1: includePending = true; break;
                case 2: includePending = true; break;
                case 3: includeReady = true; break;
            }
        }

        // The size counts the two fixed entries plus one for each optional status, so every slot
        // is filled.
        int[] statuses = new int[2 + (includeActive ? 1 : 0) + (includeReady ? 1 : 0)];
        int idx = 0;
        if (includeActive) statuses[idx++] = 0;
        if (includePending) statuses[idx++] = 1;
        if (includePending) statuses[idx++] = 2;
        if (includeReady) statuses[idx++] = 3;
        return statuses;
    }

    /**
     * True when the call's status is one of the filter's statuses, or for every call under the
     * "all" filter.
     */
    private boolean isVisibleInCallHistory(DeliveryCall call) {
        int[] selected = selectedHistoryStatuses();
        if (selected == null) {
            return true;
        }
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == call.getStatus()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Handles one key from the keypad or keyboard. Digits and c/k letters build the entry, '-'
     * deletes one character, DEL clears, and Enter or '+' act on the entry. '=' opens the customer
     * finder, and any other key beeps.
     */
    private void stateTransition(char cTrans) {
        
        // Enter with text: a visible suggestion wins first. Otherwise "c" plus a code searches
        // history by caller id, "k" plus a code searches by tooltip, and anything else is stored
        // as a new call. Example: "C5551234" searches for "5551234", while a lone "c" is stored as
        // a call for "c".
        if (cTrans == '\n') {
            
            if (m_sBarcode.length() > 0) {
                // Returning here skips stateToZero, because addSelectedCustomerSuggestion has
                // already reset the entry.
                if (addSelectedCustomerSuggestion()) {
                    return;
                }
                String s = m_sBarcode.toString();
                if ((s.startsWith("c") || s.startsWith("C")) && s.length() > 1) {
                    searchCallerID(s.substring(1, s.length()));
                    this.loadCalls();
                } 
                else if ((s.startsWith("K") || s.startsWith("k")) && s.length() > 1) {
                    searchKOT(s.substring(1, s.length()));
                    this.loadCalls();
                } 
                else {
                    newCall(s, deviceid);                    
                    this.loadCalls();
                }
                
                stateToZero();
                                            
            } else {
                // Enter on an empty entry creates a customer-pending call and opens its ticket.
                newCustomerPendingCall();
            }    
        } 
        else if (cTrans == '\u007F') {
            // The DEL character clears the entry.
            stateToZero();
        } 
        else if (cTrans == '0' 
            || cTrans == '1'
            || cTrans == '2'
            || cTrans == '3'
            || cTrans == '4'
            || cTrans == '5'
            || cTrans == '6'
            || cTrans == '7'
            || cTrans == '8'
            || cTrans == '9'
            || cTrans == 'k'
            || cTrans == 'c'
            || cTrans == 'K'
            || cTrans == 'C') {
            
            // Each accepted character refreshes the display and the phone suggestions.
            m_sBarcode.append(cTrans);
            m_jCallerId.setText(m_sBarcode.toString());
            updateCustomerSuggestions();
        } 
        else if (cTrans == '-') {
            // Backspace on an empty entry does nothing.
            if (m_sBarcode != null) {
                if(m_sBarcode.length()>0) {
                    m_sBarcode = m_sBarcode.deleteCharAt(m_sBarcode.length() - 1);
                    m_jCallerId.setText(m_sBarcode.toString());
                    updateCustomerSuggestions();
                }
            }
        }      
        else if (cTrans == '+') {
            // '+' stores the entry as a call with no c/k command handling, or starts a
            // customer-pending call when the entry is empty.
            if (m_sBarcode.length() > 0) {
                newCall(m_sBarcode.toString(), deviceid);                    
                this.loadCalls();
                stateToZero();                               
            } else {
                newCustomerPendingCall();
            }
        } 
        else if (cTrans == '=') {
            // '=' accepts the highlighted suggestion if the popup is open. Otherwise it opens the
            // finder and stores a call under the chosen customer's search key.
            if (addSelectedCustomerSuggestion()) {
                return;
            }
            JCustomerFinder finder = JCustomerFinder.getCustomerFinder(this, dlCustomers);
            finder.search(null);
            finder.setVisible(true);
            if (finder.getSelectedCustomer() != null) {
                newCall(finder.getSelectedCustomer().getSearchkey(), deviceid);
                this.loadCalls();
            }
        } 
        else {
            // Any other key is rejected with a beep and leaves the entry unchanged.
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Builds the suggestion list inside a popup. Neither takes focus, so typing stays in the
     * hidden key field while the popup is open.
     */
    private void addCustomerSuggestionList() {
        m_jCustomerSuggestions = new JList<>();
        m_jCustomerSuggestions.setFocusable(false);
        m_jCustomerSuggestions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_jCustomerSuggestions.setCellRenderer(new CustomerSuggestionRenderer());
        m_jCustomerSuggestions.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click accepts the clicked customer like Enter does.
                if (e.getClickCount() >= 2) {
                    addSelectedCustomerSuggestion();
                }
            }
        });

        m_jCustomerSuggestionsScroll = new JScrollPane(m_jCustomerSuggestions);
        m_jCustomerSuggestionsScroll.setPreferredSize(new Dimension(220, 90));
        m_jCustomerSuggestionsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));

        m_jCustomerSuggestionsPopup = new JPopupMenu();
        m_jCustomerSuggestionsPopup.setFocusable(false);
        m_jCustomerSuggestionsPopup.setBorder(BorderFactory.createLineBorder(LAFColors.COLOR_PANEL_LIGHT));
        m_jCustomerSuggestionsPopup.add(m_jCustomerSuggestionsScroll);
    }

    /**
     * Looks up customers by phone prefix when autocomplete is enabled. It needs at least two
     * characters and no c/k command prefix; "55" searches, while "5" or "c55" hide the popup. The
     * first match is preselected, and no match or a query error hides the popup.
     */
    private void updateCustomerSuggestions() {
        if (!m_blPhoneAutocomplete) {
            hideCustomerSuggestions();
            return;
        }

        String prefix = m_sBarcode == null ? "" : m_sBarcode.toString();
        if (prefix.length() < 2 || prefix.startsWith("c") || prefix.startsWith("C")
                || prefix.startsWith("k") || prefix.startsWith("K")) {
            hideCustomerSuggestions();
            return;
        }

        try {
            List<CustomerInfoExt> customers = dlCustomers.findCustomersByPhonePrefix(prefix);
            if (customers == null || customers.isEmpty()) {
                hideCustomerSuggestions();
            } else {
                m_jCustomerSuggestions.setListData(customers.toArray(new CustomerInfoExt[customers.size()]));
                m_jCustomerSuggestions.setSelectedIndex(0);
                showCustomerSuggestions();
            }
        } catch (BasicException ex) {
            hideCustomerSuggestions();
        }
    }

    /**
     * Autocomplete is on only when Ticket.Buttons has a phoneautocomplete element whose value is
     * true, in any case.
     */
    private boolean isPhoneAutocompleteEnabled() {
        String value = getTicketButtonsValue("phoneautocomplete");
        return "true".equalsIgnoreCase(value == null ? null : value.trim());
    }

    /**
     * Returns the value attribute of the first element named by the key. Example:
     * <phoneautocomplete value="true"/> gives "true"; a missing element or a missing resource
     * gives null.
     */
    private String getTicketButtonsValue(String key) {
        if (ticketbuttons == null) {
            return null;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("<\\s*"
                + java.util.regex.Pattern.quote(key) + "\\b[^>]*\\bvalue\\s*=\\s*\"([^\"]*)\"").matcher(ticketbuttons);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Places the popup to the left of the caller-ID label at the label's top. Its width is at
     * least 90, normally 220 or the label width if wider, and is narrowed to fit the space left of
     * the label less a 12-pixel gap.
     */
    private void showCustomerSuggestions() {
        if (m_jCustomerSuggestionsPopup == null) {
            return;
        }
        // Example: left 500 gives width 220 and x -232. Left 150 gives width 138 and x -150. Left
        // 50 gives width 90 and x -90, since 50 < 90 + 12.
        int gap = 12;
        int left = Math.max(0,
            SwingUtilities.convertPoint(m_jCallerId.getParent(), m_jCallerId.getLocation(), this).x);
        int available = Math.max(90, left - gap);
        int width = Math.max(90, Math.min(Math.max(m_jCallerId.getWidth(), 220), available));
        int x = left >= width + gap ? -width - gap : -width;
        m_jCustomerSuggestionsScroll.setPreferredSize(new Dimension(width, 90));
        m_jCustomerSuggestionsPopup.pack();
        // A visible popup is hidden first so that show opens it again with the new size and place.
        if (m_jCustomerSuggestionsPopup.isVisible()) {
            m_jCustomerSuggestionsPopup.setVisible(false);
        }
        m_jCustomerSuggestionsPopup.show(m_jCallerId, x, 0);
    }


    /**
     * Empties the list data as well, so a hidden popup holds no stale customers.
     */
    private void hideCustomerSuggestions() {
        if (m_jCustomerSuggestions != null) {
            m_jCustomerSuggestions.setListData(new CustomerInfoExt[0]);
        }
        if (m_jCustomerSuggestionsPopup != null) {
            m_jCustomerSuggestionsPopup.setVisible(false);
        }
    }

    /**
     * Stores a call for the highlighted customer's search key. It returns true only when that
     * happened: the popup is visible, a customer is selected, and the key is not empty. Callers
     * use true to skip their own Enter handling.
     */
    private boolean addSelectedCustomerSuggestion() {
        if (m_jCustomerSuggestionsPopup == null || !m_jCustomerSuggestionsPopup.isVisible()) {
            return false;
        }
        Object selected = m_jCustomerSuggestions.getSelectedValue();
        if (!(selected instanceof CustomerInfoExt)) {
            return false;
        }
        CustomerInfoExt customer = (CustomerInfoExt) selected;
        if (customer.getSearchkey() == null || customer.getSearchkey().length() == 0) {
            return false;
        }
        newCall(customer.getSearchkey(), deviceid);
        this.loadCalls();
        stateToZero();
        return true;
    }

    /**
     * Moves the highlight by offset and clamps it to the list. Example: size 3, index 2, offset +1
     * stays at 2. With nothing selected, the first item is highlighted whatever the offset.
     */
    private void selectCustomerSuggestion(int offset) {
        if (m_jCustomerSuggestionsPopup == null || !m_jCustomerSuggestionsPopup.isVisible()) {
            return;
        }
        int size = m_jCustomerSuggestions.getModel().getSize();
        if (size == 0) {
            return;
        }
        int index = m_jCustomerSuggestions.getSelectedIndex();
        if (index < 0) {
            index = 0;
        } else {
            index += offset;
        }
        if (index < 0) {
            index = 0;
        } else if (index >= size) {
            index = size - 1;
        }
        m_jCustomerSuggestions.setSelectedIndex(index);
        m_jCustomerSuggestions.ensureIndexIsVisible(index);
    }

    /**
     * Shows each suggestion as "phone - name", using the search key when the phone is empty.
     */
    private class CustomerSuggestionRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            JLabel renderer = (JLabel) super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);
            if (value instanceof CustomerInfoExt) {
                CustomerInfoExt customer = (CustomerInfoExt) value;
                String phone = customer.getPhone() == null || customer.getPhone().length() == 0
                    ? customer.getSearchkey()
                    : customer.getPhone();
                renderer.setText(phone + " - " + customer.getName());
            }
            return renderer;
        }
    }
   
    /**
     * Receives AD101 or AD102 device messages on the device's thread. Each constructor registers
     * itself and starts the device thread, and lineType tells update which message format to
     * expect.
     */
    public class LineObserver implements Observer {

        /**
         * Thread running the device loop; it is started as soon as the observer is built.
         */
        Thread thread;
        int lineType;

        public LineObserver(AD101 lineDevice101) {
            lineDevice101.addObserver(this);
            thread = new Thread(lineDevice101);
            thread.start();
            lineType = 1;
        }

        public LineObserver(AD102 lineDevice102) {
            lineDevice102.addObserver(this);
            thread = new Thread(lineDevice102);
            thread.start();
            lineType = 2;
        }
        
        /**
         * Messages are routed by the model recorded at construction; lineType 2 covers the AD102.
         */
        @Override
        public void update(Observable obj, Object arg) {
            if (lineType == 1) {
                handleAd101Event(obj, arg);
            } else {
                handleAd102Event(obj, arg);
            }
        }

        /**
         * AD101 messages are strings. The listed codes each map to a line status for the label,
         * and any other non-empty string is taken as a caller number.
         */
        private void handleAd101Event(Observable obj, Object arg) {
            if (arg.toString().equals("0b")) {
                updateLineStatus(((AD101)obj).getLineId(), 0);
            } else if (arg.toString().equals("09")) {
                updateLineStatus(((AD101)obj).getLineId(), 1);
            } else if (arg.toString().equals("07")) {
                updateLineStatus(((AD101)obj).getLineId(), 2);
            } else if (arg.toString().equals("08")) {
                updateLineStatus(((AD101)obj).getLineId(), 3);
            } else if (arg.toString().equals("00")) {
                updateLineStatus(((AD101)obj).getLineId(), -1);
            } else {
                if (!arg.toString().equals("")) {                    
                    newCallOnEventThread(arg.toString());
                }
            }
        }

        /**
         * AD102 messages carry line, status kind and value. Line state, caller number and voltage
         * are kept on the device channel between messages.
         */
        private void handleAd102Event(Observable obj, Object arg) {
            AD102 lineDevice102 = (AD102) obj;
            LineMessage lineMessage = (LineMessage) arg;
            int lineid = lineMessage.iLine, linevoltage = 0;
            switch (lineMessage.iStatus) {
                case 1 : { // line status
                    switch (lineMessage.iValue) {
                        case 1 : {
                            lineDevice102.getChannel().LineStatus = "Disconnect";
                            updateLineStatus(lineMessage.iLine, 0);
                            break;
                        }
                        case 2 : {
                            // Idle clears any caller id or DTMF left from the previous call.
                            lineDevice102.getChannel().LineStatus = "Idle";
                            lineDevice102.getChannel().CallerId = "";
                            lineDevice102.getChannel().Dtmf = "";
                            break;
                        }
                        case 3 : {
                            lineDevice102.getChannel().LineStatus = "Dialing";
                            break;
                        }
                        case 4 : {
                            lineDevice102.getChannel().LineStatus = "Ring On";
                            // On ring, a caller id longer than three characters starts a call with
                            // every non-digit removed, e.g. "+1 (555) 123" becomes "1555123".
                            if(!"".equals(lineDevice102.getChannel().CallerId.trim() ) &&
                                  lineDevice102.getChannel().CallerId.trim().length()> 3 ) {
                                newCallOnEventThread(lineDevice102.getChannel().CallerId.replaceAll("[^\\d]", ""));
                                // The channel is reset after the call so later ring messages for
                                // the same call do not store it again.
                                lineDevice102.getChannel().LineStatus = "Idle";
                                lineDevice102.getChannel().CallerId = "";
                                lineDevice102.getChannel().Dtmf = "";
                            }
                            updateLineStatus(lineMessage.iLine, 2);
                            break;
                        } 
                        case 5 : {
                            lineDevice102.getChannel().LineStatus = "Ring Off";
                            updateLineStatus(lineMessage.iLine, 0);
                            break;
                        } 
                        case 6 : {
                            lineDevice102.getChannel().LineStatus = "Incoming Call";
                            break;
                        }
                        case 7 : {
                            lineDevice102.getChannel().LineStatus = "Outgoing Call";
                            break;
                        } 
                        default : {
                            break;
                        }
                    }
                    break;
                }
                case 2 : { // line voltage
                    linevoltage = lineDevice102.getChannel().LineVoltage;
                    int lVoltage = lineMessage.iValue;
                    // The stored voltage changes only when it is 0 or the new reading differs by
                    // at least 10% in integer math. Example: stored 48, reading 52 gives 400/48 =
                    // 8 and is kept as 48; reading 54 gives 600/48 = 12 and is updated.
                    if(linevoltage == 0 || Math.abs(linevoltage - lVoltage) * 100 / linevoltage >= 10) {
                        lineDevice102.getChannel().LineVoltage = lineMessage.iValue;
                    }
                    // Zero voltage shows the disconnected icon (status 5 falls to the default
                    // case); any other value shows connected.
                    if (lineMessage.iValue == 0) {
                        updateLineStatus(lineMessage.iLine, 5);
                    } else {
                        updateLineStatus(lineMessage.iLine, 1);
                    }
                    break;
                }
                case 4 : { // caller id
                    System.out.println("One: " + lineDevice102.getChannel().CallerId + "-" + previLineStatus);
                    // A caller-id message starts a call only when the previous message was not
                    // also a caller-id message, so a run of them reports the number once.
                    if(lineDevice102.getChannel().CallerId.length() > 3 && previLineStatus != 4) {
                        newCallOnEventThread(lineDevice102.getChannel().CallerId);
                    }                                             
                    break;
                }
                          
                default : {
                    break;
                }
            }
            // Recorded after every message, whatever its kind, for the check above.
            previLineStatus = lineMessage.iStatus;
        }
    }
    
    /**
     * Sets the line label icon: 0 and 2 show inactive, 1 connected, and every other value (for
     * example -1, 3 or 5) disconnected. The line id must be a valid index into lineLabels.
     */
    private void updateLineStatus(int lineid, int status) {
        switch (status) {
            case 0 : {
                lineIcon = new ImageIcon(getClass().getResource("/com/peltalia/images/lineinactive.png"));
                break;
            }
            case 1 : {
                lineIcon = new ImageIcon(getClass().getResource("/com/peltalia/images/lineconnected.png"));
                break;
            }
            case 2 : {
                lineIcon = new ImageIcon(getClass().getResource("/com/peltalia/images/lineinactive.png"));
                break;
            }
            default :{
                lineIcon = new ImageIcon(getClass().getResource("/com/peltalia/images/linedisconnected.png"));
                break;
            }
        }
        lineLabels.get(lineid).setIcon(lineIcon);
    }

    /**
     * Builds the Swing tree: one "map" card holding the button bar and a vertical split of pending
     * (top) and ready (bottom), with a side column for the caller-ID display, keypad, hidden key
     * field and call history.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        m_jPanelMap = new JPanel();
        m_jPanTicket = new JPanel();
        m_jPanelCentral = new JPanel();
        jSplitPane2 = new JSplitPane();
        m_jPanelReady = new JPanel();
        jPanel2 = new JPanel();
        m_jPanelPending = new JPanel();
        m_jButtons = new JPanel();
        m_jbtnRefresh = new JButton();
        m_jbtnUnlock = new JButton();
        m_jbtnTicketHistory = new JButton();
        m_jbtnRestaurant = new JButton();
        m_jbtnOnline = new JButton();
        m_jbtnStandard = new JButton();
        m_jContEntries = new JPanel();
        m_jPanEntries = new JPanel();
        jPanel9 = new JPanel();
        m_jCallerId = new JLabel();
        jTelephoneKeys1 = new JTelephoneKeys();
        m_jKeyFactory = new JTextField();
        m_jPanelCallHistory = new JPanel();

        setBackground(LAFColors.COLOR_PANEL);
        // CardLayout is what showView relies on.
        setLayout(new CardLayout());

        m_jPanelMap.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelMap.setLayout(new BorderLayout());

        m_jPanTicket.setBackground(LAFColors.COLOR_PANEL);
        m_jPanTicket.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        m_jPanTicket.setLayout(new BorderLayout());

        m_jPanelCentral.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelCentral.setLayout(new BorderLayout());

        jSplitPane2.setBackground(LAFColors.COLOR_PANEL);
        jSplitPane2.setBorder(null);
        // For a vertical split, the left component is the top pane and the right component is the
        // bottom one.
        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setResizeWeight(0.5);

        m_jPanelReady.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelReady.setBorder(BorderFactory.createTitledBorder(null, AppLocal.getIntString("delivery.readyfordelivery"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelReady.setFocusable(false);
        m_jPanelReady.setLayout(new BorderLayout());
        jSplitPane2.setRightComponent(m_jPanelReady);

        jPanel2.setBackground(LAFColors.COLOR_PANEL);
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.LINE_AXIS));

        m_jPanelPending.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelPending.setBorder(BorderFactory.createTitledBorder(null, AppLocal.getIntString("delivery.pendingorders"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelPending.setFocusable(false);
        m_jPanelPending.setLayout(new BorderLayout());
        jPanel2.add(m_jPanelPending);

        jSplitPane2.setLeftComponent(jPanel2);

        m_jPanelCentral.add(jSplitPane2, BorderLayout.CENTER);

        m_jPanTicket.add(m_jPanelCentral, BorderLayout.CENTER);

        m_jButtons.setBackground(LAFColors.COLOR_PANEL);
        m_jButtons.setLayout(new FlowLayout(FlowLayout.LEFT));

        m_jbtnRefresh.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnRefresh.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnRefresh.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/reload.png"))); // NOI18N
        m_jbtnRefresh.setText(AppLocal.getIntString("button.reloadticket")); // NOI18N
        m_jbtnRefresh.setFocusPainted(false);
        m_jbtnRefresh.setFocusable(false);
        m_jbtnRefresh.setMargin(new Insets(8, 14, 8, 14));
        m_jbtnRefresh.setRequestFocusEnabled(false);
        m_jbtnRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jbtnRefreshActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jbtnRefresh);

        m_jbtnUnlock.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnUnlock.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnUnlock.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/unlock.png"))); // NOI18N
        m_jbtnUnlock.setText(AppLocal.getIntString("button.unlockticket")); // NOI18N
        m_jbtnUnlock.setFocusPainted(false);
        m_jbtnUnlock.setFocusable(false);
        m_jbtnUnlock.setMargin(new Insets(8, 14, 8, 14));
        m_jbtnUnlock.setRequestFocusEnabled(false);
        m_jbtnUnlock.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jbtnUnlockActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jbtnUnlock);

        m_jbtnTicketHistory.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnTicketHistory.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnTicketHistory.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png"))); // NOI18N
        m_jbtnTicketHistory.setText(AppLocal.getIntString("button.tickethistory")); // NOI18N
        m_jbtnTicketHistory.setFocusPainted(false);
        m_jbtnTicketHistory.setFocusable(false);
        m_jbtnTicketHistory.setMargin(new Insets(8, 14, 8, 14));
        m_jbtnTicketHistory.setRequestFocusEnabled(false);
        m_jbtnTicketHistory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jbtnTicketHistoryActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jbtnTicketHistory);

        m_jbtnRestaurant.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnRestaurant.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnRestaurant.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/restaurant16.png"))); // NOI18N
        m_jbtnRestaurant.setText(AppLocal.getIntString("Menu.Restaurant")); // NOI18N
        m_jbtnRestaurant.setFocusPainted(false);
        m_jbtnRestaurant.setFocusable(false);
        m_jbtnRestaurant.setMargin(new Insets(8, 14, 8, 14));
        m_jbtnRestaurant.setRequestFocusEnabled(false);
        m_jbtnRestaurant.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jbtnRestaurantActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jbtnRestaurant);

        m_jbtnOnline.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnOnline.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnOnline.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/online22.png"))); // NOI18N
        m_jbtnOnline.setText(AppLocal.getIntString("Menu.Online")); // NOI18N
        m_jbtnOnline.setFocusPainted(false);
        m_jbtnOnline.setFocusable(false);
        m_jbtnOnline.setMargin(new Insets(8, 14, 8, 14));
        m_jbtnOnline.setRequestFocusEnabled(false);
        m_jbtnOnline.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jbtnOnlineActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jbtnOnline);

        m_jbtnStandard.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnStandard.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnStandard.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/sales16.png"))); // NOI18N
        m_jbtnStandard.setText(AppLocal.getIntString("Menu.Standard")); // NOI18N
        m_jbtnStandard.setFocusPainted(false);
        m_jbtnStandard.setFocusable(false);
        m_jbtnStandard.setMargin(new Insets(8, 14, 8, 14));
        m_jbtnStandard.setRequestFocusEnabled(false);
        m_jbtnStandard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jbtnStandardActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jbtnStandard);

        m_jPanTicket.add(m_jButtons, BorderLayout.PAGE_START);

        m_jPanelMap.add(m_jPanTicket, BorderLayout.CENTER);

        m_jContEntries.setBackground(LAFColors.COLOR_PANEL);
        m_jContEntries.setLayout(new BorderLayout());

        m_jPanEntries.setBackground(LAFColors.COLOR_PANEL);
        m_jPanEntries.setLayout(new BoxLayout(m_jPanEntries, BoxLayout.Y_AXIS));

        jPanel9.setBackground(LAFColors.COLOR_PANEL);
        jPanel9.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        jPanel9.setPreferredSize(new Dimension(110, 40));
        jPanel9.setLayout(new GridBagLayout());

        m_jCallerId.setBackground(new Color(0, 57, 249));
        m_jCallerId.setFont(m_jCallerId.getFont().deriveFont(m_jCallerId.getFont().getSize()+4f));
        m_jCallerId.setForeground(new Color(255, 255, 255));
        m_jCallerId.setHorizontalAlignment(SwingConstants.RIGHT);
        m_jCallerId.setVerticalAlignment(SwingConstants.BOTTOM);
        m_jCallerId.setBorder(BorderFactory.createEtchedBorder());
        m_jCallerId.setMaximumSize(new Dimension(10, 6));
        m_jCallerId.setMinimumSize(new Dimension(10, 6));
        m_jCallerId.setOpaque(true);
        m_jCallerId.setPreferredSize(new Dimension(100, 35));
        m_jCallerId.setRequestFocusEnabled(false);
        m_jCallerId.setVerticalTextPosition(SwingConstants.BOTTOM);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel9.add(m_jCallerId, gridBagConstraints);

        m_jPanEntries.add(jPanel9);

        jTelephoneKeys1.addJNumberEventListener(new JNumberEventListener() {
            public void keyPerformed(JNumberEvent evt) {
                jTelephoneKeys1KeyPerformed(evt);
            }
        });
        m_jPanEntries.add(jTelephoneKeys1);

        // The key field is zero-sized and coloured like the panel so it is invisible while still
        // holding focus and receiving keystrokes.
        m_jKeyFactory.setBackground(LAFColors.COLOR_PANEL);
        m_jKeyFactory.setForeground(UIManager.getDefaults().getColor("Panel.background"));
        m_jKeyFactory.setBorder(null);
        m_jKeyFactory.setCaretColor(UIManager.getDefaults().getColor("Panel.background"));
        m_jKeyFactory.setMinimumSize(new Dimension(0, 0));
        m_jKeyFactory.setPreferredSize(new Dimension(0, 0));
        // Key presses handle the arrows and Enter for suggestions; typed characters go to
        // stateTransition.
        m_jKeyFactory.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                m_jKeyFactoryKeyPressed(evt);
            }
            public void keyTyped(KeyEvent evt) {
                m_jKeyFactoryKeyTyped(evt);
            }
        });
        m_jPanEntries.add(m_jKeyFactory);

        m_jContEntries.add(m_jPanEntries, BorderLayout.NORTH);

        m_jPanelCallHistory.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelCallHistory.setBorder(BorderFactory.createTitledBorder(null, AppLocal.getIntString("delivery.callhistory"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelCallHistory.setFocusable(false);
        m_jPanelCallHistory.setLayout(new BorderLayout());
        m_jContEntries.add(m_jPanelCallHistory, BorderLayout.CENTER);

        // The side column sits at the line end of the card; addStatusFilterPanel later adds the
        // filter to its south.
        m_jPanelMap.add(m_jContEntries, BorderLayout.LINE_END);

        add(m_jPanelMap, "map");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Up and down move the suggestion highlight. Enter accepts a suggestion here and sets
     * m_blEnterAccepted so the typed Enter that follows is ignored.
     */
    private void m_jKeyFactoryKeyPressed(KeyEvent evt) {//GEN-FIRST:event_m_jKeyFactoryKeyPressed
        int code = evt.getKeyCode();
        if (code == KeyEvent.VK_UP) {
            selectCustomerSuggestion(-1);
            evt.consume();
        } else if (code == KeyEvent.VK_DOWN) {
            selectCustomerSuggestion(1);
            evt.consume();
        } else if (code == KeyEvent.VK_ENTER && addSelectedCustomerSuggestion()) {
            m_blEnterAccepted = true;
            evt.consume();
        }
    }//GEN-LAST:event_m_jKeyFactoryKeyPressed

    /**
     * The field text is cleared on every key so nothing builds up in it; m_sBarcode holds the
     * entry.
     */
    private void m_jKeyFactoryKeyTyped (KeyEvent evt){// GEN-FIRST:event_m_jKeyFactoryKeyTyped
        m_jKeyFactory.setText(null);
        // Without this check the typed Enter would reach stateTransition with an already emptied
        // entry and start an unwanted customer-pending call.
        if (evt.getKeyChar() == '\n' && m_blEnterAccepted) {
            m_blEnterAccepted = false;
            return;
        }
        stateTransition (evt.getKeyChar ());
    }// GEN-LAST:event_m_jKeyFactoryKeyTyped

    /**
     * Keypad buttons feed the same stateTransition as the keyboard.
     */
    private void jTelephoneKeys1KeyPerformed(JNumberEvent evt) {//GEN-FIRST:event_jTelephoneKeys1KeyPerformed
        stateTransition(evt.getKey());
    }//GEN-LAST:event_jTelephoneKeys1KeyPerformed

    private void m_jbtnRefreshActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jbtnRefreshActionPerformed
        loadCalls();
    }//GEN-LAST:event_m_jbtnRefreshActionPerformed

    /**
     * Lists locked tickets of mode 3 together with login sessions that can be unlocked. The chosen
     * id clears a login session when dlSystem recognises it as one, and otherwise unlocks the
     * ticket.
     */
    private void m_jbtnUnlockActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jbtnUnlockActionPerformed
        try {
            List tablelocked = this.dlReceipts.getOpenTickets(3);
            tablelocked.addAll(dlSystem.getLoginSessionUnlockList());
            SelectTable selecttable = SelectTable.getSelectTable(this, tablelocked);
            selecttable.setVisible(true);
            if (selecttable.isOK() && selecttable.getTable() != null) {
                if (dlSystem.isLoginSessionResourceName(selecttable.getTable().getId())) {
                    dlSystem.clearLoginSession(selecttable.getTable().getId());
                } else {
                    this.dlReceipts.unlockTable(selecttable.getTable().getId());
                }
            }
        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }
    }//GEN-LAST:event_m_jbtnUnlockActionPerformed

    /**
     * Opens the history chooser with mode 3 tickets for the active cash session.
     */
    private void m_jbtnTicketHistoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jbtnTicketHistoryActionPerformed
        try {
            List tickets = this.dlReceipts.getTicketHistory(3, m_App.getActiveCashIndex());
            SelectTicketHistory selecttickethistory = SelectTicketHistory.getSelectTicketHistory(this, m_App, dlSystem, tickets);
            selecttickethistory.setVisible(true);
        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }       
    }//GEN-LAST:event_m_jbtnTicketHistoryActionPerformed

    /**
     * The navigation buttons switch the main view to the named sales panel task.
     */
    private void m_jbtnRestaurantActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jbtnRestaurantActionPerformed
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketRestaurant");
    }//GEN-LAST:event_m_jbtnRestaurantActionPerformed

    private void m_jbtnOnlineActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jbtnOnlineActionPerformed
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketOnline");
    }//GEN-LAST:event_m_jbtnOnlineActionPerformed

    private void m_jbtnStandardActionPerformed(ActionEvent evt) {//GEN-FIRST:event_m_jbtnStandardActionPerformed
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketStandard");
    }//GEN-LAST:event_m_jbtnStandardActionPerformed
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel jPanel2;
    private JPanel jPanel9;
    private JSplitPane jSplitPane2;
    private JTelephoneKeys jTelephoneKeys1;
    private JPanel m_jButtons;
    private JLabel m_jCallerId;
    private JPanel m_jContEntries;
    private JTextField m_jKeyFactory;
    private JPanel m_jPanEntries;
    private JPanel m_jPanTicket;
    private JPanel m_jPanelCallHistory;
    private JPanel m_jPanelCentral;
    private JPanel m_jPanelMap;
    private JPanel m_jPanelPending;
    private JPanel m_jPanelReady;
    private JButton m_jbtnOnline;
    private JButton m_jbtnRefresh;
    private JButton m_jbtnRestaurant;
    private JButton m_jbtnStandard;
    private JButton m_jbtnTicketHistory;
    private JButton m_jbtnUnlock;
    // End of variables declaration//GEN-END:variables    
}

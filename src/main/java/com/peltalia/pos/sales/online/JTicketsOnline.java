/*
 * Shows the online orders that an external store service delivers and moves each one through its
 * workflow, with five status columns of order buttons on a single card. The StoreObserver inner
 * class receives each batch from the shared StoreObservable, stores every new order as a log row
 * plus a shared ticket keyed by the order id, then rebuilds the columns and rings.
 * OrderButtonListener opens an order dialog and, depending on the order status and the dialog
 * result, runs an event script, updates the local status and pushes the new status to the portal
 * on a daemon thread. The fields m_OrderCurrent and m_IsEditingOnlineOrder are shared by these
 * paths and by activate/deactivate, and they decide which shared ticket the editor writes back.
 * Scripts reach back into this panel through ScriptObject, which they see as "sales".
 */
package com.peltalia.pos.sales.online;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.ListKeyed;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerAddress;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.payment.PaymentInfoCash;
import com.peltalia.pos.payment.PaymentInfoList;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JTicketsBag;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.sales.delivery.SelectCall;
import com.peltalia.pos.sales.delivery.SelectDriver;
import com.peltalia.pos.sales.restaurant.JTicketsBagRestaurantMap;
import com.peltalia.pos.sales.restaurant.Place;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.AsyncHttpGet;
import com.peltalia.pos.util.MessageWhatsApp;
import com.peltalia.pos.util.PlayAudio;
import com.peltalia.pos.util.StringUtils;
import com.bravatra.wc.WooCommerce;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTicketsOnline extends JTicketsBag {

    /**
     * Component that getBagComponent hands to the base class; its edit mode is switched on and off
     * together with m_IsEditingOnlineOrder.
     */
    private JTicketsOnlineMenu m_onlinemenu;
    /**
     * Order whose shared ticket is being worked on. The order button listener, setActivePlace and
     * beginEditingOrder set it, and save, cancel, delete and updateTicket clear it. Its getId() is
     * the key of the shared ticket row that the editor writes back to.
     */
    private OnlineOrder m_OrderCurrent;
    /**
     * True from a successful beginEditingOrder until saveEditedOrder succeeds or
     * cancelEditingOrder runs. While it is set, deactivate refuses to leave the panel and the
     * order buttons refuse to open another order.
     */
    private boolean m_IsEditingOnlineOrder;

    private DataLogicReceipts dlReceipts = null;
    private DataLogicSales dlSales = null;

    private DataLogicCustomers dlCustomers;

    protected DataLogicSystem dlSystem;

    /**
     * Tax data is loaded once in the constructor and bound into every print template and script.
     * If that load throws, these fields keep their initial values.
     */
    private SentenceList senttax;
    private SentenceList senttaxcategories;
    private ListKeyed taxcategoriescollection;
    private ListKeyed taxcollection;
    private TaxesLogic taxeslogic;

    /**
     * Parser tied to the device's ticket output; printTicket sends rendered templates to it.
     */
    private TicketParser m_TTP;

    /**
     * Column tabs that loadOrders replaces on every call, so any reference taken from them is
     * valid only until the next reload. searchCallerID and searchKOT scan only jDoneTab.
     */
    private JOnlineOrderTab jNewTab, jAcceptedTab, jPreparedTab, jPickedTab,
            jDoneTab;
    /**
     * List most recently read by loadOrders for the active cash index. It includes dine-in orders
     * that are hidden from view, and isRemoteOrderImported checks incoming orders against it.
     */
    private List<OnlineOrder> ordersLog;

    /**
     * Scan buffer that stateToZero resets on each activate.
     */
    private StringBuffer m_sBarcode;
    /**
     * Both fields stay null when the store is not linked or the service start throws. In that case
     * updateOrderStatus changes only the local status.
     */
    private StoreObserver m_storeObserver;
    private StoreObservable m_storeObservable;
    /**
     * Ticket.Buttons resource with its XML comments removed; deleteTicket2 searches it as plain
     * text.
     */
    private String ticketbuttons;
    public int previLineStatus = 0;

    //OnlineOrder Label
    private String m_sCallLabel;

    //Timer
    private boolean m_blTimer = false;
    /**
     * Age threshold passed to each JOnlineOrderTab. The constructor sets it from
     * OnlineOrder.AlertAfter, or to 20 when that value is absent or not an integer.
     */
    private int m_iAlertAfter = 0;
    private final static int INTERVAL = 60000;
    private Timer timer;

    //wc rest api
    private WooCommerce wooCommerce;

    // sound alarm for new calls
    Thread playAudio;
    /**
     * Ring played on its own thread when orders arrive. An order button click marks it attended,
     * and a new batch resets that mark before starting a new ring thread.
     */
    PlayAudio audioRing = new PlayAudio("/com/bravatra/audio/ring.wav");
    /**
     * Played once each time the store observer reports a lost connection.
     */
    PlayAudio audioDisconnect = new PlayAudio("/com/bravatra/audio/disconnect.wav"); // connectivity issue

    /**
     * Chooser opened when a search matches several buttons; setActivePlace does not lock while it
     * is showing.
     */
    SelectCall selectcall;
    
    AppView m_App;

    // UI Variables
    private javax.swing.JLabel jLabelStoreName;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JSplitPane jSplitPane3;
    private javax.swing.JSplitPane jSplitPane4;
    private javax.swing.JPanel m_jButtons;
    private javax.swing.JPanel m_jPanTicket;
    private javax.swing.JPanel m_jPanelAccepted;
    private javax.swing.JPanel m_jPanelCentral;
    private javax.swing.JPanel m_jPanelDone;
    private javax.swing.JPanel m_jPanelMap;
    private javax.swing.JPanel m_jPanelNew;
    private javax.swing.JPanel m_jPanelPicked;
    private javax.swing.JPanel m_jPanelPrepared;
    private javax.swing.JButton m_jbtnDelivery;
    private javax.swing.JButton m_jbtnRefresh;
    private javax.swing.JButton m_jbtnRestaurant;

    /**
     * Data beans are fetched first because the ticket parser, tax loading and resource reads below
     * depend on them. initComponents must run before the permission checks, the button sizing and
     * the first observer update, since each of those touches components it creates.
     */
    public JTicketsOnline(AppView oApp, TicketsEditor panelticket) {
        super(oApp, panelticket);

        dlReceipts = (DataLogicReceipts) oApp.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        dlSales = (DataLogicSales) oApp.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlSystem = (DataLogicSystem) oApp.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) oApp.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        ordersLog = new ArrayList<OnlineOrder>();

        m_onlinemenu = new JTicketsOnlineMenu(oApp, this);

        // new records
        m_OrderCurrent = null;

        m_TTP = new TicketParser(oApp.getDeviceTicket(), dlSystem, false);

        m_App = oApp;

        // initComponents
        initComponents();

        // Each switch button is shown only to users who hold the permission for the target panel.
        m_jbtnRestaurant.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketRestaurant"));
        m_jbtnDelivery.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketDelivery"));
        
        // Width is summed over visible buttons only, so this call has to follow the setVisible
        // calls above.
        updateSwitchButtonsSize();

        // cargar impuestos incluidos
        try {
            // A failure here is shown to the user and the constructor carries on, leaving the tax
            // fields at their initial values.
            senttax = dlSales.getTaxList();
            senttaxcategories = dlSales.getTaxCategoriesList();
            List taxlist = senttax.list();
            taxcollection = new ListKeyed<>(taxlist);
            List taxcategorieslist = senttaxcategories.list();
            taxcategoriescollection = new ListKeyed<>(taxcategorieslist);

            taxeslogic = new TaxesLogic(taxlist);

        } catch (Exception e) {
            new MessageInf(e).show(this);
        }

        // The store service starts only when both properties differ from the empty string. Because
        // "".equals(null) is false, a property that is entirely absent also passes this test.
        if (!"".equals(m_App.getProperties().getProperty("onlinestore.portal")) && !"".equals(m_App.getProperties().getProperty("onlinestore.key"))) {

            try {
                // The service is a singleton. Its observable may be null after start, so the
                // observer is attached only when one exists.
                OnlineStoreService.getInstance().start(m_App);
                m_storeObservable = OnlineStoreService.getInstance().getObservable();
                if (m_storeObservable != null) {
                    m_storeObserver = new StoreObserver(m_storeObservable);
                    // Calling update with a null payload takes the status branch, so the label
                    // shows the connection state at once instead of staying on "Connecting...".
                    m_storeObserver.update(m_storeObservable, null);
                }

            } catch (Exception e) {
                new MessageInf(e).show(this);
            }

        } else {

            // Without a linked store, no observer is registered and the label stays on this
            // notice.
            jLabelStoreName.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/linkbroken.png")));
            jLabelStoreName.setText("This device is not linked to online store.");
        }

        //Button actions
        ticketbuttons = dlSystem.getResourceAsXML("Ticket.Buttons");
        // (?s) lets the dot cross line breaks and the lazy .*? stops at the first closing marker,
        // so each multi-line comment is removed by itself. A ticket.delete key that is only
        // commented out therefore does not count in deleteTicket2.
        ticketbuttons = ticketbuttons.replaceAll("(?s)<!--.*?-->", "");

        // Label
        m_sCallLabel = dlSystem.getResourceAsXML("OnlineOrder.Label");
        // A missing label resource becomes "", which loadOrders reads as "no label script".
        if (m_sCallLabel == null) {
            m_sCallLabel = "";
        }

        // Timer
        String tmp1 = StringUtils.config.getProperty("OnlineOrder.Timer");
        // The timer turns on only for the text "true", ignoring case and surrounding spaces; any
        // other value leaves it off.
        if (tmp1 != null && tmp1.trim().toLowerCase().equals("true")) {
            m_blTimer = true;
        }

        // Integer.parseInt throws NumberFormatException for both null and non-numeric text. For
        // example, "15" gives 15, while an absent key or "abc" falls back to 20.
        String tmp2 = StringUtils.config.getProperty("OnlineOrder.AlertAfter");
        try {
            m_iAlertAfter = Integer.parseInt(tmp2);
        } catch (NumberFormatException | NullPointerException e) {
            m_iAlertAfter = 20;
        }
    }

    //IMPRIMIR TICKET (EXTERNO)
    //payload to xml
    public void printTicket(String sresourcename, TicketInfo ticket, Object ticketext) {

        // The template is looked up by resource name, and a missing resource only shows a warning.
        // A Velocity engine receives the taxes, the tax logic, the business profile, the ticket
        // and the order object (as "order"), and the rendered text goes to the ticket parser.
        String sresource = dlSystem.getResourceAsXML(sresourcename);
        if (sresource == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxcollection);
                script.put("taxeslogic", taxeslogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                script.put("order", ticketext);
                m_TTP.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                // Script errors and printer errors both produce the same cannot-print warning,
                // with the exception attached.
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }

    /**
     * Uses the same Velocity bindings as printTicket but returns the rendered text instead of
     * printing it. The resource is read from the system argument, while the business profile comes
     * from dlSystem. The result is null when the resource is missing or the script throws.
     */
    private String getTicketXML(DataLogicSystem system, String ticketext, TicketInfo ticket, String sresourcename) {

        String sresource = system.getResourceAsXML(sresourcename);
        if (sresource != null) {

            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxcollection);
                script.put("taxeslogic", taxeslogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                script.put("order", ticketext);
                return script.eval(sresource).toString();
            } catch (ScriptException e) {
                new MessageInf(e).show(this);
            }
        }

        return null;
    }

    /**
     * Each activation rebuilds the columns, clears the editor and shows the "map" card, which is
     * the only card initComponents adds.
     */
    @Override
    public void activate() {

        loadOrders();
        stateToZero();

        // The ticket list...
        m_panelticket.setActiveTicket(null, null);

        m_onlinemenu.activate();

        showView("map");
    }

    /**
     * Leaving while an edit is open first tries to save it. If the save is refused (no permission,
     * empty ticket) or throws, the flag stays set and false keeps the user on this panel.
     */
    @Override
    public boolean deactivate() {

        if (m_IsEditingOnlineOrder) {

            saveEditedOrder();
            if (m_IsEditingOnlineOrder) {
                return false;
            }
        }

        // If an order ticket is open without edit mode, it is written back to the order's shared
        // ticket row before the panel is left.
        if (m_OrderCurrent != null && m_panelticket.getActiveTicket() != null) {

            try {
                dlReceipts.updateSharedTicket(m_OrderCurrent.getId(), m_panelticket.getActiveTicket());
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }

            loadOrders();
            m_panelticket.setActiveTicket(null, null);
        }

        return true;
    }

    @Override
    protected JComponent getBagComponent() {
        return m_onlinemenu;
    }

    @Override
    protected JComponent getNullComponent() {
        return this;
    }

    /**
     * Writes the editor's ticket back under the current order's id and releases the order. The
     * reload and editor clear run even when no order is current.
     */
    public void updateTicket() {
        if (m_OrderCurrent != null) {

            try {
                dlReceipts.updateSharedTicket(m_OrderCurrent.getId(), m_panelticket.getActiveTicket());
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }

            m_OrderCurrent = null;
        }

        loadOrders();
        m_panelticket.setActiveTicket(null, null);
    }

    /**
     * Only a status OO_NEW order can be edited, and only by a user holding sales.EditOnlineOrder;
     * otherwise the call returns with no message.
     */
    public void beginEditingOrder(OnlineOrder order, TicketInfo ticket) {

        if (order == null || ticket == null) {
            return;
        }

        if (order.getStatus() != OnlineOrder.OO_NEW) {
            return;
        }

        if (!m_App.getAppUserView().getUser().hasPermission("sales.EditOnlineOrder")) {
            return;
        }

        try {
            // A lock held by another user blocks editing and names that user. A null, blank or own
            // lock passes, and the lock is then recorded under the current user's name, keyed by
            // the order id.
            String sLockUser = dlReceipts.isTableLocked(order.getId());
            String userId = m_App.getAppUserView().getUser().getName();

            if (sLockUser != null && !sLockUser.trim().isEmpty() && !userId.equals(sLockUser)) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.tablelocked") + sLockUser).show(this);
                return;
            }

            dlReceipts.lockTable(order.getId(), userId);
        } catch (BasicException e) {
            new MessageInf(e).show(this);
            return;
        }

        // Edit state is set only after the lock succeeds; a BasicException above returns before
        // any state changes.
        m_OrderCurrent = order;
        m_IsEditingOnlineOrder = true;
        m_onlinemenu.setEditMode(true);

        m_panelticket.setActiveTicket(ticket, order.getOrderId());
    }

    public boolean isEditingOnlineOrder() {
        return m_IsEditingOnlineOrder;
    }

    /**
     * Called by the edit menu and by deactivate. It refuses without permission or when the ticket
     * has no lines, and in both cases edit mode stays on.
     */
    public void saveEditedOrder() {

        if (!m_IsEditingOnlineOrder || m_OrderCurrent == null) {
            return;
        }

        if (!m_App.getAppUserView().getUser().hasPermission("sales.EditOnlineOrder")) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("OnlineOrders.EditPermissionRequired")).show(this);
            return;
        }

        TicketInfo editedTicket = m_panelticket.getActiveTicket();
        if (editedTicket == null || editedTicket.getLinesCount() == 0) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("OnlineOrders.EmptyOrderCannotSave")).show(this);
            return;
        }

        try {
            // Taxes are recalculated so the stored ticket matches its edited lines.
            taxeslogic.calculateTaxes(editedTicket);

            // Marking the ticket as edited, setting customer confirmation to "false" and clearing
            // the confirmed revision means the next accept in the order listener waits for a new
            // customer confirmation and builds a new revision.
            editedTicket.setProperty("OnlineOrderEdited", "true");
            editedTicket.setProperty("OnlineOrderCustomerConfirmed", "false");
            editedTicket.setProperty("YaadroConfirmedRevision", "");
            dlReceipts.updateSharedTicket(m_OrderCurrent.getId(), editedTicket);

            // State is cleared only after the shared ticket write succeeds. If anything above
            // throws, the catch keeps edit mode on and deactivate will keep refusing.
            m_OrderCurrent = null;
            m_IsEditingOnlineOrder = false;
            m_onlinemenu.setEditMode(false);
            m_panelticket.setActiveTicket(null, null);
            loadOrders();

            JOptionPane.showMessageDialog(
                this,
                AppLocal.getIntString("OnlineOrders.SavedPendingConfirmation"),
                AppLocal.getIntString("OnlineOrders.EditOrder"),
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }

    /**
     * Drops the edit without writing the editor's ticket. State is cleared even when the unlock
     * throws.
     */
    public void cancelEditingOrder() {

        if (!m_IsEditingOnlineOrder) {
            return;
        }

        try {
            if (m_OrderCurrent != null) {
                dlReceipts.unlockTable(m_OrderCurrent.getId());
            }
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }

        m_OrderCurrent = null;
        m_IsEditingOnlineOrder = false;
        m_onlinemenu.setEditMode(false);
        m_panelticket.setActiveTicket(null, null);
        loadOrders();
    }

    @Override
    public int getBillingMode() {
        return 4;
    }

    /**
     * Removes the shared ticket row keyed by the current order's id. The editor is cleared and the
     * columns are reloaded whether or not an order was current.
     */
    @Override
    public void deleteTicket() {

        if (m_OrderCurrent != null) {

            String sTicketId = m_OrderCurrent.getId();
            try {

                dlReceipts.deleteSharedTicket(sTicketId);

            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }

            m_OrderCurrent = null;
        }

        loadOrders();
        m_panelticket.setActiveTicket(null, null);
    }

    /**
     * Expects m_OrderCurrent to be set, and in the script branch also an active ticket. A null in
     * either case throws, and the catch reports it with the cannot-print warning.
     */
    public void deleteTicket2() {

        try {
            //if Ticket>Delete not in Ticket.Buttons then deleteTicket and allow printing
            if (!ticketbuttons.contains("key=\"ticket.delete\"")) {
                // The check is a plain substring search for key="ticket.delete" in the cleaned
                // button resource. When that key is absent, the call status is set to 0 and the
                // ticket is deleted with no script.
                dlReceipts.updateCallStatus(0, m_OrderCurrent.getId());
                deleteTicket();
            } else {

                // run the delete event script; delete only if it returns null
                String delticket = dlSystem.getResourceAsXML("event.delete");
                // The script receives the active ticket together with that ticket's id in the
                // "order" slot. Any non-null return value stops the delete.
                String ticketid = m_panelticket.getActiveTicket().getId();
                ScriptObject scriptdeleteticket = new ScriptObject(m_panelticket.getActiveTicket(), ticketid);

                Object deltick = scriptdeleteticket.evalScript(delticket);
                if (deltick == null) {
                    dlReceipts.updateCallStatus(0, m_OrderCurrent.getId());
                    deleteTicket();
                }
            }
        } catch (Exception ex) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), ex).show(this);
        }

    }

    /**
     * Starts a new, empty scan buffer.
     */
    private void stateToZero() {
        m_sBarcode = new StringBuffer();
    }

    /**
     * Rebuilds all five columns on every call. The panels are emptied, fresh tabs are built with
     * the alert threshold and the panel's orientation, and each logged order for the active cash
     * index gets one button in the column for its status.
     */
    public void loadOrders() {

        try {

            // TODO: lock  SHAREDTICKETS table...
            m_jPanelNew.removeAll();
            // Fresh tab objects replace the old ones, so no button from the previous build
            // survives the reload.
            m_jPanelAccepted.removeAll();
            m_jPanelPrepared.removeAll();
            m_jPanelPicked.removeAll();
            m_jPanelDone.removeAll();

            jNewTab = new JOnlineOrderTab(m_iAlertAfter);
            jAcceptedTab = new JOnlineOrderTab(m_iAlertAfter);
            jPreparedTab = new JOnlineOrderTab(m_iAlertAfter);
            jPickedTab = new JOnlineOrderTab(m_iAlertAfter);
            jDoneTab = new JOnlineOrderTab(m_iAlertAfter);

            jNewTab.applyComponentOrientation(this.getComponentOrientation());
            jAcceptedTab.applyComponentOrientation(this.getComponentOrientation());
            jPreparedTab.applyComponentOrientation(this.getComponentOrientation());
            jPickedTab.applyComponentOrientation(this.getComponentOrientation());
            jDoneTab.applyComponentOrientation(this.getComponentOrientation());

            m_jPanelNew.add(jNewTab, BorderLayout.CENTER);
            m_jPanelAccepted.add(jAcceptedTab, BorderLayout.CENTER);
            m_jPanelPrepared.add(jPreparedTab, BorderLayout.CENTER);
            m_jPanelPicked.add(jPickedTab, BorderLayout.CENTER);
            m_jPanelDone.add(jDoneTab, BorderLayout.CENTER);

            ordersLog.clear();
            // The list is replaced with a new read, so later duplicate checks see only what the
            // database returned here.
            ordersLog = dlReceipts.getOnlineOrderLog(m_App.getActiveCashIndex());

            String sName = "";
            long lElapsedTimeFromCreation = 0;

            if (!ordersLog.isEmpty()) {

                for (int i = 0; i < ordersLog.size(); i++) {

                    // Dine-in orders already moved to a table are not listed here
                    if (isMappedDineInOrder(ordersLog.get(i))) {
                        // Accepted dine-in orders have already moved their ticket onto a
                        // restaurant place, so they are left out of every column (see
                        // isMappedDineInOrder).
                        continue;
                    }

                    if (ordersLog.get(i).getStatus() == OnlineOrder.OO_NEW) {

                        // For new orders, the receipt lookup is skipped unless a label script or
                        // the timer needs it. Otherwise the receipt is loaded by its id, the label
                        // script (if any) names the button, and the timer starts from the
                        // receipt's date.
                        if (m_sCallLabel.equals("") && !m_blTimer) {

                            sName = ordersLog.get(i).getName();

                        } else {

                            try {

                                // Compute timer
                                TicketInfo ticket = dlSales.getReceipt(ordersLog.get(i).getReceiptId());

                                if (!m_sCallLabel.equals("")) {
                                    sName = readCallLabel(ticket, m_sCallLabel, ordersLog.get(i));
                                } else {
                                    sName = ordersLog.get(i).getName();
                                }

                                if (m_blTimer) {
                                    ordersLog.get(i).setTimer(ticket.getDate());
                                    lElapsedTimeFromCreation = ordersLog.get(i).getCounter();
                                }

                            } catch (BasicException ex) {
                                // A lookup failure is shown and the button is still added below.
                                new MessageInf(ex).show(this);
                            }
                        }

                        // Each button carries a listener bound to its own order object, so a click
                        // acts on the order as it was loaded in this build.
                        jNewTab.addButton(sName, new OrderButtonListener(ordersLog.get(i), this), String.valueOf(ordersLog.get(i).getOrderId()), ordersLog.get(i).getCallId(), ordersLog.get(i).getStatus(), lElapsedTimeFromCreation, m_blTimer);

                    } else if (ordersLog.get(i).getStatus() == OnlineOrder.OO_ACCEPTED) {

                        sName = ordersLog.get(i).getName();
                        jAcceptedTab.addButton(sName, new OrderButtonListener(ordersLog.get(i), this), String.valueOf(ordersLog.get(i).getOrderId()), ordersLog.get(i).getCallId(), ordersLog.get(i).getStatus(), lElapsedTimeFromCreation, m_blTimer);

                    } else if (ordersLog.get(i).getStatus() == OnlineOrder.OO_PREPARED) {
                        sName = ordersLog.get(i).getName();

                        jPreparedTab.addButton(sName, new OrderButtonListener(ordersLog.get(i), this), String.valueOf(ordersLog.get(i).getOrderId()), ordersLog.get(i).getCallId(), ordersLog.get(i).getStatus(), lElapsedTimeFromCreation, m_blTimer);

                    } else if (ordersLog.get(i).getStatus() == OnlineOrder.OO_ASSIGNED) {

                        // Orders with status OO_ASSIGNED and OO_PICKEDUP share the picked-up
                        // column.
                        sName = ordersLog.get(i).getName();
                        jPickedTab.addButton(sName, new OrderButtonListener(ordersLog.get(i), this), String.valueOf(ordersLog.get(i).getOrderId()), ordersLog.get(i).getCallId(), ordersLog.get(i).getStatus(), lElapsedTimeFromCreation, m_blTimer);

                    } else if (ordersLog.get(i).getStatus() == OnlineOrder.OO_PICKEDUP) {

                        sName = ordersLog.get(i).getName();
                        jPickedTab.addButton(sName, new OrderButtonListener(ordersLog.get(i), this), String.valueOf(ordersLog.get(i).getOrderId()), ordersLog.get(i).getCallId(), ordersLog.get(i).getStatus(), lElapsedTimeFromCreation, m_blTimer);
                    } else if (ordersLog.get(i).getStatus() == OnlineOrder.OO_REJECTED || ordersLog.get(i).getStatus() == OnlineOrder.OO_DELIVERED) {

                        // Rejected and delivered orders both go to the Done column, the only
                        // column the caller-id and KOT searches scan.
                        sName = ordersLog.get(i).getName();
                        jDoneTab.addButton(sName, new OrderButtonListener(ordersLog.get(i), this), String.valueOf(ordersLog.get(i).getOrderId()), ordersLog.get(i).getCallId(), ordersLog.get(i).getStatus(), lElapsedTimeFromCreation, m_blTimer);
                    } else if (ordersLog.get(i).getStatus() == OnlineOrder.OO_REJECTED || ordersLog.get(i).getStatus() == OnlineOrder.OO_REJECTED) {

                        sName = ordersLog.get(i).getName();
                        jDoneTab.addButton(sName, new OrderButtonListener(ordersLog.get(i), this), String.valueOf(ordersLog.get(i).getOrderId()), ordersLog.get(i).getCallId(), ordersLog.get(i).getStatus(), lElapsedTimeFromCreation, m_blTimer);
                    }
                }
            }

            // and relayout
            m_jPanelNew.revalidate();
            // Revalidation makes each panel lay out its new tab.
            m_jPanelAccepted.revalidate();
            m_jPanelPrepared.revalidate();
            m_jPanelPicked.revalidate();
            m_jPanelDone.revalidate();

        } catch (BasicException ex) {
            new MessageInf(ex).show(this);
        }
    }

    /**
     * Returns null both when the read throws (after showing the error) and when the database
     * returns none. The order listener then skips all handling for that click.
     */
    private TicketInfo getSharedTicketInfo(OnlineOrder order) {

        TicketInfo ticket = null;
        try {
            ticket = dlReceipts.getSharedTicket(order.getId());
        } catch (BasicException ex1) {
            new MessageInf(ex1).show(this);
        }

        return ticket;
    }

    /**
     * Runs the label script through ScriptObject with the receipt as "ticket" and the log entry as
     * "order". A null result or a thrown exception both give "", and the exception is also shown.
     */
    private String readCallLabel(TicketInfo ticket, String labelScript, Object order) {

        try {
            ScriptObject scriptlabel = new ScriptObject(ticket, order);
            Object obj = scriptlabel.evalScript(labelScript);
            if (obj == null) {
                return "";
            } else {
                return obj.toString();
            }
        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }

        return "";
    }

    /**
     * Returns the receipt's stored properties, or null after showing an error. The
     * driver-assignment path writes a Driver entry into this object and stores it back.
     */
    private Properties getTicketInfo(String id) {

        Properties props;

        try {
            props = dlReceipts.getTicketProperties(id);
            return props;

        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }

        return null;
    }

    /**
     * The lock is taken for the current user only when there is a ticket and no SelectCall chooser
     * is showing. Lock errors are shown and do not stop the ticket from opening.
     */
    private void setActivePlace(OnlineOrder order, TicketInfo ticket) {

        try {

            if (ticket != null && (selectcall == null || !selectcall.isVisible())) {
                dlReceipts.lockTable(order.getId(), m_App.getAppUserView().getUser().getName());
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }

        // new records
        m_OrderCurrent = order;

        // The ticket list...
        m_panelticket.setActiveTicket(ticket, m_OrderCurrent.getOrderId());
    }

    /**
     * Scans only the Done column for buttons whose component name equals the caller id, casting
     * each component to JButton. One match is clicked directly, several open a chooser, and none
     * beeps and shows the no-call warning.
     */
    private void searchCallerID(String callerid) {

        Component menus[] = jDoneTab.getButtons();
        List<JButton> selcallids = new ArrayList<JButton>();

        if (menus.length > 0) {

            //The code below takes a Component array and populates ArrayList of menu's EditCodes, asuming there is no null.
            for (int i = 0; i < menus.length; i++) {
                JButton mymenu = ((JButton) menus[i]);
                if (mymenu.getName().equals(callerid)) {
                    selcallids.add(mymenu);
                }
            }
        }
        if (selcallids.size() > 0) {

            if (selcallids.size() == 1) {
                selcallids.get(0).doClick();
            } else {

                selectcall = SelectCall.getSelectDriver(this, selcallids);
                selectcall.setVisible(true);

            }
        } else {
            Toolkit.getDefaultToolkit().beep();
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocall")).show(this);

        }
    }

    /**
     * Works like searchCallerID but matches the button tooltip text against the code.
     */
    private void searchKOT(String edcode) {

        Component menus[] = jDoneTab.getButtons();
        List<JButton> selcallids = new ArrayList<JButton>();

        if (menus.length > 0) {

            //The code below takes a Component array and populates ArrayList of menu's EditCodes, asuming there is no null.
            for (int i = 0; i < menus.length; i++) {
                JButton mymenu = ((JButton) menus[i]);
                if (mymenu.getToolTipText().equals(edcode)) {
                    selcallids.add(mymenu);
                }
            }
        }

        if (selcallids.size() > 0) {

            if (selcallids.size() == 1) {
                selcallids.get(0).doClick();
            } else {

                selectcall = SelectCall.getSelectDriver(this, selcallids);
                selectcall.setVisible(true);

            }
        } else {
            Toolkit.getDefaultToolkit().beep();
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocall")).show(this);

        }
    }

    /**
     * Re-fetches the DataLogicSystem bean into dlSystem before reading the named resource. On a
     * ScriptException it returns the MessageInf it showed, which is non-null, so callers that
     * proceed only on null treat a failed script as a veto.
     */
    private Object evalScript(ScriptObject scr, String resource) {

        try {
            dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
            return scr.evalScript(dlSystem.getResourceAsXML(resource));
        } catch (ScriptException e) {
            MessageInf msg = new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute"), e);
            msg.show(this);
            return msg;
        }
    }

    // Opens an order button and moves the order through its workflow
    private class OrderButtonListener implements ActionListener {

        /**
         * The log entry this button was built for in the last loadOrders; the listener sets it as
         * m_OrderCurrent on each click.
         */
        private OnlineOrder order;
        private Component parent;

        public OrderButtonListener(OnlineOrder order, Component parent) {
            this.order = order;
            this.parent = parent;
        }

        /**
         * Opening another order during an edit is refused, so the open edit's lock and state stay
         * attached to one order.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {

            if (m_IsEditingOnlineOrder) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("OnlineOrders.SaveOrCancelEditingFirst")).show(JTicketsOnline.this);
                return;
            }

            // A click counts as attending to the ring. The order becomes current before its shared
            // ticket is read, and if that ticket is null nothing else happens, not even a reload.
            audioRing.setAttended(true);
            m_OrderCurrent = order;

            TicketInfo ticket = getSharedTicketInfo(order);
            if (ticket != null) {

                // Branches on the order's numeric status; statuses with no case fall through to
                // the reload after the switch.
                switch (order.getStatus()) {
                    case 1: {
                        // The dialog gets the edit permission so it can offer editing.
                        // isAccepted() then picks the action: 5 starts an edit, -1 prints a
                        // preview, 2 runs the rejected event, and any other value except 1 closes
                        // with no change.
                        JOrderView orderView = JOrderView.getOrderHistory(JTicketsOnline.this, dlSystem, ticket, order,
                                m_App.getAppUserView().getUser().hasPermission("sales.EditOnlineOrder"));
                        orderView.setVisible(true);

                        try {
                            if (orderView.isAccepted() == 5) {
                                beginEditingOrder(order, ticket);
                                break;
                            }

                            if (orderView.isAccepted() == -1) {
                                printTicket("Printer.OrderPreview", ticket, order);
                                break;
                            }

                            if (orderView.isAccepted() != 1) {
                                // The status becomes OO_REJECTED only when the
                                // ticket.orderrejected event is absent or its script returns null.
                                if (orderView.isAccepted() == 2 && executeEvent(ticket, order, "ticket.orderrejected") == null) {
                                    updateOrderStatus(order, OnlineOrder.OO_REJECTED);
                                }
                                break;
                            }

                            // Order type 3 is the case the code handles as dine-in, which needs a
                            // table before the accepted event runs.
                            boolean dineIn = order.getOrderType() == 3;

                            // An edited ticket cannot be accepted until its customer-confirmed
                            // property is "true". The early return here also skips the reload
                            // after the switch.
                            if ("true".equalsIgnoreCase(ticket.getProperty("OnlineOrderEdited", "false"))) {

                                if (!"true".equalsIgnoreCase(ticket.getProperty("OnlineOrderCustomerConfirmed", "false"))) {
                                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("OnlineOrders.ConfirmCustomerBeforeAccept")).show(JTicketsOnline.this);
                                    return;
                                }

                                // For portals that YaadroPlatformConfig.isYaadroPortal accepts,
                                // taxes are recalculated and a revision JSON is attached. A stored
                                // confirmed revision is reused; otherwise a new one is built from
                                // the ticket and the current user's id and name.
                                if (YaadroPlatformConfig.isYaadroPortal(order.getPortal())) {
                                    taxeslogic.calculateTaxes(ticket);
                                    String confirmedRevision = ticket.getProperty("YaadroConfirmedRevision", "");
                                    JSONObject revision = confirmedRevision.length() == 0
                                            ? YaadroOrderRevision.create(ticket,
                                                    m_App.getAppUserView().getUser().getId(),
                                                    m_App.getAppUserView().getUser().getName())
                                            : new JSONObject(confirmedRevision);
                                    // The revision is kept on the ticket and on the order JSON
                                    // with a pending flag. After a successful remote status
                                    // update, updateRemoteOrderStatus acknowledges it.
                                    ticket.setProperty("YaadroConfirmedRevision", revision.toString());
                                    order.getOrderJSON().put("_bravatra_revision", revision);
                                    order.getOrderJSON().put("_bravatra_revision_pending", true);
                                }

                                // The edited ticket is saved back under the order id before any
                                // table assignment, so a dine-in move carries the revision
                                // properties.
                                dlReceipts.updateSharedTicket(order.getId(), ticket);
                            }

                            // Non-dine-in orders go straight to the accepted event. Dine-in orders
                            // must first be placed on a table, and by the time the event runs the
                            // shared ticket has already moved from the order id to the place id.
                            if (!dineIn || assignDineInOrderToTable(order, ticket)) {
                                if (executeEvent(ticket, order, "ticket.orderaccepted") == null) {
                                    updateOrderStatus(order, OnlineOrder.OO_ACCEPTED);
                                    // After a dine-in accept, the view switches to the restaurant
                                    // panel, where assignDineInOrderToTable has asked the place to
                                    // open.
                                    if (dineIn) {
                                        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketRestaurant");
                                    }
                                }
                                break;
                            }
                            // Reached only when table assignment fails or is cancelled; the order
                            // keeps its status and the reload is skipped.
                            return;
                        } catch (Exception e) {
                            new MessageInf(e).show(JTicketsOnline.this);
                            break;
                        }
                    }
                    case 3: {
                        // The dialog result drives the action here: 3 runs the prepared step, 4
                        // runs the rejected event, and -1 prints a preview.
                        JOrderView orderView = JOrderView.getOrderHistory(JTicketsOnline.this, dlSystem, ticket, order, false);
                        orderView.setVisible(true);

                        if (orderView.isAccepted() == -1) {
                            printTicket("Printer.OrderPreview", ticket, order);
                            break;
                        }

                        if (orderView.isAccepted() == 3) {
                            if (executeEvent(ticket, order, "ticket.orderprepared") == null) {
                                try {
                                    // The shared ticket becomes a sale for this user, host and
                                    // cash with freshly calculated taxes, and is paid with a
                                    // single cash payment of the full total. For example, a total
                                    // of 25.00 records one cash payment of 25.00 with 25.00
                                    // tendered.
                                    ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
                                    ticket.setHost(m_App.getProperties().getMachineName());
                                    ticket.setActiveCash(m_App.getActiveCashIndex());
                                    taxeslogic.calculateTaxes(ticket);

                                    PaymentInfoList payments = new PaymentInfoList();
                                    payments.add(new PaymentInfoCash(ticket.getTotal(), ticket.getTotal(), "Cash"));
                                    ticket.setPayments(payments.getPayments());

                                    // The receipt id is the ticket id, and a new random delivery
                                    // id is written to the ticket's DeliveryOrder property before
                                    // saveTicket. The status 5 branch later reads that property
                                    // back from the saved receipt to update the driver.
                                    order.setReceiptId(ticket.getId());
                                    order.setDeliveryId(UUID.randomUUID().toString());
                                    ticket.setProperty("DeliveryOrder", order.getDeliveryId());

                                    // The order of steps is: save the sale, insert the delivery
                                    // row, set the status to OO_PREPARED, then print
                                    // Printer.Ticket. A throw at any step is printed and shown,
                                    // and the steps after it do not run.
                                    dlSales.saveTicket(ticket, m_App.getInventoryLocation(), m_App.getReceiptHost());
                                    dlReceipts.insertDeliveryOrder(order.getDeliveryId(), order.getId(), order.getReceiptId(), 2);
                                    updateOrderStatus(order, OnlineOrder.OO_PREPARED);
                                    printTicket("Printer.Ticket", ticket, order);
                                } catch (Exception e) {
                                    System.err.println(e.getMessage());
                                    new MessageInf(e).show(JTicketsOnline.this);
                                }
                            }
                            break;
                        }

                        // The status becomes OO_REJECTED only when dialog result 4 is given and
                        // the rejected event does not veto.
                        if (orderView.isAccepted() == 4 && executeEvent(ticket, order, "ticket.orderrejected") == null) {
                            updateOrderStatus(order, OnlineOrder.OO_REJECTED);
                        }
                        break;
                    }
                    case 4:
                    case 6:
                    case 7:
                    case 9: {
                        // These statuses open a view-only dialog whose only action is the -1
                        // preview print.
                        JOrderView orderView = JOrderView.getOrderHistory(JTicketsOnline.this, dlSystem, ticket, order, false);
                        orderView.setVisible(true);

                        if (orderView.isAccepted() == -1) {
                            printTicket("Printer.OrderPreview", ticket, order);
                        }
                        break;
                    }
                    case 5:
                        try {
                            // The receipt saved by the prepared step, not the shared ticket, is
                            // what the driver chooser and the assigned event receive.
                            List drivers = dlReceipts.getDrivers();
                            TicketInfo receipt = dlSales.getReceipt(order.getReceiptId());
                            SelectDriver selectDriver = SelectDriver.getSelectDriver(JTicketsOnline.this, m_App, drivers, dlSystem, receipt);
                            selectDriver.setVisible(true);

                            if (selectDriver.isOK()) {
                                if (selectDriver.getDriver() != null) {
                                    // The driver is stored on the order object before the event
                                    // runs. updateRemoteOrderStatus reads it to build the fallback
                                    // URL when the status it receives is 4.
                                    order.setDriver(selectDriver.getDriver());

                                    if (executeEvent(receipt, order, "ticket.orderassigned") == null) {
                                        // The delivery row is found through the receipt's
                                        // DeliveryOrder property, which the prepared step wrote.
                                        dlReceipts.updateDeliveryDriver(selectDriver.getDriver().getID(), receipt.getProperty("DeliveryOrder"));

                                        // The receipt's properties get a Driver entry with the
                                        // driver's name and are written back as UTF-8 XML. An
                                        // IOException here is only printed, and the status updates
                                        // below still run.
                                        Properties props = getTicketInfo(order.getReceiptId());
                                        props.setProperty("Driver", selectDriver.getDriver().getName());
                                        try {
                                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                                            props.storeToXML(out, AppLocal.APP_NAME, "UTF-8");
                                            dlReceipts.setReceiptAttributes(order.getReceiptId(), out);
                                        } catch (IOException e) {
                                            System.err.println(e.getMessage());
                                        }

                                        // The call status and the order status both change only
                                        // when the assigned event does not veto. The columns
                                        // reload here and again after the switch.
                                        dlReceipts.updateCallStatus(3, order.getId());
                                        updateOrderStatus(order, OnlineOrder.OO_ASSIGNED);
                                    }
                                }
                                loadOrders();
                            }
                            break;
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                            new MessageInf(e).show(JTicketsOnline.this);
                            break;
                        }
                    default:
                        break;
                }

                loadOrders();
            }
        }
    }

    /**
     * Type 3 orders are hidden from the columns once they are past OO_NEW, unless they were
     * rejected. For example, an accepted type 3 order is hidden, while a rejected one still shows
     * in Done.
     */
    private boolean isMappedDineInOrder(OnlineOrder order) {
        return order != null
                && order.getOrderType() == 3
                && order.getStatus() != OnlineOrder.OO_NEW
                && order.getStatus() != OnlineOrder.OO_REJECTED;
    }

    /**
     * Returns true only after the order's ticket has been moved to a restaurant place. Returns
     * false, after a warning, when no places exist, no place is free, the chooser is cancelled or
     * any step throws.
     */
    private boolean assignDineInOrderToTable(OnlineOrder order, TicketInfo ticket) {
        try {
            java.util.List<Place> tables = getRestaurantPlaces();
            if (tables == null || tables.isEmpty()) {
                new MessageInf(MessageInf.SGN_WARNING, "No restaurant tables or rooms are configured.", "").show(this);
                return false;
            }

            // A place counts as occupied when a shared ticket exists under its id. An occupied
            // requested place is dropped with a warning, and the code falls back to the chooser.
            Place place = findRequestedPlace(order, tables);
            if (place != null && dlReceipts.getSharedTicket(place.getId()) != null) {
                new MessageInf(MessageInf.SGN_WARNING, "Requested table/room is already occupied. Please select another table/room.", "").show(this);
                place = null;
            }

            // The chooser lists only free places, in the order getRestaurantPlaces returns them.
            if (place == null) {
                java.util.List<Place> free = new ArrayList<Place>();
                for (int i = 0; i < tables.size(); i++) {
                    Place current = tables.get(i);
                    if (dlReceipts.getSharedTicket(current.getId()) == null) {
                        free.add(current);
                    }
                }

                if (free.isEmpty()) {
                    new MessageInf(MessageInf.SGN_WARNING, "No free table/room is available for this dine-in order.", "").show(this);
                    return false;
                }

                SelectTable selectTable = SelectTable.getSelectTable(this, free);
                selectTable.setVisible(true);

                if (!selectTable.isOK() || selectTable.getTable() == null) {
                    return false;
                }

                place = selectTable.getTable();
            }

            // The ticket records the source order id and stores the place name under several
            // property keys that the restaurant side may read.
            ticket.setProperty("OnlineOrder", order.getId());
            ticket.setProperty("ServiceDeliveryMethod", "Serve");
            ticket.setProperty("Delivery", "Serve");
            ticket.setProperty("ServiceDeliveryPlace", place.getName());
            ticket.setProperty("Table", place.getName());
            ticket.setProperty("Place", place.getName());

            // An empty receipt host uses the shorter insert; otherwise the host is passed as well.
            if (m_App.getReceiptHost().equals("")) {
                dlReceipts.insertSharedTicket(place.getId(), ticket, 2, m_App.getAppUserView().getUser().getName());
            } else {
                dlReceipts.insertSharedTicket(place.getId(), ticket, 2, m_App.getAppUserView().getUser().getName(), m_App.getReceiptHost());
            }

            // The order-keyed copy is deleted only after the place-keyed insert succeeds, so a
            // failed insert leaves the original ticket in place.
            dlReceipts.deleteSharedTicket(order.getId());
            JTicketsBagRestaurantMap.requestOpenPlace(place.getId());
            return true;
        } catch (Exception e) {
            new MessageInf(e).show(this);
            return false;
        }
    }

    /**
     * Uses table_number, or room_number when that is blank, both trimmed. The first place whose
     * name or id equals that value, ignoring case, wins. For example, "t5" matches a place named
     * "T5". A blank value returns null so the caller goes to the chooser.
     */
    private Place findRequestedPlace(OnlineOrder order, java.util.List<Place> places) {
        String nameOrId = order.getOrderJSON().optString("table_number", "").trim();
        if (nameOrId.length() == 0) {
            nameOrId = order.getOrderJSON().optString("room_number", "").trim();
        }

        if (nameOrId.length() == 0) {
            return null;
        }

        for (int i = 0; i < places.size(); i++) {
            Place place = places.get(i);
            if (nameOrId.equalsIgnoreCase(place.getName()) || nameOrId.equalsIgnoreCase(place.getId())) {
                return place;
            }
        }

        return null;
    }

    /**
     * The inner join drops places whose floor row is missing. Rows come sorted by floor name and
     * then place name, and SerializerReadClass maps each one into a Place.
     */
    private java.util.List<Place> getRestaurantPlaces() {
        return new StaticSentence(m_App.getSession(), "SELECT P.ID, P.NAME, P.X, P.Y, P.FLOOR, F.NAME AS FLOORNAME FROM PLACES P JOIN FLOORS F ON P.FLOOR = F.ID ORDER BY F.NAME, P.NAME", null, new SerializerReadClass(Place.class)).list();
    }

    /**
     * The script resource name comes from StringUtils.ticketEvents. A missing event returns null,
     * which every caller reads as "go ahead"; otherwise the script's result, or the MessageInf on
     * failure, is returned.
     */
    private Object executeEvent(TicketInfo ticket, Object ticketext, String eventkey) {

        String resource = StringUtils.ticketEvents.get(eventkey);
        if (resource == null) {
            return null;

        } else {
            ScriptObject scriptobject = new ScriptObject(ticket, ticketext);
            return evalScript(scriptobject, resource);
        }
    }

    /**
     * Object that event, label and delete scripts see as "sales", bound to one ticket and one
     * order. Its constructor is private, so only this panel creates it.
     */
    public class ScriptObject {

        private TicketInfo ticket;
        private Object order;

        /**
         * The order slot holds whatever the caller passes, such as an OnlineOrder or, from
         * deleteTicket2, a ticket id string.
         */
        private ScriptObject(TicketInfo ticket, Object order) {
            this.ticket = ticket;
            this.order = order;
        }

        /**
         * Prints with the bound ticket and order through the panel's Velocity printing path.
         */
        public void printTicket(String sresourcename) {
            JTicketsOnline.this.printTicket(sresourcename, ticket, order);
        }

        //WhatsApp trigger
        public void sendWhatsAppTemplate(String number, String templateName, String languageCode) {
            // Each sendWhatsAppTemplate overload passes its arguments unchanged to the matching
            // MessageWhatsApp.sendTemplateMessage call, from no body parameters up to five, or an
            // array.
            MessageWhatsApp.sendTemplateMessage(number, templateName, languageCode);
        }

        public void sendWhatsAppTemplate(String number, String templateName, String languageCode, String bodyParam1) {
            MessageWhatsApp.sendTemplateMessage(number, templateName, languageCode, bodyParam1);
        }

        // overload version to suports for multiple placeholders
        public void sendWhatsAppTemplate(String number, String templateName, String languageCode, String bodyParam1, String bodyParam2){
            MessageWhatsApp.sendTemplateMessage(number, templateName, languageCode, bodyParam1, bodyParam2);
        }
        
        // overload version to suports for multiple placeholders
        public void sendWhatsAppTemplate(String number, String templateName, String languageCode, String bodyParam1, String bodyParam2,
                                         String bodyParam3){
            MessageWhatsApp.sendTemplateMessage(number, templateName, languageCode, bodyParam1, bodyParam2, bodyParam3);
        }
        
        // overload version to suports for multiple placeholders
        public void sendWhatsAppTemplate(String number, String templateName, String languageCode, String bodyParam1, String bodyParam2,
                                         String bodyParam3, String bodyParam4){
            MessageWhatsApp.sendTemplateMessage(number, templateName, languageCode, bodyParam1, bodyParam2, bodyParam3, bodyParam4);
        }
        
        public void sendWhatsAppTemplate(String number, String templateName, String languageCode, String bodyParam1, String bodyParam2,
                                 String bodyParam3, String bodyParam4, String bodyParam5){
            MessageWhatsApp.sendTemplateMessage(number, templateName, languageCode, bodyParam1, bodyParam2, bodyParam3, bodyParam4, bodyParam5);
        }

        // overload version for an array of placeholders
        public void sendWhatsAppTemplate(String number, String templateName, String languageCode, String[] bodyParams){
            MessageWhatsApp.sendTemplateMessage(number, templateName, languageCode, bodyParams);
        }
        
        // overload version for json
        public void sendWhatsAppJson(String number, String jsonbody){
            // Sends a caller-built JSON body instead of positional template parameters.
            MessageWhatsApp.sendTemplateJson(number, jsonbody);

        }

        //Delivery Partner
        public void syncDeliveryPartnerOrderReceived() {

        }

        public void syncDeliveryPartnerOrderAccepted() {

        }

        public void syncDeliveryPartnerOrderRejected() {

        }

        public void syncDeliveryPartnerOrderPreparing() {

        }

        public void syncDeliveryPartnerOrderPrepared() {

        }

        public void syncDeliveryPartnerOrderAssigned() {

        }

        public void syncDeliveryPartnerOrderReadyThenAssigned() {

        }

        /**
         * All httpGetAsync overloads return void and pass their arguments to AsyncHttpGet.send, so
         * no response comes back to the script.
         */
        public void httpGetAsync(String httpcode) {

            // TODO: can we register an reply handler
            AsyncHttpGet.send(httpcode);
        }

        public void httpGetAsync(String url, String contenttype){
            AsyncHttpGet.send(url, contenttype);
        }
        
        public void httpGetAsync(String url, int contenttype, int params){
            AsyncHttpGet.send(url, contenttype, params);
        }

        public void httpGetAsync(String url, String auth, int contenttype, int params){

            AsyncHttpGet.send(url, auth, contenttype, params);
        }

        /**
         * Helpers that let scripts build request URLs with AsyncHttpGet's parameter appending and
         * value encoding.
         */
        public String urlParam(String url, String param, Object value){
            return AsyncHttpGet.appendParameter(url, param, value);
        }

        public String urlEncode(Object value) {
            return AsyncHttpGet.encode(value);
        }

        /**
         * A new BeanShell engine is created for each call, so bindings do not carry over between
         * scripts. Binding "sales" to this object lets a script print or send through the same
         * ticket and order.
         */
        public Object evalScript(String codetype) throws ScriptException {
            ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.BEANSHELL);

            script.put("ticket", ticket);
            script.put("order", order);
            script.put("taxes", taxcollection);
            script.put("taxeslogic", taxeslogic);
            script.put("user", m_App.getAppUserView().getUser());
            script.put("sales", this);
            return script.eval(codetype);
        }
    }

    //Show view
    private void showView(String view) {
        // The panel's layout is the CardLayout set in initComponents.
        CardLayout cl = (CardLayout) (getLayout());
        cl.show(this, view);
    }

    /**
     * Observer of the store service that handles both status notices and order batches.
     */
    public class StoreObserver implements Observer {

        Thread worker;
        StoreObservable observable;

        /**
         * Registers itself on the observable as soon as it is built, so notices start arriving
         * right away.
         */
        public StoreObserver(StoreObservable observable) {
            this.observable = observable;
            this.observable.addObserver(this);
        }

        /**
         * A null payload is a status notice and updates only the label. Any other payload is
         * treated as a batch of orders.
         */
        @Override
        public void update(Observable observable, Object obj) {

            if (obj == null) {

                // service status notifications
                if (this.observable.connected) {
                    // Connected: the link icon and the service's own connected text.
                    jLabelStoreName.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/link.png")));
                    jLabelStoreName.setText(this.observable.connectedText);
                } else {
                    // Disconnected: one disconnect sound, then the service's error message in red
                    // through the label's HTML rendering.
                    audioDisconnect.playOnce();
                    jLabelStoreName.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/linkbroken.png")));
                    jLabelStoreName.setText("<html><font color=red>" + this.observable.errorMessage);
                }

            } else {
                processOrders(observable, obj);
            }
        }

        /**
         * The payload is cast to JSONArray. Each order runs in its own try, so a bad order is
         * reported and the rest of the batch still goes through.
         */
        private void processOrders(Observable observable, Object obj) {

            OnlineOrder order;
            JSONObject newOrder;
            JSONArray orders = (JSONArray) obj;

            if (orders.length() > 0) {

                // Each order has its own try. A failure in one order is reported and the rest of
                // the batch is still processed.
                for (int i = 0; i < orders.length(); i++) {
                    // Only portals the code recognises produce an order object. For any other
                    // portal name nothing is stored, but the sequence update, reload and ring
                    // below still run for that entry.
                    try {

                        newOrder = null;

                        if (YaadroPlatformConfig.isYaadroPortal(this.observable.portal)) {

                            newOrder = orders.getJSONObject(i);

                        } else if (this.observable.portal.equals("WooCommerce") || this.observable.portal.equals("WaiterApp")) {

                            newOrder = orders.getJSONObject(i);
                        }

                        if (newOrder != null) {

                            // For these portals, an order already present in ordersLog is skipped
                            // together with its ring. loadOrders runs after each stored order, so
                            // a repeat of the same id later in the batch is caught too.
                            if ((YaadroPlatformConfig.isYaadroPortal(this.observable.portal) || this.observable.portal.equals("WooCommerce"))
                                    && isRemoteOrderImported(newOrder)) {
                                continue;
                            }

                            //- LOGGING TO THE DATABASE
                            order = this.observable.getOrder(newOrder);
                            // The log row is written for the active cash index before the shared
                            // ticket, so the order appears in the next loadOrders even if a later
                            // step throws.
                            order.setActiveCash(m_App.getActiveCashIndex());
                            dlReceipts.insertOnlineOrder(order);

                            //- STORING SHARED TICKET for future process
                            TicketInfo ticket = this.observable.getTicket(dlSales, order, taxeslogic);
                            // The built ticket is stamped with the current user, host and cash and
                            // set to a normal receipt, the same as the prepared step does before
                            // saving.
                            ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
                            ticket.setHost(m_App.getProperties().getMachineName());
                            ticket.setActiveCash(m_App.getActiveCashIndex());
                            ticket.setTicketType(TicketInfo.RECEIPT_NORMAL);

                            // customer -------------------------------------------------------------------------
                            CustomerInfoExt customer;

                            // let's search customer with the associated customerid
                            customer = dlCustomers.getCustomer(ticket.getCustomerId());
                            // Customer lookup tries the id first and then the search key. A match
                            // by search key rewrites the ticket's customer id so the order links
                            // to the existing record.
                            if (customer == null) {
                                // let's search customer by the supplied search key
                                customer = dlCustomers.getCustomerBySearchkey(ticket.getCustomer().getSearchkey());
                                if (customer != null) {
                                    // update the customer id
                                    ticket.getCustomer().setId(customer.getId());
                                }
                            }

                            if (customer != null) {
                                // For order type 1, the first address on the ticket is saved only
                                // when the customer has no stored addresses at all. For example, a
                                // customer with two stored addresses gets no new address, even one
                                // with a new id.
                                if (order.getOrderType() == 1 && ticket.getCustomer().getAddresses().size() > 0) {

                                    List<CustomerAddress> customerAddresses = dlCustomers.getAddressesList(customer.getId());

                                    boolean addressExist = false;
                                    if (customerAddresses.size() > 0) {
                                        for (int j = 0; j < customerAddresses.size(); j++) {
                                            if (customerAddresses.get(j).getId().equals(ticket.getCustomer().getAddresses().get(0).getId())) {
                                                addressExist = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (customerAddresses.isEmpty() && !addressExist && ticket.getCustomer().getAddresses().size() > 0) {
                                        dlCustomers.saveNewAddress(ticket.getCustomer().getAddresses().get(0));
                                    }
                                }
                            } else { // it's a new customer!!

                                // save customer
                                dlCustomers.saveNewCustomer(ticket.getCustomer());
                                //save address
                                if (ticket.getCustomer().getAddresses().size() > 0) {
                                    dlCustomers.saveNewAddress(ticket.getCustomer().getAddresses().get(0));
                                }
                            }

                            // The shared ticket is keyed by the order id, the key the order
                            // buttons and edit paths read back. The ticket.orderreceived event
                            // runs after it, and its result is ignored.
                            dlReceipts.insertSharedTicket(order.getId(), ticket, 4, m_App.getAppUserView().getUser().getName());
                            executeEvent(ticket, order, "ticket.orderreceived");

                        }

                        // remember last order id to fetch new orders
                        this.observable.setLastOrderId(dlSystem.getSequenceOnlineOrder(m_App.getActiveCashIndex()));
                        loadOrders();

                        //  ring the phone
                        if (!audioRing.isRinging()) {
                            // A new ring starts only when none is playing, and its attended mark
                            // is reset so a later button click can mark it.
                            audioRing.setAttended(false);
                            playAudio = new Thread(audioRing);
                            // Start the thread
                            playAudio.start();
                        }

                    } catch (JSONException ex) {
                        // JSON errors and all other errors are handled the same way: printed, then
                        // shown.
                        System.err.println(ex.getMessage());
                        new MessageInf(ex).show(JTicketsOnline.this);
                    } catch (Exception ex) {
                        System.err.println(ex.getMessage());
                        new MessageInf(ex).show(JTicketsOnline.this);
                    }
                }
            }

        }
    }

    /**
     * Stores one order the same way processOrders does, but without the portal check, the
     * search-key customer lookup, the received event, the sequence update, the reload or the ring.
     * Errors are only printed.
     */
    private void insertNewOrder(StoreObservable observable, JSONObject orderObject) {

        OnlineOrder order;

        try {

            order = observable.getOrder(orderObject);
            order.setActiveCash(m_App.getActiveCashIndex());
            dlReceipts.insertOnlineOrder(order);

            //- STORING SHARED TICKET for future process
            TicketInfo ticket = observable.getTicket(dlSales, order, taxeslogic);
            ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
            ticket.setHost(m_App.getProperties().getMachineName());
            ticket.setActiveCash(m_App.getActiveCashIndex());
            ticket.setTicketType(TicketInfo.RECEIPT_NORMAL);

            // customer -------------------------------------------------------------------------
            CustomerInfoExt customer;

            // Customers are looked up by id only here; a miss creates a new customer.
            customer = dlCustomers.getCustomer(ticket.getCustomerId());
            //check if customer id exist
            if (customer != null) {
                if (order.getOrderType() == 1 && ticket.getCustomer().getAddresses().size() > 0) {

                    List<CustomerAddress> customerAddresses = dlCustomers.getAddressesList(customer.getId());

                    boolean addressExist = false;
                    if (customerAddresses.size() > 0) {
                        for (int j = 0; j < customerAddresses.size(); j++) {
                            if (customerAddresses.get(j).getId().equals(ticket.getCustomer().getAddresses().get(0).getId())) {
                                addressExist = true;
                                break;
                            }
                        }
                    }

                    if (customerAddresses.isEmpty() && !addressExist) {
                        dlCustomers.saveNewAddress(ticket.getCustomer().getAddresses().get(0));
                    }
                }
            } else {
                //save customer
                dlCustomers.saveNewCustomer(ticket.getCustomer());
                //save address
                if (ticket.getCustomer().getAddresses().size() > 0) {
                    dlCustomers.saveNewAddress(ticket.getCustomer().getAddresses().get(0));
                }
            }

            dlReceipts.insertSharedTicket(order.getId(), ticket, 4, m_App.getAppUserView().getUser().getName());

        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * The local status is written with the current time first. Remote sync follows only when a
     * store observable exists, and it runs off this thread so the dialog flow does not wait on the
     * network.
     */
    private void updateOrderStatus(OnlineOrder order, int status) {
        try {
            dlReceipts.updateOnlineOrderStatus(order, new Date(), status);

            if (m_storeObservable == null) {
                return;
            }

            updateRemoteOrderStatusAsync(m_storeObservable, order, status);

        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            new MessageInf(ex).show(this);
        }
    }

    /**
     * The daemon flag means this thread does not keep the JVM alive, so an update still in
     * progress at exit can be cut off.
     */
    private void updateRemoteOrderStatusAsync(final StoreObservable observable, final OnlineOrder order, final int status) {

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                updateRemoteOrderStatus(observable, order, status);
            }
        }, "online-order-status-sync");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs on the worker thread. If the observable's own update succeeds, a pending revision on a
     * portal that YaadroPlatformConfig.isYaadroPortal accepts is acknowledged. If it fails for
     * such a portal, the error is only printed. Other portals fall back to a direct request.
     */
    private void updateRemoteOrderStatus(StoreObservable observable, OnlineOrder order, int status) {
        try {

            if (observable.updateRemoteOrderStatus(order, status)) {

                if (isYaadroOrderStatusUpdate(observable) && order.getOrderJSON().optBoolean("_bravatra_revision_pending", false)) {
                    dlReceipts.acknowledgeYaadroRevision(order);
                }
                return;
            }

            if (isYaadroOrderStatusUpdate(observable)) {
                System.err.println(observable.errorMessage);
                return;
            }

            //- SYNCING WITH THE CLOUD
            String deliveryboy_params = "";
            // The fallback path is /storeKey/orderId/status, plus /driverCode when the status is
            // 4. For example, store key "abc", order 1024 and status 2 give "/abc/1024/2".
            if (status == 4) {

                deliveryboy_params = "/" + observable.storeKey
                        + "/" + order.getOrderId()
                        + "/" + status
                        + "/" + order.getDriver().getCode();

            } else {
                deliveryboy_params = "/" + observable.storeKey
                        + "/" + order.getOrderId()
                        + "/" + status;
            }

            // The service's base URL is joined with /updateorderstatus and the path above.
            URL url = new URL(observable.baseUrl + "/updateorderstatus" + deliveryboy_params);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 8 seconds; a timeout lands in the catch below
            // and is only printed.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);

            // The response is read to the end and then dropped; only a thrown error is noticed.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder content = new StringBuilder("");
            String inputLine;
            try {
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
            } finally {
                // The finally block closes the reader and disconnects even when reading throws.
                in.close();
                conn.disconnect();
            }

        } catch (Exception ex) {
            System.err.println(ex.getMessage()); // API connectivity issue
        }
    }

    /**
     * Matches on "id" or on "public_id" against every logged order's JSON. An empty remote value
     * never matches, so an order that has neither field is always treated as new.
     */
    private boolean isRemoteOrderImported(JSONObject remoteOrder) {

        String remoteOrderId = remoteOrder.optString("id", "");
        String remotePublicId = remoteOrder.optString("public_id", "");

        for (int i = 0; i < ordersLog.size(); i++) {
            JSONObject localOrder = ordersLog.get(i).getOrderJSON();
            if (remoteOrderId.length() > 0 && remoteOrderId.equals(localOrder.optString("id", ""))) {
                return true;
            }
            if (remotePublicId.length() > 0 && remotePublicId.equals(localOrder.optString("public_id", ""))) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the observable is a StoreObservableYaadro, or when the static portal field is one
     * that YaadroPlatformConfig.isYaadroPortal accepts.
     */
    private boolean isYaadroOrderStatusUpdate(StoreObservable observable) {
        return observable instanceof StoreObservableYaadro
                || YaadroPlatformConfig.isYaadroPortal(StoreObservable.portal);
    }

    /**
     * Builds a CardLayout with one "map" card. The columns are nested split panes: New | (Accepted
     * | (Prepared | (Picked | Done))). A top bar holds the switch buttons and the store status
     * label, and loadOrders later fills each column panel's center.
     */
    private void initComponents() {

        m_jPanelMap = new javax.swing.JPanel();
        m_jPanTicket = new javax.swing.JPanel();
        m_jPanelCentral = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jSplitPane2 = new javax.swing.JSplitPane();
        jSplitPane3 = new javax.swing.JSplitPane();
        jSplitPane4 = new javax.swing.JSplitPane();
        m_jPanelDone = new javax.swing.JPanel();
        m_jPanelPicked = new javax.swing.JPanel();
        m_jPanelPrepared = new javax.swing.JPanel();
        m_jPanelAccepted = new javax.swing.JPanel();
        m_jPanelNew = new javax.swing.JPanel();
        m_jButtons = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        m_jbtnRefresh = new javax.swing.JButton();
        m_jbtnRestaurant = new javax.swing.JButton();
        m_jbtnDelivery = new javax.swing.JButton();
        jPanel6 = new javax.swing.JPanel();
        jLabelStoreName = new javax.swing.JLabel();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.CardLayout());

        m_jPanelMap.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelMap.setLayout(new java.awt.BorderLayout());

        m_jPanTicket.setBackground(LAFColors.COLOR_PANEL);
        m_jPanTicket.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        m_jPanTicket.setLayout(new java.awt.BorderLayout());

        m_jPanelCentral.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelCentral.setLayout(new java.awt.BorderLayout());

        jSplitPane1.setBackground(LAFColors.COLOR_PANEL);
        jSplitPane1.setBorder(null);

        jSplitPane2.setBackground(LAFColors.COLOR_PANEL);
        jSplitPane2.setBorder(null);

        jSplitPane3.setBackground(LAFColors.COLOR_PANEL);
        jSplitPane3.setBorder(null);

        jSplitPane4.setBackground(LAFColors.COLOR_PANEL);
        jSplitPane4.setBorder(null);

        m_jPanelDone.setBackground(LAFColors.COLOR_PANEL);
        // Column titles come from the pos_messages bundle, while button texts come from AppLocal.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pos_messages"); // NOI18N
        m_jPanelDone.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), bundle.getString("OnlineOrders.Done"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        // Each column is held to at least 250 pixels wide so its buttons stay readable when the
        // split panes shrink.
        m_jPanelDone.setMinimumSize(new java.awt.Dimension(250, 0));
        m_jPanelDone.setPreferredSize(new java.awt.Dimension(250, 0));
        m_jPanelDone.setLayout(new java.awt.BorderLayout());
        jSplitPane4.setRightComponent(m_jPanelDone);

        m_jPanelPicked.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelPicked.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), bundle.getString("OnlineOrders.pickedup"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelPicked.setMinimumSize(new java.awt.Dimension(250, 0));
        m_jPanelPicked.setPreferredSize(new java.awt.Dimension(250, 0));
        m_jPanelPicked.setLayout(new java.awt.BorderLayout());
        jSplitPane4.setLeftComponent(m_jPanelPicked);

        jSplitPane3.setRightComponent(jSplitPane4);

        m_jPanelPrepared.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelPrepared.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), bundle.getString("OnlineOrders.prepared"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelPrepared.setMinimumSize(new java.awt.Dimension(250, 0));
        m_jPanelPrepared.setPreferredSize(new java.awt.Dimension(250, 0));
        m_jPanelPrepared.setLayout(new java.awt.BorderLayout());
        jSplitPane3.setLeftComponent(m_jPanelPrepared);

        jSplitPane2.setRightComponent(jSplitPane3);

        m_jPanelAccepted.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelAccepted.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), bundle.getString("OnlineOrders.accepted"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelAccepted.setMinimumSize(new java.awt.Dimension(250, 0));
        m_jPanelAccepted.setPreferredSize(new java.awt.Dimension(250, 0));
        m_jPanelAccepted.setLayout(new java.awt.BorderLayout());
        jSplitPane2.setLeftComponent(m_jPanelAccepted);

        jSplitPane1.setRightComponent(jSplitPane2);

        m_jPanelNew.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelNew.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), bundle.getString("OnlineOrders.neworders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL)); // NOI18N
        m_jPanelNew.setMinimumSize(new java.awt.Dimension(250, 0));
        m_jPanelNew.setPreferredSize(new java.awt.Dimension(250, 0));
        m_jPanelNew.setLayout(new java.awt.BorderLayout());
        jSplitPane1.setLeftComponent(m_jPanelNew);

        m_jPanelCentral.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        m_jPanTicket.add(m_jPanelCentral, java.awt.BorderLayout.CENTER);

        m_jButtons.setBackground(LAFColors.COLOR_PANEL);
        m_jButtons.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jButtons.setLayout(new javax.swing.BoxLayout(m_jButtons, javax.swing.BoxLayout.LINE_AXIS));

        jPanel7.setBackground(LAFColors.COLOR_PANEL);
        // These sizes are only starting values; updateSwitchButtonsSize replaces them once button
        // visibility is known.
        jPanel7.setMaximumSize(new java.awt.Dimension(360, 50));
        jPanel7.setMinimumSize(new java.awt.Dimension(360, 50));
        jPanel7.setPreferredSize(new java.awt.Dimension(360, 50));

        m_jbtnRefresh.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnRefresh.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnRefresh.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/reload.png"))); // NOI18N
        m_jbtnRefresh.setText(AppLocal.getIntString("button.reloadticket")); // NOI18N
        m_jbtnRefresh.setFocusPainted(false);
        m_jbtnRefresh.setFocusable(false);
        m_jbtnRefresh.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnRefresh.setRequestFocusEnabled(false);
        m_jbtnRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnRefreshActionPerformed(evt);
            }
        });
        jPanel7.add(m_jbtnRefresh);

        m_jbtnRestaurant.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnRestaurant.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnRestaurant.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/restaurant16.png"))); // NOI18N
        m_jbtnRestaurant.setText(AppLocal.getIntString("Menu.Restaurant")); // NOI18N
        m_jbtnRestaurant.setFocusPainted(false);
        m_jbtnRestaurant.setFocusable(false);
        m_jbtnRestaurant.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnRestaurant.setRequestFocusEnabled(false);
        m_jbtnRestaurant.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnRestaurantActionPerformed(evt);
            }
        });
        jPanel7.add(m_jbtnRestaurant);

        m_jbtnDelivery.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnDelivery.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnDelivery.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/delivery16.png"))); // NOI18N
        m_jbtnDelivery.setText(AppLocal.getIntString("Menu.Delivery")); // NOI18N
        m_jbtnDelivery.setFocusPainted(false);
        m_jbtnDelivery.setFocusable(false);
        m_jbtnDelivery.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnDelivery.setRequestFocusEnabled(false);
        m_jbtnDelivery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnDeliveryActionPerformed(evt);
            }
        });
        jPanel7.add(m_jbtnDelivery);

        m_jButtons.add(jPanel7);

        jPanel6.setBackground(LAFColors.COLOR_PANEL);
        jPanel6.setMinimumSize(new java.awt.Dimension(237, 30));
        jPanel6.setPreferredSize(new java.awt.Dimension(237, 30));
        jPanel6.setLayout(new javax.swing.BoxLayout(jPanel6, javax.swing.BoxLayout.LINE_AXIS));

        // The store label is drawn 2 points larger than the default font.
        jLabelStoreName.setFont(jLabelStoreName.getFont().deriveFont(jLabelStoreName.getFont().getSize()+2f));
        jLabelStoreName.setForeground(LAFColors.COLOR_LABEL);
        jLabelStoreName.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // Placeholder text until the first observer update or the not-linked notice replaces it.
        jLabelStoreName.setText("Connecting...");
        // The wide maximum lets the label take up the rest of the top bar in the box layout.
        jLabelStoreName.setMaximumSize(new java.awt.Dimension(32767, 32767));
        jLabelStoreName.setMinimumSize(new java.awt.Dimension(230, 40));
        jLabelStoreName.setPreferredSize(new java.awt.Dimension(230, 40));
        jPanel6.add(jLabelStoreName);

        m_jButtons.add(jPanel6);

        m_jPanTicket.add(m_jButtons, java.awt.BorderLayout.PAGE_START);

        m_jPanelMap.add(m_jPanTicket, java.awt.BorderLayout.CENTER);

        // Registers the only card, the name that showView("map") shows on activate.
        add(m_jPanelMap, "map");
    }

    /**
     * A manual reload reads the order log again and rebuilds every column.
     */
    private void m_jbtnRefreshActionPerformed(java.awt.event.ActionEvent evt) {
        loadOrders();
    }

    /**
     * Switches to the restaurant panel, the same task the dine-in accept opens.
     */
    private void m_jbtnRestaurantActionPerformed(java.awt.event.ActionEvent evt) {
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketRestaurant");
    }

    /**
     * Switches to the delivery panel; the button is visible only to users with that panel's
     * permission.
     */
    private void m_jbtnDeliveryActionPerformed(java.awt.event.ActionEvent evt) {
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketDelivery");
    }
    
    // TODO: Can this method be joint with the one in the base class?
    private void updateSwitchButtonsSize() {

        // Width is 16 plus each visible button's preferred width plus 5. For example, visible
        // buttons of 120 and 100 give 16 + 125 + 105 = 246. Setting the minimum, preferred and
        // maximum to the same size keeps the box layout from stretching or squeezing the button
        // bar.
        int width = 16;
        for (Component c : jPanel7.getComponents()) {
            if (c.isVisible()) {
                width += c.getPreferredSize().width + 5;
            }
        }
        Dimension sSize = new Dimension(width, 50);
        jPanel7.setMinimumSize(sSize);
        jPanel7.setPreferredSize(sSize);
        jPanel7.setMaximumSize(sSize);
    }
}

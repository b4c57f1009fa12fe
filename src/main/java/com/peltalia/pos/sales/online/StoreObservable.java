/*
 * Runs the background loop that connects to the configured online-store portal and polls it for
 * new orders, passing the results to observers. The constructor that takes properties chooses the
 * portal, its order parser and a portal-specific subclass instance, all held in static fields. As
 * a result every instance shares one connection state and one delegate. run calls connect and
 * fetchNewOrders on its own instance, and those forward to the delegate. Observers receive null
 * after each connection attempt and a JSONArray whenever a poll returns orders, while getOrder and
 * getTicket go through the static parser.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.pos.config.JPanelConfigOnlineStore;
import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.AltEncrypter;
import com.peltalia.pos.util.StringUtils;

import java.net.UnknownHostException;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreObservable extends Observable implements Runnable {

    /**
     * Pause after every loop pass, both between reconnect attempts and between polls.
     */
    static final long POLL_INTERVAL_MS = 6000L;

    /**
     * Volatile so that stop, called from another thread, ends the run loop on its next check.
     */
    private volatile boolean runit = true;
    protected static String m_sStoreLink;
    static long lastOrderId;
    static int orderStatus;
    static boolean connected = false;
    /**
     * Set by markTerminalConnectionError; together with a failed connect it ends the loop instead
     * of retrying.
     */
    static boolean terminalError = false;
    static String lastError = "";
    static String portal;
    static String key;
    static String secret;
    static String url;
    static OrderParser orderParser;
    static StoreObservable storeObservable;
    static String macid;
    static String serial;
    static String appid;
    static String whatsappKey;
    static String connectedUrl;
    // Set and read by the portal classes; the order board reads connectedText, errorMessage,
    // storeKey and baseUrl.
    static String mac, apiKey, waiterappApiUrl, linkToken, configuredApiUrl, deviceSerial, macAddress, apiUrl, apiToken;
    static String vendorId, storeId, posId, appKey, storeKey, baseUrl;
    static String storeName = "", connectedText = "", errorMessage = "";
    static boolean valid;

    public StoreObservable() {
        super();
    }

    /**
     * Each handled portal name sets the parser and the delegate; any other value sets orderParser
     * to null and leaves the delegate as it was. Only the Yaadro branch writes back into props,
     * storing the resolved API URL as onlinestore.url.
     */
    public StoreObservable(AppProperties props) {
        macid = StringUtils.m_sMac;
        serial = StringUtils.m_sSerial;
        mac = macAddress = macid;
        deviceSerial = serial;
        terminalError = false;

        if (YaadroPlatformConfig.isYaadroPortal(props.getProperty("onlinestore.portal"))) {
            portal = "Yaadro";
            orderParser = new OrderParserYaadro();
            key = linkToken = props.getProperty("onlinestore.key");
            url = configuredApiUrl = YaadroPlatformConfig.resolve(props).getApiUrl();
            props.setProperty("onlinestore.url", url);
            storeObservable = new StoreObservableYaadro();
        } else if (props.getProperty("onlinestore.portal").equals("WhatsApp")) {
            portal = "WhatsApp";
            orderParser = new OrderParserWhatsapp();
            whatsappKey = props.getProperty("onlinestore.key");
            storeObservable = new StoreObservableWhatsapp();
        } else if (props.getProperty("onlinestore.portal").equals("WaiterApp")) {
            portal = "WaiterApp";
            orderParser = new OrderParserWaiterapp();
            apiKey = props.getProperty("onlinestore.key");
            storeObservable = new StoreObservableWaiterapp();
        } else if (props.getProperty("onlinestore.portal").equals("WooCommerce")) {
            portal = "WooCommerce";
            orderParser = new OrderParserWC();
            String k = props.getProperty("onlinestore.key");
            String s = props.getProperty("onlinestore.secret");
            if (k != null && s != null) {
                // A secret with the crypt: prefix is decrypted after the six-character prefix is
                // removed, using a key built from the store key; a secret without the prefix is
                // used as written, and nothing is decrypted if the key or secret is missing.
                if (s.startsWith("crypt:")) {
                    AltEncrypter encrypter = new AltEncrypter("cypherkey" + k);
                    s = encrypter.decrypt(s.substring(6));
                }
            }
            key = k;
            secret = s;
            url = props.getProperty("onlinestore.url");
            storeObservable = new StoreObservableWC();
        } else {
            orderParser = null;
        }
    }

    /**
     * Each pass sleeps POLL_INTERVAL_MS after its work, so a failed connection is retried about
     * every 6 seconds. Observers are notified with null after every connection attempt, successful
     * or not, so they can refresh their status.
     */
    public void run() {

        while (runit) {
            try {
                if (!connected) {
                    connected = connect();
                    setChanged();
                    notifyObservers(null);
                    if (!connected && terminalError) {
                        runit = false;
                    }
                } else {
                    // With no observers, polling is skipped but the connection is kept, and the
                    // loop waits one interval before checking again.
                    if (countObservers() == 0) {
                        Thread.sleep(POLL_INTERVAL_MS);
                        continue;
                    }
                    JSONArray newOrders = (JSONArray) fetchNewOrders();
                    // A null result, meaning no orders or a failed fetch, notifies nobody.
                    if (newOrders != null) {
                        setChanged();
                        notifyObservers(newOrders);
                    }
                }
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ex) {
                // After stop, an interrupt is expected and not reported; otherwise it is printed
                // and the loop carries on.
                if (runit) {
                    System.err.println(ex);
                }
            }
        }
    }

    public void stop() {
        runit = false;
        // Clearing connected means a later run reconnects before polling.
        connected = false;
    }

    protected void markTerminalConnectionError() {
        terminalError = true;
    }
    public boolean connect() {
        boolean linked = false;
        try {
            // Yaadro links through its own API; the other portals start from the store link.
            if (!YaadroPlatformConfig.isYaadroPortal(portal)) {
                // The store link is refreshed before each delegated connect; the WooCommerce
                // connect builds its request URL from it.
                m_sStoreLink = JPanelConfigOnlineStore.getstorelink();
            }
            // storeObservable may be a subclass whose connect overrides this one, so this call
            // runs the portal's own handshake.
            linked = storeObservable.connect();
        } catch (UnknownHostException e) {
            lastError = "Connection error.";
            System.err.println(e.getMessage());
        } catch (Exception e) {
            lastError = "Connection error.";
            System.err.println(e.getMessage());
        }
        boolean yaadro = YaadroPlatformConfig.isYaadroPortal(portal);
        // After every attempt the board fields are refreshed. Yaadro shows its store name, and
        // other portals show the connected URL with lastError as errorMessage. baseUrl and
        // storeKey are copied from the WaiterApp and WhatsApp settings.
        connectedText = yaadro ? storeName : connectedUrl;
        if (!yaadro) {
            errorMessage = lastError;
        }
        baseUrl = waiterappApiUrl;
        storeKey = whatsappKey;
        return linked;
    }

    public boolean isConnected() {
        return connected;
    }

    public Object fetchNewOrders() {
        // When called on the delegate itself and its class does not override this method,
        // forwarding would call itself forever, so it returns null instead.
        if (this == storeObservable) {
            return null;
        }
        return storeObservable.fetchNewOrders();
    }

    public boolean updateRemoteOrderStatus(OnlineOrder order, int statusCode) {
        // On the delegate, the subclass's Impl does the update, and the base Impl returns false.
        // From any other instance the call forwards, giving false when no delegate exists.
        if (this == storeObservable) {
            return updateRemoteOrderStatusImpl(order, statusCode);
        }
        return storeObservable != null && storeObservable.updateRemoteOrderStatus(order, statusCode);
    }

    protected boolean updateRemoteOrderStatusImpl(OnlineOrder order, int statusCode) {
        return false;
    }

    public void setLastOrderId(int orderId) {
        // Stored in a static long shared by every instance.
        lastOrderId = orderId;
    }

    public long getLastOrderId() {
        return lastOrderId;
    }

    public void setOrderStatus(int orderStat) {
        orderStatus = orderStat;
    }

    public OnlineOrder getOrder(JSONObject orderJSON) {
        return orderParser.getOrder(orderJSON);
    }

    public TicketInfo getTicket(DataLogicSales dlSales, OnlineOrder scVO, TaxesLogic taxeslogic) {
        return orderParser.getTicket(dlSales, scVO, taxeslogic);
    }
}

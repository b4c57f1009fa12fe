/*
 * Holds one order received from an online portal, both as a stored record read and written through
 * readValues and writeValues and as the data behind a board button. The order body is kept as a
 * JSONObject next to the raw text it was loaded from. getOrderJSON hands the body out, first
 * passing it to the Yaadro parser for Yaadro portals. getOrderType, getServiceDeliveryPlace,
 * getServiceDeliveryLabel and getName all read through getOrderJSON to build display text, and
 * timer drives the elapsed-minutes counter.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.DataWrite;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.data.loader.SerializableWrite;
import com.peltalia.format.Formats;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.sales.delivery.DriverInfo;
import com.peltalia.pos.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineOrder implements SerializableRead, SerializableWrite {

    private static final long serialVersionUID = 4621252692285L;
    
    /**
     * Codes held in status. The numbers do not follow the order of this list (ASSIGNED is 4,
     * PREPARED is 5), so a greater-than test on status does not follow the declaration order.
     */
    public static final int OO_NEW = 1;
    public static final int OO_ACCEPTED = 3;
	public static final int OO_PREPARED = 5;
    public static final int OO_ASSIGNED = 4;
    public static final int OO_PICKEDUP = 6;
    public static final int OO_DELIVERED = 7;
    public static final int OO_REJECTED = 9;

    private static DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private String id;
    private Date creationDate; // when was created
    private Date orderDate; // when was made
    private Date acceptedDate; // when was accepted
    private Date preparedDate; // when was prepared
    private Date assignedDate; // when was assigned
    private Date pickedUpDate; // when was collected
	private Date deliveredDate; // when was delivered
    private Date rejectedDate; // when was rejected
    private String money;
    private String portal;
    
    private int orderId;

    /**
     * Parsed order body. It stays null after the no-argument constructor when the stored text
     * fails to parse.
     */
    private JSONObject orderJson;
    /**
     * Raw text loaded by readValues. It is null for orders built from a portal, and
     * getPersistedOrderContent then serializes orderJson instead.
     */
    private String persistedContent;
    private int status;
    private JButton button;

    private String customerId;
    private String deliveryId;
    private String receiptId;

    private CustomerInfoExt customer;
    private DriverInfo driver;
    private String driverLabel;

    private JLabel label;

    /**
     * Start time for getCounter; null makes the counter read zero.
     */
    private Date timer;


	public String getPersistedOrderContent() {
		// Prefers the loaded text, so a stored body comes back exactly as it was read, whatever
		// has since been done to orderJson.
		return persistedContent == null ? orderJson.toString() : persistedContent;
	}

	public void setPersistedOrderContent(String persistedContent) {
		this.persistedContent = persistedContent;
	}

    /** Creates a new instance of OnlineOrder */
    public OnlineOrder() {
    }

     
    /** Creates a new instance of OnlineOrder */
    public OnlineOrder(String portal, int id, JSONObject json, int status, Date orderDate) {
        // Assigns a fresh random id and the current time. persistedContent stays null, so
        // persisted content is produced by serializing json.
        this.id = UUID.randomUUID().toString();
        this.creationDate = new Date();
        this.portal = portal;
        this.orderId = id;
        this.orderJson = json;
        this.status = status;
        this.orderDate = orderDate;
    }

    @Override
    public void readValues(DataRead dr) {
        // Reads fifteen positions in fixed order: id, creation date, cash, portal, order id, body
        // text, the seven stage timestamps from orderDate to rejectedDate, status and receipt id.
        id = dr.getString(1);
        creationDate = dr.getTimestamp(2);
        money = dr.getString(3);
        portal = dr.getString(4);
        orderId = dr.getInt(5);
        try {
			// The text is kept before parsing. When it is not valid JSON, the raw body survives in
			// persistedContent, orderJson keeps its previous value, and the error is only printed.
			persistedContent = dr.getString(6);
			orderJson = new JSONObject(persistedContent);
        } catch(JSONException ex) {
            System.err.println(ex.getMessage());
        }
        orderDate = dr.getTimestamp(7);
        acceptedDate = dr.getTimestamp(8);
        preparedDate = dr.getTimestamp(9);
        assignedDate = dr.getTimestamp(10);
        pickedUpDate = dr.getTimestamp(11);
		deliveredDate = dr.getTimestamp(12);
        rejectedDate = dr.getTimestamp(13);
        status = dr.getInt(14);
        receiptId = dr.getString(15);
    }

    @Override
    public void writeValues(DataWrite dp) {
        // Writes eight positions: id, creation date, cash, portal, order id, body text, order
        // date, and status in the eighth.
        dp.setString(1, id);
        dp.setTimestamp(2, creationDate);
        dp.setString(3, money);
        dp.setString(4, portal);
        dp.setInt(5, orderId);
        // Falls back to the loaded text when orderJson is unset. Otherwise it reads the field
        // directly, so it stores the object in whatever form it has at the time.
        dp.setString(6, orderJson == null ? persistedContent : orderJson.toString());
        dp.setTimestamp(7, orderDate);
        dp.setInt(8, status);
    }

    public int getOrderId() {
        return orderId;
    }

    public JSONObject getOrderJSON() {
        // For a Yaadro portal, each call passes the held object to normalizeLegacyPreviewFields
        // and then returns that same object, so getOrderType and the place lookup see it after
        // this step.
        if (YaadroPlatformConfig.isYaadroPortal(portal) && orderJson != null) {
            OrderParserYaadro.normalizeLegacyPreviewFields(orderJson);
        }
        return orderJson;
    }

    public String printString(String strString) {
        // Escapes text for XML so it can sit inside the HTML markup that getName builds.
        return StringUtils.encodeXML(strString);
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public void setActiveCash(String money) {
        this.money = money;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }


    public String getId() {
        return id;
    }
    
    public Date getDate() {
        return creationDate;
    }

    public Date getOrderDate() {
        return orderDate;
    }
    
    public String printOrderDate() {
        return Formats.TIMESTAMP.formatValue(orderDate);
    }
    
    public int getStatus() {
        return status;
    }

    public String getMoney() {
        return money;
    }
    
    public String getPortal() {
        return portal;
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }    
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public String getCallId() {
        return String.valueOf(orderId);
    }
    
    public int getOrderType() {
        // Returns 0 when there is no body, when delivery_method is absent or not a number, or when
        // anything throws, which makes callers fall back to the generic Order method.
        try {
            if(orderJson == null) {
                return 0;
            } else {
                JSONObject json = getOrderJSON();
                return json.optInt("delivery_method", 0);
            } 
        } catch (Exception ex) {
                    System.err.println(ex.getMessage());
            return 0;
        }
    }
    
    public String getServiceDeliveryMethod() {
        // Maps the delivery_method code to a word: 1 gives Deliver, 2 and 4 give Pickup, 3 gives
        // Serve, and 0 or any other code gives Order.
        switch (getOrderType()) {
            case 1: return "Deliver";
            case 2: return "Pickup";
            case 3: return "Serve";
            case 4: return "Pickup";
            default:
                return "Order";
        }
    }
    
    public String getServiceDeliveryPlace() {
        try {
            if (orderJson == null) {
                return "";
            }
            JSONObject json = getOrderJSON();
            // Tries table_number, then room_number, then, for Yaadro portals, the parser's service
            // place. The first two are trimmed so a blank value falls through; for example,
            // table_number "  " with room_number "204" gives "204".
            String place = json.optString("table_number", "").trim();
            if (place.length() == 0) {
                place = json.optString("room_number", "").trim();
            }
            if (place.length() == 0 && YaadroPlatformConfig.isYaadroPortal(portal)) {
                place = OrderParserYaadro.servicePlace(json);
            }
            return place;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return "";
        }
    }

    public String getServiceDeliveryLabel() {
        String method = getServiceDeliveryMethod();
        // Only serve orders (type 3) get a place suffix; for example, table 12 gives "Serve: 12".
        if (getOrderType() == 3) {
            String place = getServiceDeliveryPlace();
            if (place.length() > 0) {
                return method + ": " + place;
            }
        }
        return method;
    }
    
    public JButton getButton() {
        return button;
    }
    
    public void setButton(JButton button) {
        this.button = button;
    }
    
    public String getCustomerId() {
        return customerId;
    }

    public CustomerInfoExt getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerInfoExt customer) {
        this.customer = customer;
    }

    public void setDriver(DriverInfo driver) {
        this.driver = driver;
    }

    public DriverInfo getDriver() {
        return driver;
    }

    public String getName() {
        // Builds centered HTML for a board button. It shows the order time and the escaped service
        // label, then the order id followed by the customer name and address when a customer is
        // set, or the id alone on its own line otherwise, plus a driver line when driverLabel is
        // non-null.
        StringBuffer name = new StringBuffer();
        name.append("<html><center>");
        name.append("(" + Formats.TIMESTAMP.formatValue(orderDate) + ")");
        name.append("<br>" + printString(getServiceDeliveryLabel()));
        if (this.customer != null){
        name.append(" " + orderId);
        name.append("<br>" + customer.getName());
        if (customer.getAddress() != null) {
        name.append("<br>" + customer.getAddress());
        }
        } else {
        name.append("<br>" + orderId);
        }
        if (driverLabel != null) {
        name.append("<br>Dv. " + driverLabel);
        }
        return name.toString();
    }

    public void setTimer(Date timer) {
        this.timer = timer;
    }

    public long getCounter() {
        if (timer != null) {
            long startMillis = timer.getTime();
            long nowMillis = System.currentTimeMillis();
            long elapsedMillis = nowMillis - startMillis;
            // Counts whole minutes since timer, truncated; for example, 150 seconds gives 2.
            return TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
        }
        return 0;
    }

}

/*
 * Holds one incoming delivery phone call: who called, on which line, when, its progress status and
 * any linked customer, delivery and receipt. A call is either created live through the
 * four-argument constructor or loaded from a query row by readValues. readValues also builds the
 * JButton, with an overlaid JLabel, that shows the call. setOrder swaps that button's icon,
 * getName builds its HTML caption, and setTimer with getCounter reports elapsed minutes.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.NullIcon;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.DataWrite;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.data.loader.SerializableWrite;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.sales.restaurant.Place;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DeliveryCall implements SerializableRead, SerializableWrite {

	private static final long serialVersionUID = 8652254694281L;

	/**
	 * Icons are loaded once per class from the classpath; blankIcon is an empty 22 by 22 icon used
	 * when the call has no order.
	 */
	private static final Icon orderIcon;
	private static final Icon customerIcon;
	private static final Icon blankIcon;

	static {
		orderIcon = new ImageIcon(Place.class.getResource("/com/peltalia/images/edit_group.png"));
		customerIcon = new ImageIcon(Place.class.getResource("/com/peltalia/images/customerred.png"));
		blankIcon = new NullIcon(22, 22);
	}

	/**
	 * Status codes stored as an int; readValues falls back to CALL_INCOMING when the row carries
	 * no delivery id.
	 */
	public static final int CALL_INCOMING = 0;
	public static final int CALL_ORDERTAKEN = 1;
	public static final int CALL_BILLGENERATED = 2;
	public static final int CALL_DELIVERED = 3;

	public static final String PENDING_CUSTOMER_CALLERID = "Customer pending";
	/**
	 * Twelve-hour clock with an AM/PM marker, so a call at 14:05 shows as 02:05 PM.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("hh:mm a");


	private String id;
	private String callerId;
	private Date date;
	private String line;
	private String money;
	private int status;
	private boolean orderFlag;
	private JButton button;
	private String customerId;
	private String deliveryId;
	private String receiptId;
	private CustomerInfoExt customer;
	private String driverName;
	private JLabel label;
	private Date timer;

	/**
	 * A live call gets a random UUID id, the current time and CALL_INCOMING. No button is built
	 * here, so setOrder only stores the flag until setButton supplies one.
	 */
	public DeliveryCall(String callerId, String line, String money, String customerId) {
		id = UUID.randomUUID().toString();
		this.callerId = callerId;
		this.line = line;
		this.date = new Date();
		this.status = CALL_INCOMING;
		this.money = money;
		this.customerId = customerId;
	}

	public DeliveryCall() {
	}

	/**
	 * Columns 1 to 36 must arrive in this fixed order. A non-null delivery id in column 7 means
	 * the call is linked to a delivery, so receipt and status are read from columns 8 and 9;
	 * otherwise both ids become null and the status resets to incoming.
	 */
	public void readValues(DataRead dr) throws BasicException {
		id = dr.getString(1);
		callerId = dr.getString(2);
		date = dr.getTimestamp(3);
		line = dr.getString(4);
		money = dr.getString(5);
		customerId = dr.getString(6);
		if (dr.getString(7) != null) {
			deliveryId = dr.getString(7);
			receiptId = dr.getString(8);
			status = dr.getInt(9);
		} else {
			deliveryId = null;
			receiptId = null;
			status = CALL_INCOMING;
		}
		driverName = dr.getString(10);
		// Customer columns 11 to 36 are read only when column 6, the customer id, is present;
		// otherwise customer keeps its previous value, which is null on a freshly built object.
		if (dr.getString(6) != null) {
			CustomerInfoExt customer = new CustomerInfoExt(dr.getString(11));
			customer.setTaxid(dr.getString(12));
			customer.setSearchkey(dr.getString(13));
			customer.setName(dr.getString(14));
			customer.setCard(dr.getString(15));
			customer.setTaxCustomerID(dr.getString(16));
			customer.setNotes(dr.getString(17));
			customer.setMaxdebt(dr.getDouble(18));
			customer.setVisible(dr.getBoolean(19));
			customer.setCurdate(dr.getTimestamp(20));
			customer.setCurdebt(dr.getDouble(21));
			customer.setFirstname(dr.getString(22));
			customer.setLastname(dr.getString(23));
			customer.setEmail(dr.getString(24));
			customer.setPhone(dr.getString(25));
			customer.setPhone2(dr.getString(26));
			customer.setFax(dr.getString(27));
			customer.setAddress(dr.getString(28));
			customer.setAddress2(dr.getString(29));
			customer.setPostal(dr.getString(30));
			customer.setCity(dr.getString(31));
			customer.setRegion(dr.getString(32));
			customer.setCountry(dr.getString(33));
			customer.setPoints(dr.getDouble(34));
			customer.setCurAdvance(dr.getDouble(35));
			customer.setAdvanceDate(dr.getTimestamp(36));
			this.customer = customer;
		}
		// Each load resets the order flag to false and builds a new button, so an earlier
		// getButton result no longer reflects this call.
		orderFlag = false;
		button = new JButton();
		label = new JLabel();
		button.setFocusPainted(false);
		button.setFocusable(false);
		button.setRequestFocusEnabled(false);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setIcon(blankIcon);
		button.setText(callerId);
		// The label takes the button's three sizes and is added as a child with right and top
		// alignment, so its blue text is drawn over the button.
		label.setMinimumSize(button.getMinimumSize());
		label.setPreferredSize(button.getPreferredSize());
		label.setMaximumSize(button.getMaximumSize());
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setBorder(null);
		label.setForeground(Color.blue);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.add(label, BorderLayout.CENTER);
	}

	/**
	 * Only five parameters are written: id, caller id, date, line and status.
	 */
	public void writeValues(DataWrite dp) {
		dp.setString(1, id);
		dp.setString(2, callerId);
		dp.setTimestamp(3, date);
		dp.setString(4, line);
		dp.setInt(5, status);
	}

	public String getCallerId() {
		return callerId;
	}

	public boolean isCustomerPendingCall() {
		return PENDING_CUSTOMER_CALLERID.equals(callerId);
	}

	public String getDeliveryId() {
		return deliveryId;
	}

	public void setDeliveryId(String deliveryId) {
		this.deliveryId = deliveryId;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public int getStatus() {
		return status;
	}

	public String getMoney() {
		return money;
	}

	public void setStatus(int callStatus) {
		this.status = callStatus;
	}

	/**
	 * Derives a short id from the call time on a 24-hour clock, so 14:05:09 gives "140509"; two
	 * calls in the same second get the same value.
	 */
	public String getCallId() {
		return new SimpleDateFormat("HHmmss").format(date);
	}

	public String getLine() {
		return line;
	}

	/**
	 * The button is null on a live-constructed call until setButton runs, so the icon is swapped
	 * only when a button exists.
	 */
	public void setOrder(boolean hasOrder) {
		this.orderFlag = hasOrder;
		if (button != null) {
			button.setIcon(orderFlag ? orderIcon : blankIcon);
		}
	}

	public boolean hasOrder() {
		return orderFlag;
	}

	public JButton getButton() {
		return button;
	}

	public void setButton(JButton callerButton) {
		this.button = callerButton;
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

	/**
	 * Builds the HTML caption: the time in brackets, then either the caller id, customer name and
	 * optional address, or the caller id alone on a new line. A driver line is appended when a
	 * driver name was loaded. For example, a call from caller 101 at 14:05 with no customer gives
	 * "<html><center>(02:05 PM)<br>101".
	 */
	public String getName() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><center>");
		sb.append("(" + timeFormat.format(date) + ")");

		if (customer != null) {
			sb.append(" " + callerId);
			sb.append("<br>" + customer.getName());
			if (customer.getAddress() != null) {
				sb.append("<br>" + customer.getAddress());
			}
		} else {
			sb.append("<br>" + (isCustomerPendingCall() ? PENDING_CUSTOMER_CALLERID : callerId));
		}
		if (driverName != null) {
			sb.append("<br>Dv. " + driverName);
		}
		return sb.toString();
	}

	public void setTimer(Date timer) {
		this.timer = timer;
	}

	/**
	 * Returns whole minutes since the timer date, truncated, so 150 seconds gives 2; returns 0
	 * when no timer was set.
	 */
	public long getCounter() {
		if (timer != null) {
			long startTime = timer.getTime();
			long diff = System.currentTimeMillis() - startTime;
			return TimeUnit.MILLISECONDS.toMinutes(diff);
		}
		return 0;
	}
}

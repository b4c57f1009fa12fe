/*
 * Holds one phone call tied to delivery work. The four-argument constructor makes a fresh call
 * with a random UUID id, the current time and incoming status. readValues instead fills the call
 * from a data row and builds the Swing button and timer label that show it. setOrder and getButton
 * rely on that button, so readValues or setButton must run before them. getName builds the HTML
 * caption from the time, caller, customer and driver, and getCounter measures whole minutes since
 * setTimer.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

public class DeliveryCall implements SerializableRead, SerializableWrite {

    private static final long serialVersionUID = 8652254694281L;

    private static final Icon ICO_OCU = new javax.swing.ImageIcon(Place.class.getResource("/com/peltalia/images/edit_group.png"));
    private static final Icon ICO_OCU_RED = new javax.swing.ImageIcon(Place.class.getResource("/com/peltalia/images/customerred.png"));

    private static final Icon ICO_FRE = new NullIcon(22, 22);

    /**
     * Status codes kept in m_iStatus; readValues falls back to CALL_INCOMING when a row has no
     * delivery id.
     */
    public final static int CALL_INCOMING = 0;
    public final static int CALL_ORDERTAKEN = 1;
    public final static int CALL_BILLGENERATED = 2;
    public final static int CALL_DELIVERED = 3;

    /**
     * Renders a 12-hour time with an AM/PM marker, e.g. 14:05 shows as 02:05 PM in an English
     * locale; one instance is shared by every call.
     */
    private final static java.text.DateFormat m_dateformat = new SimpleDateFormat("hh:mm a");

    private String m_sId;
    private String m_sCallerId;
    private java.util.Date m_dDate;
    private String m_sLine;
    private String m_sMoney;
    private int m_iStatus;
    private boolean m_bOrder;

    private javax.swing.JButton m_btn;
    private String m_sCustomerId;
    private String m_sDeliveryId;
    private String m_sReceiptId;
    private CustomerInfoExt m_Customer;
    private String m_sDriver;
    private javax.swing.JLabel m_lblTimer;
    private java.util.Date m_dTimer;

    /**
     * Creates a new instance of DeliveryCall
     *
     * @param callerid
     * @param line
     * @param activecash
     * @param customerid
     */
    public DeliveryCall(String callerid, String line, String activecash, String customerid) {

        m_sId = java.util.UUID.randomUUID().toString();
        m_sCallerId = callerid;
        m_sLine = line;
        m_dDate = new java.util.Date();
        // 0 is CALL_INCOMING.
        m_iStatus = 0;
        m_sMoney = activecash;
        m_sCustomerId = customerid;
    }

    public DeliveryCall() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        m_sId = dr.getString(1);
        m_sCallerId = dr.getString(2);
        m_dDate = dr.getTimestamp(3);
        m_sLine = dr.getString(4);
        m_sMoney = dr.getString(5);
        m_sCustomerId = dr.getString(6);
        // A null delivery id in position 7 means no delivery is linked, so positions 8 and 9 are
        // not read and the receipt and status take their defaults.
        if (dr.getString(7) != null) {
            m_sDeliveryId = dr.getString(7);
            m_sReceiptId = dr.getString(8);
            m_iStatus = dr.getInt(9);
        } else {
            m_sDeliveryId = null;
            m_sReceiptId = null;
            m_iStatus = DeliveryCall.CALL_INCOMING;
        }
        m_sDriver = dr.getString(10);
        // Each read starts without an order, matching the ICO_FRE icon set on the new button
        // below.
        m_bOrder = false;

        // Creamos el control
        m_btn = new javax.swing.JButton();
        m_lblTimer = new javax.swing.JLabel();

        m_btn.setFocusPainted(false);
        m_btn.setFocusable(false);
        m_btn.setRequestFocusEnabled(false);
        m_btn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        m_btn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        m_btn.setIcon(ICO_FRE);
        m_btn.setText(m_sCallerId);

        // The label copies the button's sizes as they are now, after the icon and caller text have
        // been set.
        m_lblTimer.setMinimumSize(m_btn.getMinimumSize());
        m_lblTimer.setPreferredSize(m_btn.getPreferredSize());
        m_lblTimer.setMaximumSize(m_btn.getMaximumSize());
        m_lblTimer.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_lblTimer.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        m_lblTimer.setBorder(null);
        m_lblTimer.setForeground(Color.blue);
        m_btn.setMargin(new Insets(0, 0, 0, 0));

        // The timer label sits on the button itself, so a caller can change its text without
        // adding another component.
        m_btn.add(m_lblTimer, BorderLayout.CENTER);
    }

    @Override
    public void writeValues(DataWrite dp) throws BasicException {
        // Writes five positions only; money, customer, delivery, receipt and driver are not
        // written here, and status goes to position 5 while readValues reads it from 9.
        dp.setString(1, m_sId);
        dp.setString(2, m_sCallerId);
        dp.setTimestamp(3, m_dDate);
        dp.setString(4, m_sLine);
        dp.setInt(5, m_iStatus);
    }

    public String getCallerId() {
        return this.m_sCallerId;
    }

    public String getDeliveryId() {
        return this.m_sDeliveryId;
    }

    public void setDeliveryId(String did) {
        this.m_sDeliveryId = did;
    }

    public String getReceiptId() {
        return this.m_sReceiptId;
    }

    public String getId() {
        return m_sId;
    }

    public java.util.Date getDate() {
        return m_dDate;
    }

    public int getStatus() {
        return m_iStatus;
    }

    public String getMoney() {
        return m_sMoney;
    }

    public void setStatus(int status) {
        m_iStatus = status;
    }

    public String getCallId() {
        // Uses a 24-hour pattern, e.g. a call at 14:05:09 gives "140509", so two calls in the same
        // second share this value.
        return new SimpleDateFormat("HHmmss").format(m_dDate);
    }

    public String getLine() {
        return m_sLine;
    }

    public void setOrder(boolean bValue) {
        m_bOrder = bValue;
        // Swaps the icon on whatever button m_btn holds, which is null until readValues or
        // setButton runs.
        m_btn.setIcon(m_bOrder ? ICO_OCU : ICO_FRE);
    }

    public boolean hasOrder() {
        return m_bOrder;
    }

    public javax.swing.JButton getButton() {
        return m_btn;
    }

    public void setButton(javax.swing.JButton jbt) {
        // The timer label stays on the previous button; only later icon changes reach the new one.
        m_btn = jbt;
    }

    public String getCustomerId() {
        return m_sCustomerId;
    }

    public CustomerInfoExt getCustomer() {
        return m_Customer;
    }

    public void setCustomer(CustomerInfoExt customer) {
        m_Customer = customer;
    }

    /**
     * Example with no customer, caller "555", no driver and a 2:05 PM date gives
     * "<html><center>(02:05 PM)<br>555". With a customer the caller moves up beside the time and
     * the name and any address follow on their own lines.
     */
    public String getName() {
        StringBuffer name = new StringBuffer();
        name.append("<html><center>");
        name.append("(" + m_dateformat.format(m_dDate) + ")");
        if (m_Customer != null) {
            name.append(" " + m_sCallerId);
            name.append("<br>" + m_Customer.getName());
            if (m_Customer.getAddress() != null) {
                name.append("<br>" + m_Customer.getAddress());
            }
        } else {
            name.append("<br>" + m_sCallerId);
        }
        if (m_sDriver != null) {
            name.append("<br>Dv. " + m_sDriver);
        }
        return name.toString();
    }

    public void setTimer(Date date) {
        m_dTimer = date;
    }

    /**
     * Minutes elapsed since the timer was set, or 0 if no timer is set.
     *
     * @return
     */
    public long getCounter() {
        if (m_dTimer != null) {
            long tStart = m_dTimer.getTime();
            long tEnd = System.currentTimeMillis();
            long tElapsed = tEnd - tStart;
            // toMinutes truncates, so 119999 ms elapsed reports 1 minute.
            long tMinutes = TimeUnit.MILLISECONDS.toMinutes(tElapsed);
            return tMinutes;
        } else {
            return 0;
        }
    }
}

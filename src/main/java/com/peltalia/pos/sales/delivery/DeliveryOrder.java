/*
 * Holds one delivery order tied to a call, with a line, a driver and an integer status drawn from
 * the DO_* codes. Persistence reads and writes positional columns 1 to 4 (id, call id, line,
 * status), so readValues and writeValues must keep the same order. The Swing button is created
 * only inside readValues, so it exists only for orders that were loaded through it. getName builds
 * an HTML label from the customer name and call id.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.NullIcon;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.DataWrite;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.data.loader.SerializableWrite;
import com.peltalia.pos.sales.restaurant.Place;

import javax.swing.Icon;

/**
 * A delivery order tied to a call, with status in DO_* codes and a button built on load.
 */
public class DeliveryOrder implements SerializableRead, SerializableWrite {

    private static final long serialVersionUID = 8652254694281L;
    private static final Icon ICO_OCU = new javax.swing.ImageIcon(Place.class.getResource("/com/peltalia/images/edit_group.png"));
    private static final Icon ICO_FRE = new NullIcon(22, 22);
    /**
     * The status codes run from 0 to 3, and the three-argument constructor sets status 0, which is
     * DO_PENDING.
     */
    public final static int DO_PENDING = 0;
    public final static int DO_READY = 1;
    public final static int DO_DELIVERED = 2;
    public final static int DO_RETURNED = 3;
    private String m_sId;
    private String m_sCallId;
    private String m_sLine;
    private String m_sDriver;
    private int m_iStatus;
    private javax.swing.JButton m_btn;
    private String customername = "";

    /**
     * Creates a new instance of DeliveryOrder
     *
     * @param callerid
     * @param line
     * @param driver
     */
    public DeliveryOrder(String callerid, String line, String driver) {

        // Each order built here gets a fresh random UUID string as its id, so two orders never
        // share one even when the call id is the same.
        m_sId = java.util.UUID.randomUUID().toString();
        // The parameter named callerid is stored as the call id.
        m_sCallId = callerid;
        m_sLine = line;
        m_iStatus = 0;
        m_sDriver = driver;
    }

    /**
     * All fields except customername stay null or 0 until readValues fills them.
     */
    public DeliveryOrder() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        // The driver is not among the columns read, so getDriver returns null for an order loaded
        // this way.
        m_sId = dr.getString(1);
        m_sCallId = dr.getString(2);
        m_sLine = dr.getString(3);
        m_iStatus = dr.getInt(4);

        // Creamos el control
        m_btn = new javax.swing.JButton();

        // Focus is turned off so that clicking the button does not take keyboard focus.
        m_btn.setFocusPainted(false);
        m_btn.setFocusable(false);
        m_btn.setRequestFocusEnabled(false);
        m_btn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        m_btn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // The button starts with a blank 22x22 icon and shows the call id as its text, placed
        // below the icon.
        m_btn.setIcon(ICO_FRE);
        m_btn.setText(m_sCallId);
    }

    @Override
    public void writeValues(DataWrite dp) throws BasicException {
        // The driver and the customer name are not written, so they do not survive a save and
        // reload.
        dp.setString(1, m_sId);
        dp.setString(2, m_sCallId);
        dp.setString(3, m_sLine);
        dp.setInt(4, m_iStatus);
    }

    public String getCallId() {
        return m_sCallId;
    }

    public String getId() {
        return m_sId;
    }

    public int getStatus() {
        return m_iStatus;
    }

    public String getDriver() {
        return m_sDriver;
    }

    public void setStatus(int status) {
        m_iStatus = status;
    }

    public String getLine() {
        return m_sLine;
    }

    public String getName() {
        // The customer line is added only when the name has non-blank text.
        if (customername.trim().length() > 0) {
            // For example, a customer name "Ana" with call id "C1" gives
            // "<html><center>Ana<br>C1<br>".
            return "<html><center>" + customername + "<br>" + m_sCallId + "<br>";
        } else {
            return "<html><center>" + m_sCallId + "<br>";
        }
    }

    /**
     * This returns null for an order made with a constructor until readValues runs.
     */
    public javax.swing.JButton getButton() {
        return m_btn;
    }
}

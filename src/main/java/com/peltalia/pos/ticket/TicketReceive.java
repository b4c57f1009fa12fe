/*
 * Holds a goods receipt received from another till: a fixed id and date, an optional customer,
 * string properties, a received status and an ordered list of lines. The lines are stored in the
 * order they are added.
 */
package com.peltalia.pos.ticket;

import com.peltalia.pos.customers.CustomerInfoExt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A goods receipt fetched from another till: id, date, properties and lines. The received status
 * is 0 until the stock has been taken in.
 */
public class TicketReceive {

    private final String m_sId;
    private final Date m_dDate;
    private final Properties attributes = new Properties();
    private final List<TicketLineInfo> m_aLines = new ArrayList<>();
    private CustomerInfoExt m_Customer;
    private int receivedstatus;

    public TicketReceive(String id, Date date) {
        m_sId = id;
        m_dDate = date;
    }

    public String getId() {
        return m_sId;
    }

    public Date getDate() {
        return m_dDate;
    }

    public CustomerInfoExt getCustomer() {
        return m_Customer;
    }
    public void setCustomer(CustomerInfoExt value) {
        m_Customer = value;
    }

    /**
     * Returns null for a key that was never set, since this is a plain Properties lookup.
     */
    public String getProperty(String key) {
        return attributes.getProperty(key);
    }
    public void setProperty(String key, String value) {
        attributes.setProperty(key, value);
    }

    public int getReceivedStatus() {
        return receivedstatus;
    }
    public void setReceivedStatus(int value) {
        receivedstatus = value;
    }

    /**
     * Stamps the line with this receipt's id and its index before storing it, so the first line
     * added gets index 0 and the second gets 1.
     */
    public void addLine(TicketLineInfo line) {
        line.setTicket(m_sId, m_aLines.size());
        m_aLines.add(line);
    }
    /**
     * Throws IndexOutOfBoundsException when i is outside 0 to getLinesCount()-1.
     */
    public TicketLineInfo getLine(int i) {
        return m_aLines.get(i);
    }
    public int getLinesCount() {
        return m_aLines.size();
    }
}

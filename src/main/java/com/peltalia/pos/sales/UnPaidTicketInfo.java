package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.format.Formats;

import java.util.Date;

/**
 * An open or delivery ticket row: ID, TICKETID, DATENEW, place, total, customer name, payment
 * JSON.
 */
public class UnPaidTicketInfo implements SerializableRead {

    private String id;
    private Integer ticketId;
    private Date date;
    private String place;
    private double amount;
    private String customer;
    private String payment;

    public UnPaidTicketInfo() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        ticketId = dr.getInt(2);
        date = dr.getTimestamp(3);
        place = dr.getString(4);
        Double total = dr.getDouble(5);
        amount = total == null ? 0.0 : total;
        customer = dr.getString(6);
        payment = dr.getString(7);
    }

    public String getId() {
        return id;
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Button text of the ticket: its number, then its place (or customer) and amount. Tracking
     * screens find a button by the "&lt;html&gt;&lt;center&gt;number&lt;br&gt;" prefix.
     */
    public String getName() {
        String who = place != null && !place.isEmpty() ? place : customer;
        return "<html><center>" + ticketId + "<br>" + (who == null ? "" : who) + "<br>"
                + Formats.CURRENCY.formatValue(amount) + "</center></html>";
    }

    public double getAmount() {
        return amount;
    }

    public String getPayment() {
        return payment;
    }
}

/*
 * Holds one order from the ticket history, fixed at construction, for SelectTicketHistory to show
 * as a table row.
 */
package com.peltalia.pos.sales;

import java.util.Date;

/**
 * One kept order of TICKETHISTORY.
 */
public class TicketHistoryInfo {

    /**
     * Not shown in the history table, which shows the order number.
     */
    private final String orderId;
    private final int orderNumber;
    private final String location;
    /**
     * The Date object passed in is stored and returned as the same instance.
     */
    private final Date date;
    private final String name;
    private final String user;

    public TicketHistoryInfo(String orderId, int orderNumber, String location, Date date, String name, String user) {
        this.orderId = orderId;
        this.orderNumber = orderNumber;
        this.location = location;
        this.date = date;
        this.name = name;
        this.user = user;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getLocation() {
        return location;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }
}

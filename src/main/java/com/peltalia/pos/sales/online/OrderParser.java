package com.peltalia.pos.sales.online;

import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.ticket.TicketInfo;

import org.json.JSONObject;

/**
 * Turns one portal order (JSON) into an OnlineOrder for the board and a TicketInfo for the POS.
 */
public abstract class OrderParser {

    public abstract OnlineOrder getOrder(JSONObject orderJSON);

    public abstract TicketInfo getTicket(DataLogicSales dlSales, OnlineOrder order, TaxesLogic taxeslogic);
}

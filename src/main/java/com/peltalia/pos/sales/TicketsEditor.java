package com.peltalia.pos.sales;

import com.peltalia.pos.ticket.TicketInfo;

/**
 * The sales panel as the ticket bags see it.
 */
public interface TicketsEditor {

    void setActiveTicket(TicketInfo oTicket, Object oTicketExt);

    TicketInfo getActiveTicket();
}

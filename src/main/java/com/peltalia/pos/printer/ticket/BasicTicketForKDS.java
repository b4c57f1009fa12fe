package com.peltalia.pos.printer.ticket;

/**
 * A ticket sent to the kitchen display; it is stored serialized in KDSTICKETS.CONTENT.
 */
public class BasicTicketForKDS extends BasicTicket {

    private static final long serialVersionUID = 1L;
}

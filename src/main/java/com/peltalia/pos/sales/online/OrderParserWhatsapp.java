package com.peltalia.pos.sales.online;

/**
 * WhatsApp orders come in the flat order feed (order_id, created_at, client_*, oderitems).
 */
public class OrderParserWhatsapp extends OrderParserQayimat {

    public OrderParserWhatsapp() {
        super("WhatsApp");
    }
}

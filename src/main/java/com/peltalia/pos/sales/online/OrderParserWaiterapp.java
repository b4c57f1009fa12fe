package com.peltalia.pos.sales.online;

/**
 * WaiterApp orders come in the same flat feed (order_id, created_at, client_*, oderitems) as the
 * store-link chain's other portals.
 */
public class OrderParserWaiterapp extends OrderParserQayimat {

    public OrderParserWaiterapp() {
        super("WaiterApp");
    }
}

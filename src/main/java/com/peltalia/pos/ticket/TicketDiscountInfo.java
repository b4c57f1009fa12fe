package com.peltalia.pos.ticket;

import com.peltalia.format.Formats;

import java.io.Serializable;

/**
 * A discount on a whole ticket: type "P" is a percentage given as a fraction in value, any other
 * type a fixed amount.
 */
public class TicketDiscountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String type;
    private final double value;
    private final double amount;

    public TicketDiscountInfo(String id, String name, String type, double value, double amount) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public double getAmount() {
        return amount;
    }

    public String printAmount() {
        return Formats.CURRENCY.formatValue(amount);
    }
}

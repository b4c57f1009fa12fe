/*
 * Holds one discount rule, read from a ten-column row or built from its constructor, and works out
 * how much the rule takes off a ticket. readValues fills the fields in the same order as the
 * editor's array. calculateAmount and printRule both branch on isPercent: a percent rule scales
 * the ticket's pre-discount gross total by value, and any other type treats value as a fixed
 * amount.
 */
package com.peltalia.pos.inventory;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.format.Formats;
import com.peltalia.pos.ticket.TicketInfo;

import java.io.Serializable;
import java.util.Date;

public class DiscountInfo implements IKeyed, SerializableRead, Serializable {

    /**
     * Codes stored in the type column. A type matching neither code makes both isPercent and
     * isAmount false.
     */
    public static final String TYPE_PERCENT = "P";
    public static final String TYPE_AMOUNT = "A";

    private String id;
    private String name;
    private String type;
    private double value;
    private boolean active;
    private Date validFrom;
    private Date validTo;
    private String custCategory;
    private double minTotal;
    private String notes;

    public DiscountInfo() {
    }

    public DiscountInfo(String id, String name, String type, double value, boolean active,
            Date validFrom, Date validTo, String custCategory, double minTotal, String notes) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
        this.active = active;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.custCategory = custCategory;
        this.minTotal = minTotal;
        this.notes = notes;
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        name = dr.getString(2);
        type = dr.getString(3);
        value = dr.getDouble(4);
        active = dr.getBoolean(5);
        validFrom = dr.getTimestamp(6);
        validTo = dr.getTimestamp(7);
        custCategory = dr.getString(8);
        // The minimum total is read into a boxed Double so a null column can be caught; null
        // becomes 0.0, the same default DiscountEditor.createValue uses.
        Double min = dr.getDouble(9);
        minTotal = min == null ? 0.0 : min;
        notes = dr.getString(10);
    }

    @Override
    public Object getKey() {
        return id;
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

    public boolean isPercent() {
        return TYPE_PERCENT.equals(type);
    }

    public boolean isAmount() {
        return TYPE_AMOUNT.equals(type);
    }

    public double getMinTotal() {
        return minTotal;
    }

    public String getCustomerCategory() {
        return custCategory;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * The result always lies between 0 and the gross total, and a negative gross counts as 0.
     * Example: with a gross of 80, a percent rule with value 0.25 gives 20, while an amount rule
     * with value 100 is capped at 80.
     */
    public double calculateAmount(TicketInfo ticket) {
        double total = Math.max(0.0, ticket.getGrossTotalBeforeDiscount());
        double amount = isPercent() ? total * value : value;
        return Math.max(0.0, Math.min(amount, total));
    }

    /**
     * Example: an amount rule with minTotal 50 gives the currency-formatted value, then " over ",
     * then 50 in currency format. A minTotal of 0 or less adds nothing.
     */
    public String printRule() {
        String rule = isPercent() ? Formats.PERCENT.formatValue(value) : Formats.CURRENCY.formatValue(value);
        if (minTotal > 0.0) {
            rule += " over " + Formats.CURRENCY.formatValue(minTotal);
        }
        return rule;
    }

    @Override
    public String toString() {
        // Combines the name, " - " and the printRule text.
        return name + " - " + printRule();
    }
}

/*
 * Sums the taxable base for one tax and works out the tax and the total from that sum on each
 * call, so both follow any later add() call.
 */
package com.peltalia.pos.ticket;

import com.peltalia.format.Formats;

/**
 * The tax of a ticket for one tax: add() accumulates the taxable base.
 */
public class TicketTaxInfo {

    private final TaxInfo tax;
    private double subtotal;

    public TicketTaxInfo(TaxInfo tax) {
        this.tax = tax;
        this.subtotal = 0.0;
    }

    public TaxInfo getTaxInfo() {
        return tax;
    }

    public void add(double dValue) {
        subtotal += dValue;
    }

    public double getSubTotal() {
        return subtotal;
    }

    /**
     * Base 50.0 at rate 0.2 gives tax 10.0 and total 60.0. These are unrounded doubles; only the
     * print methods format them.
     */
    public double getTax() {
        return subtotal * tax.getRate();
    }

    public double getTotal() {
        return subtotal + getTax();
    }

    public String printSubTotal() {
        return Formats.CURRENCY.formatValue(getSubTotal());
    }

    public String printTax() {
        return Formats.CURRENCY.formatValue(getTax());
    }

    public String printTotal() {
        return Formats.CURRENCY.formatValue(getTotal());
    }
}

package com.peltalia.pos.sales;

import com.peltalia.pos.ticket.TaxInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the tax tree built by TaxesLogic: a tax (null for a root placeholder) and the taxes
 * whose parent it is.
 */
public class TaxesLogicElement {

    private final TaxInfo tax;
    private final List<TaxesLogicElement> sons = new ArrayList<>();

    public TaxesLogicElement(TaxInfo tax) {
        this.tax = tax;
    }

    public TaxInfo getTax() {
        return tax;
    }

    public List<TaxesLogicElement> getSons() {
        return sons;
    }
}

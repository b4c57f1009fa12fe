/*
 * Holds one stock movement's header and its lines, set once in the constructor and read through
 * getters. The lines list is stored as passed, not copied, so later changes the caller makes to it
 * show through getLines.
 */
package com.peltalia.pos.inventory;

import com.peltalia.pos.suppliers.SupplierInfoExt;

import java.util.Date;
import java.util.List;

/**
 * A stock movement document: date, reason, location, lines, supplier and reference. It is bound as
 * "inventoryrecord" in the Printer.Inventory template.
 */
public class InventoryRecord {

    private final Date date;
    /**
     * Only the two MovementReason constants exist, since its constructor is private; its
     * samesignum gives each line's units this movement's sign.
     */
    private final MovementReason reason;
    private final LocationInfo location;
    private final List<InventoryLine> lines;
    private final SupplierInfoExt supplier;
    private final String reference;

    public InventoryRecord(Date date, MovementReason reason, LocationInfo location, List<InventoryLine> lines,
            SupplierInfoExt supplier, String reference) {
        this.date = date;
        this.reason = reason;
        this.location = location;
        // This stores the caller's list itself, so the record and the caller share it.
        this.lines = lines;
        this.supplier = supplier;
        this.reference = reference;
    }

    public Date getDate() {
        return date;
    }

    public MovementReason getReason() {
        return reason;
    }

    public LocationInfo getLocation() {
        return location;
    }

    public List<InventoryLine> getLines() {
        return lines;
    }

    public SupplierInfoExt getSupplier() {
        return supplier;
    }

    public String getReference() {
        return reference;
    }
}

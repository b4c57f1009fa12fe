/*
 * Reads a tax category's id and name from columns 1 and 2 of a result row. The id serves as the
 * key for lookups, and toString returns the name as the display text.
 */
package com.peltalia.pos.inventory;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SerializableRead;

/**
 * A tax category row (ID, NAME).
 */
public class TaxCategoryInfo implements SerializableRead, IKeyed {

    private String id;
    private String name;

    public TaxCategoryInfo() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        name = dr.getString(2);
    }

    @Override
    public Object getKey() {
        return id;
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}

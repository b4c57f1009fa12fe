/*
 * Maps one row into an id and a display name: readValues takes columns 1 and 2, getKey returns the
 * id for keyed lookups, and toString returns the name, which is what lists and combos show.
 */
package com.peltalia.pos.mant;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SerializableRead;

/**
 * An account head row (ID, NAME) that receipts are booked under.
 */
public class AccountheadInfo implements SerializableRead, IKeyed {

    private String id;
    private String name;

    public AccountheadInfo() {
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

    @Override
    public String toString() {
        return name;
    }
}

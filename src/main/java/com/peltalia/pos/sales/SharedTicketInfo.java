package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;

/**
 * A row of SHAREDTICKETS (ID, NAME, LOCKED): an open ticket kept in the database.
 */
public class SharedTicketInfo implements SerializableRead {

    private String id;
    private String name;
    private String user;

    public SharedTicketInfo() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        name = dr.getString(2);
        user = dr.getString(3);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The host or user that holds the lock, null when unlocked. */
    public String getUser() {
        return user;
    }

    @Override
    public String toString() {
        return name;
    }
}

package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Cursor over the rows of an executed sentence; getCurrent() is the row read by the SerializerRead.
 */
public interface DataResultSet {

    boolean next() throws BasicException;

    Object getCurrent() throws BasicException;

    /** Rows changed by an update, or -1 for a query. */
    int updateCount() throws BasicException;
}

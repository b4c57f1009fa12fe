/*
 * A shared, stateless reader that returns column 1 of each row as an Integer; callers use INSTANCE
 * because the constructor is private.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Reads column 1 as Integer.
 */
public class SerializerReadInteger implements SerializerRead {

    public static final SerializerRead INSTANCE = new SerializerReadInteger();

    private SerializerReadInteger() {
    }

    @Override
    public Object readValues(DataRead dr) throws BasicException {
        return dr.getInt(1);
    }
}

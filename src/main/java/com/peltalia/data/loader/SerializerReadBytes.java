/*
 * A shared, stateless reader that returns column 1 of each row as a byte array; callers use
 * INSTANCE because the constructor is private.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Reads column 1 as byte[].
 */
public class SerializerReadBytes implements SerializerRead {

    public static final SerializerRead INSTANCE = new SerializerReadBytes();

    private SerializerReadBytes() {
    }

    @Override
    public Object readValues(DataRead dr) throws BasicException {
        return dr.getBytes(1);
    }
}

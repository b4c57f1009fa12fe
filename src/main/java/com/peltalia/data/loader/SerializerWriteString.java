/*
 * A shared writer that binds the whole parameter object as a STRING to parameter 1; callers use
 * INSTANCE because the constructor is private.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Writes a single String parameter.
 */
public class SerializerWriteString implements SerializerWrite {

    public static final SerializerWrite INSTANCE = new SerializerWriteString();

    private SerializerWriteString() {
    }

    @Override
    public void writeValues(DataWrite dp, Object obj) throws BasicException {
        Datas.STRING.setValue(dp, 1, obj);
    }
}

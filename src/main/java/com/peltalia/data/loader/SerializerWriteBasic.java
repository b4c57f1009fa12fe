package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Writes the elements of an Object[] parameter position by position with the given types.
 */
public class SerializerWriteBasic implements SerializerWrite {

    private final Datas[] classes;

    public SerializerWriteBasic(Datas... classes) {
        this.classes = classes;
    }

    @Override
    public void writeValues(DataWrite dp, Object obj) throws BasicException {
        Object[] values = (Object[]) obj;
        for (int i = 0; i < classes.length; i++) {
            classes[i].setValue(dp, i + 1, values[i]);
        }
    }
}

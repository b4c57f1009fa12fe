package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Reads a row as an Object[], column by column with the given types.
 */
public class SerializerReadBasic implements SerializerRead {

    private final Datas[] classes;

    public SerializerReadBasic(Datas[] classes) {
        this.classes = classes;
    }

    @Override
    public Object readValues(DataRead dr) throws BasicException {
        Object[] row = new Object[classes.length];
        for (int i = 0; i < classes.length; i++) {
            row[i] = classes[i].getValue(dr, i + 1);
        }
        return row;
    }
}

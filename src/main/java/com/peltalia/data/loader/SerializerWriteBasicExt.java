/*
 * Binds only the row elements named by index, and entry i picks both the element and its type for
 * parameter i+1.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Writes the elements of an Object[] parameter picked and ordered by indexes.
 */
public class SerializerWriteBasicExt implements SerializerWrite {

    private final Datas[] classes;
    private final int[] index;

    public SerializerWriteBasicExt(Datas[] classes, int[] index) {
        this.classes = classes;
        this.index = index;
    }

    @Override
    public void writeValues(DataWrite dp, Object obj) throws BasicException {
        Object[] values = (Object[]) obj;
        for (int i = 0; i < index.length; i++) {
            // For example, index {2, 0} binds values[2] to parameter 1 and values[0] to parameter
            // 2, so one full row array can feed statements that need different parameters in
            // different orders.
            classes[index[i]].setValue(dp, i + 1, values[index[i]]);
        }
    }
}

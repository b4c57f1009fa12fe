package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Writes a parameter made of groups (an Object[] of Object[]), the groups one after another.
 */
public class SerializerWriteBasicComposed implements SerializerWrite {

    private final Datas[][] groups;

    public SerializerWriteBasicComposed(Datas[]... groups) {
        this.groups = groups;
    }

    @Override
    public void writeValues(DataWrite dp, Object obj) throws BasicException {
        Object[] values = (Object[]) obj;
        int index = 1;
        for (int g = 0; g < groups.length; g++) {
            Object[] group = (Object[]) values[g];
            for (int i = 0; i < groups[g].length; i++) {
                groups[g][i].setValue(dp, index++, group[i]);
            }
        }
    }
}

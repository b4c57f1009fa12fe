/*
 * Holds one product line of a kitchen ticket, a product name and a Double called actual, loaded
 * from a database row by readValues or from a Java object stream by readExternal. writeValues and
 * writeExternal write the same two fields back in the same order.
 */
package com.peltalia.pos.kds;

import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.DataWrite;
import com.peltalia.data.loader.SerializableRead;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KDSLineInfo implements SerializableRead, Externalizable {

    private static final long serialVersionUID = 7640633838819L;

    private String productname;
    private Double actual;

    /**
     * Reads 1-based columns: column 1 is the product name and column 2 is actual.
     */
    public void readValues(DataRead dr) {
        productname = dr.getString(1);
        actual = dr.getDouble(2);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read in the same order writeExternal writes, name then actual; changing one without
        // the other breaks deserialization.
        productname = (String) in.readObject();
        actual = (Double) in.readObject();
    }

    public void writeValues(DataWrite dp) {
        dp.setString(1, productname);
        dp.setDouble(2, actual);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(productname);
        out.writeObject(actual);
    }

    public String getProductName() {
        return productname;
    }

    public Double getActual() {
        return actual;
    }

}

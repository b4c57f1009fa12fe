/*
 * Holds a product name and a Double value, filled from columns 1 and 2 of a data row or from an
 * object stream, and written out in the same order.
 */
package com.peltalia.pos.kds;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.DataWrite;
import com.peltalia.data.loader.SerializableRead;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KDSLineInfo implements SerializableRead, Externalizable  {

    private static final long serialVersionUID = 7640633838819L;
    private String productname;
    private Double actual;


    @Override
    public void readValues(DataRead dr) throws BasicException {

        productname= dr.getString(1);
        actual= dr.getDouble(2);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // The fields are read in the order writeExternal writes them, and both sides must change
        // together.
        productname = (String) in.readObject();
        actual = (Double) in.readObject();

    }

    public void writeValues(DataWrite dp) throws BasicException {

        dp.setString(1, productname);
        dp.setDouble(2, actual);
    }

    @Override
    public void  writeExternal(ObjectOutput out) throws IOException {

            out.writeObject(productname);
            out.writeObject(actual);

    }



    public String getProductName()
    {
        return productname;
    }

    /**
     * Returns null if no values have been read yet.
     */
    public Double getActual()
    {
        return actual;
    }
    

}

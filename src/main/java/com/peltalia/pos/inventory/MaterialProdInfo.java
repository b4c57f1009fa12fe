package com.peltalia.pos.inventory;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;

/**
 * One material of a composite product (MATERIAL, AMOUNT): the material's product id and the amount
 * used per unit.
 */
public class MaterialProdInfo implements SerializableRead {

    private String id;
    private double amount;

    public MaterialProdInfo() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        Double d = dr.getDouble(2);
        amount = d == null ? 0.0 : d;
    }

    public String getID() {
        return id;
    }

    public double getAmount() {
        return amount;
    }
}

/*
 * Holds one tax rate together with its tax category, customer category, parent tax, cascade flag
 * and application order, filled by the constructor or from one row. getKey exposes the id as the
 * key that IKeyed asks for. Being Serializable, a tax can travel inside a serialized ticket line.
 */
package com.peltalia.pos.ticket;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SerializableRead;

import java.io.Serializable;

/**
 * A tax: readValues takes the columns ID, NAME, CATEGORY, CUSTCATEGORY, PARENTID, RATE,
 * RATECASCADE, RATEORDER.
 */
public class TaxInfo implements SerializableRead, Serializable, IKeyed {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String taxcategoryid;
    private String taxcustcategoryid;
    private String parentid;
    private double rate;
    private boolean cascade;
    private Integer order;

    public TaxInfo() {
    }

    public TaxInfo(String id, String name, String taxcategoryid, String taxcustcategoryid,
            String parentid, double rate, boolean cascade, Integer order) {
        this.id = id;
        this.name = name;
        this.taxcategoryid = taxcategoryid;
        this.taxcustcategoryid = taxcustcategoryid;
        this.parentid = parentid;
        this.rate = rate;
        this.cascade = cascade;
        this.order = order;
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        name = dr.getString(2);
        taxcategoryid = dr.getString(3);
        taxcustcategoryid = dr.getString(4);
        parentid = dr.getString(5);
        Double r = dr.getDouble(6);
        // A NULL rate reads as 0.0, which makes every tax computed from it zero.
        rate = r == null ? 0.0 : r;
        // A NULL cascade column counts as false.
        cascade = Boolean.TRUE.equals(dr.getBoolean(7));
        // The order may stay null here; getApplicationOrder turns that into 0.
        order = dr.getInt(8);
    }

    @Override
    public Object getKey() {
        return id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTaxCategoryID() {
        return taxcategoryid;
    }

    public String getTaxCustCategoryID() {
        return taxcustcategoryid;
    }

    public String getParentID() {
        return parentid;
    }

    public double getRate() {
        return rate;
    }

    public boolean isCascade() {
        return cascade;
    }

    /**
     * A missing order sorts as 0, so TaxesLogic can compare any two taxes.
     */
    public Integer getApplicationOrder() {
        return order == null ? 0 : order;
    }

    @Override
    public String toString() {
        return name;
    }
}

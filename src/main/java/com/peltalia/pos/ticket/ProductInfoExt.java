/*
 * Holds a product read from one row or built up through setters. Missing booleans read as false
 * and missing prices as 0, so these getters never deal with null. The attributes are a Properties
 * object that getProperties returns as it is, so changes made through it change the product.
 */
package com.peltalia.pos.ticket;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A full product record. readValues takes the columns ID, REFERENCE, CODE, NAME, ISCOM, ISSCALE,
 * PRICEBUY, PRICESELL, TAXCAT, CATEGORY, ATTRIBUTES (properties XML), and optionally a 12th
 * column that is true when the product is in the catalog.
 */
public class ProductInfoExt implements SerializableRead {

    private String m_ID;
    private String m_sRef;
    private String m_sCode;
    private String m_sName;
    private boolean m_bCom;
    private boolean m_bScale;
    private double m_dPriceBuy;
    private double m_dPriceSell;
    private String taxcategoryid;
    private String categoryid;
    private boolean m_bInCatalog;
    private Properties attributes;

    public ProductInfoExt() {
        // Starts with empty attributes, so getProperties does not return null for a product that
        // was never read.
        attributes = new Properties();
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        m_ID = dr.getString(1);
        m_sRef = dr.getString(2);
        m_sCode = dr.getString(3);
        m_sName = dr.getString(4);
        // Boolean.TRUE.equals turns a NULL column into false.
        m_bCom = Boolean.TRUE.equals(dr.getBoolean(5));
        m_bScale = Boolean.TRUE.equals(dr.getBoolean(6));
        m_dPriceBuy = nz(dr.getDouble(7));
        m_dPriceSell = nz(dr.getDouble(8));
        taxcategoryid = dr.getString(9);
        categoryid = dr.getString(10);
        // A fresh Properties object replaces the old one on every read, so attributes from an
        // earlier row never carry over.
        attributes = new Properties();
        byte[] attr = dr.getBytes(11);
        if (attr != null) {
            try {
                attributes.loadFromXML(new ByteArrayInputStream(attr));
            } catch (IOException e) {
                // Unreadable attributes leave the product without them.
            }
        }
        // A row with fewer than 12 fields leaves the product out of the catalog; the length check
        // comes first, so column 12 is read only when it exists.
        m_bInCatalog = dr.getDataField().length >= 12 && Boolean.TRUE.equals(dr.getBoolean(12));
    }

    /**
     * Null becomes 0.0; for example, a NULL PRICEBUY column gives a buy price of 0.0.
     */
    private static double nz(Double d) {
        return d == null ? 0.0 : d;
    }

    public String getID() {
        return m_ID;
    }
    public void setID(String id) {
        m_ID = id;
    }

    public String getReference() {
        return m_sRef;
    }
    public void setReference(String sRef) {
        m_sRef = sRef;
    }

    public String getCode() {
        return m_sCode;
    }
    public void setCode(String sCode) {
        m_sCode = sCode;
    }

    public String getName() {
        return m_sName;
    }
    public void setName(String sName) {
        m_sName = sName;
    }

    public boolean isCom() {
        return m_bCom;
    }
    public void setCom(Boolean bValue) {
        // As in readValues, a null argument counts as false.
        m_bCom = Boolean.TRUE.equals(bValue);
    }

    public boolean isScale() {
        return m_bScale;
    }
    public void setScale(Boolean bValue) {
        m_bScale = Boolean.TRUE.equals(bValue);
    }

    public boolean inCatlog() {
        return m_bInCatalog;
    }

    public double getPriceBuy() {
        return m_dPriceBuy;
    }
    public void setPriceBuy(double dPrice) {
        m_dPriceBuy = dPrice;
    }

    public double getPriceSell() {
        return m_dPriceSell;
    }
    public void setPriceSell(double dPrice) {
        m_dPriceSell = dPrice;
    }

    public String getTaxCategoryID() {
        return taxcategoryid;
    }
    public void setTaxCategoryID(String value) {
        taxcategoryid = value;
    }

    public String getCategoryID() {
        return categoryid;
    }
    public void setCategoryID(String sCategoryID) {
        categoryid = sCategoryID;
    }

    public Properties getProperties() {
        return attributes;
    }

    @Override
    public String toString() {
        // Joins reference and name with " - ": reference "A100" and name "Tea" give "A100 - Tea",
        // and a null reference shows as "null".
        return m_sRef + " - " + m_sName;
    }
}

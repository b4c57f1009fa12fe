/*
 * Holds the four text fields of a product row, which only readValues sets, in column order; the
 * getters read them back, and the fields are protected so that subclasses can set them.
 */
package com.peltalia.pos.ticket;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;

/**
 * A product row of a product list: columns ID, REFERENCE, CODE, NAME.
 */
public class ProductInfoBasic implements SerializableRead {

    protected String m_ID;
    protected String m_sRef;
    protected String m_sCode;
    protected String m_sName;

    @Override
    public void readValues(DataRead dr) throws BasicException {
        m_ID = dr.getString(1);
        m_sRef = dr.getString(2);
        m_sCode = dr.getString(3);
        m_sName = dr.getString(4);
    }

    public String getID() {
        return m_ID;
    }

    public String getReference() {
        return m_sRef;
    }

    public String getCode() {
        return m_sCode;
    }

    public String getName() {
        return m_sName;
    }

    @Override
    public String toString() {
        // The name alone is the product's text form.
        return m_sName;
    }
}

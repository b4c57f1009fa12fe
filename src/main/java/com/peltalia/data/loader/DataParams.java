/*
 * Lets code supply statement parameters by subclassing. The executor first hands in its own
 * DataWrite through setDataWrite and then calls writeValues, whose setter calls here forward each
 * value unchanged to that target. setDataWrite must come before writeValues, because every setter
 * dereferences dw.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.util.Date;

/**
 * Statement parameters written by code: writeValues() fills them through the setters, which pass
 * them on to the statement being prepared.
 */
public abstract class DataParams implements DataWrite {

    /**
     * Replaced on every run: JDBCSentence points it at a fresh ParamList just before it calls
     * writeValues.
     */
    protected DataWrite dw;

    public abstract void writeValues() throws BasicException;

    public void setDataWrite(DataWrite dw) {
        this.dw = dw;
    }

    @Override
    public void setInt(int paramIndex, Integer iValue) throws BasicException {
        dw.setInt(paramIndex, iValue);
    }

    @Override
    public void setString(int paramIndex, String sValue) throws BasicException {
        dw.setString(paramIndex, sValue);
    }

    @Override
    public void setDouble(int paramIndex, Double dValue) throws BasicException {
        dw.setDouble(paramIndex, dValue);
    }

    @Override
    public void setBoolean(int paramIndex, Boolean bValue) throws BasicException {
        dw.setBoolean(paramIndex, bValue);
    }

    @Override
    public void setTimestamp(int paramIndex, Date dValue) throws BasicException {
        dw.setTimestamp(paramIndex, dValue);
    }

    @Override
    public void setBytes(int paramIndex, byte[] value) throws BasicException {
        dw.setBytes(paramIndex, value);
    }

    @Override
    public void setObject(int paramIndex, Object value) throws BasicException {
        dw.setObject(paramIndex, value);
    }
}

/*
 * Receives the parameters of a statement through one setter per supported type, each value placed
 * at a 1-based index. ParamList implements it to collect values for binding, and DataParams
 * implements it to forward them.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.util.Date;

/**
 * Typed setter for the parameters of a statement; indexes start at 1.
 */
public interface DataWrite {

    void setInt(int paramIndex, Integer iValue) throws BasicException;

    void setString(int paramIndex, String sValue) throws BasicException;

    void setDouble(int paramIndex, Double dValue) throws BasicException;

    void setBoolean(int paramIndex, Boolean bValue) throws BasicException;

    void setTimestamp(int paramIndex, Date dValue) throws BasicException;

    void setBytes(int paramIndex, byte[] value) throws BasicException;

    void setObject(int paramIndex, Object value) throws BasicException;
}

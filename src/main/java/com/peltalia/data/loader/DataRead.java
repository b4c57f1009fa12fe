package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.util.Date;

/**
 * Typed access to the current row; columns start at 1.
 */
public interface DataRead {

    Integer getInt(int columnIndex) throws BasicException;

    String getString(int columnIndex) throws BasicException;

    Double getDouble(int columnIndex) throws BasicException;

    Boolean getBoolean(int columnIndex) throws BasicException;

    Date getTimestamp(int columnIndex) throws BasicException;

    byte[] getBytes(int columnIndex) throws BasicException;

    Object getObject(int columnIndex) throws BasicException;

    /** The names of the row's columns. */
    String[] getDataField() throws BasicException;
}

/*
 * Collects statement parameters in memory by position, so all of them are gathered before the SQL
 * is prepared, and then binds them in order. Every typed setter goes through setObject, which pads
 * the list with nulls as needed. bind then adjusts some types before handing them to the driver:
 * plain dates become Timestamps and other Serializable objects become their serialized bytes.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects the parameters a SerializerWrite writes, then binds them to a PreparedStatement.
 */
class ParamList implements DataWrite {

    /**
     * Slot 0 holds parameter 1; JDBCSentence checks whether this list is empty to choose between a
     * plain and a prepared statement.
     */
    final List<Object> values = new ArrayList<>();

    @Override
    public void setInt(int paramIndex, Integer iValue) {
        setObject(paramIndex, iValue);
    }

    @Override
    public void setString(int paramIndex, String sValue) {
        setObject(paramIndex, sValue);
    }

    @Override
    public void setDouble(int paramIndex, Double dValue) {
        setObject(paramIndex, dValue);
    }

    @Override
    public void setBoolean(int paramIndex, Boolean bValue) {
        setObject(paramIndex, bValue);
    }

    @Override
    public void setTimestamp(int paramIndex, Date dValue) {
        // Converted at once, so the driver receives a Timestamp that keeps the time of day as well
        // as the date.
        setObject(paramIndex, dValue == null ? null : new Timestamp(dValue.getTime()));
    }

    @Override
    public void setBytes(int paramIndex, byte[] value) {
        setObject(paramIndex, value);
    }

    @Override
    public void setObject(int paramIndex, Object value) {
        // Pads with nulls so indexes can arrive out of order: setting index 3 first gives [null,
        // null, v], and a later index 1 fills slot 0. Setting the same index twice keeps the last
        // value.
        while (values.size() < paramIndex) {
            values.add(null);
        }
        values.set(paramIndex - 1, value);
    }

    void bind(PreparedStatement ps) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            // A java.util.Date that is neither a java.sql.Date nor a Timestamp, such as one passed
            // through setObject, is sent as a Timestamp.
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean
                    || v instanceof Date || v instanceof byte[]) && v instanceof Serializable) {
                // Any other Serializable value, such as a list or a custom object, is bound as
                // serialized bytes, which Datas.SERIALIZABLE reads back.
                v = serialize(v);
            }
            // Values that match no case above, null included, go to setObject unchanged at their
            // 1-based position.
            ps.setObject(i + 1, v);
        }
    }

    /**
     * Uses standard Java serialization into a byte array. try-with-resources closes the object
     * stream first, so its buffered data has reached bytes before toByteArray is called.
     */
    static byte[] serialize(Object o) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(o);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }
}

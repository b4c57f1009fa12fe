/*
 * Pairs each column type with two operations: reading column i of the current row through
 * DataRead's matching getter, and writing parameter i through DataWrite's matching setter. The
 * shared constants are the type descriptors serializers use, so one descriptor serves both reading
 * and writing. Writers convert loosely where they can: INT and DOUBLE accept any Number, and
 * STRING accepts any object as its text.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

/**
 * How one column is read from a DataRead or one parameter written to a DataWrite.
 */
public abstract class Datas {

    public static final Datas STRING = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            return dr.getString(i);
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            // Any non-null object is written as its toString, so an Integer 5 becomes "5".
            dw.setString(i, value == null ? null : value.toString());
        }
    };
    public static final Datas INT = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            return dr.getInt(i);
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            // Accepts any Number and truncates it, so a Double 2.7 is written as 2; a value that
            // is not a Number fails with ClassCastException.
            dw.setInt(i, value == null ? null : ((Number) value).intValue());
        }
    };
    public static final Datas DOUBLE = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            return dr.getDouble(i);
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            dw.setDouble(i, value == null ? null : ((Number) value).doubleValue());
        }
    };
    public static final Datas BOOLEAN = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            return dr.getBoolean(i);
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            // Only a Boolean or null passes the cast; any other type throws ClassCastException.
            dw.setBoolean(i, (Boolean) value);
        }
    };
    public static final Datas TIMESTAMP = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            return dr.getTimestamp(i);
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            dw.setTimestamp(i, (Date) value);
        }
    };
    public static final Datas BYTES = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            return dr.getBytes(i);
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            dw.setBytes(i, (byte[]) value);
        }
    };
    public static final Datas OBJECT = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            return dr.getObject(i);
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            dw.setObject(i, value);
        }
    };
    /** A Java object stored as its serialized bytes. */
    public static final Datas SERIALIZABLE = new Datas() {
        public Object getValue(DataRead dr, int i) throws BasicException {
            // The column is read as bytes and the object is rebuilt with Java deserialization; a
            // null column gives null.
            byte[] b = dr.getBytes(i);
            if (b == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // Corrupt bytes, or a class that cannot be found when reading, surface as
                // BasicException.
                throw new BasicException(e.getMessage(), e);
            }
        }
        public void setValue(DataWrite dw, int i, Object value) throws BasicException {
            // Written with ParamList.serialize, the format that getValue's ObjectInputStream reads
            // back.
            dw.setBytes(i, value == null ? null : ParamList.serialize(value));
        }
    };

    /**
     * Columns and parameters are 1-based, as in DataRead and DataWrite.
     */
    public abstract Object getValue(DataRead dr, int i) throws BasicException;

    public abstract void setValue(DataWrite dw, int i, Object value) throws BasicException;
}

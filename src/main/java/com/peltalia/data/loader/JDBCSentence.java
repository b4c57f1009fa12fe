/*
 * Runs a sentence over JDBC on the session's connection. openExec gathers parameters into a
 * ParamList from one of three sources and asks the subclass for the SQL. With no parameters it
 * runs a plain Statement; otherwise it runs a PreparedStatement with the list bound. The statement
 * is kept in a field until closeExec, so each instance has at most one statement open. Result sets
 * are wrapped so that getCurrent hands the row to the SerializerRead, which reads columns through
 * lenient typed getters; update counts become an empty cursor that only reports the count.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A sentence run over JDBC on the session's connection. Parameters written by the SerializerWrite
 * are bound to the statement's <code>?</code> marks; rows are read by the SerializerRead.
 */
abstract class JDBCSentence extends BaseSentence {

    protected final Session session;
    protected final SerializerWrite serWrite;
    protected final SerializerRead serRead;
    /**
     * The statement open between openExec and closeExec, and null otherwise; moreResults reads
     * further results from it.
     */
    private Statement stmt;

    JDBCSentence(Session s, SerializerWrite serWrite, SerializerRead serRead) {
        this.session = s;
        this.serWrite = serWrite;
        this.serRead = serRead;
    }

    /** The SQL to run for these collected parameters (which it may rewrite). */
    protected abstract String getSQL(ParamList params) throws BasicException;

    @Override
    public DataResultSet openExec(Object params) throws BasicException {
        // Closes any statement left open by an earlier run, because this instance holds only one.
        closeExec();
        ParamList pl = new ParamList();
        // The parameter source is checked in this order. A DataParams is pointed at the list and
        // writes itself; a SerializableWrite writes its own values; otherwise the sentence's
        // SerializerWrite writes the params object. If none applies, the list stays empty.
        if (params instanceof DataParams) {
            ((DataParams) params).setDataWrite(pl);
            ((DataParams) params).writeValues();
        } else if (params instanceof SerializableWrite) {
            ((SerializableWrite) params).writeValues(pl);
        } else if (serWrite != null) {
            serWrite.writeValues(pl, params);
        }
        // getSQL is called after the parameters are collected, so a subclass can shape the SQL
        // from the list it receives.
        String sql = getSQL(pl);
        try {
            boolean hasResults;
            // An empty list means a plain Statement; a list holding two values instead prepares
            // the SQL and binds them to its first two ? marks.
            if (pl.values.isEmpty()) {
                stmt = session.getConnection().createStatement();
                hasResults = stmt.execute(sql);
            } else {
                PreparedStatement ps = session.getConnection().prepareStatement(sql);
                stmt = ps;
                pl.bind(ps);
                hasResults = ps.execute();
            }
            return result(hasResults);
        } catch (SQLException e) {
            // The statement is closed before the rethrow so a failed run leaves nothing open; the
            // BasicException keeps the SQLException's message and cause.
            closeExec();
            throw new BasicException(e.getMessage(), e);
        }
    }

    @Override
    public DataResultSet moreResults() throws BasicException {
        try {
            // With no open statement there are no more results. By JDBC's default, getMoreResults
            // closes the current result set, so a cursor taken earlier cannot be read after this
            // call.
            return stmt == null ? null : result(stmt.getMoreResults());
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    /**
     * Maps JDBC's result state. A result set becomes a cursor, an update count becomes an
     * UpdateResult, and -1 (no results of either kind left) becomes null.
     */
    private DataResultSet result(boolean hasResults) throws SQLException {
        if (hasResults) {
            return new JDBCResultSet(stmt.getResultSet(), serRead);
        }
        int count = stmt.getUpdateCount();
        return count == -1 ? null : new UpdateResult(count);
    }

    @Override
    public void closeExec() throws BasicException {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                throw new BasicException(e.getMessage(), e);
            } finally {
                // Cleared in finally, so even a close that throws leaves the sentence ready for
                // the next openExec.
                stmt = null;
            }
        }
    }

    /**
     * Cursor for an update: it has no rows and only carries the affected row count that exec
     * returns.
     */
    private static final class UpdateResult implements DataResultSet {

        private final int count;

        UpdateResult(int count) {
            this.count = count;
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public Object getCurrent() {
            return null;
        }

        @Override
        public int updateCount() {
            return count;
        }
    }

    /**
     * Serves both as the cursor and as the DataRead given to the SerializerRead, so the reader
     * sees the current row of this same ResultSet.
     */
    private static final class JDBCResultSet implements DataResultSet, DataRead {

        private final ResultSet rs;
        private final SerializerRead serRead;

        JDBCResultSet(ResultSet rs, SerializerRead serRead) {
            this.rs = rs;
            this.serRead = serRead;
        }

        @Override
        public boolean next() throws BasicException {
            try {
                return rs.next();
            } catch (SQLException e) {
                throw new BasicException(e.getMessage(), e);
            }
        }

        @Override
        public Object getCurrent() throws BasicException {
            // Without a SerializerRead every row reads as null, although next still advances.
            return serRead == null ? null : serRead.readValues(this);
        }

        @Override
        public int updateCount() {
            return -1;
        }

        private Object get(int col) throws BasicException {
            try {
                Object o = rs.getObject(col);
                // wasNull is checked right after getObject, the only point where JDBC defines its
                // meaning for that column.
                return rs.wasNull() ? null : o;
            } catch (SQLException e) {
                throw new BasicException(e.getMessage(), e);
            }
        }

        @Override
        public Integer getInt(int col) throws BasicException {
            Object o = get(col);
            // Converts loosely. A Boolean becomes 1 or 0, any Number is truncated, and any other
            // value is parsed from its trimmed text, so " 42 " gives 42 and "abc" throws
            // NumberFormatException.
            if (o instanceof Boolean) {
                return ((Boolean) o) ? 1 : 0;
            }
            return o == null ? null : o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(o.toString().trim());
        }

        @Override
        public String getString(int col) throws BasicException {
            Object o = get(col);
            // Byte array values are decoded as UTF-8 text; any other value uses its toString.
            return o == null ? null : o instanceof byte[] ? new String((byte[]) o, java.nio.charset.StandardCharsets.UTF_8) : o.toString();
        }

        @Override
        public Double getDouble(int col) throws BasicException {
            Object o = get(col);
            // Same rules as getInt but without the Boolean case, so " 3.5 " parses to 3.5.
            return o == null ? null : o instanceof Number ? ((Number) o).doubleValue() : Double.valueOf(o.toString().trim());
        }

        @Override
        public Boolean getBoolean(int col) throws BasicException {
            Object o = get(col);
            if (o == null || o instanceof Boolean) {
                return (Boolean) o;
            }
            // A Number is true when its int value is non-zero, so 0.5 reads as false. Text is true
            // only for "true" in any letter case or for "1".
            return o instanceof Number ? ((Number) o).intValue() != 0 : "true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString());
        }

        @Override
        public Date getTimestamp(int col) throws BasicException {
            try {
                Object o = get(col);
                if (o == null) {
                    return null;
                }
                // A numeric column is taken as milliseconds since the epoch; any other value is
                // read again with getTimestamp so the driver does the conversion.
                if (o instanceof Number) {
                    return new Date(((Number) o).longValue());
                }
                Timestamp ts = rs.getTimestamp(col);
                return ts == null ? null : new Date(ts.getTime());
            } catch (SQLException e) {
                throw new BasicException(e.getMessage(), e);
            }
        }

        @Override
        public byte[] getBytes(int col) throws BasicException {
            try {
                // Read straight from the driver, without the wasNull check the other getters go
                // through.
                return rs.getBytes(col);
            } catch (SQLException e) {
                throw new BasicException(e.getMessage(), e);
            }
        }

        @Override
        public Object getObject(int col) throws BasicException {
            return get(col);
        }

        @Override
        public String[] getDataField() throws BasicException {
            try {
                // Uses column labels, so SQL aliases appear instead of base column names; the
                // array is 0-based while columns are 1-based.
                ResultSetMetaData md = rs.getMetaData();
                String[] names = new String[md.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                }
                return names;
            } catch (SQLException e) {
                throw new BasicException(e.getMessage(), e);
            }
        }
    }
}

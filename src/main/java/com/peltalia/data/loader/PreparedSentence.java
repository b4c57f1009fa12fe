package com.peltalia.data.loader;

/**
 * A sentence run as a JDBC PreparedStatement with <code>?</code> parameters.
 */
public class PreparedSentence extends JDBCSentence {

    private final String sql;

    public PreparedSentence(Session s, String sql, SerializerWrite w, SerializerRead r) {
        super(s, w, r);
        this.sql = sql;
    }

    public PreparedSentence(Session s, String sql, SerializerWrite w) {
        this(s, sql, w, null);
    }

    @Override
    protected String getSQL(ParamList params) {
        return sql;
    }
}

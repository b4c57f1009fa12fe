/*
 * Gives JDBCSentence its SQL either as fixed text or, when built from a QBFBuilder, as text
 * rebuilt on each call from that call's parameters.
 */
package com.peltalia.data.loader;

/**
 * A sentence over fixed SQL text, or over SQL that a QBFBuilder completes from the parameters.
 */
public class StaticSentence extends JDBCSentence {

    private final String sql;
    private final QBFBuilder builder;

    public StaticSentence(Session s, String sql, SerializerWrite w, SerializerRead r) {
        super(s, w, r);
        this.sql = sql;
        this.builder = null;
    }

    public StaticSentence(Session s, QBFBuilder builder, SerializerWrite w, SerializerRead r) {
        super(s, w, r);
        this.sql = null;
        this.builder = builder;
    }

    public StaticSentence(Session s, String sql, SerializerWrite w) {
        this(s, sql, w, null);
    }

    public StaticSentence(Session s, String sql) {
        this(s, sql, null, null);
    }

    @Override
    protected String getSQL(ParamList params) {
        // The builder path also rewrites params: it swaps the (operator, value) pairs for only the
        // values it keeps. Parameters for such a sentence must therefore come in the builder's
        // pair layout.
        return builder == null ? sql : builder.getSQL(params);
    }
}

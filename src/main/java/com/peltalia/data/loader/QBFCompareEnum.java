package com.peltalia.data.loader;

/**
 * Comparison operators of a QBFBuilder filter; COMP_NONE switches the condition off.
 */
public enum QBFCompareEnum {

    COMP_NONE(null),
    COMP_EQUALS(" = ?"),
    COMP_LIKE(" LIKE ?"),
    COMP_GREATEROREQUALS(" >= ?"),
    COMP_LESS(" < ?");

    private final String sql;

    QBFCompareEnum(String sql) {
        this.sql = sql;
    }

    /** The condition on the column, with a parameter mark for the value. */
    public String getExpression(String column) {
        return column + sql;
    }
}

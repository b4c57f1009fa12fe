package com.peltalia.data.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes SQL holding <code>?(QBF_FILTER)</code> with a condition per filter column. The
 * parameters come in (operator, value) pairs, one pair per column.
 */
public class QBFBuilder {

    private static final String FILTER = "?(QBF_FILTER)";

    private final String sql;
    private final String[] columns;

    public QBFBuilder(String sql, String[] columns) {
        this.sql = sql;
        this.columns = columns;
    }

    /** Builds the SQL and leaves in params only the values of the conditions kept. */
    String getSQL(ParamList params) {
        StringBuilder filter = new StringBuilder();
        List<Object> kept = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            Object op = 2 * i < params.values.size() ? params.values.get(2 * i) : null;
            if (op == null || op == QBFCompareEnum.COMP_NONE) {
                continue;
            }
            if (filter.length() > 0) {
                filter.append(" AND ");
            }
            filter.append(((QBFCompareEnum) op).getExpression(columns[i]));
            kept.add(2 * i + 1 < params.values.size() ? params.values.get(2 * i + 1) : null);
        }
        params.values.clear();
        params.values.addAll(kept);
        return sql.replace(FILTER, filter.length() == 0 ? "(1=1)" : "(" + filter + ")");
    }
}

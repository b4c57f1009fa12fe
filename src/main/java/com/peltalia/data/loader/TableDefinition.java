/*
 * Builds SQL sentences and display helpers for one table from parallel arrays: fieldname,
 * fielddata and fieldformat all use index i for column i, and idinx lists the indexes of the key
 * columns. Rows travel as Object[] in fieldname order. The list sentence reads rows in that order,
 * and insert, update and delete all take the same full array, with SerializerWriteBasicExt picking
 * the elements each statement needs. The display helpers work on the same rows through a cols
 * array of column indexes.
 */
package com.peltalia.data.loader;

import com.peltalia.format.Formats;
import java.util.Comparator;

/**
 * A database table: its columns, their types and formats, and its key columns. Derives the
 * sentences and helpers of the generic table editor.
 */
public class TableDefinition {

    private final Session s;
    private final String tablename;
    private final String[] fieldname;
    private final Datas[] fielddata;
    private final Formats[] fieldformat;
    private final int[] idinx;

    public TableDefinition(Session s, String tablename, String[] fieldname, Datas[] fielddata,
            Formats[] fieldformat, int[] idinx) {
        this.s = s;
        this.tablename = tablename;
        this.fieldname = fieldname;
        this.fielddata = fielddata;
        this.fieldformat = fieldformat;
        this.idinx = idinx;
    }

    public SentenceList getListSentence() {
        return new PreparedSentence(s, "SELECT " + String.join(", ", fieldname) + " FROM " + tablename,
                null, new SerializerReadBasic(fielddata));
    }

    public SentenceExec getInsertSentence() {
        // There is one ? per column in fieldname order, which matches SerializerWriteBasic binding
        // values[0..n-1] to parameters 1..n.
        return new PreparedSentence(s, "INSERT INTO " + tablename + " (" + String.join(", ", fieldname)
                + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(fieldname.length, "?")) + ")",
                new SerializerWriteBasic(fielddata));
    }

    public SentenceExec getUpdateSentence() {
        StringBuilder sql = new StringBuilder("UPDATE " + tablename + " SET ");
        // order ends up naming the non-key columns in SET order and then the keys in WHERE order.
        // For fields {id, name, price} with idinx {0}, the SQL is SET name = ?, price = ? WHERE id
        // = ? and order is {1, 2, 0}.
        int[] order = new int[fieldname.length];
        int n = 0;
        for (int i = 0; i < fieldname.length; i++) {
            if (!isKey(i)) {
                sql.append(n == 0 ? "" : ", ").append(fieldname[i]).append(" = ?");
                order[n++] = i;
            }
        }
        for (int k : idinx) {
            order[n++] = k;
        }
        // order has fieldname.length slots, so idinx must hold distinct indexes; a repeated key
        // index pushes n past the end of the array.
        return new PreparedSentence(s, sql + getWhere(), new SerializerWriteBasicExt(fielddata, order));
    }

    public SentenceExec getDeleteSentence() {
        // Only the key elements of the row are bound, in idinx order, which matches the conditions
        // getWhere writes.
        return new PreparedSentence(s, "DELETE FROM " + tablename + getWhere(),
                new SerializerWriteBasicExt(fielddata, idinx));
    }

    private String getWhere() {
        StringBuilder where = new StringBuilder(" WHERE ");
        for (int i = 0; i < idinx.length; i++) {
            where.append(i == 0 ? "" : " AND ").append(fieldname[idinx[i]]).append(" = ?");
        }
        return where.toString();
    }

    private boolean isKey(int i) {
        for (int k : idinx) {
            if (k == i) {
                return true;
            }
        }
        return false;
    }

    private String format(Object row, int i) {
        return fieldformat[i].formatValue(((Object[]) row)[i]);
    }

    private String[] headers(int[] cols) {
        String[] h = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            h[i] = fieldname[cols[i]];
        }
        return h;
    }

    /**
     * cols picks and orders the columns; the headers are the raw field names and the values are
     * the formatted texts.
     */
    public Vectorer getVectorerBasic(final int[] cols) {
        return new Vectorer() {
            public String[] getHeaders() {
                return headers(cols);
            }

            public String[] getValues(Object obj) {
                String[] v = new String[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    v[i] = format(obj, cols[i]);
                }
                return v;
            }
        };
    }

    public ComparatorCreator getComparatorCreator(final int[] cols) {
        return new ComparatorCreator() {
            public String[] getHeaders() {
                return headers(cols);
            }

            // orderby holds positions into cols, not column indexes. With cols {3, 5}, orderby {1,
            // 0} sorts by column 5 first and then by column 3.
            public Comparator createComparator(final int[] orderby) {
                return (a, b) -> {
                    for (int o : orderby) {
                        Object x = ((Object[]) a)[cols[o]];
                        Object y = ((Object[]) b)[cols[o]];
                        // Nulls sort before any value and two nulls tie. Comparable values use
                        // compareTo, and other values compare by their toString text. A tie moves
                        // on to the next orderby key.
                        int c = x == null ? (y == null ? 0 : -1) : y == null ? 1
                                : x instanceof Comparable ? ((Comparable) x).compareTo(y)
                                : x.toString().compareTo(y.toString());
                        if (c != 0) {
                            return c;
                        }
                    }
                    return 0;
                };
            }
        };
    }

    public IRenderString getRenderStringBasic(final int[] cols) {
        // A null value renders as an empty string. Otherwise the formatted texts of the chosen
        // columns are joined with " - ", so cols {0, 1} might give "7 - Coffee".
        return value -> {
            if (value == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cols.length; i++) {
                sb.append(i == 0 ? "" : " - ").append(format(value, cols[i]));
            }
            return sb.toString();
        };
    }
}

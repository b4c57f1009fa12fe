/*
 * Builds the exec, list and find entry points of a sentence from three hooks that a subclass
 * supplies. openExec starts the statement and returns a cursor or null, and closeExec releases it.
 * Every entry point calls openExec and then calls closeExec in a finally block, so the statement
 * is released even when reading rows fails. The varargs overloads pass the argument array as one
 * params object, and the no-argument ones pass null.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements list, find and exec on top of the open / more results / close hooks.
 */
public abstract class BaseSentence implements SentenceList, SentenceFind, SentenceExec {

    public abstract DataResultSet openExec(Object params) throws BasicException;

    public abstract DataResultSet moreResults() throws BasicException;

    public abstract void closeExec() throws BasicException;

    @Override
    public final int exec() throws BasicException {
        return exec((Object) null);
    }

    @Override
    public final int exec(Object... params) throws BasicException {
        return exec((Object) params);
    }

    @Override
    public final int exec(Object params) throws BasicException {
        DataResultSet rs = openExec(params);
        try {
            // A null result (neither rows nor an update count) reports -1, the same value a query
            // cursor gives.
            return rs == null ? -1 : rs.updateCount();
        } finally {
            closeExec();
        }
    }

    @Override
    public final List list() throws BasicException {
        return list((Object) null);
    }

    @Override
    public final List list(Object... params) throws BasicException {
        return list((Object) params);
    }

    @Override
    public final List list(Object params) throws BasicException {
        DataResultSet rs = openExec(params);
        try {
            List result = new ArrayList();
            // All rows are read into memory before the statement closes; a null result gives an
            // empty list.
            while (rs != null && rs.next()) {
                result.add(rs.getCurrent());
            }
            return result;
        } finally {
            closeExec();
        }
    }

    @Override
    public final Object find(Object params) throws BasicException {
        DataResultSet rs = openExec(params);
        try {
            // Only the first row is read and any further rows are dropped; no row gives null.
            return rs != null && rs.next() ? rs.getCurrent() : null;
        } finally {
            closeExec();
        }
    }
}

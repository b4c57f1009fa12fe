package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Runs transact() in one database transaction: commit on success, rollback and rethrow on
 * failure. Inside an open transaction it simply joins it.
 */
public abstract class Transaction<T> {

    private final Session s;

    public Transaction(Session s) {
        this.s = s;
    }

    protected abstract T transact() throws BasicException;

    public final T execute() throws BasicException {
        if (s.isTransaction()) {
            return transact();
        }
        s.begin();
        try {
            T result = transact();
            s.commit();
            return result;
        } catch (RuntimeException | Error e) {
            s.rollback();
            throw e;
        }
    }
}

/*
 * Each operation builds a new sentence from the table definition and runs it with the whole
 * Object[] row, returning exec's int result. The statement's serializer picks the elements it
 * needs, so update and delete also take the full row and not just the key.
 */
package com.peltalia.data.user;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.TableDefinition;

/**
 * Inserts, updates and deletes the records (Object[] rows) of a table.
 */
public class SaveProvider {

    private final TableDefinition table;

    public SaveProvider(TableDefinition table) {
        this.table = table;
    }

    public int insertData(Object value) throws BasicException {
        return table.getInsertSentence().exec(value);
    }

    public int updateData(Object value) throws BasicException {
        return table.getUpdateSentence().exec(value);
    }

    public int deleteData(Object value) throws BasicException {
        return table.getDeleteSentence().exec(value);
    }
}

/*
 * Each load builds a new list sentence from the table definition and returns every row of the
 * table as an Object[] read with the column types.
 */
package com.peltalia.data.user;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.TableDefinition;
import java.util.List;

/**
 * Loads all rows of a table.
 */
public class ListProviderCreator implements ListProvider {

    private final TableDefinition table;

    public ListProviderCreator(TableDefinition table) {
        this.table = table;
    }

    @Override
    public List loadData() throws BasicException {
        return table.getListSentence().list();
    }
}

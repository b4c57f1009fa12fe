/*
 * Methods put the record editor into a state for no record, a new record, deleting a value or
 * editing a value, and createValue returns the record being edited.
 */
package com.peltalia.data.user;

import com.peltalia.basic.BasicException;
import java.awt.Component;

/**
 * Record editor of the table editor.
 */
public interface EditorRecord {

    void writeValueEOF();

    void writeValueInsert();

    void writeValueDelete(Object value);

    void writeValueEdit(Object value);

    Object createValue() throws BasicException;

    Component getComponent();

    void refresh();
}

/*
 * Listens both as a DocumentListener on text fields and as an ActionListener on other controls,
 * and every event of either kind sets the flag. Only setDirty clears it. The flag keeps no details
 * of which control changed or how.
 */
package com.peltalia.data.user;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Records whether an editor has unsaved changes: any text or action event sets the flag.
 */
public class DirtyManager implements DocumentListener, ActionListener {

    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        dirty = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        dirty = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        dirty = true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dirty = true;
    }
}

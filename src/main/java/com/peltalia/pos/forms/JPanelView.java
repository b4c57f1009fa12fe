package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import javax.swing.JComponent;

/** A screen shown in the main window. */
public interface JPanelView {

    JComponent getComponent();

    String getTitle();

    void activate() throws BasicException;

    /** Returns false when the screen refuses to be left. */
    boolean deactivate();
}

/*
 * A numeric keypad of fifteen buttons in a 4 by 4 grid: fourteen typing keys that send their
 * character to the active editor, and one enter key. Enter, whether pressed here or typed as a
 * newline in an attached editor, is passed on to every registered ActionListener.
 */
package com.peltalia.editor;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JButton;

/**
 * Numeric keypad of the editors. The enter key notifies the action listeners.
 */
public class JEditorKeys extends EditorKeypad {

    public JEditorKeys() {
        setLayout(new GridLayout(4, 4, 4, 4));
        // keys.charAt(i) is the character sent by the button labelled text[i], so the two must
        // stay in the same order and length.
        String keys = "789\u007f456\b123-0.";
        String[] text = {"7", "8", "9", "CE", "4", "5", "6", "\u2190", "1", "2", "3", "-", "0", "."};
        for (int i = 0; i < text.length; i++) {
            add(key(text[i], keys.charAt(i)));
        }
        JButton enter = new JButton("\u21b5");
        enter.setFocusable(false);
        enter.addActionListener(e -> enter());
        add(enter);
        setPreferredSize(new Dimension(240, 200));
    }

    public void addActionListener(ActionListener l) {
        // Listeners go into the listenerList inherited from JComponent, and enter reads them back
        // from there.
        listenerList.add(ActionListener.class, l);
    }

    @Override
    void enter() {
        ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "enter");
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(evt);
        }
    }
}

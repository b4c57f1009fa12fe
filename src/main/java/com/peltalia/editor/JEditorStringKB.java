/*
 * Adapts the shared editor base to free text: it lays out left-aligned, lets every typed character
 * through, and reads or writes its content through the base's text value, with either keypad type
 * handed to setKeypad.
 */
package com.peltalia.editor;

import javax.swing.SwingConstants;

/**
 * Text editor typed on an on-screen keyboard or keypad.
 */
public class JEditorStringKB extends EditorAbstract {

    public JEditorStringKB() {
        super(SwingConstants.LEFT);
    }

    public void addEditorKeys(JEditorKB keys) {
        setKeypad(keys);
    }

    public void addEditorKeys(JEditorKeys keys) {
        setKeypad(keys);
    }

    @Override
    boolean acceptChar(String text, char c) {
        return true;
    }

    public String getText() {
        return getTextValue();
    }

    public void setText(String s) {
        setTextValue(s);
    }
}

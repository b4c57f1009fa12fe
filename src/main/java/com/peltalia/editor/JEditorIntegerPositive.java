package com.peltalia.editor;

import com.peltalia.basic.BasicException;
import javax.swing.SwingConstants;

/**
 * Editor of a non-negative whole number.
 */
public class JEditorIntegerPositive extends EditorAbstract {

    public JEditorIntegerPositive() {
        super(SwingConstants.RIGHT);
    }

    public void addEditorKeys(JEditorKeys keys) {
        setKeypad(keys);
    }

    @Override
    boolean acceptChar(String text, char c) {
        return Character.isDigit(c);
    }

    /** The number typed; throws when no number is typed. */
    public int getValueInteger() throws BasicException {
        try {
            return Integer.parseInt(getTextValue());
        } catch (NumberFormatException e) {
            throw new BasicException("No number entered", e);
        }
    }
}

/*
 * An editor that accepts only digits and at most one ".", shown right-aligned and fed by a
 * JEditorKeys keypad or the keyboard. getDoubleValue parses the typed text on each call, and
 * setDoubleValue writes a number back as text.
 */
package com.peltalia.editor;

import javax.swing.SwingConstants;

/**
 * Editor of a non-negative amount.
 */
public class JEditorCurrencyPositive extends EditorAbstract {

    public JEditorCurrencyPositive() {
        super(SwingConstants.RIGHT);
    }

    public void addEditorKeys(JEditorKeys keys) {
        setKeypad(keys);
    }

    @Override
    boolean acceptChar(String text, char c) {
        return Character.isDigit(c) || (c == '.' && !text.contains("."));
    }

    /** The amount typed, or null when nothing (or only ".") is typed. */
    public Double getDoubleValue() {
        try {
            // Double.valueOf accepts a trailing point, so "12." reads as 12.0.
            return getTextValue().isEmpty() ? null : Double.valueOf(getTextValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setDoubleValue(Double value) {
        // toPlainString avoids exponent notation, which the typing rules could not produce; for
        // example, 12.50 shows as 12.5 and 100.0 shows as 100.
        setTextValue(value == null ? "" : java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
    }

    public String getText() {
        return getTextValue();
    }
}

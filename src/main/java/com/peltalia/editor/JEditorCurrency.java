package com.peltalia.editor;

/**
 * Editor of an amount that may be negative ('-' first).
 */
public class JEditorCurrency extends JEditorCurrencyPositive {

    @Override
    boolean acceptChar(String text, char c) {
        return (c == '-' && text.isEmpty()) || super.acceptChar(text, c);
    }

    /** The typed text, or null when nothing is typed. */
    @Override
    public String getText() {
        return getTextValue().isEmpty() ? null : getTextValue();
    }
}

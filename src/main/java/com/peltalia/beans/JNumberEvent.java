package com.peltalia.beans;

import java.util.EventObject;

/**
 * The key pressed on an on-screen keypad.
 */
public class JNumberEvent extends EventObject {

    private final char m_cKey;

    public JNumberEvent(Object source, char cKey) {
        super(source);
        m_cKey = cKey;
    }

    public char getKey() {
        return m_cKey;
    }
}

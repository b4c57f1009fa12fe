/*
 * Builds a keypad of buttons in four columns, each sending one character to every registered
 * JNumberEventListener in the order they were added. The minus and equals buttons are kept so
 * callers can enable or disable them.
 */
package com.peltalia.beans;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * The numeric keypad of the sales screen. Each key sends its character: the digits, '.', '*',
 * '+', '-', '=' and '\u007f' (CE).
 */
public class JNumberKeys extends JPanel {

    private final EventListenerList listeners = new EventListenerList();
    private JButton m_jMinus;
    private JButton m_jEquals;

    public JNumberKeys() {
        this(new String[] {"7", "8", "9", "CE", "4", "5", "6", "*", "1", "2", "3", "-", "0", ".", "=", "+"},
                "789\u007f456*123-0.=+");
    }

    /** A keypad of four columns; labels[i] sends keys.charAt(i). */
    protected JNumberKeys(String[] labels, String keys) {
        setLayout(new GridLayout(0, 4, 4, 4));
        // keys must have at least as many characters as labels, or charAt throws; extra characters
        // are ignored.
        for (int i = 0; i < labels.length; i++) {
            final char c = keys.charAt(i);
            JButton b = new JButton(labels[i]);
            // Not focusable, so clicking a key leaves keyboard focus where it was, for example in
            // an editor.
            b.setFocusable(false);
            b.setFont(b.getFont().deriveFont(Font.BOLD, 18f));
            b.setPreferredSize(new Dimension(60, 50));
            b.addActionListener(e -> fireKey(c));
            add(b);
            // Without '-' or '=' in keys the matching field stays null and its setter does
            // nothing.
            if (c == '-') {
                m_jMinus = b;
            } else if (c == '=') {
                m_jEquals = b;
            }
        }
    }

    public void setMinusEnabled(boolean b) {
        if (m_jMinus != null) {
            m_jMinus.setEnabled(b);
        }
    }

    public void setEqualsEnabled(boolean b) {
        if (m_jEquals != null) {
            m_jEquals.setEnabled(b);
        }
    }

    public void addJNumberEventListener(JNumberEventListener l) {
        listeners.add(JNumberEventListener.class, l);
    }

    private void fireKey(char c) {
        JNumberEvent evt = new JNumberEvent(this, c);
        for (JNumberEventListener l : listeners.getListeners(JNumberEventListener.class)) {
            l.keyPerformed(evt);
        }
    }
}

/*
 * Builds a 4 by 11 grid of keys from four row strings, with a space bar below, and each key types
 * its character into the active editor through EditorKeypad. The space in the last row string
 * marks where the shift toggle sits. Shift changes the case of the letter-key labels and, through
 * typeKey, the case of the letters sent, so the labels and the typed case match.
 */
package com.peltalia.editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * On-screen keyboard of letters, digits and signs; shift switches the letters' case.
 */
public class JEditorKB extends EditorKeypad {

    private final List<JButton> m_letters = new ArrayList<>();
    private final JToggleButton m_shift = new JToggleButton("\u21e7");

    public JEditorKB() {
        setLayout(new BorderLayout(4, 4));
        JPanel rows = new JPanel(new GridLayout(4, 11, 4, 4));
        rows.setOpaque(false);
        m_shift.setFocusable(false);
        m_shift.addActionListener(e -> {
            for (JButton b : m_letters) {
                // Labels are recased from their current text, so switching shift on and off
                // returns them to lower case.
                b.setText(m_shift.isSelected() ? b.getText().toUpperCase() : b.getText().toLowerCase());
            }
        });
        // Each row string has 11 characters, one per grid column. Backspace and the DEL character
        // become keys whose labels are set below.
        for (String row : new String[] {"1234567890\b", "qwertyuiop-", "asdfghjkl@.", " zxcvbnm,/\u007f"}) {
            for (char c : row.toCharArray()) {
                if (c == ' ') {
                    rows.add(m_shift);
                } else {
                    // These two keys show an arrow and CE but still send backspace and DEL, which
                    // EditorAbstract.typeChar treats as delete-last and clear.
                    JButton b = key(c == '\b' ? "\u2190" : c == '\u007f' ? "CE" : String.valueOf(c), c);
                    if (Character.isLetter(c)) {
                        m_letters.add(b);
                    }
                    rows.add(b);
                }
            }
        }
        add(rows, BorderLayout.CENTER);
        add(key(" ", ' '), BorderLayout.SOUTH);
    }

    @Override
    void typeKey(char c) {
        // Character.toUpperCase leaves digits and signs unchanged, so shift affects only letters.
        super.typeKey(m_shift.isSelected() ? Character.toUpperCase(c) : c);
    }
}

package com.peltalia.editor;

import java.awt.Font;
import java.awt.Insets;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Base of the on-screen keypads: the keys type into the active editor.
 */
abstract class EditorKeypad extends JPanel {

    private EditorAbstract m_active;

    /** The first editor attached becomes the target. */
    void attach(EditorAbstract editor) {
        if (m_active == null) {
            setActive(editor);
        }
    }

    void setActive(EditorAbstract editor) {
        if (m_active != null) {
            m_active.setActiveLook(false);
        }
        m_active = editor;
        editor.setActiveLook(true);
    }

    JButton key(String label, char c) {
        JButton b = new JButton(label);
        b.setFocusable(false);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 14f));
        b.setMargin(new Insets(8, 4, 8, 4));
        b.addActionListener(e -> typeKey(c));
        return b;
    }

    /** Enter typed in the active editor. */
    void enter() {
    }

    void typeKey(char c) {
        if (m_active != null) {
            m_active.typeChar(c);
        }
    }
}

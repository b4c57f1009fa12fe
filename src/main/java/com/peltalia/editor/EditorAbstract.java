package com.peltalia.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the editors: a field showing the typed text, fed by an on-screen keypad or the
 * keyboard. Clicking it or activate() makes it the keypad's target. Every change fires the
 * property "Edition".
 */
abstract class EditorAbstract extends JPanel {

    private final JLabel m_jText = new JLabel(" ");
    private String m_sText = "";
    private EditorKeypad m_keys;

    EditorAbstract(int alignment) {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        setFocusable(true);
        setPreferredSize(new Dimension(160, 30));
        m_jText.setHorizontalAlignment(alignment);
        add(m_jText, BorderLayout.CENTER);
        setActiveLook(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                activate();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                typeChar(e.getKeyChar());
            }
        });
    }

    /** Whether c may be added to the text typed so far. */
    abstract boolean acceptChar(String text, char c);

    void setKeypad(EditorKeypad keys) {
        m_keys = keys;
        keys.attach(this);
    }

    public void activate() {
        if (m_keys != null) {
            m_keys.setActive(this);
        }
        requestFocusInWindow();
    }

    public void reset() {
        setTextValue("");
    }

    void setActiveLook(boolean active) {
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(active ? new Color(0, 120, 215) : Color.GRAY, active ? 2 : 1),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
    }

    String getTextValue() {
        return m_sText;
    }

    void setTextValue(String s) {
        String old = m_sText;
        m_sText = s == null ? "" : s;
        m_jText.setText(m_sText.isEmpty() ? " " : m_sText);
        firePropertyChange("Edition", old, m_sText);
    }

    /** '\b' deletes the last character, '\u007f' clears, '\n' is the keypad's enter. */
    void typeChar(char c) {
        if (!isEnabled()) {
            return;
        }
        if (c == '\n') {
            if (m_keys != null) {
                m_keys.enter();
            }
        } else if (c == '\b') {
            if (!m_sText.isEmpty()) {
                setTextValue(m_sText.substring(0, m_sText.length() - 1));
            }
        } else if (c == '\u007f') {
            setTextValue("");
        } else if (c >= ' ' && acceptChar(m_sText, c)) {
            setTextValue(m_sText + c);
        }
    }
}

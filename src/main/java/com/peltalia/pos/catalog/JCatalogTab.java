/*
 * Wraps a flow panel of icon buttons in a vertical-only scroll pane, so buttons added by addButton
 * wrap into rows and overflow scrolls downward.
 */
package com.peltalia.pos.catalog;

import com.peltalia.beans.JFlowPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrollable page of image buttons: a JScrollPane over a JFlowPanel of JButtons.
 */
public class JCatalogTab extends JPanel {

    private final JFlowPanel flow = new JFlowPanel();

    public JCatalogTab() {
        setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(flow, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Widens the vertical scrollbar to 35 pixels.
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));
        add(scroll, BorderLayout.CENTER);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A JPanel does not pass setEnabled to its children, so the flow panel is set explicitly.
        flow.setEnabled(enabled);
    }

    public void addButton(ImageIcon ico, ActionListener al, String tooltip, Object key) {
        JButton btn = new JButton(ico);
        btn.setToolTipText(tooltip);
        btn.setFocusPainted(false);
        // The buttons never take keyboard focus, so a click leaves focus where it was.
        btn.setFocusable(false);
        btn.setRequestFocusEnabled(false);
        btn.setMargin(new java.awt.Insets(2, 2, 2, 2));
        // With a null key the action command is left unset.
        if (key != null) {
            btn.setActionCommand(key.toString());
        }
        btn.addActionListener(al);
        flow.add(btn);
    }
}

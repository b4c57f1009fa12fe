/*
 * Scrolling panel of large text buttons laid out in a flow panel. Callers add one button per item,
 * often with a shared listener, and tell the items apart by the action command.
 */
package com.peltalia.pos.sales;

import com.peltalia.beans.JFlowPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrollable page of text buttons (one per ticket) for the settlement screens: a JScrollPane
 * over a JFlowPanel of JButtons.
 */
public class JSettelmentTab extends JPanel {

    private final JFlowPanel flow = new JFlowPanel();

    public JSettelmentTab() {
        setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(flow, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Widens the vertical scroll bar to 35 pixels.
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));
        add(scroll, BorderLayout.CENTER);
    }

    public void addButton(String text, ActionListener al, String tooltip, Object key) {
        JButton btn = new JButton(text);
        btn.setToolTipText(tooltip);
        btn.setFocusPainted(false);
        // The buttons never take focus, so pressing one leaves keyboard focus where it was.
        btn.setFocusable(false);
        btn.setRequestFocusEnabled(false);
        btn.setPreferredSize(new Dimension(170, 70));
        if (key != null) {
            // A null key keeps JButton's default action command, which is the button text.
            btn.setActionCommand(key.toString());
        }
        btn.addActionListener(al);
        flow.add(btn);
    }
}

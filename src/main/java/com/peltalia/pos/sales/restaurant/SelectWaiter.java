/*
 * Lets the user pick a waiter from a modal list and reports the choice to the caller through
 * isAccepted and getWaiter. show attaches the dialog to the parent's window, builds it in init and
 * blocks in setVisible until it is disposed. Every choice button comes from button(), whose
 * listener sets accepted and waiter before disposing. Callers must check isAccepted first, because
 * getWaiter is null both after Delete and after a cancel.
 */
package com.peltalia.pos.sales.restaurant;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.sales.delivery.WaiterInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal dialog with one button per waiter; the current waiter's button has the waiter icon. Picking a
 * waiter, or Delete for no waiter, accepts; Cancel or closing leaves isAccepted false.
 */
public class SelectWaiter extends JDialog {

    /**
     * Stays null unless a waiter button was pressed; the Delete button also stores null here.
     */
    private WaiterInfo waiter;
    /**
     * False by default and set only in button()'s listener, so Cancel and the window's close box
     * leave it false.
     */
    private boolean accepted;

    private SelectWaiter(Frame frame) {
        super(frame, true);
    }

    private SelectWaiter(Dialog dialog) {
        super(dialog, true);
    }

    /** Shows the dialog and returns once it is closed. */
    public static SelectWaiter show(JTicketsBagRestaurantMap parent, List<WaiterInfo> waiters, String currentName) {
        Window window = SwingUtilities.windowForComponent(parent);
        // The dialog needs an owner of the matching type; when the parent's window is not a Frame
        // it is treated as a Dialog.
        SelectWaiter dialog = window instanceof Frame
                ? new SelectWaiter((Frame) window)
                : new SelectWaiter((Dialog) window);
        dialog.init(parent, waiters, currentName);
        // Being modal, this call returns only after dispose, so the returned dialog already holds
        // the result.
        dialog.setVisible(true);
        return dialog;
    }

    private void init(Component parent, List<WaiterInfo> waiters, String currentName) {
        // Closing the window disposes it without touching accepted, which is what makes closing
        // count as a cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(AppLocal.getIntString("Menu.Waiters"));

        // One column with as many rows as there are waiters, with 5-pixel gaps.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
        buttons.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        buttons.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        for (WaiterInfo w : waiters) {
            JButton b = button(w.getName(), w);
            // Matched by name, so every waiter whose name equals currentName gets the icon; a null
            // currentName marks none.
            if (w.getName().equals(currentName)) {
                b.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/waiter.png")));
            }
            buttons.add(b);
        }
        JPanel wrapper = new JPanel(new BorderLayout());
        // Putting the grid in NORTH keeps the buttons at their preferred height at the top instead
        // of stretching them to fill the viewport.
        wrapper.add(buttons, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(wrapper);
        // A 35-pixel-wide scroll bar for long waiter lists.
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));

        JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        south.setBackground(LAFColors.COLOR_PANEL);
        // Built through button() with a null waiter, so choosing it accepts with getWaiter
        // returning null.
        south.add(button(AppLocal.getIntString("button.delete"), null));
        JButton cancel = new JButton(AppLocal.getIntString("Button.Cancel"),
                new ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png")));
        // Only disposes; accepted stays false.
        cancel.addActionListener(e -> dispose());
        south.add(cancel);

        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        applyComponentOrientation(parent.getComponentOrientation());
        setSize(new Dimension(359, 329));
        setLocationRelativeTo(parent);
    }

    private JButton button(String text, WaiterInfo w) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setMargin(new Insets(8, 14, 8, 14));
        b.setBackground(LAFColors.COLOR_BUTTON);
        b.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        // Both fields are set before dispose, so show's caller sees them once setVisible returns.
        b.addActionListener(e -> {
            accepted = true;
            waiter = w;
            dispose();
        });
        return b;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /** The chosen waiter; null when accepted with no waiter. */
    public WaiterInfo getWaiter() {
        return waiter;
    }
}

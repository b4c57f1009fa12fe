/*
 * Shows a modal dialog holding a currency editor fed by an on-screen keypad, and returns the value
 * confirmed with OK, Enter or the keypad's own action.
 */
package com.peltalia.beans;

import com.peltalia.editor.JEditorCurrency;
import com.peltalia.editor.JEditorKeys;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that reads a number on the on-screen keypad.
 */
public class JNumberDialog {

    private JNumberDialog() {
    }

    public static Double showEditNumber(Component parent, String title, String message, Double initialValue) {
        return showEditNumber(parent, title, message, null, initialValue);
    }

    /** Returns the number typed after OK, or null after Cancel, closing, or OK with no number. */
    public static Double showEditNumber(Component parent, String title, String message, Icon icon, Double initialValue) {
        // The dialog is owned by the parent's window; a parent with no window leaves it without an
        // owner.
        JDialog dlg = new JDialog(SwingUtilities.windowForComponent(parent), title, JDialog.DEFAULT_MODALITY_TYPE);
        JEditorCurrency editor = new JEditorCurrency();
        JEditorKeys keys = new JEditorKeys();
        editor.addEditorKeys(keys);
        editor.setDoubleValue(initialValue);
        // A one-element array, because the lambda cannot assign a local variable; it stays null
        // unless ok runs.
        Double[] result = new Double[1];
        Runnable ok = () -> {
            result[0] = editor.getDoubleValue();
            dlg.dispose();
        };
        // An action from the keypad confirms the same way as OK.
        keys.addActionListener(e -> ok.run());
        JButton jOK = new JButton("OK");
        jOK.addActionListener(e -> ok.run());
        JButton jCancel = new JButton("Cancel");
        jCancel.addActionListener(e -> dlg.dispose());

        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        center.add(new JLabel(message, icon, JLabel.LEFT), BorderLayout.NORTH);
        center.add(editor, BorderLayout.CENTER);
        center.add(keys, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jOK);
        buttons.add(jCancel);
        dlg.getContentPane().add(center, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the dialog presses OK.
        dlg.getRootPane().setDefaultButton(jOK);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        editor.activate();
        // Blocks here until ok or Cancel disposes the dialog, or the user closes it; only then is
        // result read.
        dlg.setVisible(true);
        return result[0];
    }
}

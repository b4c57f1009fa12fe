/*
 * Keeps one shared window that is non-modal, undecorated and always on top. It is created on the
 * first show and reused after that, with each call replacing the message. Showing and hiding both
 * go through run, so all Swing work happens on the event dispatch thread.
 */
package com.peltalia.pos.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The one "please wait" window shown during long operations. It does not block the caller, which
 * may run on any thread and hides it when done.
 */
public class WaitDialog {

    private static JDialog dialog;
    private static JLabel label;

    private WaitDialog() {
    }

    public static void showDialog(String message) {
        run(() -> {
            if (dialog == null) {
                dialog = new JDialog((Dialog) null, "Please wait", false);
                dialog.setUndecorated(true);
                dialog.setAlwaysOnTop(true);
                label = new JLabel();
                label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
                dialog.getContentPane().add(label, BorderLayout.CENTER);
            }
            label.setText(message);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            // Forces a repaint at once, so the message appears even if a long task then holds the
            // event dispatch thread.
            dialog.getRootPane().paintImmediately(dialog.getRootPane().getBounds());
        });
    }

    public static void hideDialog() {
        run(() -> {
            // Hiding before any show does nothing.
            if (dialog != null) {
                dialog.setVisible(false);
            }
        });
    }

    /**
     * On the event dispatch thread the task runs at once. From any other thread it is queued with
     * invokeLater, so showDialog may return before the window appears, and queued calls run in the
     * order they were made.
     */
    private static void run(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}

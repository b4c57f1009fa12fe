/*
 * Turns a MessageInf into a modal message dialog. A Throwable detail becomes its full stack trace,
 * and any other detail becomes its toString; either is shown in a read-only scrolling area under
 * the message text. In a headless environment the same text goes to standard error instead, and no
 * window is opened.
 */
package com.peltalia.data.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a MessageInf in a modal dialog; the detail, if any, below the text.
 */
public class JMessageDialog {

    private JMessageDialog() {
    }

    public static void showMessage(Component parent, MessageInf inf) {
        String detail = null;
        if (inf.getDetail() instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) inf.getDetail()).printStackTrace(new PrintWriter(sw));
            detail = sw.toString();
        } else if (inf.getDetail() != null) {
            detail = inf.getDetail().toString();
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(inf.getMessage() + (detail == null ? "" : "\n" + detail));
            return;
        }
        // Without detail the bare message string is the dialog content; with detail a vertical box
        // stacks the message label above a 500 by 150 scroll pane.
        Object content = inf.getMessage();
        if (detail != null) {
            JTextArea text = new JTextArea(detail);
            text.setEditable(false);
            JScrollPane scroll = new JScrollPane(text);
            scroll.setPreferredSize(new Dimension(500, 150));
            Box box = Box.createVerticalBox();
            box.add(new JLabel(inf.getMessage()));
            box.add(scroll);
            content = box;
        }
        // With a null title, JOptionPane falls back to its default title; the icon follows the
        // signal through getMessageType.
        JOptionPane.showMessageDialog(parent, content, null, inf.getMessageType());
    }
}

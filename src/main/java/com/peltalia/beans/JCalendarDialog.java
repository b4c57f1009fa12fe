package com.peltalia.beans;

import java.awt.Component;
import java.util.Date;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Modal date and time picker.
 */
public class JCalendarDialog {

    private JCalendarDialog() {
    }

    /** Returns the chosen date and time (to the minute), or null when cancelled. */
    public static Date showCalendarTimeHours(Component parent, Date initial) {
        JSpinner spinner = new JSpinner(new SpinnerDateModel(initial == null ? new Date() : initial, null, null,
                java.util.Calendar.MINUTE));
        spinner.setEditor(new JSpinner.DateEditor(spinner, "dd-MM-yyyy HH:mm"));
        int res = JOptionPane.showConfirmDialog(parent, spinner, "Date", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        return res == JOptionPane.OK_OPTION ? (Date) spinner.getValue() : null;
    }
}

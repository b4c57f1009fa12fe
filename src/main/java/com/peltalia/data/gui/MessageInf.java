package com.peltalia.data.gui;

import java.awt.Component;
import javax.swing.JOptionPane;

/**
 * A message for the user: severity, text and an optional detail (an exception or a text).
 */
public class MessageInf {

    public static final int SGN_DANGER = 0xFE000000;
    public static final int SGN_WARNING = 0xFC000000;
    public static final int SGN_NOTICE = 0xFB000000;

    private final int signal;
    private final String message;
    private final Object detail;

    public MessageInf(Throwable t) {
        this(SGN_DANGER, t.getMessage() == null ? t.toString() : t.getMessage(), t);
    }

    public MessageInf(int signal, String message) {
        this(signal, message, null);
    }

    public MessageInf(int signal, String message, Object detail) {
        this.signal = signal;
        this.message = message;
        this.detail = detail;
    }

    public String getMessage() {
        return message;
    }

    public Object getDetail() {
        return detail;
    }

    /** The message type of JOptionPane that matches the signal. */
    int getMessageType() {
        return signal == SGN_DANGER ? JOptionPane.ERROR_MESSAGE
                : signal == SGN_WARNING ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
    }

    /** Shows the message with its detail. */
    public void show(Component parent) {
        JMessageDialog.showMessage(parent, this);
    }

    /** Shows the message alone, without its detail. */
    public void show2(Component parent) {
        JMessageDialog.showMessage(parent, new MessageInf(signal, message));
    }
}

package com.peltalia.pos.util;

import java.awt.Component;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Password hashing of the users' stored passwords: "sha256:" and the hex digest. A stored value
 * without that prefix is a plain password, and an empty one accepts only an empty password.
 */
public class Hashcypher {

    private static final String PREFIX = "sha256:";

    private Hashcypher() {
    }

    public static String hashString(String sPassword) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(sPassword.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(PREFIX);
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean authenticate(String sPassword, String sHashPassword) {
        String plain = sPassword == null ? "" : sPassword;
        if (sHashPassword == null || sHashPassword.isEmpty()) {
            return plain.isEmpty();
        }
        return sHashPassword.startsWith(PREFIX) ? hashString(plain).equals(sHashPassword) : plain.equals(sHashPassword);
    }

    /**
     * Asks for the current password (when there is one) and the new one twice. Returns the new
     * stored value, or null when cancelled or not confirmed.
     */
    public static String changePassword(Component parent, String sOldHash) {
        boolean hasOld = sOldHash != null && !sOldHash.isEmpty();
        JPasswordField oldField = new JPasswordField(16);
        JPasswordField newField = new JPasswordField(16);
        JPasswordField repeatField = new JPasswordField(16);
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        if (hasOld) {
            panel.add(new JLabel("Current password"));
            panel.add(oldField);
        }
        panel.add(new JLabel("New password"));
        panel.add(newField);
        panel.add(new JLabel("Repeat new password"));
        panel.add(repeatField);
        if (JOptionPane.showConfirmDialog(parent, panel, "Change password", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        if (hasOld && !authenticate(new String(oldField.getPassword()), sOldHash)) {
            JOptionPane.showMessageDialog(parent, "The current password is wrong.", "Change password", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        String sNew = new String(newField.getPassword());
        if (!sNew.equals(new String(repeatField.getPassword()))) {
            JOptionPane.showMessageDialog(parent, "The new passwords do not match.", "Change password", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        return hashString(sNew);
    }
}

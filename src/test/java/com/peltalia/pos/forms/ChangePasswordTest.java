/*
 * Checks the menu's change-password entry and the login that follows it. typePasswords registers,
 * before each click, a handler for the next dialog that holds a password field; the handler fills
 * the fields in component order and presses OK. The test first gives two different passwords, then
 * two matching ones, reading the Administrator's stored password after each try. It then logs out
 * and tries to log in with a wrong password and with the right one.
 */
package com.peltalia.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.util.Hashcypher;
import com.peltalia.testsupport.TestApp;
import java.nio.file.Path;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menu's change-password entry stores the new password, which the login then asks for. */
class ChangePasswordTest {

    /** Fills the password fields of the next option pane in order and presses OK. */
    private static void typePasswords(String... passwords) {
        // Must be registered before the click, because the modal dialog does not let doClick
        // return until it closes.
        Screens.answer(d -> d instanceof JDialog && TestApp.find(d, JPasswordField.class, null) != null, d -> {
            // Fields are filled in the order findAll returns them; if there are fewer fields than
            // passwords, get throws, and extra fields are left empty.
            List<JPasswordField> fields = Screens.findAll(d, JPasswordField.class);
            for (int i = 0; i < passwords.length; i++) {
                fields.get(i).setText(passwords[i]);
            }
            TestApp.find(d, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION);
            d.dispose();
        });
    }

    @Test
    void newPasswordIsStoredAndAskedAtTheNextLogin(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        AbstractButton change = TestApp.find(s.root, AbstractButton.class, AppLocal.getIntString("Menu.ChangePassword"));

        typePasswords("pw1", "pw2");
        // Runs the click on the event thread and waits until the handled dialogs have closed.
        SwingUtilities.invokeAndWait(change::doClick);
        assertTrue(Screens.dialogs().contains("The new passwords do not match."), Screens.dialogs());
        // A mismatch stores nothing: the Administrator (ID '0') still has no password, which query
        // reports as the text "null".
        assertEquals("null", s.query("SELECT APPPASSWORD FROM PEOPLE WHERE ID = '0'"));

        typePasswords("s3cret", "s3cret");
        SwingUtilities.invokeAndWait(change::doClick);
        // What is stored is the Hashcypher hash of the password, not the password itself.
        assertEquals(Hashcypher.hashString("s3cret"), s.query("SELECT APPPASSWORD FROM PEOPLE WHERE ID = '0'"));

        // logged out, the Administrator now needs the password: a wrong one is refused
        SwingUtilities.invokeAndWait(s.root::closeAppView);
        AbstractButton admin = TestApp.find(s.root, AbstractButton.class, "Administrator");
        typePasswords("wrong");
        SwingUtilities.invokeAndWait(admin::doClick);
        // A refused login opens no user view.
        assertNull(s.root.getAppUserView());
        assertTrue(Screens.dialogs().contains(AppLocal.getIntString("message.BadPassword")), Screens.dialogs());

        typePasswords("s3cret");
        SwingUtilities.invokeAndWait(admin::doClick);
        // The right password opens the user view.
        assertNotNull(s.root.getAppUserView());
    }
}

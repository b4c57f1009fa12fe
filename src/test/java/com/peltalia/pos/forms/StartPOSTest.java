/*
 * Runs the real entry point, StartPOS.main, with user.home pointed at a temporary folder and a
 * local vendor server running, then drives the activation dialog through a refusal. The helpers
 * find the dialog by title and buttons by icon file name, and poll every 100 ms for up to 30 s.
 * The finally block restores the keep-open filter, stops the server and restores user.home.
 */
package com.peltalia.pos.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.panels.Screens;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.VendorServerStandIn;

/** The program's start: without a licence the licence check opens the activation window and the main window never opens. */
class StartPOSTest {

    @Test
    void withoutALicenceTheStartEndsAtTheRefusedActivation(@TempDir Path home) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        VendorServerStandIn vendor = new VendorServerStandIn(80, "v3.9u7", new byte[0]);
        try {
            TestApp.closeDialogs();
            // Only the activation dialog is kept showing, so the test can type into it and read
            // its output.
            TestApp.keepOpen = d -> "System Activation".equals(d.getTitle());
            StartPOS.main(new String[] {TestDatabase.createSettingsFile().getPath()});
            Dialog dlg = showing("System Activation");
            SwingUtilities.invokeAndWait(() -> {
                TestApp.find(dlg, JTextField.class, null).setText("ABCD-1234");
                button(dlg, "button_ok.png").doClick();
            });
            JTextArea out = TestApp.find(dlg, JTextArea.class, null);
            waitFor(() -> out.getText().contains("Activation refused"));
            SwingUtilities.invokeAndWait(() -> button(dlg, "button_cancel.png").doClick());
            waitFor(() -> !dlg.isShowing());
            // An empty task queued after the cancel runs only once earlier events are handled, so
            // a main window opened in response would already exist for the check below.
            SwingUtilities.invokeAndWait(() -> { });

            for (Window w : Window.getWindows()) {
                assertFalse(w instanceof JRootFrame, "the main window opened");
            }
            // A refused activation must leave no license.sig in the temporary home.
            assertFalse(Files.exists(home.resolve("license.sig")));
        } finally {
            TestApp.keepOpen = d -> false;
            vendor.stop();
            System.setProperty("user.home", oldHome);
        }
    }

    private static JButton button(Dialog dlg, String icon) {
        // String.valueOf turns a null description into "null", so a button whose icon has no
        // description is skipped rather than causing an exception.
        return Screens.find(dlg, JButton.class, b -> ((JButton) b).getIcon() instanceof ImageIcon
                && String.valueOf(((ImageIcon) ((JButton) b).getIcon()).getDescription()).endsWith(icon));
    }

    private static Dialog showing(String title) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        // Unlike the maintenance helper, this scan does not stop at the first match, so it returns
        // the last showing dialog with the title.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    found[0] = (Dialog) w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}

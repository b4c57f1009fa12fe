/*
 * Checks that answering "No" to the backup question produces a dump holding only the listed
 * tables. The maintenance environment from MaintenanceTestSupport is built once for the class and
 * removed after it. The test opens the Backup entry, answers the question, confirms the save
 * dialog, waits for the outcome, then decompresses the file with the external bzcat tool and looks
 * for CREATE TABLE statements.
 */
package com.peltalia.pos.forms;

import static com.peltalia.pos.forms.MaintenanceTestSupport.click;
import static com.peltalia.pos.forms.MaintenanceTestSupport.dialog;
import static com.peltalia.pos.forms.MaintenanceTestSupport.shown;
import static com.peltalia.pos.forms.MaintenanceTestSupport.start;
import static com.peltalia.pos.forms.MaintenanceTestSupport.usb;
import static com.peltalia.pos.forms.MaintenanceTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.testsupport.TestApp;
import java.awt.Dialog;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "No" to the backup question dumps only the tables named in the SQL.BackupTables resource. */
class BackupTablesTest {

    @BeforeAll
    static void setUp() throws Exception {
        MaintenanceTestSupport.setUp();
    }

    @AfterAll
    static void tearDown() throws Exception {
        MaintenanceTestSupport.tearDown();
    }

    @Test
    void theNoChoiceDumpsOnlyTheListedTables() throws Exception {
        JRootApp root = start();
        TestApp.dialogs.clear();
        // Keeps open only the question and any dialog holding a file chooser, so the test can
        // answer them; TestApp closes every other dialog.
        TestApp.keepOpen = d -> "Bravatra Update".equals(d.getTitle()) || TestApp.find(d, JFileChooser.class, null) != null;
        click(root, "Menu.Backup");
        Dialog question = dialog("Bravatra Update");
        // Setting the option pane's value to NO_OPTION closes it as if No had been pressed.
        SwingUtilities.invokeAndWait(() -> TestApp.find(question, JOptionPane.class, null).setValue(JOptionPane.NO_OPTION));
        Dialog save = dialog("Save to");
        SwingUtilities.invokeAndWait(() -> TestApp.find(save, AbstractButton.class, "Save").doClick());
        // Waits for either message, so a failed backup ends the wait at once instead of running
        // into the time limit; the assert below then requires success.
        waitFor("the backup", () -> shown(AppLocal.getIntString("message.backupcompleted")) || shown("Backup Failed:"));
        // Stops keeping dialogs open before asserting, so a failed assert leaves nothing held for
        // later tests.
        TestApp.keepOpen = d -> false;
        assertTrue(shown(AppLocal.getIntString("message.backupcompleted")), TestApp.dialogs.toString());

        // The file name is a fixed prefix, today's date as dd-MM-yyyy and the .bz2 suffix, in the
        // drive folder from usb().
        Path backup = usb().resolve("Bravatra" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".bz2");
        // Needs bzcat on the PATH; the whole decompressed dump is read from its standard output.
        Process bzcat = new ProcessBuilder("bzcat", backup.toString()).start();
        String dump = new String(bzcat.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On failure, only the first 500 characters of the dump are shown.
        assertTrue(dump.contains("CREATE TABLE `PRODUCTS`") && dump.contains("CREATE TABLE `PLACES`"), dump.substring(0, Math.min(500, dump.length())));
        // TICKETS is left out of the dump because the resource's list does not name it.
        assertFalse(dump.contains("CREATE TABLE `TICKETS`"));
    }
}

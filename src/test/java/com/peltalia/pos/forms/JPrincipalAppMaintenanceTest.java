/*
 * Drives each entry of the Maintenance menu through MaintenanceTestSupport, which builds a home
 * folder once for the class, starts the app, clicks menu entries by key, waits for dialogs by
 * title and records the exit codes asked for. Activation and update talk to a local
 * VendorServerStandIn server that logs the paths requested. Each test starts the app, answers the
 * dialogs through TestApp's keepOpen hook, and checks the effect on the database, on files or on
 * the server's log. The dialog list and exit list are cleared before each test, and the hooks are
 * put back after it.
 */
package com.peltalia.pos.forms;

import static com.peltalia.pos.forms.MaintenanceTestSupport.click;
import static com.peltalia.pos.forms.MaintenanceTestSupport.connect;
import static com.peltalia.pos.forms.MaintenanceTestSupport.count;
import static com.peltalia.pos.forms.MaintenanceTestSupport.dialog;
import static com.peltalia.pos.forms.MaintenanceTestSupport.exits;
import static com.peltalia.pos.forms.MaintenanceTestSupport.shown;
import static com.peltalia.pos.forms.MaintenanceTestSupport.start;
import static com.peltalia.pos.forms.MaintenanceTestSupport.usb;
import static com.peltalia.pos.forms.MaintenanceTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.sql.JFrmSQL;
import com.peltalia.testsupport.TestApp;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.VendorServerStandIn;

/** The Maintenance menu of the main screen: activation, backup and restore, deletion, SQL, update. */
class JPrincipalAppMaintenanceTest {

    /**
     * Set once by the class setup; holds the settings file the tests edit and is searched for
     * licence files.
     */
    private static Path home;

    @BeforeAll
    static void setUp() throws Exception {
        home = MaintenanceTestSupport.setUp();
    }

    @AfterAll
    static void tearDown() throws Exception {
        MaintenanceTestSupport.tearDown();
    }

    @BeforeEach
    void clear() {
        // Clearing these before each test means shown() and exits report only what the current
        // test caused.
        TestApp.dialogs.clear();
        exits.clear();
    }

    @AfterEach
    void reset() {
        TestApp.keepOpen = d -> false;
        TestApp.answer = JOptionPane.YES_OPTION;
    }

    @Test
    void activationRefusedByTheServerWritesNoLicence() throws Exception {
        // Serves on port 80 with this version text and an empty payload; it is stopped in finally
        // so later tests can use the port again.
        VendorServerStandIn vendor = new VendorServerStandIn(80, "v3.9u7", new byte[0]);
        try {
            JRootApp root = start();
            // Keeps the activation dialog open so the key can be typed and the answer read.
            TestApp.keepOpen = d -> "System Activation".equals(d.getTitle());
            click(root, "Menu.Activate");
            Dialog dlg = dialog("System Activation");
            SwingUtilities.invokeAndWait(() -> TestApp.find(dlg, JTextField.class, null).setText("ABCD-1234"));
            // The OK and Cancel buttons are found by their icon's description, not by any text.
            SwingUtilities.invokeAndWait(() -> iconButton(dlg, "button_ok.png").doClick());
            JTextArea out = TestApp.find(dlg, JTextArea.class, null);
            // Polls the dialog's output area until the refusal appears.
            waitFor("the server's answer", () -> out.getText().contains("Activation refused"));

            assertTrue(out.getText().contains("serial key ABCD-1234 is not registered"), out.getText());
            // The request path must carry one segment, then the typed key ABCD-1234, then 3.9 and
            // 1.
            assertTrue(vendor.requests().stream().anyMatch(r -> r.matches("/activate/[^/]+/ABCD-1234/3\\.9/1")), vendor.requests().toString());
            // A refused activation must leave no file starting with "license" in the home folder.
            try (Stream<Path> files = Files.list(home)) {
                assertTrue(files.noneMatch(f -> f.getFileName().toString().startsWith("license")));
            }
            SwingUtilities.invokeAndWait(() -> iconButton(dlg, "button_cancel.png").doClick());
        } finally {
            vendor.stop();
        }
    }

    @Test
    void backupThenRestoreBringsTheDatabaseBack() throws Exception {
        JRootApp root = start();
        // Keeps open only dialogs that hold a file chooser; every other dialog is closed by
        // TestApp.
        TestApp.keepOpen = d -> TestApp.find(d, JFileChooser.class, null) != null;
        click(root, "Menu.Backup");
        Dialog save = dialog("Save to");
        SwingUtilities.invokeAndWait(() -> TestApp.find(save, AbstractButton.class, "Save").doClick());
        waitFor("the backup", () -> shown(AppLocal.getIntString("message.backupcompleted")));
        // Same file name as the backup writes: fixed prefix, today's date as dd-MM-yyyy, .bz2.
        Path backup = usb().resolve("Bravatra" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".bz2");
        assertTrue(Files.size(backup) > 0);

        // One connection is held across the restore, so the row added after the backup can be
        // looked up once the data is back.
        try (Connection c = connect(root); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO LOCATIONS (ID, NAME) VALUES ('9', 'Added after the backup')");
            click(root, "Menu.RestoreBackup");
            Dialog open = dialog("Restore From");
            SwingUtilities.invokeAndWait(() -> {
                TestApp.find(open, JFileChooser.class, null).setSelectedFile(backup.toFile());
                TestApp.find(open, AbstractButton.class, "Restore").doClick();
            });
            // A completed restore ends by asking for a restart, which the test refuses.
            waitForRestart();

            assertTrue(shown(AppLocal.getIntString("message.restorecompleted")), TestApp.dialogs.toString());
            // The row added after the backup is gone, while the Administrator's location row 0
            // from the backup is back.
            assertEquals(0, count(c, "SELECT COUNT(*) FROM LOCATIONS WHERE ID = '9'"));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM LOCATIONS WHERE ID = '0'"));
        }
    }

    @Test
    void aDamagedBackupIsReportedAsAFailedRestore() throws Exception {
        JRootApp root = start();
        Path damaged = usb().resolve("Damaged.bz2");
        // The bytes begin like bzip2 data but end early, so decompression fails partway through.
        Files.write(damaged, "BZh91AY&SY cut short".getBytes(StandardCharsets.ISO_8859_1));
        TestApp.keepOpen = d -> TestApp.find(d, JFileChooser.class, null) != null;
        click(root, "Menu.RestoreBackup");
        Dialog open = dialog("Restore From");
        SwingUtilities.invokeAndWait(() -> {
            TestApp.find(open, JFileChooser.class, null).setSelectedFile(damaged.toFile());
            TestApp.find(open, AbstractButton.class, "Restore").doClick();
        });
        waitFor("the restore", () -> shown("Restore Failed:") || shown(AppLocal.getIntString("message.restorecompleted")));

        // The failure message carries the value 2 after the colon.
        assertTrue(shown("Restore Failed:2"), TestApp.dialogs.toString());
        // A failed restore must not ask for a restart.
        assertTrue(exits.isEmpty(), "restarted: " + exits);
    }

    @Test
    void aDumpTheSettingsUserMayNotMakeIsReportedAsAFailedBackup() throws Exception {
        JRootApp root = start();
        Path settings = home.resolve("Bravatra.properties");
        // Rewrites the db.user line of the settings file in the home folder; (?m) makes ^ and $
        // match at each line, so only that one line changes.
        Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^db\\.user=.*$", "db.user=nobody"));
        TestApp.keepOpen = d -> TestApp.find(d, JFileChooser.class, null) != null;
        click(root, "Menu.Backup");
        Dialog save = dialog("Save to");
        SwingUtilities.invokeAndWait(() -> TestApp.find(save, AbstractButton.class, "Save").doClick());
        waitFor("the backup", () -> shown("Backup Failed:"));

        // The failure message carries the value 2 after the colon, and no completion message may
        // appear.
        assertTrue(shown("Backup Failed:2"), TestApp.dialogs.toString());
        assertTrue(!shown(AppLocal.getIntString("message.backupcompleted")));
    }

    @Test
    void aFlashDriveThatDoesNotMountGetsNoBackup() throws Exception {
        JRootApp root = start();
        Path settings = home.resolve("Bravatra.properties");
        // Replaces the Command.MountFlash setting with false; the test then expects the Mount
        // Flash message and no save dialog.
        Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^Command\\.MountFlash=.*$", "Command.MountFlash=false"));
        click(root, "Menu.Backup");
        waitFor("the drive question", () -> shown("Mount Flash"));
        // Waits a second and then flushes the event queue, so a save dialog that was going to
        // follow would already be listed before its absence is checked.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(!shown("Save to"), TestApp.dialogs.toString());
    }

    @Test
    void deleteTransactionsEmptiesTheTicketTables() throws Exception {
        JRootApp root = start();
        try (Connection c = connect(root); Statement st = c.createStatement()) {
            // Gives each of the five ticket tables one row to delete.
            addSale(st);
            TestApp.keepOpen = d -> "Confirm Delete Transactions".equals(d.getTitle());
            click(root, "Menu.DeleteTransactions");
            confirmWith("CONFIRM");
            waitForRestart();

            assertTrue(shown(AppLocal.getIntString("message.deletetransactionscompleted")));
            // Each ticket table must be empty afterwards, while PEOPLE keeps its one row.
            for (String table : new String[]{"RECEIPTS", "TICKETS", "TICKETLINES", "PAYMENTS", "TAXLINES"}) {
                assertEquals(0, count(c, "SELECT COUNT(*) FROM " + table), table);
            }
            assertEquals(1, count(c, "SELECT COUNT(*) FROM PEOPLE"));
        }
    }

    /**
     * The statements of SQL.DeleteTransactions are all checked before any runs; the typed word must
     * be CONFIRM.
     */
    @Test
    void deleteTransactionsRefusesOtherStatementsAndAWrongWord() throws Exception {
        JRootApp root = start();
        // The DataLogicSystem bean is used to rewrite the SQL.DeleteTransactions resource between
        // attempts.
        DataLogicSystem dls = (DataLogicSystem) root.getBean("com.peltalia.pos.forms.DataLogicSystem");
        try (Connection c = connect(root); Statement st = c.createStatement()) {
            addSale(st);
            TestApp.keepOpen = d -> "Confirm Delete Transactions".equals(d.getTitle());

            // The DROP statement makes the whole script refused, so the DELETE before it must not
            // run either.
            dls.setResource("SQL.DeleteTransactions", 0, "DELETE FROM TICKETLINES;\nDROP TABLE TICKETS;".getBytes(StandardCharsets.UTF_8));
            click(root, "Menu.DeleteTransactions");
            confirmWith("CONFIRM");
            waitFor("the refusal", () -> shown("allows only DELETE FROM and UPDATE statements"));

            // A script of only a comment and an empty statement counts as having nothing to run.
            dls.setResource("SQL.DeleteTransactions", 0, "-- only comments\n;\n".getBytes(StandardCharsets.UTF_8));
            click(root, "Menu.DeleteTransactions");
            confirmWith("CONFIRM");
            waitFor("the refusal", () -> shown("has no executable statements"));

            // A valid script, but the typed word is not CONFIRM.
            dls.setResource("SQL.DeleteTransactions", 0, "DELETE FROM TICKETLINES;".getBytes(StandardCharsets.UTF_8));
            click(root, "Menu.DeleteTransactions");
            confirmWith("confirmed");
            waitFor("the refusal", () -> shown("Incorrect confirmation text. Deletion aborted."));

            // None of the three attempts deleted anything: the single rows added by addSale are
            // still there.
            assertEquals(1, count(c, "SELECT COUNT(*) FROM TICKETLINES"));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM TICKETS"));
        }
    }

    @Test
    void resetToOriginalEmptiesTheDatabase() throws Exception {
        JRootApp root = start();
        // This entry is answered through no dialog here, and ends with the same refused restart.
        click(root, "Menu.ResetToOriginal");
        waitForRestart();

        assertTrue(shown(AppLocal.getIntString("message.resettooriginalcompleted")));
        try (Connection c = connect(root)) {
            // Counts the tables left in the connection's current schema, which must be zero.
            assertEquals(0, count(c, "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"));
        }
    }

    /** The window Menu.SQL opens in a JVM of its own, here in this one on the same settings file. */
    @Test
    void sqlWindowRunsAQuery() throws Exception {
        start();
        // With no arguments AppConfig is loaded without a path given.
        AppConfig config = new AppConfig(new String[0]);
        config.load();
        JFrmSQL frame = new JFrmSQL(config);
        SwingUtilities.invokeAndWait(() -> {
            TestApp.find(frame, JTextArea.class, "sql").setText("SELECT NAME FROM PEOPLE");
            TestApp.find(frame, AbstractButton.class, "Execute").doClick();
        });
        JTable table = TestApp.find(frame, JTable.class, null);
        // PEOPLE holds only the Administrator, so the status reports one row.
        assertEquals("1 rows", TestApp.find(frame, JLabel.class, "status").getText());
        assertEquals("NAME", table.getColumnName(0));
        assertEquals("Administrator", table.getValueAt(0, 0));
        frame.dispose();
    }

    @Test
    void updateInstallsTheServersNewerVersion() throws Exception {
        // Builds an update archive in memory with one entry, lib/notes.txt, holding the new
        // version text, so the install can be checked by reading that file.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("lib/notes.txt"));
            out.write("v4.0u1".getBytes(StandardCharsets.UTF_8));
        }
        VendorServerStandIn vendor = new VendorServerStandIn(80, "v4.0u1", zip.toByteArray());
        // Keeps the default SSL factory and swaps in the server's, so HTTPS calls reach the local
        // server on 443; the finally block puts it back along with user.dir.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(vendor.serveHttps(443).getSocketFactory());
        String oldDir = System.getProperty("user.dir");
        Path programDir = Files.createTempDirectory("program");
        // Points user.dir at a temporary folder, so the update unpacks there.
        System.setProperty("user.dir", programDir.toString());
        try {
            JRootApp root = start();
            TestApp.keepOpen = d -> "Salecualtor Update".equals(d.getTitle());
            click(root, "Menu.UpdateSoftware");
            Dialog info = dialog("Salecualtor Update");
            SwingUtilities.invokeAndWait(() -> TestApp.find(info, AbstractButton.class, "Update").doClick());
            // Polls until the archive's entry has been written into the program folder.
            waitFor("the update", () -> Files.exists(programDir.resolve("lib/notes.txt")));

            assertEquals("v4.0u1", Files.readString(programDir.resolve("lib/notes.txt")));
            // All three update files must have been requested, in any order.
            assertTrue(vendor.requests().containsAll(java.util.List.of("/update/version.txt", "/update/history.html", "/update/update.zip")));
            // Disposes every frame with that title so none outlives the test.
            for (Window w : Window.getWindows()) {
                if (w instanceof Frame && "Bravatra Update".equals(((Frame) w).getTitle())) {
                    w.dispose();
                }
            }
            SwingUtilities.invokeAndWait(() -> TestApp.find(info, AbstractButton.class, "Cancel").doClick());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            System.setProperty("user.dir", oldDir);
            vendor.stop();
        }
    }

    /** The restart that ends the job: System.exit(0) asked for, refused here and reported. */
    private static void waitForRestart() throws InterruptedException {
        // Both must hold: an exit with code 0 was asked for, and the failure-to-restart message
        // was shown.
        waitFor("the restart", () -> exits.contains(0) && shown("Bravatra failed to restart"));
    }

    /**
     * Adds one sale linked by receipt 'r1', with one row in each of the five tables the deletion
     * empties.
     */
    private static void addSale(Statement st) throws Exception {
        st.executeUpdate("INSERT INTO RECEIPTS (ID, MONEY, DATENEW) VALUES ('r1', 'cash1', NOW())");
        st.executeUpdate("INSERT INTO TICKETS (ID, TICKETTYPE, TICKETID, PERSON) VALUES ('r1', 0, 1, '0')");
        st.executeUpdate("INSERT INTO TICKETLINES (TICKET, LINE, UNITS, PRICE, TAXID) VALUES ('r1', 0, 1, 2.5, '000')");
        st.executeUpdate("INSERT INTO PAYMENTS (ID, RECEIPT, PAYMENT, TOTAL) VALUES ('p1', 'r1', 'cash', 2.5)");
        st.executeUpdate("INSERT INTO TAXLINES (ID, RECEIPT, TAXID) VALUES ('t1', 'r1', '000')");
    }

    /** Types the word into the confirmation dialog and presses OK (the OK/Cancel question before it is answered OK). */
    private static void confirmWith(String word) throws Exception {
        // The text is set before OK, so the code that reads the field sees the word.
        Dialog d = dialog("Confirm Delete Transactions");
        SwingUtilities.invokeAndWait(() -> {
            TestApp.find(d, JTextField.class, null).setText(word);
            TestApp.find(d, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION);
        });
    }

    private static JButton iconButton(Dialog dlg, String icon) {
        // Searches the whole dialog, nested containers included.
        return findIconButton(dlg, icon);
    }

    /**
     * Depth-first search: a button matches when its icon is an ImageIcon whose description ends
     * with the name; String.valueOf turns a null description into "null", so it never throws, and
     * null is returned when nothing matches.
     */
    private static JButton findIconButton(java.awt.Container c, String icon) {
        for (java.awt.Component x : c.getComponents()) {
            if (x instanceof JButton && ((JButton) x).getIcon() instanceof ImageIcon
                    && String.valueOf(((ImageIcon) ((JButton) x).getIcon()).getDescription()).endsWith(icon)) {
                return (JButton) x;
            }
            if (x instanceof java.awt.Container) {
                JButton b = findIconButton((java.awt.Container) x, icon);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}

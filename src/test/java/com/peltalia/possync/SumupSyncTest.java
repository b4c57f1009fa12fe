package com.peltalia.possync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.testsupport.TestApp;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.SumupSyncStandIn;

/** The Data Sync entry of the System menu: sign in, extract, upload by FTP, load. */
class SumupSyncTest {

    @Test
    void syncUploadsTheExtractedReceiptsAndLoadsThem() throws Exception {
        // The third argument names each extract and its SQL as name#query pairs separated by ';';
        // each loaded row is then expected as its quoted columns joined by tabs.
        SumupSyncStandIn service = new SumupSyncStandIn(443, 21,
                "receipts#SELECT ID, MONEY FROM RECEIPTS ORDER BY ID;people#SELECT NAME FROM PEOPLE");
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("sync-home").toString());
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(service.clientContext().getSocketFactory());
        try {
            JRootApp root = TestApp.start();
            // Two receipts are inserted straight over JDBC, so the receipts extract has known
            // rows; the assertions show the fresh database's PEOPLE table holds only
            // Administrator.
            try (Connection c = DriverManager.getConnection(root.getProperties().getProperty("db.URL"), "root", "");
                 Statement st = c.createStatement()) {
                st.executeUpdate("INSERT INTO RECEIPTS (ID, MONEY, DATENEW) VALUES ('r1', 'cash-a', NOW()), ('r2', 'cash-a', NOW())");
            }
            String out = sync(root);

            assertTrue(out.contains("Signed in as BRAVATRA."), out);
            assertTrue(out.endsWith("Finished."), out);
            assertEquals(List.of("\"r1\"\t\"cash-a\"", "\"r2\"\t\"cash-a\""), service.loaded("receipts"));
            assertEquals(List.of("\"Administrator\""), service.loaded("people"));
            assertEquals(List.of("etl-1"), service.finished());
            // Extract files in the temp directory must be removed after the run;
            // try-with-resources closes the directory listing.
            try (var tmp = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
                assertTrue(tmp.noneMatch(f -> f.getFileName().toString().matches("data\\d+_.*\\.data")), "data files left behind");
            }

            // A refused FTP login, then a load the service fails, end the sync as failed.
            service.refuseLogins(true);
            out = sync(root);
            assertTrue(out.contains("Login refused.") && out.endsWith("Syncing failed."), out);
            // Logins are allowed again, so the third run gets past FTP and fails at the load step
            // instead.
            service.refuseLogins(false);
            service.failLoads(true);
            out = sync(root);
            assertTrue(out.contains("Data load error.") && out.endsWith("Syncing failed."), out);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            System.setProperty("user.home", oldHome);
            service.stop();
        }
    }

    /** Runs Data Sync from the System menu and gives what its dialog shows once it ends. */
    private static String sync(JRootApp root) throws Exception {
        // The closer thread disposes of modal dialogs, so this one is kept open while the test
        // drives it; the finally block restores the default so later dialogs close again.
        TestApp.keepOpen = d -> "Tillmate SumUp Services".equals(d.getTitle());
        try {
            AbstractButton entry = TestApp.find(root, AbstractButton.class, AppLocal.getIntString("Menu.SumupSync"));
            // invokeLater, because a modal dialog blocks the event-thread call that opened it, and
            // invokeAndWait would then never return.
            SwingUtilities.invokeLater(entry::doClick);
            Dialog dialog = dialog("Tillmate SumUp Services");
            SwingUtilities.invokeAndWait(() -> TestApp.find(dialog, AbstractButton.class, "Sync").doClick());
            JTextArea out = TestApp.find(dialog, JTextArea.class, null);
            // "failed" matches the "Syncing failed." ending of both failing runs.
            waitFor(() -> out.getText().contains("Finished.") || out.getText().contains("failed"));
            SwingUtilities.invokeAndWait(() -> TestApp.find(dialog, AbstractButton.class, "Close").doClick());
            return out.getText();
        } finally {
            TestApp.keepOpen = d -> false;
        }
    }

    private static Dialog dialog(String title) throws InterruptedException {
        // A one-element array lets the lambda hand the found dialog out; if several showing
        // dialogs match, the last one scanned is kept.
        Dialog[] found = new Dialog[1];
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
        // Allows 30 seconds, longer than the timeout in the messaging tests; on timeout the
        // message lists the dialog texts recorded so far.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out: " + TestApp.dialogs);
        }
    }
}

/*
 * Helper methods the maintenance tests call in order. setUp points user.home at a temporary folder
 * and installs the exit-trapping security manager, start writes the settings file there and
 * launches the app, and click opens a Maintenance entry. The wait helpers poll for dialogs or
 * conditions for up to 30 seconds, and tearDown undoes setUp. The static fields carry the state
 * from setUp to tearDown, so these calls serve one test at a time.
 */
package com.peltalia.pos.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * What the maintenance tests share: a home folder holding the settings file the maintenance
 * actions read (~/Bravatra.properties) and the USB stick folder, a stand-in USB device node for
 * FlashDrive's device search, and System.exit trapped so that the restart the actions end with
 * does not stop the test JVM (the exits asked for are kept).
 */
final class MaintenanceTestSupport {

    /**
     * Filled from whichever thread calls System.exit, hence the synchronized wrapper; tests read
     * it to see which exit statuses were asked for.
     */
    static final List<Integer> exits = Collections.synchronizedList(new ArrayList<>());
    private static final Path DEVICE = Path.of("/dev/sdz1");
    private static Path home;
    private static String oldHome;
    /**
     * Set only when setUp created the device node itself, so tearDown deletes only a node it made.
     */
    private static boolean madeDevice;

    private MaintenanceTestSupport() {
    }

    static Path setUp() throws Exception {
        oldHome = System.getProperty("user.home");
        home = Files.createTempDirectory("maint-home");
        System.setProperty("user.home", home.toString());
        Files.createDirectories(usb());
        if (!Files.exists(DEVICE)) {
            Files.createFile(DEVICE);
            madeDevice = true;
        }
        // The empty checkPermission overrides grant every permission, so installing this manager
        // changes nothing but exit. checkExit records the status and throws, which aborts
        // System.exit in the calling thread while the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        return home;
    }

    static void tearDown() throws Exception {
        System.setSecurityManager(null);
        if (madeDevice) {
            Files.deleteIfExists(DEVICE);
        }
        System.setProperty("user.home", oldHome);
        // Resets the filter that keeps chosen dialogs showing, so a later test starts with none
        // kept open.
        TestApp.keepOpen = d -> false;
    }

    static Path usb() {
        return home.resolve("usb");
    }

    /** The program on a fresh database whose settings are ~/Bravatra.properties. */
    static JRootApp start() throws Exception {
        File settings = TestDatabase.createSettingsFile();
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(settings.toPath())) {
            p.load(in);
        }
        // The folder path gets a trailing slash, e.g. <home>/usb becomes <home>/usb/.
        p.setProperty("Usb.Location", usb() + "/");
        p.setProperty("Command.MountFlash", "true");
        // The settings are written to <home>/Bravatra.properties and the app is loaded from that
        // same file, so the program and the maintenance actions read identical settings.
        File file = home.resolve("Bravatra.properties").toFile();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            p.store(out, null);
        }
        AppConfig config = new AppConfig(file);
        config.load();
        return TestApp.start(config);
    }

    /** Opens the Maintenance submenu and clicks its entry; the click runs later on the EDT. */
    static void click(JRootApp root, String key) throws Exception {
        // invokeAndWait ensures the submenu's buttons exist before the search. The click itself
        // uses invokeLater because a modal dialog opened by the action would keep invokeAndWait
        // from returning.
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("Menu.Maintenance"));
        AbstractButton button = TestApp.find(root, AbstractButton.class, AppLocal.getIntString(key));
        assertTrue(button != null, key + " not in the Maintenance menu");
        SwingUtilities.invokeLater(button::doClick);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 100 ms sleep, so a condition that is already true
        // returns at once; after 30 s the assertion fails and names what was awaited.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }

    /** The showing dialog with this title, waiting for it (it must be let open by TestApp.keepOpen). */
    static Dialog dialog(String title) throws InterruptedException {
        // A one-element array serves as a holder, since the lambda may only capture effectively
        // final locals; the first matching window in Window.getWindows order is returned.
        Dialog[] found = new Dialog[1];
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    found[0] = (Dialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static boolean shown(String text) {
        // Locks TestApp.dialogs while streaming it, so code that adds to the list under the same
        // lock cannot change it mid-scan.
        synchronized (TestApp.dialogs) {
            return TestApp.dialogs.stream().anyMatch(d -> d.contains(text));
        }
    }

    static Connection connect(JRootApp root) throws SQLException {
        return DriverManager.getConnection(root.getProperties().getProperty("db.URL"), "root", "");
    }

    /**
     * Reads column 1 of the first row; a query with no row makes getInt throw SQLException,
     * because rs.next() left the cursor past the end.
     */
    static int count(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}

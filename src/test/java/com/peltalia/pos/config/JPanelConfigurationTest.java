/*
 * Two tests drive business setup through real Swing dialogs over a fresh test database: the setup
 * shown at first start, and the settings screen opened from the menu. Each test checks the stored
 * result by reading the Business.Profile row straight from the RESOURCES table over JDBC. At first
 * start the setup dialog blocks the start call, so a background thread finds the dialog and
 * presses its buttons. The settings test saves a new name, then tries a factory reset twice with
 * different typed words. Both tests change the static hooks of TestApp, which the after-each
 * method puts back.
 */
package com.peltalia.pos.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.panels.Screens;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The business setup of the first start and the settings screen of the menu. */
class JPanelConfigurationTest {

    /**
     * Puts TestApp's static hooks back to closing every dialog and answering YES, so no later test
     * inherits the setup dialog being kept open.
     */
    @AfterEach
    void closeAll() {
        TestApp.keepOpen = d -> false;
        TestApp.answer = JOptionPane.YES_OPTION;
    }

    /**
     * Opens a new connection on the config's db.URL as root with an empty password and reads the
     * profile as text; returns "" when the row is missing, so the callers' contains checks fail
     * instead of throwing.
     */
    private static String profile(AppConfig config) throws Exception {
        try (Connection c = DriverManager.getConnection(config.getProperty("db.URL"), "root", "");
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT CAST(CONTENT AS CHAR) FROM RESOURCES WHERE NAME = 'Business.Profile'")) {
            return rs.next() ? rs.getString(1) : "";
        }
    }

    /**
     * Reaches the private businessNameField by reflection; getDeclaredField looks only at the
     * panel's own runtime class, so the field must be declared there and not in a superclass.
     */
    private static void setName(Object panel, String name) throws Exception {
        Field f = panel.getClass().getDeclaredField("businessNameField");
        f.setAccessible(true);
        ((JTextField) f.get(panel)).setText(name);
    }

    @Test
    void firstStartAsksTheBusinessNameOnceAndStoresTheProfile() throws Exception {
        AppConfig config = TestDatabase.createConfig();
        TestApp.dialogs.clear();
        // Only the setup dialog stays open, for the filler thread to work on.
        TestApp.keepOpen = d -> d instanceof BusinessSetupDialog;
        // TestApp.start does not return while the modal setup dialog is up, so the dialog has to
        // be filled from another thread.
        Thread filler = new Thread(() -> {
            Window dialog = null;
            // Polls every 50 ms over all windows until a setup dialog is showing; there is no time
            // limit, so the test hangs if the dialog never appears.
            while (dialog == null) {
                java.util.concurrent.locks.LockSupport.parkNanos(50_000_000);
                for (Window w : Window.getWindows()) {
                    // A window that does not match keeps the earlier match rather than clearing
                    // it.
                    dialog = w instanceof BusinessSetupDialog && w.isShowing() ? w : dialog;
                }
            }
            Window shown = dialog;
            // Runs on the event thread: the first Save with an empty name must bring up the
            // required-name message, then the name is typed and the second Save stores it.
            SwingUtilities.invokeLater(() -> {
                AbstractButton save = TestApp.find(shown, AbstractButton.class, "Save Setup");
                save.doClick();
                try {
                    setName(shown, "Dune Cafe");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                save.doClick();
            });
        });
        // A daemon thread cannot keep the JVM alive if it is still polling.
        filler.setDaemon(true);
        filler.start();
        TestApp.start(config).releaseResources();

        // This message comes from the first Save, made while the name was empty.
        assertTrue(Screens.dialogs().contains("Enter the business name to continue."), Screens.dialogs());
        String stored = profile(config);
        // The profile is stored as key=value text, so both the name and the completion flag appear
        // as lines in it.
        assertTrue(stored.contains("business.name=Dune Cafe") && stored.contains("business.setup.completed=true"), stored);

        // A second start on the same config must not show the setup again once the profile says
        // setup is completed.
        TestApp.dialogs.clear();
        TestApp.start(config);
        assertFalse(Screens.dialogs().contains("Setup Bravatra"), Screens.dialogs());
    }

    @Test
    void settingsScreenSavesTheBusinessAndTheFactoryResetNeedsTheTypedWord() throws Exception {
        AppConfig config = TestDatabase.createConfig();
        JRootApp root = TestApp.start(config);
        // Opens the configuration task by its class name, then fetches that same bean so its
        // components can be searched.
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.peltalia.pos.config.JPanelConfiguration"));
        JPanelConfiguration screen = (JPanelConfiguration) root.getBean("com.peltalia.pos.config.JPanelConfiguration");
        TestApp.dialogs.clear();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A null text makes find return the first JPanelConfigBusiness inside the screen.
                setName(TestApp.find(screen, JPanelConfigBusiness.class, null), "Oasis Grill");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            TestApp.find(screen, AbstractButton.class, AppLocal.getIntString("Button.Save")).doClick();
        });
        // A successful save tells the user that the changes need a restart.
        assertTrue(Screens.dialogs().contains(AppLocal.getIntString("message.restartchanges")), Screens.dialogs());
        assertTrue(profile(config).contains("business.name=Oasis Grill"), profile(config));

        // The settings file shows whether the reset ran: it stays after a wrong word and is gone
        // after the right one.
        File file = config.getConfigFile();
        // RESET is tried first as the wrong word, then CONFIRM.
        for (String word : new String[] {"RESET", "CONFIRM"}) {
            // Registers the answer before the click, because the confirmation dialog is modal and
            // the click does not return until it closes.
            Screens.answer((Dialog d) -> "Confirm Reset".equals(d.getTitle()), d -> {
                TestApp.find(d, JTextField.class, null).setText(word);
                TestApp.find(d, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION);
                d.dispose();
            });
            SwingUtilities.invokeAndWait(() -> TestApp.find(screen, AbstractButton.class, AppLocal.getIntString("Button.Factory")).doClick());
            // The check passes when exists differs from the word being CONFIRM: for RESET the file
            // must still exist (true != false), and for CONFIRM it must be gone (false != true).
            assertTrue(file.exists() != "CONFIRM".equals(word), word);
        }
        // The dialog list was not cleared between the two attempts, so it holds the message from
        // each of them.
        assertTrue(Screens.dialogs().contains("Incorrect confirmation text. Reset aborted."), Screens.dialogs());
        assertTrue(Screens.dialogs().contains("Factory reset completed successfully!"), Screens.dialogs());
    }
}

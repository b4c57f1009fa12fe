/*
 * Loads a settings file, opens the settings frame on the Swing thread, types a database password
 * and clicks Save. It then reloads the file from disk and checks that db.password was written with
 * the crypt: prefix. It also checks that the value decrypts to the typed text with a key made of
 * "cypherkey" plus db.user.
 */
package com.peltalia.pos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.util.AltEncrypter;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;
import java.io.File;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class JFrmConfigTest {

    @Test
    void settingsToolSavesTheFileWithTheDatabasePasswordEncrypted() throws Exception {
        File file = TestDatabase.createSettingsFile();
        AppConfig config = new AppConfig(file);
        config.load();
        TestApp.closeDialogs();
        JFrmConfig[] frame = new JFrmConfig[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new JFrmConfig(config));

        JPasswordField password = TestApp.find(frame[0].getContentPane(), JPasswordField.class, null);
        SwingUtilities.invokeAndWait(() -> {
            password.setText("s3cret");
            TestApp.find(frame[0].getContentPane(), JButton.class, AppLocal.getIntString("Button.Save")).doClick();
        });

        // A fresh AppConfig reads what was written to disk, not the in-memory copy.
        AppConfig saved = new AppConfig(file);
        saved.load();
        String stored = saved.getProperty("db.password");
        assertTrue(stored.startsWith("crypt:"), stored);
        // substring(6) removes the six characters of crypt:.
        assertEquals("s3cret", new AltEncrypter("cypherkey" + saved.getProperty("db.user")).decrypt(stored.substring(6)));
    }
}

/*
 * Points the receipt printer at a file, opens the configuration task and sets the business name
 * field by reflection. It clicks Test Print Header and polls TestApp's dialog list for up to 20 s.
 * It then checks the confirmation message and that the printed bytes hold the name and the test
 * line.
 */
package com.peltalia.pos.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The business tab of the settings screen prints a test receipt header on the receipt printer. */
class JPanelConfigBusinessTest {

    @Test
    void testPrintSendsTheTypedHeaderToTheReceiptPrinter(@TempDir Path dir) throws Exception {
        Path printer = dir.resolve("printer.bin");
        AppConfig config = TestDatabase.createConfig();
        // The epson printer writes to this file, so the test can read what was printed.
        config.setProperty("machine.printer", "epson:file," + printer);
        JRootApp root = TestApp.start(config);
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.peltalia.pos.config.JPanelConfiguration"));
        JPanelConfigBusiness panel = TestApp.find(root, JPanelConfigBusiness.class, null);
        Field name = JPanelConfigBusiness.class.getDeclaredField("businessNameField");
        name.setAccessible(true);
        // Cleared so that the first recorded dialog is the one this click produces.
        TestApp.dialogs.clear();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) name.get(panel)).setText("Dune Cafe");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // invokeLater, not invokeAndWait, so the test thread is not held while the click runs and
        // stays free to poll for the message.
        SwingUtilities.invokeLater(() -> TestApp.find(panel, AbstractButton.class, "Test Print Header").doClick());
        for (long end = System.currentTimeMillis() + 20000; TestApp.dialogs.isEmpty(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "no message");
        }

        assertTrue(TestApp.dialogs.get(0).contains("Test receipt sent to the configured receipt printer."), TestApp.dialogs.toString());
        // ISO-8859-1 maps every byte to one character, so printer control bytes cannot break the
        // decoding.
        String printed = new String(Files.readAllBytes(printer), StandardCharsets.ISO_8859_1);
        assertTrue(printed.contains("Dune Cafe") && printed.contains("Bravatra receipt setup test"), printed);
    }
}

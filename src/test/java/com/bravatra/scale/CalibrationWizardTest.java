/*
 * Drives the scale calibration wizard on the Swing thread, with the scale reading whatever number
 * the file named by loadcell.file holds. The file holds 8000 while the empty platform is read and
 * 58000 while the sample is read. The test then checks the three Scale.* settings and the weight
 * the wizard shows. Each Next click moves one page, and the order of clicks, file writes and
 * pauses follows the wizard's steps.
 */
package com.bravatra.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravatra.scale.standin.LoadCellStandIn;
import com.bravatra.wizard.JWizardComponents;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calibration wizard (which nothing in the program opens) on the load-cell stand-in: readings
 * with the platform empty and with a 500 g sample become the Scale.* settings.
 */
class CalibrationWizardTest {

    @TempDir
    Path dir;

    @Test
    void storesTheCalibrationFromTwoReadings() throws Exception {
        Path cell = dir.resolve("loadcell.txt");
        // Set before TestApp.start, so the scale class named in machine.scale finds this file once
        // the app creates it.
        System.setProperty("loadcell.file", cell.toString());
        Files.writeString(cell, "8000");
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("machine.scale", LoadCellStandIn.class.getName());
        JRootApp root = TestApp.start(config);
        // One-element array so the lambda run on the Swing thread can hand the wizard back to the
        // test thread.
        CalibrationWizard[] wizard = new CalibrationWizard[1];
        SwingUtilities.invokeAndWait(() -> {
            wizard[0] = new CalibrationWizard(root, config);
            wizard[0].showDialog();
        });
        JWizardComponents c = wizard[0].getWizardComponents();
        SwingUtilities.invokeAndWait(() -> c.getNextButton().doClick());
        // Pause after a page change so the wizard has time to take its reading from the file.
        Thread.sleep(400);
        SwingUtilities.invokeAndWait(() -> c.getNextButton().doClick());
        Files.writeString(cell, "58000");
        Thread.sleep(400);
        SwingUtilities.invokeAndWait(() -> {
            c.getNextButton().doClick();
            JTextField weight = find(c.getCurrentPanel(), JTextField.class);
            weight.setText("0");
            // A zero weight is refused with an error dialog, the last one TestApp has recorded.
            assertTrue(TestApp.dialogs.get(TestApp.dialogs.size() - 1).contains("Error: Please enter the sample weight"));
            find(c.getCurrentPanel(), JRadioButton.class).setSelected(true); // gram
            weight.setText("half a kilo");
            // Text that is not a number keeps Next disabled, and 500 enables it again.
            assertFalse(c.getNextButton().isEnabled());
            weight.setText("500");
            assertTrue(c.getNextButton().isEnabled());
            c.getNextButton().doClick();
        });
        assertEquals("8000", config.getProperty("Scale.emptyValue"));
        assertEquals("58000", config.getProperty("Scale.calibrationValue"));
        // 500 typed with grams selected is stored as 0.5, so the setting is in kilograms.
        assertEquals("0.5", config.getProperty("Scale.calibrationWeight"));
        Thread.sleep(400);
        SwingUtilities.invokeAndWait(() -> {
            // The file still reads 58000, the calibration reading itself, so the shown weight is
            // the full sample, 0.500.
            assertEquals("0.500", c.getPanelWeightLabel().getText());
            c.getFinishButton().doClick();
        });
    }

    /**
     * Looks only at direct children and returns the first of the type; a miss fails the test with
     * the type's name.
     */
    private static <T> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }
}

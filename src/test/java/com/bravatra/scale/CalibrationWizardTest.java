package com.bravatra.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravatra.scale.standin.LoadCellStandIn;
import com.bravatra.wizard.JWizardComponents;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.util.StringUtils;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calibration wizard on the load-cell stand-in: readings with the platform empty and with a
 * 500 g sample become the Scale.* settings.
 */
class CalibrationWizardTest {

    @TempDir
    Path dir;

    @Test
    void storesTheCalibrationFromTwoReadings() throws Exception {
        Path cell = dir.resolve("loadcell.txt");
        System.setProperty("loadcell.file", cell.toString());
        Files.writeString(cell, "8000");
        AppConfig config = new AppConfig(dir.resolve("pos.properties").toFile());
        config.setProperty("machine.scale", LoadCellStandIn.class.getName());
        StringUtils.config = config;
        AppView app = (AppView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppView.class},
                (p, m, a) -> null);
        CalibrationWizard[] wizard = new CalibrationWizard[1];
        SwingUtilities.invokeAndWait(() -> {
            wizard[0] = new CalibrationWizard(app, config);
            wizard[0].showDialog();
        });
        JWizardComponents c = wizard[0].getWizardComponents();
        SwingUtilities.invokeAndWait(() -> c.getNextButton().doClick());
        Thread.sleep(400);
        SwingUtilities.invokeAndWait(() -> c.getNextButton().doClick());
        Files.writeString(cell, "58000");
        Thread.sleep(400);
        SwingUtilities.invokeAndWait(() -> {
            c.getNextButton().doClick();
            find(c.getCurrentPanel(), JTextField.class).setText("500");
            find(c.getCurrentPanel(), JRadioButton.class).setSelected(true);
            c.getNextButton().doClick();
        });
        assertEquals("8000", config.getProperty("Scale.emptyValue"));
        assertEquals("58000", config.getProperty("Scale.calibrationValue"));
        assertEquals("0.5", config.getProperty("Scale.calibrationWeight"));
        Thread.sleep(400);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("0.500", c.getPanelWeightLabel().getText());
            c.getFinishButton().doClick();
        });
    }

    private static <T> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }
}

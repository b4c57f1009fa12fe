package com.peltalia.pos.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravatra.scale.HX711;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.sales.JPanelTicket;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scale of machine.scale: a serial scale played by stubs/scale/serial-scale.sh (socat), which
 * sends the text of a file as a frame five times a second.
 */
class DeviceScaleTest {

    @TempDir
    Path dir;

    private Process scale;

    /** Starts the serial scale stand-in sending the given frame text; returns the machine.scale value. */
    private String serialScale(String frame) throws Exception {
        Path tty = dir.resolve("tty");
        Files.writeString(dir.resolve("weight"), frame);
        scale = new ProcessBuilder("stubs/scale/serial-scale.sh", tty.toString(), dir.resolve("weight").toString()).start();
        for (int i = 0; i < 50 && !Files.exists(tty); i++) {
            Thread.sleep(100);
        }
        return "serial:" + tty + ",9600";
    }

    /** The next frames the stand-in sends hold this text. */
    private void send(String frame) throws Exception {
        Files.writeString(dir.resolve("weight"), frame);
        Thread.sleep(600);
    }

    @AfterEach
    void stopScale() {
        if (scale != null) {
            scale.descendants().forEach(ProcessHandle::destroy);
            scale.destroy();
        }
    }

    private DeviceScale device(String type) {
        AppConfig config = new AppConfig(dir.resolve("pos.properties").toFile());
        config.setProperty("machine.scale", type);
        return new DeviceScale(null, config);
    }

    @Test
    void theScaleButtonOfTheSalesScreenSellsAndReweighs() throws Exception {
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("machine.scale", serialScale("1.250"));
        JRootApp root = TestApp.start(config);
        String task = "com.peltalia.pos.sales.JPanelTicketSales";
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(task));
        JPanelTicket panel = (JPanelTicket) root.getBean(task);
        AbstractButton scaleButton = TestApp.find(panel, AbstractButton.class, AppLocal.getIntString("button.scale"));
        assertTrue(scaleButton.isVisible());

        // the first frames reach the program's listener
        for (int i = 0; i < 50 && root.getDeviceScale().readWeight() != 1.25; i++) {
            Thread.sleep(100);
        }
        // a typed price, then the scale key: a line of the weight at that price
        Field keyField = JPanelTicket.class.getDeclaredField("m_jKeyFactory");
        keyField.setAccessible(true);
        JTextField keys = (JTextField) keyField.get(panel);
        SwingUtilities.invokeAndWait(() -> {
            for (KeyListener l : keys.getKeyListeners()) {
                l.keyTyped(new KeyEvent(keys, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '4'));
            }
            scaleButton.doClick();
        });
        TicketLineInfo line = panel.getActiveTicket().getLine(0);
        assertEquals(1.25, line.getMultiply(), 1e-9);
        assertEquals(4.0, line.getPrice(), 1e-9);

        // nothing typed: the selected line is weighed again
        send("0.480");
        SwingUtilities.invokeAndWait(scaleButton::doClick);
        assertEquals(1, panel.getActiveTicket().getLinesCount());
        assertEquals(0.48, panel.getActiveTicket().getLine(0).getMultiply(), 1e-9);
    }

    @Test
    void readsTheNumberOfEachFrameWhateverSurroundsIt() throws Exception {
        DeviceScale device = device(serialScale("ST,GS,+001.250kg"));
        assertTrue(device.isContinuous());
        assertEquals(1.25, device.readWeight(), 1e-9);
        send("2.5\u0004kg");   // byte 4 ends the number as CR does
        assertEquals(2.5, device.readWeight(), 1e-9);
        send("12");
        assertEquals(12.0, device.readWeight(), 1e-9);
        send("-0.480");        // below zero is no weight to sell
        assertThrows(ScaleException.class, device::readWeight);
    }

    @Test
    void noScaleOrAPortThatCannotBeOpenedGivesNoWeight() {
        assertFalse(device("Not defined").existsScale());
        assertThrows(ScaleException.class, device("Not defined")::readWeight);
        DeviceScale missing = device("serial:" + dir.resolve("no-such-tty") + ",9600");
        assertTrue(missing.existsScale());
        assertThrows(ScaleException.class, missing::readWeight);
    }

    @Test
    void aPortThatCannotBeOpenedNeverGivesTheLastWeightOfAnotherScale() throws Exception {
        assertEquals(1.25, device(serialScale("1.250")).readWeight(), 1e-9);
        Path notATty = Files.writeString(dir.resolve("not-a-tty"), "");
        DeviceScale broken = device("serial:" + notATty + ",9600");
        assertThrows(ScaleException.class, broken::readWeight);
        assertThrows(ScaleException.class, broken::readWeight);
    }

    @Test
    void aLoadCellWhoseConverterNeverGetsReadyGivesNoWeight() {
        // a disconnected HX711: its data pin stays high
        InvocationHandler pins = (p, m, a) -> m.getReturnType() == boolean.class ? m.getName().equals("isHigh") : null;
        HX711 hx = new HX711((GpioPinDigitalInput) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GpioPinDigitalInput.class}, pins),
                (GpioPinDigitalOutput) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GpioPinDigitalOutput.class}, pins), 128);
        hx.emptyValue = 8000L;
        hx.calibrationValue = 108000L;
        hx.calibrationWeight = 1.0;
        assertThrows(RuntimeException.class, hx::read);
    }
}

package com.peltalia.pos.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The serial scale of machine.scale, fed by the serial-scale stand-in (socat).
 */
class DeviceScaleTest {

    @TempDir
    Path dir;

    @Test
    void readsTheWeightTheScaleSends() throws Exception {
        Path tty = dir.resolve("tty");
        Path weight = dir.resolve("weight");
        Files.writeString(weight, "1.250");
        Process scale = new ProcessBuilder("stubs/scale/serial-scale.sh", tty.toString(), weight.toString()).start();
        try {
            for (int i = 0; i < 50 && !Files.exists(tty); i++) {
                Thread.sleep(100);
            }
            AppConfig config = new AppConfig(dir.resolve("pos.properties").toFile());
            config.setProperty("machine.scale", "serial:" + tty + ",9600");
            DeviceScale device = new DeviceScale(null, config);
            assertTrue(device.isContinuous());
            assertEquals(1.25, device.readWeight(), 1e-9);
            device.stopListening();
            Files.writeString(weight, "0.480");
            Thread.sleep(300);
            assertEquals(0.48, device.readWeight(), 1e-9);
        } finally {
            scale.descendants().forEach(ProcessHandle::destroy);
            scale.destroy();
        }
    }
}

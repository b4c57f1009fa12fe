package com.codeminders.hidapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A call on the AD102 caller-ID box stand-in (stubs/hidapi, built here with gcc): when the line
 * rings the second time, the caller id the box sent between the rings is there, as the delivery
 * screen reads it.
 */
class AD102CallerIdTest {

    @TempDir
    Path dir;

    @Test
    void readsTheNumberOfARingingLine() throws Exception {
        String lib = dir.resolve("libhidapi-standin.so").toString();
        String jni = System.getProperty("java.home") + "/include";
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jni, "-I" + jni + "/linux", "-o", lib,
                "stubs/hidapi/hidapi-standin.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());
        System.load(lib);
        System.setProperty("hidapi.standin.call", "5551234567");
        HIDDeviceInfo box = HIDManager.getInstance().listDevices()[0];
        assertEquals(CallerIdConfig.parseUsbId("0x04E8"), box.getVendor_id());
        AD102 line = new AD102(box.getPath(), 0);
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        line.addObserver((o, arg) -> {
            LineMessage m = (LineMessage) arg;
            if (m.iStatus == 1 && m.iValue == 4) {
                calls.add(line.getChannel().CallerId);
            }
        });
        assertEquals("", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("5551234567", calls.poll(5, TimeUnit.SECONDS));
        line.stop();
    }
}

/*
 * Builds a native hidapi JNI library from a C source with gcc into the test class directory and
 * sets the model and the ringing number as system properties. It then opens the delivery screen
 * with telephone vendor, product and version settings and polls CALLS. The call is expected to be
 * filed with customer c1, whose search key matches the number, at status 0.
 */
package com.peltalia.pos.sales.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.peltalia.pos.panels.Screens;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The phone-order screen with an AD101 caller-ID box (telephone.version 1): a ringing call is filed with its number. */
class CallerIdAD101Test {

    @Test
    void theAD101BoxFilesARingingCall(@TempDir Path dir) throws Exception {
        // The built library is for Linux x86-64, so on any other platform the test is skipped
        // rather than failed.
        assumeTrue("Linux".equals(System.getProperty("os.name")) && "amd64".equals(System.getProperty("os.arch")),
                "the caller-ID box stand-in is built for Linux x86-64");
        // The stand-in library goes where ClassPathLibraryLoader looks for the native hidapi library.
        Path lib = Paths.get(CallerIdAD101Test.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("native/linux/libhidapi-jni-64.so");
        Files.createDirectories(lib.getParent());
        String jni = System.getProperty("java.home") + "/include";
        // The JNI headers lie in the JDK's include directory and its linux subdirectory; a
        // non-zero gcc exit fails the test at the next assert.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jni, "-I" + jni + "/linux", "-o", lib.toString(),
                "stubs/hidapi/hidapi-standin.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());
        System.setProperty("hidapi.standin.model", "AD101");
        System.setProperty("hidapi.standin.call", "5551234");

        Screens s = Screens.open(dir, "telephone.vendor", "0x04E8", "telephone.product", "0x6012", "telephone.version", "1");
        s.sql("INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, ADDRESS) VALUES ('c1', '5551234', 'Ann', 'Main St 1')");
        s.show("com.peltalia.pos.sales.JPanelTicketDelivery");
        // Polls at most 100 times at 100 ms, about 10 s, stopping as soon as CALLS has a row.
        for (int i = 0; i < 100 && s.query("SELECT COUNT(*) FROM CALLS").equals("0"); i++) {
            Thread.sleep(100);
        }
        assertEquals("5551234,c1,0", s.query("SELECT CALLERID, CUSTOMER, STATUS FROM CALLS"));
    }
}

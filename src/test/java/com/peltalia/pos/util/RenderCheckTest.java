/*
 * Calls pirationCheck twice under an empty temporary home and then expects the running flag set
 * and exactly one live PThread, so the second call must not start a second thread.
 */
package com.peltalia.pos.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The unlicensed-use watchdog that StartPOS starts once the licence check has passed. */
class RenderCheckTest {

    @Test
    void withoutALicenceFileTheWatchdogStartsItsReceiptCounterOnce(@TempDir Path home) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            RenderCheck.pirationCheck();
            RenderCheck.pirationCheck();

            assertTrue(StringUtils.m_blIsPCheckRunning);
            assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PThread && t.isAlive()).count() == 1);
        } finally {
            // The original home is restored even when an assertion fails.
            System.setProperty("user.home", oldHome);
        }
    }
}

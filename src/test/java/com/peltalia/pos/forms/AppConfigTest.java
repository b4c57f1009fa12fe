/*
 * Round-trips AppConfig through a file in a temporary directory: a load with no file gives the
 * defaults, and a saved machine name is read back by a new instance.
 */
package com.peltalia.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    @TempDir
    Path dir;

    @Test
    void missingFileGivesDefaultsAndSavedValueReadsBack() throws Exception {
        File file = dir.resolve("pos.properties").toFile();
        // Takes the path as the first of the program arguments, while the second instance uses the
        // File constructor on the same file.
        AppConfig config = new AppConfig(new String[] {file.getPath()});
        config.load();
        assertEquals("COUNTER01", config.getMachineName());
        assertEquals("#0.00", config.getProperty("format.currency"));

        config.setProperty("machine.name", "TILL2");
        config.save();

        AppConfig again = new AppConfig(file);
        again.load();
        assertEquals("TILL2", again.getMachineName());
        // The host was never set, so the saved file still yields the default.
        assertEquals("BRAVATRA", again.getHost());
    }
}

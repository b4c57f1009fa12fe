/*
 * Loads the MySQL creation script into a new SQLite file through SqliteSchemaResource. It checks
 * that the session reports SQLite and that the TICKETSNUM sequence hands out 1 then 2; the session
 * is closed in finally.
 */
package com.peltalia.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peltalia.data.loader.SequenceForSQLite;
import com.peltalia.data.loader.Session;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteSchemaResourceTest {

    @Test
    void schemaLoadsIntoSqliteAndSequenceCounts(@TempDir File dir) throws Exception {
        Session s = new Session("jdbc:sqlite:" + new File(dir, "pos.db"), null, null);
        try {
            new SqliteSchemaResource(s, "/com/peltalia/pos/scripts/MySQL-create.sql").exec();
            assertEquals("SQLite", s.DB.getName());
            SequenceForSQLite seq = new SequenceForSQLite(s, "TICKETSNUM");
            assertEquals(1, seq.find(null));
            assertEquals(2, seq.find(null));
        } finally {
            s.close();
        }
    }
}

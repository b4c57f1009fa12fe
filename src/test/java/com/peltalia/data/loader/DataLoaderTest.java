/*
 * Opens a session on the test database and runs the MySQL create script. It then writes WAITERS
 * rows through a SaveProvider over a TableDefinition and reads them back both as WaiterInfo
 * objects and as plain columns found by a parameter. It checks that a transaction with a duplicate
 * key throws and leaves nothing behind. It also checks that the message for a failed query names
 * the table.
 */
package com.peltalia.data.loader;

import static org.junit.jupiter.api.Assertions.*;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.user.SaveProvider;
import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppViewConnection;
import com.peltalia.pos.sales.delivery.WaiterInfo;
import com.peltalia.testsupport.TestDatabase;
import java.util.List;
import org.junit.jupiter.api.Test;

class DataLoaderTest {

    @Test
    void schemaLoadsAndRowsGoInAndComeBack() throws Exception {
        Session s = AppViewConnection.createSession(TestDatabase.createConfig());
        try {
            new BatchSentenceResource(s, "/com/peltalia/pos/scripts/MySQL-create.sql").exec();
            assertEquals("MySQL", s.DB.getName());

            // Key index 0 makes ID the column that update uses to pick its row.
            TableDefinition waiters = new TableDefinition(s, "WAITERS", new String[]{"ID", "NAME", "CODE", "ACTIVE"},
                    new Datas[]{Datas.STRING, Datas.STRING, Datas.STRING, Datas.BOOLEAN},
                    new Formats[]{Formats.STRING, Formats.STRING, Formats.STRING, Formats.STRING}, new int[]{0});
            SaveProvider save = new SaveProvider(waiters);
            assertEquals(1, save.insertData(new Object[]{"w1", "Ann", "A1", true}));
            // Updating by ID changes the code to A2 and sets ACTIVE to false, which the query
            // below selects.
            assertEquals(1, save.updateData(new Object[]{"w1", "Ann", "A2", false}));

            // s.DB.FALSE() gives this database's literal for false.
            List<WaiterInfo> list = new StaticSentence(s, "SELECT ID, NAME, CODE, ACTIVE FROM WAITERS WHERE ACTIVE = "
                    + s.DB.FALSE(), null, new SerializerReadClass(WaiterInfo.class)).list();
            assertEquals(1, list.size());
            assertEquals("A2", list.get(0).getCode());
            assertFalse(list.get(0).isActive());

            SentenceFind byId = new StaticSentence(s, "SELECT NAME FROM WAITERS WHERE ID = ?",
                    SerializerWriteString.INSTANCE, new SerializerReadBasic(new Datas[]{Datas.STRING}));
            assertEquals("Ann", ((Object[]) byId.find("w1"))[0]);

            // The second insert repeats ID w2, so the transaction throws.
            Transaction<Void> twice = new Transaction<Void>(s) {
                @Override
                protected Void transact() {
                    save.insertData(new Object[]{"w2", "Bob", null, true});
                    save.insertData(new Object[]{"w2", "Bob", null, true});
                    return null;
                }
            };
            assertThrows(BasicException.class, twice::execute);
            // The first w2 insert is rolled back too, so nothing is found.
            assertNull(byId.find("w2"));

            BasicException e = assertThrows(BasicException.class,
                    () -> new StaticSentence(s, "SELECT * FROM NO_SUCH_TABLE").list());
            assertTrue(new MessageInf(e).getMessage().contains("NO_SUCH_TABLE"));
        } finally {
            // Closed in finally, even when an assertion fails.
            s.close();
        }
    }
}

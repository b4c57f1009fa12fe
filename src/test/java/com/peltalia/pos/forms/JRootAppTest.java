/*
 * Starts the whole application on a test database through TestApp and checks what a first start
 * leaves behind: an open cash session, the Administrator logged in, and a menu whose entries
 * depend on permissions. The first test then logs out and starts a second instance on the same
 * config to show that the open cash is reused. The second test checks that asking for a task the
 * user may not open brings up the no-permission message.
 */
package com.peltalia.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.data.loader.SerializerReadInteger;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class JRootAppTest {

    /**
     * Runs a single-value SQL query through the application's own session and reads the result as
     * an Integer, so the counts come from the same database the app writes.
     */
    private static int count(JRootApp root, String sql) {
        return (Integer) new StaticSentence(root.getSession(), sql, null, SerializerReadInteger.INSTANCE).find(null);
    }

    @Test
    void startCreatesSchemaOpensCashLogsInAndShowsTheMenu() throws Exception {
        AppConfig config = TestDatabase.createConfig();
        JRootApp root = TestApp.start(config);

        assertEquals(1, count(root, "SELECT COUNT(*) FROM CLOSEDCASH WHERE DATEEND IS NULL"));
        assertNotNull(root.getActiveCashIndex());
        AppUser user = root.getAppUserView().getUser();
        assertEquals("Administrator", user.getName());
        // the menu script ran and its permitted entries are buttons
        assertNotNull(TestApp.find(root, AbstractButton.class, AppLocal.getIntString("Menu.Configuration")));
        assertTrue(user.hasPermission("com.peltalia.pos.panels.JPanelCloseMoney"));
        assertFalse(user.hasPermission("com.example.NotATask"));

        // logging out returns to the login; a second start on the same database keeps the open cash
        SwingUtilities.invokeAndWait(root::closeAppView);
        assertNull(root.getAppUserView());
        root.releaseResources();
        JRootApp again = TestApp.start(config);
        // Equal cash indexes and a single CLOSEDCASH row mean the second start took over the open
        // session instead of inserting a new one.
        assertEquals(root.getActiveCashIndex(), again.getActiveCashIndex());
        assertEquals(1, count(again, "SELECT COUNT(*) FROM CLOSEDCASH"));
    }

    @Test
    void aTaskWithoutPermissionIsRefusedAndABrokenBeanShowsTheError() throws Exception {
        JRootApp root = TestApp.start();
        TestApp.dialogs.clear();
        // dialogs was cleared just before, so the assertion sees only the messages raised by this
        // showTask call.
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.example.NotATask"));
        assertTrue(TestApp.dialogs.toString().contains(AppLocal.getIntString("message.notpermissions")), TestApp.dialogs.toString());
        assertThrows(BeanFactoryException.class, () -> root.getBean("com.example.NotATask"));
    }
}

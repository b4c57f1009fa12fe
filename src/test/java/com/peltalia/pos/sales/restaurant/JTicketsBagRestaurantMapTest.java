/*
 * Drives the restaurant screen of a running app through real Swing events. Each test gets a fresh
 * database seeded with tables T1 to T3 on floor 0 and the products Apple (1111, 5.0) and Bread
 * (2222, 2.0). The helpers click buttons by text or tooltip and type product codes. They then read
 * the results back through SQL, where the asserts join columns with commas and rows with
 * semicolons and show no rows as "", and through DataLogicReceipts shared tickets. Modal dialogs
 * go through withDialog and waitFor. TestApp.keepOpen decides which dialog survives, and
 * TestApp.answer gives the reply to a confirmation. release resets that static state after each
 * test.
 */
package com.peltalia.pos.sales.restaurant;

import static com.peltalia.pos.panels.Screens.find;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JPanelTicket;
import com.peltalia.pos.sales.ReceiptSplit;
import com.peltalia.pos.sales.online.SelectTable;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The restaurant screen as the menu opens it: tables clicked on the floor map, lines typed in,
 * tables moved and merged, locks of other users, and waiter-app orders imported and billed.
 */
class JTicketsBagRestaurantMapTest {

    /**
     * Serves both as the task name given to showTask and as the bean name used to fetch the panel.
     */
    private static final String RESTAURANT = "com.peltalia.pos.sales.JPanelTicketRestaurant";

    /**
     * Replaced in start for each test, so no test sees another's database or beans.
     */
    private AppConfig config;
    private JRootApp root;
    private JPanelTicket panel;
    private DataLogicReceipts receipts;

    /** Three tables on the floor of the initial rows and two products, then the restaurant screen. */
    private void open(String... rows) throws Exception {
        start(rows);
        // showTask builds and shows Swing components, so it runs on the event thread, and the test
        // waits until it is done.
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(RESTAURANT));
    }

    /** The program with the rows, the restaurant screen made but not yet shown. */
    private void start(String... rows) throws Exception {
        config = TestDatabase.createConfig();
        root = TestApp.start(config);
        sql("INSERT INTO PLACES (ID, NAME, X, Y, FLOOR) VALUES ('p1', 'T1', 10, 10, '0'), ('p2', 'T2', 100, 10, '0'), "
                + "('p3', 'T3', 200, 10, '0')",
                "INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES "
                + "('a', '1111', 'Apple', 5.0, '000', '000'), ('b', '2222', 'Bread', 2.0, '000', '000')");
        sql(rows);
        // Drops dialogs recorded during startup, so shown() only sees messages raised by the test
        // itself.
        TestApp.dialogs.clear();
        // Fetched after seeding, so the screen loads the tables and products inserted above.
        panel = (JPanelTicket) root.getBean(RESTAURANT);
        receipts = (DataLogicReceipts) root.getBean("com.peltalia.pos.sales.DataLogicReceipts");
    }

    @AfterEach
    void release() {
        // Without this a dialog type kept open by a failed test would stay open and block later
        // tests.
        TestApp.keepOpen = d -> false;
        // A static flag of the layout editor that would otherwise still be set when the next test
        // builds its map.
        com.peltalia.pos.util.StringUtils.m_blTableLayoutRunning = false;
    }

    private void sql(String... statements) {
        try {
            TestDatabase.exec(config, statements);
        } catch (Exception e) {
            // Turns a checked failure into an unchecked one, so setup stops at the statement that
            // failed.
            throw new IllegalStateException(e);
        }
    }

    private String query(String sql) throws Exception {
        return TestDatabase.query(config, sql);
    }

    /** Clicks the table button or the toolbar button (by text or tooltip) of the screen. */
    private void click(String textOrTip) throws Exception {
        AbstractButton b = find(panel, AbstractButton.class,
                c -> textOrTip.equals(((AbstractButton) c).getText()) || textOrTip.equals(((AbstractButton) c).getToolTipText()));
        // invokeAndWait returns only after the click's handlers have run, so the asserts that
        // follow see their effects.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Types product codes into the screen's key field. */
    private void type(String keys) throws Exception {
        Screens.type(panel, keys);
    }

    private int lines(String placeId) {
        TicketInfo t = receipts.getSharedTicket(placeId);
        // -1 tells a table with no shared ticket apart from one whose ticket has no lines.
        return t == null ? -1 : t.getLinesCount();
    }

    /**
     * Runs the opener on the event thread; when the dialog of the given type shows, the action
     * runs on it; then waits until the opener has returned (other dialogs are closed by TestApp).
     */
    private <D extends Dialog> void withDialog(Class<D> type, Runnable opener, java.util.function.Consumer<D> action) throws Exception {
        // Set before the opener runs, so TestApp does not close the wanted dialog as it appears.
        TestApp.keepOpen = type::isInstance;
        CompletableFuture<Void> done = new CompletableFuture<>();
        // invokeLater rather than invokeAndWait, because a modal dialog holds the opener until it
        // is closed. Waiting here would stop the test thread before it could act on the dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                opener.run();
            } finally {
                // Completes even when the opener throws, so the final get does not sit out its
                // whole timeout.
                done.complete(null);
            }
        });
        // Runs on the test thread while the event thread is inside the modal dialog, and returns
        // null if no such dialog shows in time.
        D shown = waitFor(type);
        SwingUtilities.invokeAndWait(() -> action.accept(shown));
        // Reset before waiting, so any further dialog the opener raises is closed by TestApp
        // instead of hanging the test.
        TestApp.keepOpen = d -> false;
        // A TimeoutException here fails the test if the opener never returns, for example when the
        // action did not close the dialog.
        done.get(20, TimeUnit.SECONDS);
    }

    private static <D extends Dialog> D waitFor(Class<D> type) throws InterruptedException {
        // 100 polls of 100 ms give a dialog about ten seconds to appear.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
        }
        return null;
    }

    private static void press(Container c, String text) {
        // Matches by text prefix, so labels with extra text after the name, such as "T1
        // (Waiter2)", are found. Callers must already be on the event thread.
        find(c, AbstractButton.class, x -> ((AbstractButton) x).getText() != null && ((AbstractButton) x).getText().startsWith(text)).doClick();
    }

    /** Opens the app orders, and in the order dialog clicks the button with the given text. */
    private void appOrders(String button) throws Exception {
        AbstractButton open = find(panel, AbstractButton.class,
                c -> AppLocal.getIntString("button.apporders").equals(((AbstractButton) c).getText()));
        // The button text is pressed inside SelectAppOrder, so either a table name or Bill All can
        // be chosen.
        withDialog(SelectAppOrder.class, open::doClick, d -> press(d, button));
    }

    /** Visible with all its parents up to the program's root panel (which no frame holds here). */
    private boolean visible(java.awt.Component c) {
        // The walk stops at root, because root has no frame above it. A component detached from
        // root reaches a null parent and counts as not visible.
        return c == root || c != null && c.isVisible() && visible(c.getParent());
    }

    private boolean shown(String text) {
        // TestApp records each dialog's text, and a substring match lets a message be followed by
        // a name such as the lock owner.
        return TestApp.dialogs.stream().anyMatch(d -> d.contains(text));
    }

    @Test
    void freeTableGetsALockedSharedTicketThatKeepsItsLines() throws Exception {
        open();
        click("T1");
        // Opening a free table saves a shared ticket at once, with mode 2 and locked by the
        // logged-in user.
        assertEquals("p1,2,Administrator", query("SELECT ID, BMODE, LOCKED FROM SHAREDTICKETS"));
        type("1111\n2222\n");
        assertEquals(2, panel.getActiveTicket().getLinesCount());

        // Going back to the map saves the two lines and clears the lock, leaving no active ticket.
        click("Show Tables (F5)");
        assertNull(panel.getActiveTicket());
        assertEquals("p1,null", query("SELECT ID, LOCKED FROM SHAREDTICKETS"));
        assertEquals(2, lines("p1"));

        click("T1");
        assertEquals(2, panel.getActiveTicket().getLinesCount());
        // Reopening the table loads the saved lines and sets the lock again.
        assertEquals("Administrator", query("SELECT LOCKED FROM SHAREDTICKETS WHERE ID = 'p1'"));
    }

    @Test
    void tableIsMovedToAFreeOneAndMergedIntoAnOccupiedOne() throws Exception {
        open();
        // T3 is given a line first, so that it is occupied when T1 is later moved onto it.
        click("T3");
        type("2222\n");
        click("Show Tables (F5)");

        click("T1");
        type("1111\n");
        click("Move Table (F3)");
        click("T2");
        // Moving to the free T2 replaces row p1 with p2, and the ticket stays open there.
        assertEquals("p2;p3", query("SELECT ID FROM SHAREDTICKETS ORDER BY ID"));
        assertEquals("Apple", panel.getActiveTicket().getLine(0).getProductName());

        click("Move Table (F3)");
        // Moving onto an occupied table asks for confirmation, and the yes answer merges the
        // tickets.
        TestApp.answer = JOptionPane.YES_OPTION;
        click("T3");
        assertEquals("p3", query("SELECT ID FROM SHAREDTICKETS"));
        assertEquals(2, panel.getActiveTicket().getLinesCount());
        // After the merge only p3 remains, holding Apple and Bread.
        assertEquals(2, lines("p3"));
    }

    @Test
    void itemsAreMovedToAnotherTable() throws Exception {
        open();
        click("T1");
        type("1111\n2222\n");
        AbstractButton move = find(panel, AbstractButton.class, c -> "Move Items to Table (Ctrl+F3)".equals(((AbstractButton) c).getToolTipText()));
        // This flow opens two modal dialogs in a row, so both are kept open and waited for by hand
        // instead of through withDialog.
        TestApp.keepOpen = d -> d instanceof SelectTable || d instanceof ReceiptSplit;
        SwingUtilities.invokeLater(move::doClick);
        SelectTable tables = waitFor(SelectTable.class);
        SwingUtilities.invokeAndWait(() -> press(tables, "T2"));
        ReceiptSplit split = waitFor(ReceiptSplit.class);
        SwingUtilities.invokeAndWait(() -> {
            // A single ">>" moves one line to the new table, and the asserts show it is Bread.
            press(split, ">>");
            press(split, AppLocal.getIntString("Button.OK"));
        });
        // An empty task flushes the events queued by OK, so the move has finished before the
        // asserts.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals("Bread", panel.getActiveTicket().getLine(0).getProductName());
        assertEquals("Apple", receipts.getSharedTicket("p1").getLine(0).getProductName());
        // The source table is released and the target is locked by the user now working on it.
        assertEquals("p1,null;p2,Administrator", query("SELECT ID, LOCKED FROM SHAREDTICKETS ORDER BY ID"));
        assertEquals(1, lines("p1"));
    }

    @Test
    void tableLockedByAnotherUserIsRefused() throws Exception {
        open();
        // Mode 2 and lock owner Waiter2, as if another terminal held T1.
        receipts.insertSharedTicket("p1", new TicketInfo(), 2, "Waiter2");
        click("T1");
        assertNull(panel.getActiveTicket());
        // The message text is followed by the lock owner's name. The second argument lists the
        // recorded dialogs if the assert fails.
        assertTrue(shown(AppLocal.getIntString("message.tablelocked") + "Waiter2"), TestApp.dialogs.toString());
        assertEquals("Waiter2", query("SELECT LOCKED FROM SHAREDTICKETS WHERE ID = 'p1'"));
    }

    @Test
    void deletedTableTicketFreesTheTable() throws Exception {
        open();
        click("T1");
        type("1111\n");
        TestApp.answer = JOptionPane.YES_OPTION;
        click("Delete Ticket (F4)");
        assertNull(panel.getActiveTicket());
        // Deleting the confirmed ticket removes its row, so T1 is free.
        assertEquals("", query("SELECT ID FROM SHAREDTICKETS"));
    }

    @Test
    void unlockFreesATableAndClearsALoginSession() throws Exception {
        // A LoginSession resource for Bob, which the unlock dialog lists beside the locked tables.
        open("INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('r1', 'LoginSession.Bob', 0, NULL)");
        receipts.insertSharedTicket("p1", new TicketInfo(), 2, "Waiter2");
        AbstractButton unlock = find(panel, AbstractButton.class,
                c -> AppLocal.getIntString("button.unlockticket").equals(((AbstractButton) c).getText()));
        // A locked table is listed with its owner in brackets, and choosing it clears the lock.
        withDialog(SelectTable.class, unlock::doClick, d -> press(d, "T1 (Waiter2)"));
        assertEquals("null", query("SELECT LOCKED FROM SHAREDTICKETS WHERE ID = 'p1'"));

        // Choosing a login session deletes its resource row.
        withDialog(SelectTable.class, unlock::doClick, d -> press(d, "Bob"));
        assertEquals("0", query("SELECT COUNT(*) FROM RESOURCES WHERE NAME = 'LoginSession.Bob'"));
    }

    @Test
    void waiterIsAssignedToTheTableTicket() throws Exception {
        open();
        click("T1");
        click(AppLocal.getIntString("Menu.Waiters"));
        // With no active waiter rows, the button only shows a message.
        assertTrue(shown(AppLocal.getIntString("message.waitersnotconfigured")), TestApp.dialogs.toString());

        sql("INSERT INTO WAITERS (ID, NAME, CODE, ACTIVE) VALUES ('w1', 'Ann', 'A', 1)");
        // Found by tooltip, because the button's text changes to the chosen waiter's name.
        AbstractButton waiter = find(panel, AbstractButton.class,
                c -> AppLocal.getIntString("Menu.Waiters").equals(((AbstractButton) c).getToolTipText()));
        withDialog(SelectWaiter.class, waiter::doClick, d -> press(d, "Ann"));
        assertEquals("Ann", receipts.getSharedTicket("p1").getWaiterName());
        assertEquals("Ann", waiter.getText());
    }

    @Test
    void reservedCustomerIsSeatedOnlyAtAFreeTable() throws Exception {
        open("INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, VISIBLE) VALUES ('c1', 'ann', 'Ann Lee', 1)");
        // An occupied T2, which the reload below shows on the map.
        receipts.insertSharedTicket("p2", new TicketInfo(), 2, "Waiter2");
        click(AppLocal.getIntString("button.reloadticket"));
        click(AppLocal.getIntString("button.reservations"));
        JTicketsBagRestaurantRes res = find(panel, JTicketsBagRestaurantRes.class, c -> true);
        // The reservation's customer button is the one with empty text.
        AbstractButton customer = find(res, AbstractButton.class, c -> ((AbstractButton) c).getText().isEmpty());
        withDialog(com.peltalia.pos.customers.JCustomerFinder.class, customer::doClick, d -> press(d, AppLocal.getIntString("Button.OK")));
        SwingUtilities.invokeAndWait(() -> press(res, AppLocal.getIntString("Button.Accept")));

        AbstractButton t2 = find(panel, AbstractButton.class, c -> "T2".equals(((AbstractButton) c).getText()));
        // While a reservation is being seated, the occupied T2 cannot be chosen.
        assertFalse(t2.isEnabled());
        click("T1");
        assertEquals("Ann Lee", panel.getActiveTicket().getCustomer().getName());
        // The seated customer is stored on the shared ticket of T1.
        assertEquals("c1", receipts.getSharedTicket("p1").getCustomer().getId());
    }

    @Test
    void layoutEditorOpensOnAFreshSessionAndTheMapThenShowsWhatWasSaved() throws Exception {
        // Builds the restaurant panel without showing it, so the layout editor is first reached
        // from the places screen.
        start();
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.peltalia.pos.mant.JPanelPlaces"));
        com.peltalia.pos.mant.JPanelPlaces places = (com.peltalia.pos.mant.JPanelPlaces) root.getBean("com.peltalia.pos.mant.JPanelPlaces");
        // The floor map lives inside the restaurant panel, yet the places screen's layout button
        // puts it into edit mode.
        JTicketsBagRestaurantMap map = find(panel, JTicketsBagRestaurantMap.class, c -> true);
        Runnable layout = () -> press(places, AppLocal.getIntString("button.tablelayout"));
        SwingUtilities.invokeAndWait(layout);
        assertTrue(visible(find(map, AbstractButton.class, x -> AppLocal.getIntString("Button.Add").equals(((AbstractButton) x).getText()))));
        // T8 is added and then cancelled, the editor is reopened, T9 is added, and "t1" is refused
        // as a repeat of T1 despite its case.
        for (String name : new String[] {"T8", "", "T9", "t1"}) {
            if (name.isEmpty()) { // T8 is cancelled, T9 saved
                SwingUtilities.invokeAndWait(() -> press(map, AppLocal.getIntString("Button.Cancel")));
                SwingUtilities.invokeAndWait(layout);
                continue;
            }
            withDialog(com.peltalia.beans.JTextDialog.class, () -> press(map, AppLocal.getIntString("Button.Add")), d -> {
                find(d, com.peltalia.editor.JEditorStringKB.class, c -> true).setText(name);
                press(d, AppLocal.getIntString("button.ok"));
            });
        }
        assertTrue(shown(AppLocal.getIntString("message.tablenamerepeated")), TestApp.dialogs.toString());
        SwingUtilities.invokeAndWait(() -> press(map, AppLocal.getIntString("Button.Save")));

        // Only T9 was saved besides the seeded tables, on the same floor 0.
        assertEquals("T1,0;T2,0;T3,0;T9,0", query("SELECT NAME, FLOOR FROM PLACES ORDER BY NAME"));
        // The places list is refreshed with the saved table.
        assertEquals(4, find(places, javax.swing.JTable.class, c -> true).getRowCount());
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(RESTAURANT));
        StringBuilder tables = new StringBuilder();
        for (AbstractButton b : Screens.findAll(map, AbstractButton.class)) {
            if (visible(b) && b.getText() != null && b.getText().matches("[Tt]\\d")) {
                tables.append(b.getText()).append(':').append(b.getActionListeners().length).append(' ');
            }
        }
        // Each visible table button must have exactly one action listener after the map reloads.
        assertEquals("T1:1 T2:1 T3:1 T9:1 ", tables.toString());
    }

    @Test
    void appOrderIsImportedOntoItsTableAndBilled() throws Exception {
        // Order o1 puts 2 Apples on T3 and o2 puts 1 Bread on T1, both with status 0.
        open("INSERT INTO APPORDERS (ID, CREATED_AT, WAITERID, TABLEID, AMOUNT, ORDERCONTENT, STATUS) VALUES "
                + "('o1', '2026-01-02 12:00:00', '0', 'p3', 10, '[{\"quantity\":2,\"unit_price\":5,\"menuItem_id\":\"1111\",\"itemname\":\"Apple\"}]', 0), "
                + "('o2', '2026-01-02 12:05:00', '0', 'p1', 2, '[{\"quantity\":1,\"unit_price\":2,\"menuItem_id\":\"2222\",\"itemname\":\"Bread\"}]', 0)");

        // Choosing T3 imports o1 and opens that table's ticket.
        appOrders("T3");
        TicketInfo t = panel.getActiveTicket();
        assertEquals("o1", t.getProperty("AppOrder"));
        // The item's quantity 2 becomes a single line with multiplier 2.
        assertEquals(2.0, t.getLine(0).getMultiply());
        assertEquals(1, lines("p3"));

        // Paying in cash writes a receipt, sets o1's status to 1 and frees T3.
        SwingUtilities.invokeAndWait(panel::payCash1);
        assertEquals("1", query("SELECT COUNT(*) FROM RECEIPTS"));
        assertEquals("1", query("SELECT STATUS FROM APPORDERS WHERE ID = 'o1'"));
        assertEquals("", query("SELECT ID FROM SHAREDTICKETS"));

        // Bill All bills the remaining o2, and the summary message counts one paid order.
        appOrders(AppLocal.getIntString("Button.BillAll"));
        assertEquals("1", query("SELECT STATUS FROM APPORDERS WHERE ID = 'o2'"));
        assertEquals("2", query("SELECT COUNT(*) FROM RECEIPTS"));
        assertTrue(shown("paid=1, skipped=0, failed=0"), TestApp.dialogs.toString());
    }
}

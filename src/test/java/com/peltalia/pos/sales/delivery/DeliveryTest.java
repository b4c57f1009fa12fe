/*
 * Drives the phone-order screens on a fresh test database. Each test calls start() to seed a pizza
 * (code 1111, 12.5), customer Ann with search key 5551234 and the active driver Dan, then opens a
 * task and works its components on the event thread through drive(), type() and click(). Dialogs
 * the flows open are answered by an AWT window listener: it pays 100 in cash, picks Dan, unlocks
 * the ticket held by Bob and records each receipt shown, while other messages collect in
 * TestApp.dialogs. Results are read back with query(), whose strings join columns with commas and
 * rows with semicolons.
 */
package com.peltalia.pos.sales.delivery;

import static com.peltalia.pos.panels.Screens.find;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.peltalia.editor.JEditorCurrencyPositive;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.sales.JPanelTicket;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Phone orders as the menu opens them: calls typed in or read from the caller-ID box, the order
 * taken for a call, its dispatch to a driver, the settlement boards and the driver table.
 */
class DeliveryTest {

    private static final String DELIVERY = "com.peltalia.pos.sales.JPanelTicketDelivery";

    @TempDir
    Path dir;
    private AppConfig config;
    private JRootApp root;
    /**
     * Filled by the answerer with the ticket of each order history dialog that opens, in the order
     * they open.
     */
    private final List<TicketInfo> receipts = new ArrayList<>();
    /** Answers the payment dialog (100 tendered, OK), the driver and unlock choices; keeps the receipts shown. */
    private final AWTEventListener answerer = e -> {
        // Acts only on WINDOW_OPENED, so each dialog is answered once, as it appears.
        if (e.getID() == WindowEvent.WINDOW_OPENED) {
            Object w = e.getSource();
            if (w instanceof JPaymentSelect) {
                // 100 is tendered before OK; for the 12.5 pizza the stored payment total is still
                // 12.5, as the tests check.
                find((Container) w, JEditorCurrencyPositive.class, c -> true).setDoubleValue(100.0);
                find((Container) w, AbstractButton.class, text(AppLocal.getIntString("Button.OK"))).doClick();
            } else if (w instanceof SelectDriver) {
                find((Container) w, AbstractButton.class, text("Dan")).doClick();
            } else if (w instanceof com.peltalia.pos.sales.online.SelectTable) {
                // "x (Bob)" is the shared ticket named x and locked by Bob that the locking test
                // inserts.
                find((Container) w, AbstractButton.class, text("x (Bob)")).doClick();
            } else if (w instanceof JOrderHistory) {
                // The order history dialog is disposed right after its ticket is recorded, so the
                // flow that opened it can go on.
                receipts.add(((JOrderHistory) w).getSelectedTicket());
                ((JOrderHistory) w).dispose();
            }
        }
    };

    /**
     * Settings come as key and value pairs, e.g. start("telephone.vendor", "0x04E8") sets one
     * property; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private void start(String... settings) throws Exception {
        config = TestDatabase.createConfig();
        // Receipts and reports print into printer.bin in the temp directory, which the driver
        // diary check reads back.
        config.setProperty("machine.printer", "epson:file," + dir.resolve("printer.bin"));
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        root = TestApp.start(config);
        sql("INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p1', '1111', 'Pizza', 12.5, '000', '000')",
                "INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, ADDRESS) VALUES ('c1', '5551234', 'Ann', 'Main St 1')",
                "INSERT INTO DRIVERS (ID, DRIVERNAME, CODE, ACTIVE) VALUES ('d1', 'Dan', 'D1', 1)");
        // Added here and removed in stop(), so the answerer sees only the windows of the current
        // test.
        Toolkit.getDefaultToolkit().addAWTEventListener(answerer, AWTEvent.WINDOW_EVENT_MASK);
        // the dialogs the answerer works are left to it
        TestApp.keepOpen = d -> d instanceof JPaymentSelect || d instanceof SelectDriver
                || d instanceof com.peltalia.pos.sales.online.SelectTable || d instanceof JOrderHistory;
        // Earlier messages are dropped so asserts on TestApp.dialogs see only this test's.
        TestApp.dialogs.clear();
    }

    @AfterEach
    void stop() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(answerer);
    }

    private <T> T show(String task) throws Exception {
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(task));
        // Returns the task's bean, cast to whatever type the caller assigns it to.
        return (T) root.getBean(task);
    }

    private void sql(String... statements) throws Exception {
        TestDatabase.exec(config, statements);
    }

    private String query(String sql) throws Exception {
        // Gives "" when no row matches and "null" for an SQL NULL, as the asserts on
        // DELIVERYORDERS show.
        return TestDatabase.query(config, sql);
    }

    /** Runs the action on the event thread and waits until it ends, dialogs included. */
    private static void drive(Runnable action) throws Exception {
        // An exception in the action completes the future exceptionally and get() rethrows it
        // inside an ExecutionException, so a failure on the event thread fails the test instead of
        // being lost.
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get();
    }

    /** Types the keys into the hidden key field of the component (calls board or ticket). */
    private static void type(Component field, String keys) throws Exception {
        drive(() -> {
            for (char ch : keys.toCharArray()) {
                for (KeyListener l : field.getKeyListeners()) {
                    // Each character goes to every key listener as a KEY_TYPED event, so
                    // "5551234\n" makes eight events, the newline ending the entry.
                    l.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
                }
            }
        });
    }

    private static Predicate<Component> text(String text) {
        // Casts every candidate to AbstractButton, so it only suits finds limited to that class.
        return c -> text.equals(((AbstractButton) c).getText());
    }

    private static void click(Container c, Predicate<Component> test) throws Exception {
        AbstractButton b = find(c, AbstractButton.class, test);
        // Clicks through drive(), so any dialog the click opens is answered before click()
        // returns.
        drive(b::doClick);
    }

    private JTicketsBagDelivery board(JPanelTicket panel) {
        return find(panel, JTicketsBagDelivery.class, c -> true);
    }

    /** Types the caller's number on the call board, then clicks the call to take its order. */
    private JPanelTicket takeOrder() throws Exception {
        start();
        JPanelTicket panel = show(DELIVERY);
        JTicketsBagDelivery board = board(panel);
        // The board's key field is the JTextField with zero preferred width; the number and a
        // newline file the call, and the call's button is named by that number.
        type(find(board, JTextField.class, c -> c.getPreferredSize().width == 0), "5551234\n");
        click(board, c -> "5551234".equals(c.getName()));
        return panel;
    }

    /** Sells a pizza on the open order and pays it in cash. */
    private static void sellAndPay(JPanelTicket panel) throws Exception {
        JTicketsBagDelivery board = find(panel, JTicketsBagDelivery.class, c -> true);
        // The delivery screen has a hidden key field on the board as well as on the ticket, so the
        // board's is left out; on other screens board is null and the first hidden field is taken.
        JTextField keys = find(panel, JTextField.class, c -> c.getPreferredSize().width == 0
                && (board == null || !SwingUtilities.isDescendingFrom(c, board)));
        // Code 1111 and Enter sell the pizza, then "=" leads to the payment dialog that the
        // answerer settles in cash.
        type(keys, "1111\n=");
    }

    @Test
    void registersACallAndTakesAnOrderForIt() throws Exception {
        JPanelTicket panel = takeOrder();

        String call = query("SELECT ID FROM CALLS");
        assertEquals("5551234,c1,1", query("SELECT CALLERID, CUSTOMER, STATUS FROM CALLS"));
        // The open order's shared ticket takes the call's id, BMODE 3 and a lock by Administrator,
        // while the call's status is 1.
        assertEquals(call + ",3,Administrator", query("SELECT ID, BMODE, LOCKED FROM SHAREDTICKETS"));
        // The order row is tied to the call by CALLID, and the ticket carries its id in the
        // DeliveryOrder property.
        String order = query("SELECT ID FROM DELIVERYORDERS WHERE CALLID = '" + call + "'");
        assertEquals(order, panel.getActiveTicket().getProperty("DeliveryOrder"));
        assertEquals("Ann", panel.getActiveTicket().getCustomer().getName());

        sellAndPay(panel);
        // Paying moves the call to status 2 and ties a 12.5 payment to the order's receipt.
        assertEquals("2", query("SELECT STATUS FROM CALLS"));
        assertEquals("12.5", query("SELECT P.TOTAL FROM DELIVERYORDERS D JOIN PAYMENTS P ON P.RECEIPT = D.RECEIPT"));
    }

    @Test
    void anEmptyEntryOpensACustomerPendingOrderThatIsNotBilledWithoutACustomer() throws Exception {
        start();
        JPanelTicket panel = show(DELIVERY);
        type(find(board(panel), JTextField.class, c -> c.getPreferredSize().width == 0), "\n");
        // An empty entry files a call with caller id "Customer pending" at status 1 and opens its
        // order at once.
        assertEquals("Customer pending,1", query("SELECT CALLERID, STATUS FROM CALLS"));
        assertEquals(query("SELECT ID FROM DELIVERYORDERS"), panel.getActiveTicket().getProperty("DeliveryOrder"));

        sellAndPay(panel);
        // Without a customer the payment is refused: the message appears, no receipt is written
        // and the call stays at status 1.
        assertTrue(String.join("\n", TestApp.dialogs).contains("Customer details are required before billing this delivery order."),
                TestApp.dialogs.toString());
        assertEquals("0,1", query("SELECT (SELECT COUNT(*) FROM RECEIPTS), (SELECT STATUS FROM CALLS)"));
    }

    @Test
    void dispatchesAReadyCallAndSettlesItWithTheDriver() throws Exception {
        JPanelTicket panel = takeOrder();
        sellAndPay(panel);
        // Clicking the paid call again asks for a driver; the answerer picks Dan, so the order
        // gets d1, the call status 3 and the receipt a Driver attribute.
        click(board(panel), c -> "5551234".equals(c.getName()));
        assertEquals("3", query("SELECT STATUS FROM CALLS"));
        assertEquals("d1", query("SELECT DRIVERID FROM DELIVERYORDERS"));
        assertTrue(query("SELECT ATTRIBUTES FROM RECEIPTS").contains("<entry key=\"Driver\">Dan</entry>"));
        // With the board's combo box at index 5, clicking the call opens its order history, whose
        // ticket the answerer records.
        drive(() -> find(board(panel), JComboBox.class, c -> true).setSelectedIndex(5));
        click(board(panel), c -> "5551234".equals(c.getName()));
        assertEquals("Pizza", receipts.get(0).getLine(0).getProductName());

        JPanelDeliveryTracking settlement = show("com.peltalia.pos.sales.delivery.JPanelDeliveryTracking");
        // Choosing the driver goes through the answerer (Dan); then the first button of the flow
        // panel is clicked to select an order.
        click(settlement, text(AppLocal.getIntString("form.selectdrivertitle")));
        click(settlement, c -> c.getParent() instanceof com.peltalia.beans.JFlowPanel);
        click(settlement, text(AppLocal.getIntString("button.editpayment")));
        String payment = query("SELECT PAYMENT FROM DELIVERYORDERS");
        // Settling stores the payment on the order as JSON with type cash and amount 12.5, and
        // writes a cash payment row of 12.5.
        assertTrue(payment.contains("\"type\":\"cash\"") && payment.contains("\"amount\":12.5"), payment);
        assertEquals("cash,12.5", query("SELECT PAYMENT, TOTAL FROM PAYMENTS"));

        click(settlement, text(AppLocal.getIntString("button.print")));
        // ISO-8859-1 maps every byte to one char, so printer control bytes cannot spoil the text
        // search.
        String diary = new String(Files.readAllBytes(dir.resolve("printer.bin")), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(diary.contains("Driver Diary") && diary.contains("Dan"), TestApp.dialogs.toString());
        click(settlement, c -> c.getParent() instanceof com.peltalia.beans.JFlowPanel);
        click(settlement, text(AppLocal.getIntString("button.deliveryremove")));
        // Removing the delivery clears both the driver and the payment of the order.
        assertEquals("null,null", query("SELECT DRIVERID, PAYMENT FROM DELIVERYORDERS"));
    }

    @Test
    void refusesASecondOrderAndACallLockedByAnotherUserUntilUnlocked() throws Exception {
        JPanelTicket panel = takeOrder();
        sellAndPay(panel);
        // The paid call is forced back to status 1 and the board reloaded; clicking it must still
        // leave DELIVERYORDERS with one row.
        sql("UPDATE CALLS SET STATUS = 1");
        click(board(panel), text(AppLocal.getIntString("button.reloadticket")));
        click(board(panel), c -> "5551234".equals(c.getName()));
        assertEquals("1", query("SELECT COUNT(*) FROM DELIVERYORDERS"));

        type(find(board(panel), JTextField.class, c -> c.getPreferredSize().width == 0), "5559999\n");
        // A shared ticket under the new call's id, locked by Bob, makes clicking that call show
        // the locked message and leaves its status at 0.
        sql("INSERT INTO SHAREDTICKETS (ID, NAME, CONTENT, BMODE, LOCKED) SELECT ID, 'x', NULL, 3, 'Bob' FROM CALLS WHERE CALLERID = '5559999'");
        click(board(panel), c -> "5559999".equals(c.getName()));
        assertEquals("0", query("SELECT STATUS FROM CALLS WHERE CALLERID = '5559999'"));
        String messages = String.join("\n", TestApp.dialogs);
        assertTrue(messages.contains("An order is already taken for this Call."), messages);
        assertTrue(messages.contains(AppLocal.getIntString("message.calllocked") + "Bob"), messages);

        // Unlock asks for a ticket; the answerer picks "x (Bob)", so LOCKED turns NULL while the
        // name x stays.
        click(board(panel), text(AppLocal.getIntString("button.unlockticket")));
        assertEquals("x,null", query("SELECT NAME, LOCKED FROM SHAREDTICKETS"));
    }

    @Test
    void settlesAnUnpaidTicket() throws Exception {
        start();
        JPanelTicket sales = show("com.peltalia.pos.sales.JPanelTicketSales");
        sellAndPay(sales);
        // The paid sale's ticket has status 0; settling it on the tracking board moves it to 1.
        assertEquals("0", query("SELECT STATUS FROM TICKETS"));

        Container tracking = show("com.peltalia.pos.sales.JPanelTicketTracking");
        // Ticket buttons are found by tooltip, which starts with "<html><center>", the ticket
        // number 1 and a line break.
        click(tracking, c -> String.valueOf(((AbstractButton) c).getToolTipText()).startsWith("<html><center>1<br>"));
        click(tracking, text(AppLocal.getIntString("button.editpayment")));
        assertEquals("1", query("SELECT STATUS FROM TICKETS"));
        assertEquals("cash,12.5", query("SELECT PAYMENT, TOTAL FROM PAYMENTS"));
    }

    @Test
    void showsTheReceiptOfMyUnpaidTicket() throws Exception {
        start();
        sellAndPay(show("com.peltalia.pos.sales.JPanelTicketSales"));
        Container mine = show("com.peltalia.pos.sales.JPanelMyTicketTracking");
        click(mine, c -> String.valueOf(((AbstractButton) c).getToolTipText()).startsWith("<html><center>1<br>"));
        click(mine, text(AppLocal.getIntString("label.showreceipt")));
        // The receipt button opens an order history dialog, so the answerer records exactly one
        // ticket.
        assertEquals(1, receipts.size());
        assertEquals("Pizza", receipts.get(0).getLine(0).getProductName());
    }

    @Test
    void myUnpaidTicketsOfTheCurrentCashLeaveOutAnotherUsersTicket() throws Exception {
        start();
        sellAndPay(show("com.peltalia.pos.sales.JPanelTicketSales"));
        // Another user's ticket 2 with a 5 cash payment goes into the same active cash, so only
        // its PERSON value can keep it off this board.
        sql("INSERT INTO RECEIPTS (ID, MONEY, DATENEW) VALUES ('r2', '" + root.getActiveCashIndex() + "', NOW())",
                "INSERT INTO TICKETS (ID, TICKETTYPE, TICKETID, PERSON) VALUES ('r2', 0, 2, 'someone-else')",
                "INSERT INTO PAYMENTS (ID, RECEIPT, PAYMENT, TOTAL) VALUES ('p2', 'r2', 'cash', 5)");
        Container mine = show("com.peltalia.pos.sales.JPanelMyTicketTracking");
        List<String> shown = new ArrayList<>();
        // The predicate always ends in false, so find matches nothing and every ticket tooltip it
        // checks is collected into shown.
        find(mine, AbstractButton.class, c -> String.valueOf(((AbstractButton) c).getToolTipText()).startsWith("<html><center>")
                && shown.add(((AbstractButton) c).getToolTipText()) && false);
        assertEquals(1, shown.size(), shown.toString());
        assertTrue(shown.get(0).startsWith("<html><center>1<br>"), shown.toString());
    }

    @Test
    void assignsAndSettlesADeliveryOnTheSecondBoard() throws Exception {
        start();
        sellAndPay(show("com.peltalia.pos.sales.JPanelTicketSales"));
        Container board = show("com.peltalia.pos.sales.delivery.JPanelDeliveryTracking2");
        Predicate<Component> ticket = c -> String.valueOf(((AbstractButton) c).getToolTipText()).startsWith("<html><center>1<br>");
        click(board, ticket);
        // Clicking a ticket before any driver is chosen gives the message and writes no delivery
        // order.
        assertTrue(String.join("\n", TestApp.dialogs).contains("Please select a driver."), TestApp.dialogs.toString());
        assertEquals("", query("SELECT ID FROM DELIVERYORDERS"));

        click(board, text(AppLocal.getIntString("form.selectdrivertitle")));
        // With Dan chosen, the first click creates the delivery order for d1 while the ticket
        // stays at status 0.
        click(board, ticket);
        assertEquals("d1,0", query("SELECT D.DRIVERID, T.STATUS FROM DELIVERYORDERS D JOIN TICKETS T ON T.ID = D.RECEIPT"));
        // Two more clicks on the same ticket settle it to status 1 with a cash payment of 12.5.
        click(board, ticket);
        click(board, ticket);
        assertEquals("1", query("SELECT STATUS FROM TICKETS"));
        assertEquals("cash,12.5", query("SELECT PAYMENT, TOTAL FROM PAYMENTS"));
    }

    @Test
    void aDriversTicketIsSelectedAndSettledByTypingItsNumberOnTheSecondBoard() throws Exception {
        start();
        sellAndPay(show("com.peltalia.pos.sales.JPanelTicketSales"));
        Container board = show("com.peltalia.pos.sales.delivery.JPanelDeliveryTracking2");
        click(board, text(AppLocal.getIntString("form.selectdrivertitle")));
        click(board, c -> String.valueOf(((AbstractButton) c).getToolTipText()).startsWith("<html><center>1<br>"));
        // Typing ticket number 1 with Enter the first time selects the ticket and the second time
        // settles it.
        Component number = find(board, com.peltalia.editor.JEditorIntegerPositive.class, c -> true);
        type(number, "1\n");
        type(number, "1\n");
        assertEquals("1", query("SELECT STATUS FROM TICKETS"));
    }

    @Test
    void theSameNumberTypedTwiceWithinHalfAMinuteIsOneCall() throws Exception {
        start();
        JPanelTicket panel = show(DELIVERY);
        JTextField keys = find(board(panel), JTextField.class, c -> c.getPreferredSize().width == 0);
        // Both entries fall within the half minute, so the second files no new call.
        type(keys, "5551234\n");
        type(keys, "5551234\n");
        assertEquals("1", query("SELECT COUNT(*) FROM CALLS"));
    }

    @Test
    void deletesTheOrderOfACallFromTheToolbar() throws Exception {
        JPanelTicket panel = takeOrder();
        // Last Order on a call with no earlier order only shows the message.
        click(panel, c -> "Last Order (F4)".equals(((AbstractButton) c).getToolTipText()));
        assertTrue(String.join("\n", TestApp.dialogs).contains("No previous orders."), TestApp.dialogs.toString());
        // Deleting sets the call back to 0, removes its delivery order and shared ticket, and
        // leaves no active ticket.
        click(panel, c -> "Delete Ticket (F3)".equals(((AbstractButton) c).getToolTipText()));
        assertEquals("0,0,0", query("SELECT (SELECT STATUS FROM CALLS), (SELECT COUNT(*) FROM DELIVERYORDERS), (SELECT COUNT(*) FROM SHAREDTICKETS)"));
        assertEquals(null, panel.getActiveTicket());
    }

    @Test
    void driverMaintenanceAddsADriver() throws Exception {
        start();
        Container drivers = show("com.peltalia.pos.sales.delivery.DriverPanel");
        click(drivers, text(AppLocal.getIntString("Button.Add")));
        // The enabled text field of the editor gets the new name Eve.
        drive(() -> find(drivers, JTextField.class, c -> c.isEnabled() && c.getParent() instanceof DriverEditor).setText("Eve"));
        click(drivers, text(AppLocal.getIntString("Button.Save")));
        // The new driver is saved as active, so both rows read name,1.
        assertEquals("Dan,1;Eve,1", query("SELECT DRIVERNAME, ACTIVE FROM DRIVERS ORDER BY DRIVERNAME"));
    }

    @Test
    void driverMaintenanceSavesEditsWhenLeftAndDeletesAfterConfirming() throws Exception {
        start();
        Container drivers = show("com.peltalia.pos.sales.delivery.DriverPanel");
        JList<?> list = find(drivers, JList.class, c -> true);
        drive(() -> list.setSelectedIndex(0));
        drive(() -> find(drivers, JTextField.class, c -> c.getParent() instanceof DriverEditor).setText("Dan B"));
        // Moving to another task saves the edited name without a Save click.
        show("com.peltalia.pos.sales.JPanelTicketTracking");
        assertEquals("Dan B", query("SELECT DRIVERNAME FROM DRIVERS WHERE ID = 'd1'"));

        show("com.peltalia.pos.sales.delivery.DriverPanel");
        drive(() -> list.setSelectedIndex(0));
        // Delete removes the driver after its message.wannasave prompt, which is then found in
        // TestApp.dialogs.
        click(drivers, text(AppLocal.getIntString("button.delete")));
        assertEquals("0", query("SELECT COUNT(*) FROM DRIVERS"));
        assertTrue(String.join("\n", TestApp.dialogs).contains(AppLocal.getIntString("message.wannasave")), TestApp.dialogs.toString());
    }

    @Test
    void theCallerIdBoxFilesARingingCall() throws Exception {
        assumeTrue("Linux".equals(System.getProperty("os.name")) && "amd64".equals(System.getProperty("os.arch")),
                "the caller-ID box stand-in is built for Linux x86-64");
        // The stand-in library goes where ClassPathLibraryLoader looks for the native hidapi
        // library, in a class path directory ahead of the hidapi jar.
        Path lib = Paths.get(DeliveryTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("native/linux/libhidapi-jni-64.so");
        Files.createDirectories(lib.getParent());
        String jni = System.getProperty("java.home") + "/include";
        Process gcc;
        // If gcc cannot be started the IOException leaves gcc null, and the test is skipped, as it
        // is when the build fails.
        try {
            gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jni, "-I" + jni + "/linux", "-o", lib.toString(),
                    "stubs/hidapi/hidapi-standin.c").inheritIO().start();
        } catch (java.io.IOException e) {
            gcc = null;
        }
        assumeTrue(gcc != null && gcc.waitFor() == 0, "gcc builds the caller-ID box stand-in");
        // The number is given with a dash; the test expects CALLERID to hold 5551234.
        System.setProperty("hidapi.standin.call", "555-1234");

        start("telephone.vendor", "0x04E8", "telephone.product", "0x6012");
        show(DELIVERY);
        // Polls at most 100 times at 100 ms for the first CALLS row.
        for (int i = 0; i < 100 && query("SELECT COUNT(*) FROM CALLS").equals("0"); i++) {
            Thread.sleep(100);
        }
        assertEquals("5551234,c1,0", query("SELECT CALLERID, CUSTOMER, STATUS FROM CALLS"));
    }
}

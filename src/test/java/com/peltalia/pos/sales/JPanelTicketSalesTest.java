/*
 * Runs the sales screens the way the menu opens them, on a fresh database holding an Apple at 5.00
 * with 10% tax and a Cheese at 20.00 with 20% tax. Each test first calls open, which sets config
 * and root, stores the Ticket.Buttons text and registers two toolkit listeners. The payer answers
 * the payment dialog using the `tab` and `tendered` fields. The chooser takes the first entry of
 * any list choice. Keys are then typed into the screen and pay totals the ticket. The rows, the
 * customer debt, the stock and the printer file are read back. Both listeners are removed after
 * every test.
 */
package com.peltalia.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.editor.JEditorCurrencyPositive;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.sales.shared.JTicketsBagShared;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sales screens as the menu opens them: keys typed into the screen, the payment dialog, then
 * the rows saved and the receipt printed by the ESC/POS printer writing to a file.
 */
class JPanelTicketSalesTest {

    /**
     * Bean names of the sales and standard screens, which are also the task names passed to
     * showTask.
     */
    private static final String SALES = "com.peltalia.pos.sales.JPanelTicketSales";
    private static final String STANDARD = "com.peltalia.pos.sales.JPanelTicketStandard";

    /**
     * Set by open; sql and query read the database URL from it.
     */
    private AppConfig config;
    private JRootApp root;
    /** Cash tendered in the payment dialog (null: the amount due). */
    private Double tendered;
    /** The Ticket.Buttons settings stored before the screen opens (null: the bundled ones). */
    private String buttons;
    /** Payment tab chosen (null: the first, cash); OK is pressed when enabled, else Cancel. */
    private String tab;
    /**
     * Sets `tendered` into the first currency editor of the chosen page. If OK stays disabled, for
     * example with 9.00 given by card against 5.50, Cancel is pressed and the ticket stays open.
     */
    private final AWTEventListener payer = e -> {
        if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JPaymentSelect) {
            JPaymentSelect d = (JPaymentSelect) e.getSource();
            JTabbedPane tabs = TestApp.find(d, JTabbedPane.class, null);
            if (tab != null) {
                tabs.setSelectedIndex(tabs.indexOfTab(AppLocal.getIntString(tab)));
            }
            if (tendered != null) {
                TestApp.find((Container) tabs.getSelectedComponent(), JEditorCurrencyPositive.class, null).setDoubleValue(tendered);
            }
            AbstractButton ok = TestApp.find(d, AbstractButton.class, AppLocal.getIntString("Button.OK"));
            (ok.isEnabled() ? ok : TestApp.find(d, AbstractButton.class, AppLocal.getIntString("Button.Cancel"))).doClick();
        }
    };

    /**
     * List choices (JOptionPane input dialogs) take their first entry: the value is set while the
     * dialog shows, before TestApp's closer, which closes it with "OK", can reach it.
     */
    private final AWTEventListener chooser = e -> {
        // Only a dialog that has just become visible is handled; hierarchy events for other
        // changes, or for hiding, are ignored.
        if (e instanceof HierarchyEvent && (((HierarchyEvent) e).getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                && e.getSource() instanceof JDialog && ((JDialog) e.getSource()).isShowing()) {
            JOptionPane pane = TestApp.find((JDialog) e.getSource(), JOptionPane.class, null);
            // Only JOptionPanes that ask for input are changed; plain message dialogs are left to
            // TestApp.
            if (pane != null && pane.getWantsInput()) {
                pane.setInputValue(pane.getInitialSelectionValue());
            }
        }
    };

    /**
     * The program on a fresh database with a 10% and a 20% product and the given rows, the screen
     * opened from the menu.
     */
    private JPanelTicket open(Path printer, String task, String... rows) throws Exception {
        config = TestDatabase.createConfig();
        config.setProperty("machine.printer", "epson:file," + printer);
        root = TestApp.start(config);
        // T10 has rate order 0 and T20 order 1, so an Apple sells for 5.00 plus 10%, 5.50, and a
        // Cheese for 20.00 plus 20%, 24.00.
        sql("INSERT INTO TAXCATEGORIES (ID, NAME) VALUES ('c10', 'Ten'), ('c20', 'Twenty')",
                "INSERT INTO TAXES (ID, NAME, CATEGORY, RATE, RATECASCADE, RATEORDER) VALUES "
                + "('t10', 'T10', 'c10', 0.10, 0, 0), ('t20', 'T20', 'c20', 0.20, 0, 1)",
                "INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES "
                + "('p1', '1111', 'Apple', 5.0, '000', 'c10'), ('p2', '2222', 'Cheese', 20.0, '000', 'c20')");
        sql(rows);
        // Stored before any screen opens, since the screen reads Ticket.Buttons when it is opened.
        if (buttons != null) {
            ((DataLogicSystem) root.getBean("com.peltalia.pos.forms.DataLogicSystem"))
                    .setResource("Ticket.Buttons", 0, buttons.getBytes(StandardCharsets.UTF_8));
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(payer, AWTEvent.COMPONENT_EVENT_MASK);
        Toolkit.getDefaultToolkit().addAWTEventListener(chooser, AWTEvent.HIERARCHY_EVENT_MASK);
        // Clears messages logged at login, so each test sees only the dialogs of its own screens.
        TestApp.dialogs.clear();
        // The first menu entry (Standard) opened at login, before these rows: another screen is
        // shown first so that the asked one is activated with them.
        SwingUtilities.invokeAndWait(() -> {
            root.getAppUserView().showTask(SALES.equals(task) ? STANDARD : SALES);
            root.getAppUserView().showTask(task);
        });
        return (JPanelTicket) root.getBean(task);
    }

    @AfterEach
    void stopPaying() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(payer);
        Toolkit.getDefaultToolkit().removeAWTEventListener(chooser);
    }

    private void sql(String... statements) throws Exception {
        TestDatabase.exec(config, statements);
    }

    private String query(String sql) throws Exception {
        // Uses its own JDBC connection. Every number is printed through getDouble, so counts read
        // as "1.0" and a zero count as "0.0". Rows are joined by ";" and columns by ",".
        try (Connection c = DriverManager.getConnection(config.getProperty("db.URL"), "root", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            StringBuilder b = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // The first column of every row after the first is preceded by ";", and every
                    // later column by ",".
                    b.append(i > 1 ? "," : b.length() > 0 ? ";" : "").append(rs.getObject(i) instanceof Number ? String.valueOf(rs.getDouble(i)) : rs.getString(i));
                }
            }
            return b.toString();
        }
    }

    /** Types the keys into the screen's hidden key field, as a keyboard or scanner does. */
    private static void type(JPanelTicket panel, String keys) throws Exception {
        Screens.type(panel, keys);
    }

    /**
     * Totals the ticket ('=' key). The payment dialog is answered by the listener above; should
     * TestApp's dialog closer get to it first (it polls for modal dialogs), the key is typed again.
     */
    private static void pay(JPanelTicket panel) throws Exception {
        // Payment dialogs are recognised among the logged dialog texts by the localized
        // Label.Payment prefix.
        Predicate<String> payment = d -> d.startsWith(AppLocal.getIntString("Label.Payment"));
        for (int i = 0; i < 3; i++) {
            // Earlier payment entries are dropped, so the check below sees only this attempt's
            // dialog.
            TestApp.dialogs.removeIf(payment);
            type(panel, "=");
            // No logged payment dialog means the payer answered it or none opened, for example
            // when taxes cannot be calculated. After three logged attempts pay gives up quietly
            // and leaves the outcome to the test's assertions.
            if (TestApp.dialogs.stream().noneMatch(payment)) {
                return;
            }
        }
    }

    /** The first component of the type that passes the test. */
    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        // Searches depth first, going into each child before its later siblings, and returns null
        // when nothing matches.
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && test.test(type.cast(x))) {
                return type.cast(x);
            }
            T f = x instanceof Container ? find((Container) x, type, test) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static void clickCatalog(JPanelTicket panel, String id) throws Exception {
        // Catalogue buttons are matched by their action command: "000" is the category both
        // products belong to and "p2" is the Cheese's ID.
        JButton b = find(panel, JButton.class, x -> id.equals(x.getActionCommand()));
        SwingUtilities.invokeAndWait(b::doClick);
    }

    @Test
    void sellsByCodeAndCatalogueChangesQuantityAndPaysCashWithChange(@TempDir Path dir) throws Exception {
        Path printer = dir.resolve("printer.bin");
        JPanelTicket panel = open(printer, SALES);
        // Enter adds the Apple and '+' raises that line to 2, which the multiply check below
        // confirms.
        type(panel, "1111\n+");
        clickCatalog(panel, "000");
        clickCatalog(panel, "p2");
        assertEquals(2.0, panel.getActiveTicket().getLine(0).getMultiply());
        // The total is 2 × 5.00 × 1.10 = 11.00 plus 24.00 = 35.00, so tendering 50.00 gives 15.00
        // change. The printed receipt shows all three amounts, while PAYMENTS stores 35.
        tendered = 50.0;
        pay(panel);

        assertEquals("1.0,0.0,2.0", query("SELECT T.TICKETID, T.TICKETTYPE, COUNT(*) FROM TICKETS T "
                + "JOIN RECEIPTS R ON R.ID = T.ID JOIN TICKETLINES L ON L.TICKET = T.ID GROUP BY T.ID"));
        assertEquals("p1,2.0,5.0;p2,1.0,20.0", query("SELECT PRODUCT, UNITS, PRICE FROM TICKETLINES ORDER BY LINE"));
        // Per tax, the base and the amount: 10.00 at 10% gives 1.00, and 20.00 at 20% gives 4.00.
        assertEquals("t10,10.0,1.0;t20,20.0,4.0", query("SELECT TAXID, ROUND(BASE, 2), ROUND(AMOUNT, 2) FROM TAXLINES ORDER BY TAXID"));
        assertEquals("cash,35.0", query("SELECT PAYMENT, TOTAL FROM PAYMENTS"));
        String printed = new String(Files.readAllBytes(printer), StandardCharsets.ISO_8859_1);
        assertTrue(printed.contains("Apple") && printed.contains("Cheese") && printed.contains("35.00")
                && printed.contains("50.00") && printed.contains("15.00"), printed);
        assertEquals(0, panel.getActiveTicket().getLinesCount());
        assertEquals("[]", TestApp.dialogs.toString());
    }

    @Test
    void cascadeTaxIsChargedOnTheBasePlusTheTaxesBeforeIt(@TempDir Path dir) throws Exception {
        // The Wine tax has two child taxes. Vat, at 10% with order 1, is charged on the price.
        // Duty, at 5% with cascade set and order 2, is charged on the price plus Vat.
        JPanelTicket panel = open(dir.resolve("printer.bin"), SALES, "INSERT INTO TAXCATEGORIES (ID, NAME) VALUES ('c30', 'Wine')",
                "INSERT INTO TAXES (ID, NAME, CATEGORY, PARENTID, RATE, RATECASCADE, RATEORDER) VALUES "
                + "('tw', 'Wine', 'c30', NULL, 0, 0, 0), ('tw2', 'Duty', 'c30', 'tw', 0.05, 1, 2), ('tw1', 'Vat', 'c30', 'tw', 0.10, 0, 1)",
                "INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p3', '3333', 'Wine', 100.0, '000', 'c30')");
        type(panel, "3333\n");
        pay(panel);

        // Vat is 10% of 100 = 10. Duty is 5% of 110 = 5.5, making 115.5 in all, while the ticket
        // line keeps the parent tax ID.
        assertEquals("tw1,100.0,10.0;tw2,110.0,5.5", query("SELECT TAXID, ROUND(BASE, 2), ROUND(AMOUNT, 2) FROM TAXLINES ORDER BY TAXID"));
        assertEquals("tw", query("SELECT TAXID FROM TICKETLINES"));
        assertEquals("cash,115.5", query("SELECT PAYMENT, ROUND(TOTAL, 2) FROM PAYMENTS"));
    }

    @Test
    void discountComesOffTheGrossTaxIsOnWhatIsLeftAndAChangedDiscountReplacesTheFirst(@TempDir Path dir) throws Exception {
        // A percentage discount of 10%.
        JPanelTicket panel = open(dir.resolve("printer.bin"), SALES,
                "INSERT INTO DISCOUNTS (ID, NAME, DISCOUNTTYPE, DISCOUNTVALUE, ACTIVE) VALUES ('d1', 'Ten off', 'P', 0.10, 1)");
        type(panel, "1111\n+");
        JButton discount = find(panel, JButton.class, b -> "%".equals(b.getText()));
        SwingUtilities.invokeAndWait(discount::doClick);
        // The second press raises the already-applied message, and the ticket keeps a single
        // discount.
        SwingUtilities.invokeAndWait(discount::doClick);
        assertTrue(TestApp.dialogs.toString().contains(AppLocal.getIntString("message.discountapplied")));
        assertEquals(1, panel.getActiveTicket().getDiscounts().size());
        pay(panel);

        // Two Apples gross 10.00; 10% off leaves 9.00, and 10% tax on that is 0.90, for 9.90 in
        // total.
        assertEquals("t10,9.0,0.9", query("SELECT TAXID, ROUND(BASE, 2), ROUND(AMOUNT, 2) FROM TAXLINES"));
        assertEquals("cash,9.9", query("SELECT PAYMENT, ROUND(TOTAL, 2) FROM PAYMENTS"));
    }

    @Test
    void productWhoseCategoryHasNoTaxCannotBePaid(@TempDir Path dir) throws Exception {
        // No TAXES row uses category c99, so the ticket's taxes cannot be calculated.
        JPanelTicket panel = open(dir.resolve("printer.bin"), SALES, "INSERT INTO TAXCATEGORIES (ID, NAME) VALUES ('c99', 'None')",
                "INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p9', '9999', 'Odd', 1.0, '000', 'c99')");
        type(panel, "9999\n");
        // Clears the messages from typing, so only the payment attempt's messages are checked.
        TestApp.dialogs.clear();
        pay(panel);

        assertTrue(TestApp.dialogs.toString().contains(AppLocal.getIntString("message.cannotcalculatetaxes")), TestApp.dialogs.toString());
        assertEquals("0.0", query("SELECT COUNT(*) FROM RECEIPTS"));
    }

    @Test
    void refusesUnknownCodeDebtWithoutCustomerAndPayingWithTheCashSessionClosed(@TempDir Path dir) throws Exception {
        JPanelTicket panel = open(dir.resolve("printer.bin"), SALES);
        type(panel, "999\n");
        assertTrue(TestApp.dialogs.toString().contains(AppLocal.getIntString("message.noproduct")), TestApp.dialogs.toString());
        assertEquals(0, panel.getActiveTicket().getLinesCount());

        type(panel, "1111\n");
        // Paying on account with no customer set leaves OK disabled, so the payer cancels and the
        // line stays on the ticket.
        tab = "transpayment.debt";
        pay(panel);
        assertEquals(1, panel.getActiveTicket().getLinesCount());

        tab = null;
        // Closing every cash session makes the next payment refused with the cash-sequence
        // message.
        sql("UPDATE CLOSEDCASH SET DATEEND = NOW()");
        pay(panel);
        assertTrue(TestApp.dialogs.toString().contains(AppLocal.getIntString("message.cashsequenceclosed")), TestApp.dialogs.toString());
        assertEquals("0.0", query("SELECT COUNT(*) FROM RECEIPTS"));
    }

    @Test
    void cardTakesTheWholeTotalWhenLeftBlankAndRefusesMoreThanTheTotal(@TempDir Path dir) throws Exception {
        JPanelTicket panel = open(dir.resolve("printer.bin"), SALES);
        type(panel, "1111\n");
        tab = "tab.magcard";
        // 9.00 by card exceeds the 5.50 due, so OK stays disabled and no receipt is written.
        tendered = 9.0;
        pay(panel);
        assertEquals("0.0", query("SELECT COUNT(*) FROM RECEIPTS"));

        // With the amount left unset, the card page takes the whole 5.50.
        tendered = null;
        pay(panel);
        assertEquals("magcard,5.5", query("SELECT PAYMENT, ROUND(TOTAL, 2) FROM PAYMENTS"));
    }

    @Test
    void customerCardSetsTheCustomerWhoseDebtGrowsByTheTicketPaidOnAccount(@TempDir Path dir) throws Exception {
        buttons = "<?xml version=\"1.0\"?><configuration><customerembedded value=\"C\"/></configuration>";
        JPanelTicket panel = open(dir.resolve("printer.bin"), SALES,
                "INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, CARD, CURDEBT, VISIBLE) VALUES ('k1', 'ann', 'Ann', 'C0042', 1.0, 1)");
        type(panel, "C0042\n1111\n");
        assertEquals("Ann", panel.getActiveTicket().getCustomer().getName());
        tab = "transpayment.debt";
        pay(panel);

        assertEquals("k1", query("SELECT CUSTOMER FROM TICKETS"));
        assertEquals("debt,5.5", query("SELECT PAYMENT, ROUND(TOTAL, 2) FROM PAYMENTS"));
        // The debt of 1.0 grows by the 5.5 paid on account.
        assertEquals("6.5", query("SELECT ROUND(CURDEBT, 2) FROM CUSTOMERS"));
    }

    @Test
    void editedReceiptPaidOnAccountReplacesTheDebtOfTheFirstSave(@TempDir Path dir) throws Exception {
        buttons = "<?xml version=\"1.0\"?><configuration><customerembedded value=\"C\"/></configuration>";
        // The first save puts 5.5 on account, taking Ann's debt to 6.5. The edited receipt holds
        // two Apples, 11.0, and the final debt is 1.0 + 11.0 = 12.0, not 6.5 + 11.0.
        JPanelTicket sales = open(dir.resolve("printer.bin"), SALES,
                "INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, CARD, CURDEBT, VISIBLE) VALUES ('k1', 'ann', 'Ann', 'C0042', 1.0, 1)");
        type(sales, "C0042\n1111\n");
        tab = "transpayment.debt";
        pay(sales);
        String edits = "com.peltalia.pos.sales.JPanelTicketEdits";
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(edits));
        JPanelTicket panel = (JPanelTicket) root.getBean(edits);
        JTicketsBagTicketBag bag = TestApp.find(panel, JTicketsBagTicketBag.class, null);
        SwingUtilities.invokeAndWait(() -> {
            // Receipt number 1 is entered in the bag's first text field, then found and loaded for
            // editing.
            TestApp.find(bag, JTextField.class, null).setText("1");
            bag.findTicket();
            bag.editTicket();
        });
        type(panel, "1111\n");
        pay(panel);

        assertEquals("debt,11.0", query("SELECT PAYMENT, ROUND(TOTAL, 2) FROM PAYMENTS"));
        assertEquals("12.0", query("SELECT ROUND(CURDEBT, 2) FROM CUSTOMERS"));
    }

    @Test
    void configuredButtonRunsItsScriptWhichPaysCashWithoutTheDialog(@TempDir Path dir) throws Exception {
        // A button whose code names the script resource inserted below; that script pays cash
        // directly.
        buttons = "<?xml version=\"1.0\"?><configuration><button name=\"Fast cash\" code=\"Script.FastCash\"/></configuration>";
        JPanelTicket panel = open(dir.resolve("printer.bin"), SALES,
                "INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('fc', 'Script.FastCash', 0, 'sales.payCash();')");
        type(panel, "1111\n");
        tab = "transpayment.free"; // were the dialog shown, the ticket would be paid as free
        SwingUtilities.invokeAndWait(TestApp.find(panel, JButton.class, "Fast cash")::doClick);

        assertEquals("cash,5.5", query("SELECT PAYMENT, ROUND(TOTAL, 2) FROM PAYMENTS"));
        assertEquals(0, panel.getActiveTicket().getLinesCount());
    }

    @Test
    void editsScreenReplacesAnEditedReceiptThenRefundsItWithNegativeUnitsAndCashBack(@TempDir Path dir) throws Exception {
        // An Apple is sold and paid, then receipt 1 is edited with a second Apple and paid again.
        // That leaves one ticket, number 1, type 0, with two lines, and stock at -2. The refund
        // then adds a type 1 ticket with the same number.
        JPanelTicket sales = open(dir.resolve("printer.bin"), SALES);
        type(sales, "1111\n");
        pay(sales);
        String edits = "com.peltalia.pos.sales.JPanelTicketEdits";
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(edits));
        JPanelTicket panel = (JPanelTicket) root.getBean(edits);
        JTicketsBagTicketBag bag = TestApp.find(panel, JTicketsBagTicketBag.class, null);
        SwingUtilities.invokeAndWait(() -> {
            TestApp.find(bag, JTextField.class, null).setText("1");
            bag.findTicket();
            bag.editTicket();
        });
        type(panel, "1111\n");
        pay(panel);
        assertEquals("1.0,0.0,2.0", query("SELECT T.TICKETID, T.TICKETTYPE, COUNT(*) FROM TICKETS T "
                + "JOIN TICKETLINES L ON L.TICKET = T.ID GROUP BY T.ID"));
        assertEquals("-2.0", query("SELECT UNITS FROM STOCKCURRENT"));

        SwingUtilities.invokeAndWait(() -> {
            bag.findTicket();
            bag.refundTicket();
        });
        pay(panel);
        assertEquals("1.0,1.0;1.0,0.0", query("SELECT TICKETID, TICKETTYPE FROM TICKETS ORDER BY TICKETTYPE DESC"));
        // Both Apples are refunded as cash back, -11.0.
        assertEquals("cashrefund,-11.0", query("SELECT P.PAYMENT, ROUND(P.TOTAL, 2) FROM PAYMENTS P "
                + "JOIN TICKETS T ON T.ID = P.RECEIPT WHERE T.TICKETTYPE = 1"));
        assertEquals("-2.0", query("SELECT SUM(UNITS) FROM TICKETLINES L JOIN TICKETS T ON T.ID = L.TICKET WHERE T.TICKETTYPE = 1"));
        // The refund's -2 units return the stock to 0.
        assertEquals("0.0", query("SELECT UNITS FROM STOCKCURRENT"));
    }

    @Test
    void standardScreenParksATicketWhileAnotherIsPaidThenReopensIt(@TempDir Path dir) throws Exception {
        JPanelTicket panel = open(dir.resolve("printer.bin"), STANDARD);
        type(panel, "1111\n");
        JTicketsBagShared bag = TestApp.find(panel, JTicketsBagShared.class, null);
        // The bag's first button sets the Apple ticket aside and leaves an empty active ticket.
        SwingUtilities.invokeAndWait(TestApp.find(bag, JButton.class, null)::doClick);
        assertEquals(0, panel.getActiveTicket().getLinesCount());
        type(panel, "2222\n");
        pay(panel);

        assertEquals("p2", query("SELECT PRODUCT FROM TICKETLINES"));
        // After the Cheese ticket is paid, the parked Apple ticket is active again.
        assertEquals("Apple", panel.getActiveTicket().getLine(0).getProductName());
        pay(panel);
        assertEquals("0.0", query("SELECT COUNT(*) FROM SHAREDTICKETS"));
        // Once both tickets are paid, no shared ticket remains and two receipts exist.
        assertEquals("2.0", query("SELECT COUNT(*) FROM RECEIPTS"));
    }
}

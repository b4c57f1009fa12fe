/*
 * Exercises sales-screen jobs one program at a time. Each test opens a fresh program in a
 * temporary folder, optionally with settings, installs Ticket.Buttons and script resources, seeds
 * rows by SQL, shows the sales or restaurant panel and drives it by typing codes and pressing
 * buttons found by text or tooltip. A dialog is answered by a handler registered before the press
 * that opens it. Results are read from the active ticket, from query output (columns joined by
 * commas, rows by semicolons), from the dialog log and from printed output. tableOrder holds the
 * shared setup of the restaurant send-order tests.
 */
package com.peltalia.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sales-screen jobs reached by its buttons: line editing, tariff, split bill, and the Send button
 * of Ticket.Buttons that sends a table's order to the kitchen with portion control.
 */
class SalesScreenJobsTest {

    private static final String SALES = "com.peltalia.pos.sales.JPanelTicketSales";
    private static final String RESTAURANT = "com.peltalia.pos.sales.JPanelTicketRestaurant";

    /**
     * Matches the text or the tooltip, since toolbar buttons such as "Edit Line (F7)" are found
     * only by tooltip. The click runs on the event thread and is waited for, so its effects are in
     * place before the asserts that follow.
     */
    private static void press(java.awt.Container c, String textOrTip) throws Exception {
        AbstractButton b = Screens.find(c, AbstractButton.class, x -> textOrTip.equals(((AbstractButton) x).getText())
                || textOrTip.equals(((AbstractButton) x).getToolTipText()));
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /**
     * Unlike press, clicks on the calling thread without waiting; it is used only inside dialog
     * handlers.
     */
    private static void click(Dialog d, String text) {
        Screens.find(d, AbstractButton.class, x -> text.equals(((AbstractButton) x).getText())).doClick();
    }

    @Test
    void lineIsEditedTariffRepricesOldAndNewLinesAndADeletedLineIsLogged(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        // The ticket.removeline event runs Script.Removed, which passes the removed line to
        // sales.keepLine; that is what writes LINESREMOVED.
        s.resource("Ticket.Buttons",
                "<configuration><event key=\"ticket.removeline\" code=\"Script.Removed\"/></configuration>");
        // The tariff area prices p1 at 1.5 in place of its normal price.
        s.sql("INSERT INTO TARIFFAREAS (ID, NAME) VALUES ('ta', 'Happy hour')",
                "INSERT INTO TARIFFAREASPROD (TARIFFID, PRODUCTID, PRICESELL) VALUES ('ta', 'p1', 1.5)",
                "INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('r', 'Script.Removed', 0, 'sales.keepLine(ticket.getLine(index));')");
        JPanelTicket panel = s.show(SALES);
        Screens.type(panel, "1111\n");

        // Matches any dialog holding a JOptionPane; the first field takes the units and the second
        // the price, and setValue(OK_OPTION) closes it as OK would. Units 3 and price 2.5 are then
        // read back as multiply 3.0 and price with tax 2.5.
        Screens.answer(d -> Screens.find(d, JOptionPane.class, c -> true) != null, d -> {
            List<JTextField> fields = Screens.findAll(d, JTextField.class);
            fields.get(0).setText("3");
            fields.get(1).setText("2.5");
            Screens.find(d, JOptionPane.class, c -> true).setValue(JOptionPane.OK_OPTION);
        });
        press(panel, "Edit Line (F7)");
        TicketLineInfo line = panel.getActiveTicket().getLine(0);
        assertEquals(3.0, line.getMultiply());
        assertEquals(2.5, line.getPriceTax(), 0.001);

        // The title is compared with both the raw key and its translation, so the match holds
        // whether or not the key is translated.
        Screens.answer(d -> "label.tariff".equals(d.getTitle()) || AppLocal.getIntString("label.tariff").equals(d.getTitle()), d -> {
            Screens.find(d, JList.class, c -> true).setSelectedIndex(0);
            click(d, AppLocal.getIntString("Button.OK"));
        });
        press(panel, "Select Tariff");
        assertEquals("Happy hour", panel.getActiveTicket().getProperty("TariffArea"));
        // Choosing the tariff reprices the existing line from 2.5 to 1.5, and a line scanned
        // afterwards also gets 1.5.
        assertEquals(1.5, panel.getActiveTicket().getLine(0).getPrice(), 0.001);
        Screens.type(panel, "1111\n");
        assertEquals(1.5, panel.getActiveTicket().getLine(1).getPrice(), 0.001);

        press(panel, "Delete Line (Alt+Del)");
        assertEquals(1, panel.getActiveTicket().getLinesCount());
        assertEquals("Apple,1,1.5", s.query("SELECT PRODUCT, UNITS, PRICE FROM LINESREMOVED"));
    }

    @Test
    void productPopupAddsTheClickedProductAndLineButtonsComeBackAfterARefund(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        s.resource("Ticket.Buttons",
                "<configuration><showproductspopup value=\"true\"/></configuration>");
        JPanelTicket panel = s.show(SALES);
        // A partial code opens the products popup instead of adding a line.
        Screens.type(panel, "11");
        JMenuItem apple = null;
        // The popup may belong to any window, so all windows are searched and the first showing
        // item whose text starts with Apple is kept.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            apple = apple != null ? apple : Screens.find(w, JMenuItem.class, c -> c.isShowing() && ((JMenuItem) c).getText().startsWith("Apple"));
        }
        SwingUtilities.invokeAndWait(apple::doClick);
        assertEquals(1, panel.getActiveTicket().getLinesCount());
        assertEquals("Apple", panel.getActiveTicket().getLine(0).getProductName());

        TicketInfo refund = new TicketInfo();
        refund.setTicketType(TicketInfo.RECEIPT_REFUND);
        // Showing a refund ticket and then a normal one checks that the line buttons are visible
        // again once a normal ticket is active.
        SwingUtilities.invokeAndWait(() -> {
            panel.setActiveTicket(refund, null);
            panel.setActiveTicket(new TicketInfo(), null);
        });
        AbstractButton edit = Screens.find(panel, AbstractButton.class, x -> "Edit Line (F7)".equals(((AbstractButton) x).getToolTipText()));
        assertTrue(edit.isVisible());
    }

    @Test
    void aScriptReadsTheProductsCost(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        s.sql("UPDATE PRODUCTS SET PRICEBUY = 1.25 WHERE ID = 'p1'");
        // The ticket.change event runs Script.Cost, which stores sales.getCost("p1") as a ticket
        // property; with PRICEBUY 1.25 that property reads "1.25".
        s.resource("Ticket.Buttons", "<configuration><event key=\"ticket.change\" code=\"Script.Cost\"/></configuration>");
        s.resource("Script.Cost", "ticket.setProperty(\"cost\", String.valueOf(sales.getCost(\"p1\")));");
        JPanelTicket panel = s.show(SALES);

        Screens.type(panel, "1111\n");

        assertEquals("1.25", panel.getActiveTicket().getProperty("cost"));
    }

    @Test
    void splitBillPaysTheMovedLinesAndKeepsTheRest(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        s.sql("INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p2', '2222', 'Bread', 3.0, '000', '000')");
        JPanelTicket panel = s.show(SALES);
        Screens.type(panel, "1111\n2222\n");

        // Row 1 is Bread. Only it is saved as a ticket line and paid, as "p2,1" and "cash,3" show,
        // while Apple stays on the active ticket.
        Screens.answer(ReceiptSplit.class, d -> {
            Screens.find(d, JTable.class, c -> true).getSelectionModel().setSelectionInterval(1, 1);
            click(d, ">>");
            Screens.answer(JPaymentSelect.class, p -> click(p, AppLocal.getIntString("Button.OK")));
            click(d, AppLocal.getIntString("Button.OK"));
        });
        press(panel, "Split Bill (F2)");

        assertEquals("p2,1", s.query("SELECT PRODUCT, UNITS FROM TICKETLINES"));
        assertEquals("cash,3", s.query("SELECT PAYMENT, TOTAL FROM PAYMENTS"));
        assertEquals(1, panel.getActiveTicket().getLinesCount());
        assertEquals("Apple", panel.getActiveTicket().getLine(0).getProductName());
    }

    @Test
    void soldOutItemIsRefusedAndTheNextScanIsAdded(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        // Bread is marked sold out at location '0', so its scan is refused with a dialog and the
        // Apple scan after it is still added.
        s.sql("INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p2', '2222', 'Bread', 3.0, '000', '000')",
                "INSERT INTO MENU_AVAILABILITY (LOCATION, PRODUCT, SOLD_OUT, TRACKED, PORTIONS) VALUES ('0', 'p2', 1, 0, 0)");
        JPanelTicket panel = s.show(SALES);
        Screens.type(panel, "2222\n1111\n");

        assertTrue(Screens.dialogs().contains("Bread is sold out."), Screens.dialogs());
        assertEquals(1, panel.getActiveTicket().getLinesCount(), Screens.dialogs());
        assertEquals("Apple", panel.getActiveTicket().getLine(0).getProductName());
    }

    @Test
    void saleInZatcaModeStoresItsInvoiceJsonPrintsAndClearsTheTicket(@TempDir Path dir) throws Exception {
        // In ZATCA cloud mode the paid sale stores invoice JSON tied to the receipt id, prints the
        // ticket and leaves an empty active ticket.
        Screens s = Screens.open(dir, "machine.cloud_mode", "ZATCA");
        JPanelTicket panel = s.show(SALES);
        Screens.answer(JPaymentSelect.class, p -> click(p, AppLocal.getIntString("Button.OK")));
        Screens.type(panel, "1111\n=");

        // Only one sale is made, so this query returns a single receipt id.
        String id = s.query("SELECT ID FROM RECEIPTS");
        assertTrue(s.query("SELECT CONTENT FROM ZATCAINVOICES WHERE RECEIPT = '" + id + "'").contains("original"), Screens.dialogs());
        assertTrue(s.printed().contains("Apple"), s.printed());
        assertEquals(0, panel.getActiveTicket().getLinesCount());
    }

    /** The table order with the Send button of Ticket.Buttons and Apple tracked with the portions. */
    private static JPanelTicket tableOrder(Screens s, int portions) throws Exception {
        s.resource("Ticket.Buttons",
                "<configuration><button name=\"Send\" code=\"Script.SendOrder\"/></configuration>");
        s.sql("INSERT INTO PLACES (ID, NAME, X, Y, FLOOR) VALUES ('t1', 'T1', 10, 10, '0')");
        new ItemAvailability(s.root.getSession()).change(s.root.getAppUserView().getUser(), s.root.getInventoryLocation(),
                "p1", "Start batch", portions, "");
        JPanelTicket panel = s.show(RESTAURANT);
        press(panel, "T1");
        Screens.type(panel, "1111\n+");
        return panel;
    }

    @Test
    void sendOrderGoesToTheKitchenDisplayCountsPortionsAndKeepsTheTableTicket(@TempDir Path dir) throws Exception {
        // Printer 2 is set to kds and KDS is enabled, so Send writes the order to the KDS tables.
        Screens s = Screens.open(dir, "machine.printer.2", "kds", "KDS.Enable", "true");
        JPanelTicket panel = tableOrder(s, 5);
        press(panel, "Send");

        // Sending two units takes them from the 5 portions, leaving 3.00, logs KOT with quantity
        // 2, and marks the line sent both on the screen and on the shared ticket saved for t1.
        assertEquals("0", s.query("SELECT STATUS FROM KDSTICKETS"));
        assertEquals("Apple,2", s.query("SELECT PRODUCT, UNITS FROM KDSLINES"));
        assertEquals("KOT,2", s.query("SELECT ACTION_NAME, QUANTITY FROM MENU_PORTION_LOG WHERE ACTION_NAME = 'KOT'"));
        assertEquals("3.00", s.query("SELECT FORMAT(PORTIONS, 2) FROM MENU_AVAILABILITY"));
        assertEquals("Yes", panel.getActiveTicket().getLine(0).getProperty("sendstatus"));
        DataLogicReceipts receipts = (DataLogicReceipts) s.root.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        assertEquals("Yes", receipts.getSharedTicket("t1").getLine(0).getProperty("sendstatus"));

        // A second Send adds no KDS ticket, since the only line is already marked sent.
        press(panel, "Send");
        assertEquals("1", s.query("SELECT COUNT(*) FROM KDSTICKETS"));

        // Paying afterwards leaves portions at 3.00 and logs Billed 2 with stock change 0, because
        // the portions were already taken at Send.
        Screens.answer(JPaymentSelect.class, p -> click(p, AppLocal.getIntString("Button.OK")));
        Screens.type(panel, "=");
        assertEquals("1", s.query("SELECT COUNT(*) FROM RECEIPTS"));
        assertEquals("3.00", s.query("SELECT FORMAT(PORTIONS, 2) FROM MENU_AVAILABILITY"));
        assertEquals("Billed,2,0", s.query("SELECT ACTION_NAME, QUANTITY, STOCK_CHANGE FROM MENU_PORTION_LOG WHERE ACTION_NAME = 'Billed'"));
    }

    @Test
    void directSaleTakesThePortionsItSells(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        new ItemAvailability(s.root.getSession()).change(s.root.getAppUserView().getUser(), s.root.getInventoryLocation(),
                "p1", "Start batch", 5, "");
        JPanelTicket panel = s.show(SALES);
        // With no Send step, payment itself takes the portions: 5 minus 2 leaves 3.00, and both
        // Billed and Direct sale record 2.
        Screens.type(panel, "1111\n+");
        Screens.answer(JPaymentSelect.class, p -> click(p, AppLocal.getIntString("Button.OK")));
        Screens.type(panel, "=");

        assertEquals("3.00", s.query("SELECT FORMAT(PORTIONS, 2) FROM MENU_AVAILABILITY"));
        assertEquals("Billed,2;Direct sale,2", s.query("SELECT ACTION_NAME, QUANTITY FROM MENU_PORTION_LOG "
                + "WHERE ACTION_NAME IN ('Billed', 'Direct sale') ORDER BY ACTION_NAME"));
    }

    @Test
    void sendOrderBeyondThePortionsLeftIsRefusedAndNothingIsSent(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir, "machine.printer.2", "kds", "KDS.Enable", "true");
        // One portion against two units: Send is refused with a dialog naming Apple, no KDS ticket
        // is written, portions stay at 1.00 and the line has no sendstatus.
        JPanelTicket panel = tableOrder(s, 1);
        press(panel, "Send");

        assertTrue(Screens.dialogs().contains("Apple"), Screens.dialogs());
        assertEquals("0", s.query("SELECT COUNT(*) FROM KDSTICKETS"));
        assertEquals("1.00", s.query("SELECT FORMAT(PORTIONS, 2) FROM MENU_AVAILABILITY"));
        assertEquals(null, panel.getActiveTicket().getLine(0).getProperty("sendstatus"));
    }

    @Test
    void keptTableOrderIsListedInTheTicketHistoryWithItsOrderNumber(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        s.resource("Ticket.Buttons",
                "<configuration><button name=\"Keep\" code=\"Script.Keep\"/></configuration>");
        // Script.Keep passes the ticket to sales.keepTicket; Show Tables then returns to the table
        // map, where the ticket history button is pressed.
        s.sql("INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('k', 'Script.Keep', 0, 'sales.keepTicket(ticket);')",
                "INSERT INTO PLACES (ID, NAME, X, Y, FLOOR) VALUES ('t1', 'T1', 10, 10, '0')");
        JPanelTicket panel = s.show(RESTAURANT);
        press(panel, "T1");
        Screens.type(panel, "1111\n");
        press(panel, "Keep");
        press(panel, "Show Tables (F5)");

        StringBuffer history = new StringBuffer();
        // The handler copies the row count, the first row's order number (column 0) and table name
        // (column 3) into a buffer, then disposes the dialog so the press can return.
        Screens.answer(SelectTicketHistory.class, d -> {
            JTable rows = Screens.find(d, JTable.class, c -> true);
            history.append(rows.getRowCount()).append(',').append(rows.getValueAt(0, 0)).append(',').append(rows.getValueAt(0, 3));
            d.dispose();
        });
        press(panel, AppLocal.getIntString("button.tickethistory"));
        assertEquals("1,1,T1", history.toString());
        // Order number 1 was given to the kept ticket, so TICKETSNUM_ORDER now holds 2.
        assertEquals("2", s.query("SELECT ID FROM TICKETSNUM_ORDER"));
    }

    @Test
    void driverSetByAScriptGetsTheDeliveryOrderOfThePaidTicketAndAnUnknownOneIsRefused(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        s.resource("Ticket.Buttons",
                "<configuration><button name=\"Dan\" code=\"Script.Dan\"/><button name=\"Nobody\" code=\"Script.Nobody\"/>"
                + "</configuration>");
        // Only the driver with a DRIVERS row is found; the other button's name has none, so its
        // script is refused with "Driver not found."
        s.sql("INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('d', 'Script.Dan', 0, 'sales.setDriver(\"Dan\");'), "
                + "('n', 'Script.Nobody', 0, 'sales.setDriver(\"Nobody\");')",
                "INSERT INTO DRIVERS (ID, DRIVERNAME) VALUES ('d1', 'Dan')");
        JPanelTicket panel = s.show(SALES);
        Screens.type(panel, "1111\n");
        press(panel, "Nobody");
        assertTrue(Screens.dialogs().contains("Driver not found."), Screens.dialogs());

        press(panel, "Dan");
        Screens.answer(JPaymentSelect.class, p -> click(p, AppLocal.getIntString("Button.OK")));
        Screens.type(panel, "=");
        // The paid ticket gets a delivery order joined to it through RECEIPT, carrying driver d1
        // and order type 0.
        assertEquals("d1,0", s.query("SELECT D.DRIVERID, D.ORDERTYPE FROM DELIVERYORDERS D JOIN TICKETS T ON T.ID = D.RECEIPT"));
    }
}

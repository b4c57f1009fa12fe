/*
 * Each test opens the screens on a temporary folder and records a sale, then types receipt
 * reference 7 into the StockReceive panel and checks the database. The receipt service runs
 * locally, is given the app's database URL, and is reached through the service URL setting.
 * Receiving is expected to add stock, a stock diary row and a purchase invoice, and under weighted
 * average costing to rewrite the product's buy price.
 */
package com.peltalia.pos.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.panels.Screens;

import java.awt.Container;
import java.nio.file.Path;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReceiptServiceStandIn;

/** Receiving stock against a supplier's receipt fetched from the receipt service. */
class StockReceiveTest {

    @Test
    void receivingAReceiptAddsTheStockAndThePurchase(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        ReceiptServiceStandIn service = new ReceiptServiceStandIn(0, s.config.getProperty("db.URL"), "root", "");
        s.config.setProperty("sumup.url", "http://127.0.0.1:" + service.getPort());
        s.sql("INSERT INTO SUPPLIERS (ID, NAME) VALUES ('FARM', 'Green Farm')");
        // The first argument, 7, is the same number later typed as the receipt reference.
        s.sale(7, 3.0, "cash");
        Container panel = s.show("com.peltalia.pos.inventory.StockReceive");
        // The reference field is taken as the first editable, enabled, empty text field;
        // postActionEvent fires its action as pressing Enter would.
        JTextField reference = Screens.find(panel, JTextField.class, c -> ((JTextField) c).isEditable() && c.isEnabled() && "".equals(((JTextField) c).getText()));
        SwingUtilities.invokeAndWait(() -> { reference.setText("7"); reference.postActionEvent(); });
        s.click(panel, "Receive");

        assertTrue(Screens.dialogs().endsWith("Stock updated!"), Screens.dialogs());
        assertEquals("3.00", s.query("SELECT FORMAT(SUM(UNITS), 2) FROM STOCKCURRENT WHERE PRODUCT = 'p1' AND LOCATION = '0'"));
        assertEquals("1,FARM", s.query("SELECT REASON, SUPPLIER FROM STOCKDIARY WHERE PRODUCT = 'p1'"));
        assertEquals("FARM,2", s.query("SELECT SUPPLIERID, STATUS FROM PURCHASEINVOICE"));
    }

    @Test
    void weightedAverageCostValuesTheReceivedUnitsAtTheirPurchasePrice(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        ReceiptServiceStandIn service = new ReceiptServiceStandIn(0, s.config.getProperty("db.URL"), "root", "");
        s.config.setProperty("sumup.url", "http://127.0.0.1:" + service.getPort());
        // The inventorycosting value wac in the Ticket.Buttons resource selects weighted average
        // costing; PRICEBUY 8 and 6 units on hand are the starting figures for the average.
        s.resource("Ticket.Buttons",
                "<configuration><inventorycosting value=\"wac\"/></configuration>");
        s.sql("INSERT INTO SUPPLIERS (ID, NAME) VALUES ('FARM', 'Green Farm')", "UPDATE PRODUCTS SET PRICEBUY = 8 WHERE ID = 'p1'",
                "INSERT INTO STOCKCURRENT (LOCATION, PRODUCT, UNITS) VALUES ('0', 'p1', 6)");
        s.sale(7, 4.0, "cash");
        Container panel = s.show("com.peltalia.pos.inventory.StockReceive");
        JTextField reference = Screens.find(panel, JTextField.class, c -> ((JTextField) c).isEditable() && c.isEnabled() && "".equals(((JTextField) c).getText()));
        SwingUtilities.invokeAndWait(() -> { reference.setText("7"); reference.postActionEvent(); });
        s.click(panel, "Receive");

        // 6 in stock at 8 and 4 bought at 2: (6 * 8 + 4 * 2) / 10
        assertEquals("5.60", s.query("SELECT FORMAT(PRICEBUY, 2) FROM PRODUCTS WHERE ID = 'p1'"));
    }

    @Test
    void withoutTheServiceSettingNothingIsReceived(@TempDir Path dir) throws Exception {
        // The service URL setting is cleared when the screens open, so entering the reference
        // alone brings the warning and no Receive click is needed.
        Screens s = Screens.open(dir, "sumup.url", "");
        Container panel = s.show("com.peltalia.pos.inventory.StockReceive");
        JTextField reference = Screens.find(panel, JTextField.class, c -> ((JTextField) c).isEditable() && c.isEnabled() && "".equals(((JTextField) c).getText()));
        SwingUtilities.invokeAndWait(() -> { reference.setText("7"); reference.postActionEvent(); });

        assertTrue(Screens.dialogs().contains("Service not configured!"), Screens.dialogs());
        // No STOCKDIARY row shows that nothing was received.
        assertEquals("0", s.query("SELECT COUNT(*) FROM STOCKDIARY"));
    }
}

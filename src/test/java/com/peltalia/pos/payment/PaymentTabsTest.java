/*
 * Drives the sales screen's payment dialog through its bank, voucher and points pages and checks
 * the PAYMENTS and CUSTOMERS rows each choice leaves. Each test sets `tab` and `fill`, then calls
 * sell, which registers the `payer` listener, marks the payment dialog as one TestApp must leave
 * open, opens the sales screen and types the keys that total the ticket. When the dialog shows,
 * `payer` selects the page named by `tab` and hands it to `fill`. It then presses OK, or Cancel
 * when OK stays disabled. The listener is global to the toolkit, so it is removed after every
 * test.
 */
package com.peltalia.pos.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.panels.Screens;
import com.peltalia.testsupport.TestApp;
import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bank, voucher and points pages of the payment dialog of the sales screen. */
class PaymentTabsTest {

    /**
     * Resource key of the page's tab title, looked up through AppLocal so that it matches the
     * localized title shown in the dialog.
     */
    private String tab;
    /**
     * Acts on the selected page before OK is tried; what it clicks or picks decides whether OK
     * becomes enabled.
     */
    private Consumer<Container> fill;
    /**
     * Reacts only to the payment dialog becoming visible. Because the dialog is modal, it is
     * answered while the '=' key that opened it is still being handled.
     */
    private final AWTEventListener payer = e -> {
        if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JPaymentSelect) {
            JPaymentSelect d = (JPaymentSelect) e.getSource();
            JTabbedPane tabs = TestApp.find(d, JTabbedPane.class, null);
            tabs.setSelectedIndex(tabs.indexOfTab(AppLocal.getIntString(tab)));
            fill.accept((Container) tabs.getSelectedComponent());
            // When the filled page leaves OK disabled, Cancel closes the dialog instead, so the
            // sale stays unpaid; the second points sale depends on this.
            AbstractButton ok = TestApp.find(d, AbstractButton.class, AppLocal.getIntString("Button.OK"));
            (ok.isEnabled() ? ok : TestApp.find(d, AbstractButton.class, AppLocal.getIntString("Button.Cancel"))).doClick();
        }
    };

    @AfterEach
    void stopPaying() {
        // Without this, a later test's payment dialog would be answered with this test's `tab` and
        // `fill`.
        Toolkit.getDefaultToolkit().removeAWTEventListener(payer);
    }

    /** Sells one Apple (2.00) on the sales screen and totals it; the dialog is answered by the payer. */
    private void sell(Screens s) throws Exception {
        // The code 1111 followed by Enter adds the Apple at 2.00 that Screens.open inserted, and
        // '=' totals the ticket, which opens the payment dialog.
        sell(s, "1111\n=");
    }

    private void sell(Screens s, String typed) throws Exception {
        // The points test calls sell twice; the toolkit then keeps a single registration and
        // widens its mask, so the dialog is still answered only once.
        Toolkit.getDefaultToolkit().addAWTEventListener(payer, AWTEvent.COMPONENT_EVENT_MASK);
        // This replaces the keep-open test that Screens.open set, which kept no dialog open.
        TestApp.keepOpen = d -> d instanceof JPaymentSelect; // the payer answers it
        Container panel = s.show("com.peltalia.pos.sales.JPanelTicketSales");
        // Screens.type waits for the event thread to handle the keys, so the rows the payment
        // writes can be queried once it returns.
        Screens.type(panel, typed);
    }

    @Test
    void bankPaymentRecordsTheChosenBank(@TempDir Path dir) throws Exception {
        // With the card reader set to Bank, the card page offers a list of banks; the single BANKS
        // row inserted next is the only entry, so index 0 picks it.
        Screens s = Screens.open(dir, "payment.magcardreader", "Bank");
        s.sql("INSERT INTO BANKS (ID, NAME) VALUES ('b1', 'Gulf Bank')");
        tab = "tab.magcard";
        fill = page -> Screens.find(page, JComboBox.class, x -> true).setSelectedIndex(0);
        sell(s);
        String[] payment = s.query("SELECT PAYMENT, TOTAL, TRANSID FROM PAYMENTS").split(",");
        assertEquals("magcard,2", payment[0] + "," + payment[1]);
        // TRANSID carries the chosen bank's name after "##"; everything before that marker is
        // ignored.
        assertEquals("Gulf Bank", payment[2].substring(payment[2].indexOf("##") + 2));
    }

    @Test
    void vouchersOfTheScriptsButtonsPayTheTicket(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        ((DataLogicSystem) s.root.getBean("com.peltalia.pos.forms.DataLogicSystem")).setResource("payment.voucher", 0,
                "paperin.addButton(\"Voucher\", \"/com/peltalia/pos/templates/payment.icon.voucher.png\", 1.0);".getBytes(StandardCharsets.UTF_8));
        tab = "transpayment.paperin";
        fill = page -> {
            // The voucher is the first button on the page that has an icon.
            AbstractButton voucher = Screens.find(page, AbstractButton.class, x -> ((AbstractButton) x).getIcon() != null);
            voucher.doClick();
            voucher.doClick();
        };
        sell(s);
        assertEquals("paperin,2", s.query("SELECT PAYMENT, TOTAL FROM PAYMENTS"));
    }

    @Test
    void pointsOfTheCustomerPayTheTicketOnlyUpToTheBalance(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        // Ann holds 3 points, and her card code C0042 is what the typed keys use to set her as the
        // ticket's customer.
        s.sql("INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, CARD, POINTS, VISIBLE) VALUES ('k1', 'ann', 'Ann', 'C0042', 3.0, 1)");
        DataLogicSystem dlSystem = (DataLogicSystem) s.root.getBean("com.peltalia.pos.forms.DataLogicSystem");
        // The customerembedded value C makes a typed code that begins with C set the customer
        // instead of adding a product.
        dlSystem.setResource("Ticket.Buttons", 0,
                "<?xml version=\"1.0\"?><configuration><customerembedded value=\"C\"/></configuration>".getBytes(StandardCharsets.UTF_8));
        dlSystem.setResource("payment.points", 0,
                ("pointsin.setValues(1.0, 1.0, 100.0, 0.0);" // a sale of 1.00 or more earns 1 point
                + "pointsin.addButton(\"Points\", \"/com/peltalia/pos/templates/payment.icon.points.png\", 1.0);").getBytes(StandardCharsets.UTF_8));
        tab = "tab.points";
        // A one-element array, so the filler reads the press count the second sale changes.
        int[] presses = {2};
        fill = page -> {
            AbstractButton point = Screens.find(page, AbstractButton.class, x -> ((AbstractButton) x).getIcon() != null);
            for (int i = 0; i < presses[0]; i++) {
                point.doClick();
            }
        };
        // The card sets Ann as the customer before the Apple is added and the ticket totalled.
        sell(s, "C0042\n1111\n=");
        assertEquals("points,2", s.query("SELECT PAYMENT, TOTAL FROM PAYMENTS"), Screens.dialogs());
        assertEquals("2", s.query("SELECT POINTS FROM CUSTOMERS")); // 3 - 2 paid + 1 earned

        // a ticket of 4.00: presses past the balance of 2 points are not taken, so it stays unpaid
        presses[0] = 4;
        // The second ticket is two Apples, 4.00, against a balance of 2 points. Four presses leave
        // OK disabled, so Cancel is pressed and PAYMENTS keeps only the first row.
        sell(s, "C0042\n1111\n1111\n=");
        assertEquals("1", s.query("SELECT COUNT(*) FROM PAYMENTS"));
    }
}

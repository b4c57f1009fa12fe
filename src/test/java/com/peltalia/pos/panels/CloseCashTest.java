/*
 * Each test opens the screens on a temporary folder, makes sales, and drives JPanelCloseMoney or
 * its blind variant through Screens.click. Screens.answer supplies how the JDeclare, JCountCash
 * and JPaymentSelect dialogs get filled in. Results are read back from CLOSEDCASH and from the
 * printer output: declared cash and card, notes, host sequence and print count. The declare and
 * sell helpers hold dialog handling shared by several tests, and two tests add an SMTP server or a
 * second station's hand-inserted cash.
 */
package com.peltalia.pos.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.peltalia.editor.JEditorCurrency;
import com.peltalia.editor.JEditorStringKB;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.sales.JPanelTicket;
import com.peltalia.pos.util.StringUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ZatcaBillingStandIn;

/** Closing the cash session from the Close Cash screens. */
class CloseCashTest {

    /**
     * Fills a JDeclare dialog by position: the first currency editor found takes cash and the
     * second takes card, and a null leaves that editor unchanged. It then sets the note in the
     * first keyboard text editor and presses the localized OK button.
     */
    private static void declare(JDeclare d, Double cash, Double card, String note) {
        List<JEditorCurrency> amounts = Screens.findAll(d, JEditorCurrency.class);
        if (cash != null) {
            amounts.get(0).setDoubleValue(cash);
        }
        if (card != null) {
            amounts.get(1).setDoubleValue(card);
        }
        Screens.find(d, JEditorStringKB.class, c -> true).setText(note);
        Screens.find(d, AbstractButton.class, c -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) c).getText())).doClick();
    }

    @Test
    void closeCashNeedsTheDeclarationThenClosesPrintsAndOpensTheNextCash(@TempDir Path dir) throws Exception {
        ZatcaBillingStandIn billing = new ZatcaBillingStandIn(0);
        Screens s = Screens.open(dir, "machine.cloud_mode", "ZATCA", "zatca.billing.url", "http://127.0.0.1:" + billing.getPort());
        String cash = s.root.getActiveCashIndex();
        // The asserts below expect 6.00 cash from the three items and 10.00 overall, i.e. 2.00 per
        // 1111 line, with the two card items making the 4.00 declared as card.
        sell(s, "1111\n1111\n1111\n", "tab.cash");
        sell(s, "1111\n1111\n", "tab.magcard");
        JPanelCloseMoney panel = s.show("com.peltalia.pos.panels.JPanelCloseMoney");
        JLabel expected = Screens.find(panel, JLabel.class, c -> AppLocal.getIntString("Label.ExpectedCash").equals(((JLabel) c).getText()));
        // The value field is the one in the label's container whose vertical span contains the
        // label's y, i.e. on the same row. Everything but digits and dots is stripped, so a
        // currency sign does not matter.
        assertEquals("6.00", Screens.find(expected.getParent(), JTextField.class,
                c -> c.getY() <= expected.getY() && expected.getY() < c.getY() + c.getHeight()).getText().replaceAll("[^0-9.]", ""));
        // The payments table is the one with 3 columns; the cash and card payments give its 2
        // rows.
        JTable payments = Screens.find(panel, JTable.class, c -> ((JTable) c).getColumnCount() == 3);
        assertEquals(2, payments.getRowCount());
        s.click(panel, AppLocal.getIntString("Button.PrintCash"));
        assertTrue(s.printed().matches("(?s).*Partial Cash Report.*Expected cash\\s+\\D*6\\.00.*"), s.printed());
        // Deleting the printer output means later reads of the printed text start from the close
        // report.
        Files.delete(s.printer);

        // Closing before any declaration only prompts for the actual cash, and the open row is
        // still there.
        s.click(panel, AppLocal.getIntString("Button.CloseCash"));
        assertTrue(Screens.dialogs().contains(AppLocal.getIntString("message.inputactualcash")), Screens.dialogs());
        assertEquals("1", s.query("SELECT COUNT(*) FROM CLOSEDCASH WHERE DATEEND IS NULL"));

        Screens.answer(JDeclare.class, d -> declare((JDeclare) d, 6.0, 4.0, "short 0"));
        s.click(panel, AppLocal.getIntString("Button.Declare"));
        s.click(panel, AppLocal.getIntString("Button.CloseCash"));

        assertTrue(Screens.dialogs().contains("is unpaid"), Screens.dialogs());
        assertTrue(Screens.dialogs().endsWith(AppLocal.getIntString("message.closecashok")), Screens.dialogs());
        assertEquals("6.00,4.00,short 0,1", s.query("SELECT FORMAT(ACTUALCASH, 2), FORMAT(ACTUALCARD, 2), NOTES, HOSTSEQUENCE FROM CLOSEDCASH "
                + "WHERE MONEY = '" + cash + "' AND DATEEND IS NOT NULL"));
        // The closed row keeps the declared 6.00 and 4.00 with the note and sequence 1, and the
        // newly opened cash gets sequence 2.
        assertNotEquals(cash, s.root.getActiveCashIndex());
        assertEquals("2", s.query("SELECT HOSTSEQUENCE FROM CLOSEDCASH WHERE DATEEND IS NULL AND MONEY = '" + s.root.getActiveCashIndex() + "'"));
        String report = s.printed();
        assertTrue(report.contains("Close Cash Report") && report.contains("10.00") && report.contains("Apple"), report);
        assertTrue(report.matches("(?s).*Expected cash\\s+\\D*6\\.00.*"), report);
    }

    /** Sells on the sales screen, paid in full on the payment tab. */
    private static void sell(Screens s, String keys, String tab) throws Exception {
        JPanelTicket panel = s.show("com.peltalia.pos.sales.JPanelTicketSales");
        // The payment dialog's handler selects the tab whose title is the localized name passed
        // in, then presses OK, so the whole sale is paid by that method.
        Screens.answer(JPaymentSelect.class, p -> {
            JTabbedPane tabs = Screens.find(p, JTabbedPane.class, c -> true);
            tabs.setSelectedIndex(tabs.indexOfTab(AppLocal.getIntString(tab)));
            Screens.find(p, AbstractButton.class, c -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) c).getText())).doClick();
        });
        // The keys end with =, which brings up the payment dialog answered above.
        Screens.type(panel, keys + "=");
    }

    @Test
    void blindCloseRecordsTheCashCountedNoteByNote(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        String cash = s.root.getActiveCashIndex();
        s.sale(1, 3.0, "cash");
        JPanelCloseMoneyBlind panel = s.show("com.peltalia.pos.panels.JPanelCloseMoneyBlind");

        // The JCountCash handler is registered before Count is pressed, so it is in place when the
        // count dialog opens. declare is then called with cash null so the counted amount is kept,
        // and card set to 0.
        Screens.answer(JDeclare.class, d -> {
            Screens.answer(JCountCash.class, count -> {
                List<JSpinner> counts = Screens.findAll(count, JSpinner.class);
                counts.get(6).setValue(2);   // 5.00
                counts.get(9).setValue(1);   // 0.50
                Screens.find(count, AbstractButton.class, c -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) c).getText())).doClick();
            });
            Screens.find(d, AbstractButton.class, c -> AppLocal.getIntString("Button.Count").equals(((AbstractButton) c).getText())).doClick();
            declare((JDeclare) d, null, 0.0, "");
        });
        s.click(panel, AppLocal.getIntString("Button.Declare"));
        s.click(panel, AppLocal.getIntString("Button.CloseCash"));

        // Counted cash: 2 × 5.00 + 1 × 0.50 = 10.50; card was declared as 0.00.
        assertEquals("10.50,0.00", s.query("SELECT FORMAT(ACTUALCASH, 2), FORMAT(ACTUALCARD, 2) FROM CLOSEDCASH WHERE MONEY = '" + cash + "' AND DATEEND IS NOT NULL"));
        assertNotEquals(cash, s.root.getActiveCashIndex());
        assertTrue(Screens.dialogs().endsWith(AppLocal.getIntString("message.closecashok")), Screens.dialogs());
        String report = s.printed();
        assertTrue(report.contains("10.50"), report);
        // 6.00 is the expected cash from the sale, which the blind report must not print.
        assertFalse(report.contains("6.00"), "the blind report shows no expected figures: " + report);
    }

    @Test
    void blindCloseOfACashClosedElsewhereWarnsAndPrintsNothing(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        String cash = s.root.getActiveCashIndex();
        s.sale(1, 3.0, "cash");
        JPanelCloseMoneyBlind panel = s.show("com.peltalia.pos.panels.JPanelCloseMoneyBlind");
        Screens.answer(JDeclare.class, d -> declare((JDeclare) d, 1.0, 0.0, ""));
        s.click(panel, AppLocal.getIntString("Button.Declare"));
        // Setting DATEEND directly ends the sequence in the database after the declaration, so the
        // panel still holds a cash that is already closed.
        s.sql("UPDATE CLOSEDCASH SET DATEEND = NOW() WHERE MONEY = '" + cash + "'");

        s.click(panel, AppLocal.getIntString("Button.CloseCash"));

        assertTrue(Screens.dialogs().contains(AppLocal.getIntString("message.cashsequenceclosed")), Screens.dialogs());
        assertEquals("", s.printed());
        // No new CLOSEDCASH row: the refused close did not open the next cash.
        assertEquals("1", s.query("SELECT COUNT(*) FROM CLOSEDCASH"));
    }

    @Test
    void partialReportCountsThePrintAndMailsTheReport(@TempDir Path dir) throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser("till@shop.example", "till@shop.example", "secret");
        try {
            Screens s = Screens.open(dir, "notification.mail", "enabled", "mail.host", "127.0.0.1",
                    "mail.port", String.valueOf(mail.getSmtp().getPort()), "mail.tls", "false", "mail.auth", "true",
                    "mail.emailaddress", "till@shop.example", "mail.password", "secret", "mail.sendto", "owner@shop.example");
            // m_blIsOnline is a static flag seen by every test in the JVM, so it is switched on
            // only here and reset in finally.
            StringUtils.m_blIsOnline = true;
            s.sale(1, 3.0, "cash");
            JPanelCloseMoney panel = s.show("com.peltalia.pos.panels.JPanelCloseMoney");

            s.click(panel, AppLocal.getIntString("Button.PrintCash"));

            assertTrue(s.printed().contains("Partial Cash Report"), s.printed());
            // One partial print raises the open cash's PRINTCOUNT to 1.
            assertEquals("1", s.query("SELECT PRINTCOUNT FROM CLOSEDCASH WHERE MONEY = '" + s.root.getActiveCashIndex() + "'"));
            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(1, sent.length);
            assertEquals("owner@shop.example", sent[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(sent[0]).contains("6.00"), GreenMailUtil.getBody(sent[0]));
        } finally {
            StringUtils.m_blIsOnline = false;
            mail.stop();
        }
    }

    @Test
    void inManualModeTheClosedCashStaysUntilTheNextIsStarted(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        // The manual cashsequence-start setting lives in the Ticket.Buttons resource;
        // resetResourcesCache makes the app read the row just inserted instead of a cached copy.
        s.sql("INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('tb', 'Ticket.Buttons', 0, "
                + "'<configuration><cashsequence-start value=\"manual\"/></configuration>')");
        ((DataLogicSystem) s.root.getBean("com.peltalia.pos.forms.DataLogicSystem")).resetResourcesCache();
        String cash = s.root.getActiveCashIndex();
        s.sale(1, 3.0, "cash");
        JPanelCloseMoney panel = s.show("com.peltalia.pos.panels.JPanelCloseMoney");
        Screens.answer(JDeclare.class, d -> declare((JDeclare) d, 6.0, 0.0, ""));
        s.click(panel, AppLocal.getIntString("Button.Declare"));
        s.click(panel, AppLocal.getIntString("Button.CloseCash"));

        // In manual mode the active index still names the ended cash after closing, and no open
        // row exists until Start Cash Sequence is pressed.
        assertEquals(cash, s.root.getActiveCashIndex());
        assertEquals("0", s.query("SELECT COUNT(*) FROM CLOSEDCASH WHERE DATEEND IS NULL"));
        s.click(panel, AppLocal.getIntString("Button.StartCashSequence"));

        assertNotEquals(cash, s.root.getActiveCashIndex());
        assertEquals("2", s.query("SELECT HOSTSEQUENCE FROM CLOSEDCASH WHERE DATEEND IS NULL"));
        assertTrue(Screens.dialogs().endsWith(AppLocal.getIntString("message.startcashok")), Screens.dialogs());
    }

    @Test
    void aClosedSequenceReprintsWhatWasDeclaredAndKeepsItsPrintCount(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        s.sale(1, 3.0, "cash");
        JPanelCloseMoney panel = s.show("com.peltalia.pos.panels.JPanelCloseMoney");
        Screens.answer(JDeclare.class, d -> declare((JDeclare) d, 5.5, 0.0, "short 0.50"));
        s.click(panel, AppLocal.getIntString("Button.Declare"));
        s.click(panel, AppLocal.getIntString("Button.CloseCash"));
        // The sequence combo is the one whose first item is 2, the newly opened sequence; index 1
        // then selects the closed sequence 1.
        JComboBox<?> sequences = Screens.find(panel, JComboBox.class, c -> "2".equals(((JComboBox<?>) c).getItemAt(0)));
        SwingUtilities.invokeAndWait(() -> sequences.setSelectedIndex(1));
        Files.deleteIfExists(s.printer);

        s.click(panel, AppLocal.getIntString("Button.PrintCash"));

        String report = s.printed();
        assertTrue(report.contains("Partial Cash Report") && report.contains("5.50") && report.contains("short 0.50"), report);
        // Reprinting a closed sequence leaves its PRINTCOUNT at 0, unlike the open cash in the
        // mail test.
        assertEquals("0", s.query("SELECT PRINTCOUNT FROM CLOSEDCASH WHERE HOSTSEQUENCE = 1"));
    }

    @Test
    void partialReportOfAnotherStationsOpenCashKeepsWhatThatStationDeclared(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        // Builds another station's open cash by hand: a CLOSEDCASH row with declared 7 cash, 2
        // card and a note, plus one cash receipt of 2.00 under it.
        s.sql("INSERT INTO CLOSEDCASH (MONEY, HOST, HOSTSEQUENCE, DATESTART, ACTUALCASH, ACTUALCARD, NOTES, PRINTCOUNT) "
                + "VALUES ('other', 'Other till', 4, NOW(), 7, 2, 'counted', 0)",
                "INSERT INTO RECEIPTS (ID, MONEY, DATENEW) VALUES ('ro', 'other', NOW())",
                "INSERT INTO TICKETS (ID, TICKETTYPE, TICKETID, PERSON, HOST) VALUES ('ro', 0, 90, '0', 'Other till')",
                "INSERT INTO TICKETLINES (TICKET, LINE, PRODUCT, UNITS, PRICE, TAXID) VALUES ('ro', 0, 'p1', 1, 2.0, '000')",
                "INSERT INTO PAYMENTS (ID, RECEIPT, PAYMENT, TOTAL) VALUES ('po', 'ro', 'cash', 2.0)");
        // Both screens print the same cash, so the expected PRINTCOUNT is 1 after the first screen
        // and 2 after the second; ++prints puts that count into the assertion.
        int prints = 0;
        for (String screen : List.of("com.peltalia.pos.panels.JPanelCloseMoney", "com.peltalia.pos.panels.JPanelCloseMoneyBlind")) {
            java.awt.Container panel = s.show(screen);
            // The host combo is the one with Other till as either of its first two items.
            JComboBox<?> hosts = Screens.find(panel, JComboBox.class, c -> "Other till".equals(((JComboBox<?>) c).getItemAt(0))
                    || "Other till".equals(((JComboBox<?>) c).getItemAt(1)));
            SwingUtilities.invokeAndWait(() -> hosts.setSelectedItem("Other till"));

            s.click(panel, AppLocal.getIntString("Button.PrintCash"));

            assertEquals("7.00,2.00,counted," + ++prints, s.query("SELECT FORMAT(ACTUALCASH, 2), FORMAT(ACTUALCARD, 2), NOTES, PRINTCOUNT "
                    + "FROM CLOSEDCASH WHERE MONEY = 'other'"), screen);
        }
    }
}

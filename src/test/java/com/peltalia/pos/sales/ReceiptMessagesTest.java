package com.peltalia.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.payment.JPaymentSelect;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MessagingGatewayStandIn;

/**
 * After payment the sales screen mails the receipt to the customer and sends the WhatsApp receipt
 * template; a ticket script sends the customer a WhatsApp text.
 */
class ReceiptMessagesTest {

    /** Started once: the program reads the WhatsApp gateway's address once. */
    private static GreenMail smtp;
    /**
     * Built with the same token that open gives the program as whatsapp.auth_token.
     */
    private static MessagingGatewayStandIn gateway;
    /** Messages the gateway had when the test's screen opened. */
    private int seen;
    /** The program the test's screen runs in. */
    private Screens screens;

    /** The sales screen with mail and WhatsApp receipts ticked and customer Ann on card C0042. */
    private JPanelTicket open(Path dir) throws Exception {
        // Both servers outlive each test, so purging mail and noting the gateway count lets a test
        // see only the messages its own sale produces.
        smtp.purgeEmailFromAllMailboxes();
        seen = gateway.messages().size();
        // Registers the account the program logs in with, since mail.auth is true and the
        // credentials must match.
        smtp.setUser("pos@shop.example", "pos@shop.example", "s3cret");
        Screens s = Screens.open(dir, "notification.mail", "enabled", "mail.host", "127.0.0.1",
                "mail.port", Integer.toString(smtp.getSmtp().getPort()), "mail.auth", "true", "mail.tls", "false",
                "mail.emailaddress", "pos@shop.example", "mail.password", "s3cret", "mail.sendto", "owner@shop.example",
                "WHATSAPP_ENDPOINT", "http://127.0.0.1:" + gateway.getPort() + "/chat/v2/whatsapp/send/template",
                "whatsapp.auth_token", "KEY-77");
        screens = s;
        // The ticket.close event runs Script.Thanks, which sends a WhatsApp text to the phone of
        // the ticket's customer, so a customer must be on the ticket before it closes.
        s.resource("Ticket.Buttons",
                "<?xml version=\"1.0\"?><configuration><customerembedded value=\"C\"/><emailselected value=\"true\"/>"
                + "<whatsappselected value=\"true\"/><event key=\"ticket.close\" code=\"Script.Thanks\"/></configuration>");
        // The customer row supplies both the mail recipient and the phone, which reaches the
        // gateway as +971501234567 with spaces removed and a plus added. Bread at 3.0 gives the
        // split-bill test a line of its own to move.
        s.sql("INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, CARD, EMAIL, PHONE, VISIBLE) "
                + "VALUES ('k1', 'ann', 'Ann', 'C0042', 'ann@mail.example', '971 50 123 4567', 1)",
                "INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('th', 'Script.Thanks', 0, "
                + "'ticket.sendWhatsapp(ticket.getCustomer().getPhone(), \"Thank you, Ann\");')",
                "INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p2', '2222', 'Bread', 3.0, '000', '000')");
        return s.show("com.peltalia.pos.sales.JPanelTicketSales");
    }

    @BeforeAll
    static void startServers() throws Exception {
        // Port 0 lets the system pick a free port; open reads the real ports back through
        // getSmtp().getPort() and gateway.getPort().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        gateway = new MessagingGatewayStandIn(0, "KEY-77");
    }

    @AfterAll
    static void stopServers() {
        gateway.stop();
        smtp.stop();
    }

    /** Waits for the WhatsApp messages; each as phone:template:its parameters, sorted. */
    private List<String> whatsapp(int count) throws Exception {
        // Polls every 100 ms until count new messages exist; after 15 s the assertion fails and
        // prints the messages and open dialogs, which shows when a dialog is blocking the sale.
        for (long end = System.currentTimeMillis() + 15000; gateway.messages().size() < seen + count; Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "WhatsApp messages: " + gateway.messages() + "; dialogs: " + Screens.dialogs());
        }
        // Only messages after seen are taken. Each becomes phone, template name and the texts of
        // the first component's parameters joined by colons, for example
        // +971501234567:bravatra_text_message:Thank you, Ann. Sorting fixes the order whatever
        // order the two sends arrive in, so the script's text comes before the sales_receipt one.
        return gateway.messages().subList(seen, seen + count).stream().map(m -> m.getJSONObject("message")).map(m -> {
            JSONArray p = m.getJSONObject("template").getJSONArray("components").getJSONObject(0).getJSONArray("parameters");
            StringBuilder b = new StringBuilder(m.getString("phone") + ":" + m.getJSONObject("template").getString("name"));
            for (int i = 0; i < p.length(); i++) {
                b.append(':').append(p.getJSONObject(i).getString("text"));
            }
            return b.toString();
        }).sorted().toList();
    }

    @Test
    void paidTicketIsMailedAndSentByWhatsappToItsCustomer(@TempDir Path dir) throws Exception {
        JPanelTicket panel = open(dir);
        // The card number puts the customer on the ticket, then code 1111 adds Apple; each newline
        // commits one entry.
        Screens.type(panel, "C0042\n1111\n");
        // The handler is registered before "=" opens the payment dialog and accepts the default
        // payment with OK.
        Screens.answer(JPaymentSelect.class, p -> Screens.find(p, AbstractButton.class,
                x -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) x).getText())).doClick());
        Screens.type(panel, "=");
        List<String> sent = whatsapp(2);

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length, Screens.dialogs());
        assertEquals("ann@mail.example", mails[0].getAllRecipients()[0].toString());
        // The second body part carries the receipt as a text attachment named after the ticket
        // number.
        BodyPart receipt = ((MimeMultipart) mails[0].getContent()).getBodyPart(1);
        assertEquals("SalesReceipt_1.txt", receipt.getFileName());
        assertTrue(receipt.getContent().toString().contains("Apple"), receipt.getContent().toString());
        assertEquals("+971501234567:bravatra_text_message:Thank you, Ann", sent.get(0));
        // The receipt template's first parameter is the ticket number 1; the parameters after it
        // are not pinned here.
        assertTrue(sent.get(1).startsWith("+971501234567:sales_receipt:1:"), sent.get(1));
    }

    @Test
    void aMailedReceiptTransliteratesAWordEndingInLowercaseTWithTa(@TempDir Path dir) throws Exception {
        JPanelTicket panel = open(dir);
        // A one-line printer template makes the mailed receipt exactly the transliteration of the
        // word, so after trim the whole attachment can be compared.
        screens.resource("Printer.Ticket",
                "<?xml version=\"1.0\"?><output><ticket><line><text>${ticket.TransliterateToArabic(\"Mint\")}</text></line></ticket></output>");
        Screens.type(panel, "C0042\n1111\n");
        Screens.answer(JPaymentSelect.class, p -> Screens.find(p, AbstractButton.class,
                x -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) x).getText())).doClick());
        Screens.type(panel, "=");
        whatsapp(2);

        String receipt = ((MimeMultipart) smtp.getReceivedMessages()[0].getContent()).getBodyPart(1).getContent().toString();
        assertEquals("\u0645\u0646\u062A", receipt.trim(), Screens.dialogs());
    }

    @Test
    void splitBillPartIsMailedAndSentWithItsOwnNumberAndTotal(@TempDir Path dir) throws Exception {
        JPanelTicket panel = open(dir);
        Screens.type(panel, "C0042\n1111\n2222\n");
        // Registered before the Split Bill press. It selects row 1 (Bread, the second line), moves
        // it with >>, pays that part through a nested payment handler and closes the split dialog
        // with OK.
        Screens.answer(ReceiptSplit.class, d -> {
            Screens.find(d, JTable.class, c -> true).getSelectionModel().setSelectionInterval(1, 1);
            Screens.find(d, AbstractButton.class, x -> ">>".equals(((AbstractButton) x).getText())).doClick();
            Screens.answer(JPaymentSelect.class, p -> Screens.find(p, AbstractButton.class,
                    x -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) x).getText())).doClick());
            Screens.find(d, AbstractButton.class, x -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) x).getText())).doClick();
        });
        SwingUtilities.invokeAndWait(Screens.find(panel, AbstractButton.class, x -> "Split Bill (F2)".equals(((AbstractButton) x).getToolTipText()))::doClick);
        List<String> sent = whatsapp(2);

        assertEquals("SalesReceipt_1.txt", ((MimeMultipart) smtp.getReceivedMessages()[0].getContent()).getBodyPart(1).getFileName());
        // The part is numbered 1 and totals 3.00, Bread's price alone; \D* lets any non-digit
        // text, such as a currency sign, come before the amount.
        assertTrue(sent.get(1).matches("\\+971501234567:sales_receipt:1:\\D*3\\.00"), sent.get(1));
    }

}

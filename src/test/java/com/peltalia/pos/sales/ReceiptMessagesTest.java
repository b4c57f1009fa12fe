package com.peltalia.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.payment.JPaymentSelect;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MessagingGatewayStandIn;

/**
 * After payment the sales screen mails the receipt to the customer and sends the WhatsApp receipt
 * template; a ticket script sends the customer a WhatsApp text.
 */
class ReceiptMessagesTest {

    @Test
    void paidTicketIsMailedAndSentByWhatsappToItsCustomer(@TempDir Path dir) throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        MessagingGatewayStandIn gateway = new MessagingGatewayStandIn(0, "KEY-77");
        try {
            smtp.setUser("pos@shop.example", "pos@shop.example", "s3cret");
            Screens s = Screens.open(dir, "notification.mail", "enabled", "mail.host", "127.0.0.1",
                    "mail.port", Integer.toString(smtp.getSmtp().getPort()), "mail.auth", "true", "mail.tls", "false",
                    "mail.emailaddress", "pos@shop.example", "mail.password", "s3cret", "mail.sendto", "owner@shop.example",
                    "WHATSAPP_ENDPOINT", "http://127.0.0.1:" + gateway.getPort() + "/chat/v2/whatsapp/send/template",
                    "whatsapp.auth_token", "KEY-77");
            ((DataLogicSystem) s.root.getBean("com.peltalia.pos.forms.DataLogicSystem")).setResource("Ticket.Buttons", 0,
                    ("<?xml version=\"1.0\"?><configuration><customerembedded value=\"C\"/><emailselected value=\"true\"/>"
                    + "<whatsappselected value=\"true\"/><event key=\"ticket.close\" code=\"Script.Thanks\"/></configuration>")
                    .getBytes(StandardCharsets.UTF_8));
            s.sql("INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, CARD, EMAIL, PHONE, VISIBLE) "
                    + "VALUES ('k1', 'ann', 'Ann', 'C0042', 'ann@mail.example', '971 50 123 4567', 1)",
                    "INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES ('th', 'Script.Thanks', 0, "
                    + "'ticket.sendWhatsapp(ticket.getCustomer().getPhone(), \"Thank you, Ann\");')");
            JPanelTicket panel = s.show("com.peltalia.pos.sales.JPanelTicketSales");
            type(panel, "C0042\n1111\n");
            Screens.answer(JPaymentSelect.class, p -> Screens.find(p, AbstractButton.class,
                    x -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) x).getText())).doClick());
            type(panel, "=");
            for (long end = System.currentTimeMillis() + 15000; gateway.messages().size() < 2; Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end, "WhatsApp messages: " + gateway.messages() + "; dialogs: " + Screens.dialogs());
            }

            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length, Screens.dialogs());
            assertEquals("ann@mail.example", mails[0].getAllRecipients()[0].toString());
            BodyPart receipt = ((MimeMultipart) mails[0].getContent()).getBodyPart(1);
            assertEquals("SalesReceipt_1.txt", receipt.getFileName());
            assertTrue(receipt.getContent().toString().contains("Apple"), receipt.getContent().toString());
            assertEquals("+971501234567:bravatra_text_message:Thank you, Ann;+971501234567:sales_receipt:1", String.join(";",
                    gateway.messages().stream().map(m -> m.getJSONObject("message")).map(m -> m.getString("phone") + ":"
                    + m.getJSONObject("template").getString("name") + ":" + m.getJSONObject("template").getJSONArray("components")
                    .getJSONObject(0).getJSONArray("parameters").getJSONObject(0).getString("text")).sorted().toList()));
        } finally {
            gateway.stop();
            smtp.stop();
        }
    }

    private static void type(JPanelTicket panel, String keys) throws Exception {
        JTextField field = Screens.find(panel, JTextField.class, c -> c.getPreferredSize().width == 0);
        SwingUtilities.invokeAndWait(() -> {
            for (char ch : keys.toCharArray()) {
                for (java.awt.event.KeyListener l : field.getKeyListeners()) {
                    l.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
                }
            }
        });
    }
}

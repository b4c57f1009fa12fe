package com.peltalia.pos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.testsupport.TestApp;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.MessagingGatewayStandIn;

/** Messages to customers and owners: SMS and WhatsApp through the gateways, e-mail over SMTP. */
class MessagingTest {

    /**
     * The user.home value from before the test, put back by restore so later tests read their
     * usual home.
     */
    private String oldHome;
    private AppConfig config;
    private MessagingGatewayStandIn gateway;

    /** Settings in ~/Bravatra.properties, where the senders read them. */
    @BeforeEach
    void settings() throws Exception {
        oldHome = System.getProperty("user.home");
        // A fresh home for each test, so config.save writes a new settings file instead of
        // changing an existing one.
        Path home = Files.createTempDirectory("msg-home");
        System.setProperty("user.home", home.toString());
        gateway = new MessagingGatewayStandIn(0, "KEY-77");
        String base = "http://127.0.0.1:" + gateway.getPort();
        config = new AppConfig(new String[0]);
        config.load();
        config.setProperty("SMS.URL", base + "/sendsms");
        config.setProperty("Whatsapp.URL", base + "/sendwhatsapp");
        config.setProperty("WHATSAPP_ENDPOINT", base + "/chat/v2/whatsapp/send/template");
        config.setProperty("whatsapp.auth_token", "KEY-77");
        config.save();
        // StringUtils.config is static, so code that reads it gets this test's settings.
        StringUtils.config = config;
        // The closer thread starts only once, but the list of kept texts is cleared so that
        // dialogs.get(0) is this test's first dialog.
        TestApp.closeDialogs();
        TestApp.dialogs.clear();
    }

    @AfterEach
    void restore() {
        gateway.stop();
        // The online flag is static; setting it back to false keeps one test's true value out of
        // the next test.
        StringUtils.m_blIsOnline = false;
        System.setProperty("user.home", oldHome);
    }

    @Test
    void smsFromATicketReachesTheGatewayOnlyWhenOnline() throws Exception {
        // With the online flag still false, the send must show the failure dialog and must not
        // reach the gateway.
        TicketInfo ticket = new TicketInfo();
        ticket.sendSMS("971501234567", "Order 12 ready at Café Dune");
        waitFor(() -> !TestApp.dialogs.isEmpty());
        assertTrue(TestApp.dialogs.get(0).contains("SMS Failed: Check your internet connection."));
        assertTrue(gateway.messages().isEmpty());

        StringUtils.m_blIsOnline = true;
        ticket.sendSMS("971501234567", "Order 12 ready at Café Dune");
        waitFor(() -> !gateway.messages().isEmpty());
        JSONObject sms = gateway.messages().get(0);
        assertEquals("sms", sms.getString("kind"));
        assertEquals("971501234567", sms.getString("to"));
        assertEquals("Order 12 ready at Café Dune", sms.getString("text"));
    }

    @Test
    void whatsappGoesThroughTheTemplateApiAndTheVendorGateway() throws Exception {
        MessageWhatsApp.loadConfig();
        MessageWhatsApp.sendTemplateMessage("971 50-123 4567", "sales_receipt", "en_us", "12", "25.00");
        StringUtils.m_blIsOnline = true;
        new Whatsapp("971501234567", "Your table is ready").send();
        waitFor(() -> gateway.messages().size() == 2);

        JSONObject api = gateway.messages().stream().filter(m -> m.getString("kind").equals("whatsapp-api")).findFirst().get()
                .getJSONObject("message");
        // The spaced and hyphenated number comes out as digits with a leading plus, and "en_us"
        // comes out as "en_US".
        assertEquals("+971501234567", api.getString("phone"));
        JSONObject template = api.getJSONObject("template");
        assertEquals("sales_receipt", template.getString("name"));
        assertEquals("en_US", template.getJSONObject("language").getString("code"));
        // Parameter index 1 is the second value passed after the language, here the amount.
        assertEquals("25.00", template.getJSONArray("components").getJSONObject(0).getJSONArray("parameters").getJSONObject(1).getString("text"));
        JSONObject vendor = gateway.messages().stream().filter(m -> m.getString("kind").equals("whatsapp")).findFirst().get();
        assertEquals("Your table is ready", vendor.getString("text"));
    }

    @Test
    void mailWithTheStoredEncryptedPasswordReachesTheSmtpServer() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            smtp.setUser("pos@shop.example", "pos@shop.example", "s3cret");
            config.setProperty("mail.host", "127.0.0.1");
            config.setProperty("mail.port", Integer.toString(smtp.getSmtp().getPort()));
            config.setProperty("mail.auth", "true");
            config.setProperty("mail.tls", "false");
            config.setProperty("mail.emailaddress", "pos@shop.example");
            // Only the encrypted form, behind a crypt: prefix, is stored, so the login GreenMail
            // checks can succeed only if SendMail decrypts it first.
            config.setProperty("mail.password", "crypt:" + new AltEncrypter("cypherkeypos@shop.example").encrypt("s3cret"));
            config.setProperty("mail.sendto", "owner@shop.example, manager@shop.example");
            config.save();

            assertEquals("Success", new Online().SendMail("Cash closed", "Total 125.50", false));

            MimeMessage[] got = smtp.getReceivedMessages();
            // GreenMail keeps one copy per recipient, so the two comma-separated addresses give
            // two received messages, and each lists both addresses.
            assertEquals(2, got.length);
            assertEquals("Cash closed", got[0].getSubject());
            assertEquals("Total 125.50", GreenMailUtil.getBody(got[0]).trim());
            assertEquals(List.of("owner@shop.example", "manager@shop.example"),
                    List.of(got[0].getAllRecipients()[0].toString(), got[0].getAllRecipients()[1].toString()));
        } finally {
            smtp.stop();
        }
    }

    @Test
    void aReceiptScriptsAsyncGetCarriesTheTokenAndTheEncodedParameters() throws Exception {
        // A copy-on-write list, because the server's handler thread adds entries while the test
        // thread reads them.
        List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.sun.net.httpserver.HttpServer hook = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", ex -> {
            // Each entry is the raw, still-encoded query, a space, and the Authorization header.
            got.add(ex.getRequestURI().getRawQuery() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends 204 with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        hook.start();
        try {
            TicketInfo ticket = new TicketInfo();
            // Nested calls add order first and then total, so the query is order=...&total=...;
            // the space and the ampersand in "A 1&2" are expected as %20 and %26, and 12.5 stays
            // as written.
            String url = ticket.urlParam(ticket.urlParam("http://127.0.0.1:" + hook.getAddress().getPort() + "/hook", "order", "A 1&2"), "total", 12.5);
            ticket.httpGetAsync(url, "T0K");
            waitFor(() -> !got.isEmpty());
            assertEquals("order=A%201%262&total=12.5 Bearer T0K", got.get(0));
        } finally {
            hook.stop(0);
        }
    }

    /**
     * The condition is checked before each 100 ms sleep, and the test fails with "timed out" once
     * 15 seconds have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}

/*
 * Exercises the Save and Mail outputs of the POS reports screen, using the same date range and a
 * sale of 3 Apples at 2.00, which reports as 6.00. For Save, choose registers a one-shot answer
 * that fills the file chooser the report button opens. A writable file receives the report and a
 * "File Saved." message. A path in a directory that does not exist yields an error message naming
 * the file. For Mail, a local GreenMail SMTP server receives the report only after
 * StringUtils.m_blIsOnline is set. The finally block resets that static flag and stops the server
 * whether or not the test passes.
 */
package com.peltalia.pos.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.testsupport.TestApp;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Save" and "Mail" on the POS reports screen: the report text in the file chosen or mailed as an attachment. */
class POSReportsSaveTest {

    /**
     * Must be called before the click that opens the chooser, since Screens.answer starts a
     * polling thread that only catches dialogs shown after it starts. The test matches any dialog
     * that contains a JFileChooser.
     */
    private static void choose(File file) {
        Screens.answer(d -> TestApp.find(d, JFileChooser.class, null) != null, d -> {
            JFileChooser chooser = TestApp.find(d, JFileChooser.class, null);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    void savedReportHoldsTheSalesAndAFileThatCannotBeWrittenIsReported(@TempDir Path dir) throws Exception {
        // The date fields are parsed with this pattern, so the texts set below must follow it.
        Screens s = Screens.open(dir, "format.datetime", "yyyy-MM-dd HH:mm");
        s.sale(1, 3.0, "cash");
        Container panel = s.show("com.peltalia.pos.reports.JPanelPOSReports");
        // findAll visits components depth first, so the first two text fields are taken as the
        // start and end dates.
        java.util.List<javax.swing.JTextField> dates = Screens.findAll(panel, javax.swing.JTextField.class);
        dates.get(0).setText("2024-01-01 00:00");
        dates.get(1).setText("2099-01-01 00:00");
        // The Save radio button routes the report to a file instead of the printer.
        Screens.find(panel, JRadioButton.class, x -> "Save".equals(((JRadioButton) x).getText())).setSelected(true);

        File saved = dir.resolve("report.txt").toFile();
        choose(saved);
        s.click(panel, "Sales by receipt");
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Sales by receipt") && text.contains("6.00"), text);
        assertTrue(Screens.dialogs().contains("File Saved."), Screens.dialogs());

        // The directory "missing" is never created, so writing the report fails.
        choose(dir.resolve("missing").resolve("report.txt").toFile());
        s.click(panel, "Sales by receipt");
        // Only the message prefix and the file name are checked, not the whole message.
        assertTrue(Screens.dialogs().contains("POS Report Save | ") && Screens.dialogs().contains("report.txt"), Screens.dialogs());
    }

    @Test
    void mailedReportReachesTheOwnerOnlyWhenOnline(@TempDir Path dir) throws Exception {
        // Port 0 lets GreenMail bind any free port; the port actually bound is passed in the
        // settings through getSmtp().getPort().
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // This account matches mail.emailaddress and mail.password, which are used because
        // mail.auth is true.
        mail.setUser("till@shop.example", "till@shop.example", "secret");
        try {
            Screens s = Screens.open(dir, "format.datetime", "yyyy-MM-dd HH:mm", "notification.mail", "enabled",
                    "mail.host", "127.0.0.1", "mail.port", String.valueOf(mail.getSmtp().getPort()), "mail.tls", "false",
                    "mail.auth", "true", "mail.emailaddress", "till@shop.example", "mail.password", "secret",
                    "mail.sendto", "owner@shop.example");
            s.sale(1, 3.0, "cash");
            Container panel = s.show("com.peltalia.pos.reports.JPanelPOSReports");
            java.util.List<javax.swing.JTextField> dates = Screens.findAll(panel, javax.swing.JTextField.class);
            dates.get(0).setText("2024-01-01 00:00");
            dates.get(1).setText("2099-01-01 00:00");
            Screens.find(panel, JRadioButton.class, x -> "Mail".equals(((JRadioButton) x).getText())).setSelected(true);

            s.click(panel, "Sales by receipt");
            // The online flag starts out false, so the first click only shows this message and
            // sends nothing.
            assertTrue(Screens.dialogs().contains("Please make sure internet is connected and email is configured."), Screens.dialogs());
            assertEquals(0, mail.getReceivedMessages().length);

            // A static flag shared by the whole JVM; the finally block sets it back so other tests
            // run offline.
            StringUtils.m_blIsOnline = true;
            s.click(panel, "Sales by receipt");
            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(1, sent.length);
            assertEquals("owner@shop.example", sent[0].getAllRecipients()[0].toString());
            MimeMultipart parts = (MimeMultipart) sent[0].getContent();
            // Body part 0 is not checked; the report text is read from the second part, the
            // attachment.
            String report = GreenMailUtil.getBody(parts.getBodyPart(1));
            assertTrue(report.contains("Sales by receipt") && report.contains("6.00"), report);
        } finally {
            StringUtils.m_blIsOnline = false;
            mail.stop();
        }
    }
}

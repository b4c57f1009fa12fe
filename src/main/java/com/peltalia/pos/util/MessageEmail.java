package com.peltalia.pos.util;

import com.peltalia.basic.BasicException;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The Online mail sender (account in the mail.* settings) with the recipient chosen by the caller:
 * the configured mail.sendto for the reports, the customer for e-receipts. It is enabled while
 * notification.mail is "enabled" and the account is configured.
 */
public class MessageEmail extends Online {

    public boolean isEnabled() {
        return StringUtils.config != null && "enabled".equals(StringUtils.config.getProperty("notification.mail")) && isConfigured();
    }

    public String getEmailTo() {
        return sMailEmailTo;
    }

    public void SendMail(String to, String subject, String body) {
        send(to, subject, body, null, null);
    }

    /** Sends the body with the text attached as a file of the given name. */
    public void SendMailwithAttachment(String to, String subject, String body, String attachment, String fileName) {
        send(to, subject, body, attachment, fileName);
    }

    private void send(String to, String subject, String body, String attachment, String fileName) {
        try {
            Session session = Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(sMailEmail));
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject, "UTF-8");
            if (attachment == null) {
                message.setText(body, "UTF-8");
            } else {
                MimeBodyPart text = new MimeBodyPart();
                text.setText(body, "UTF-8");
                MimeBodyPart file = new MimeBodyPart();
                file.setText(attachment, "UTF-8", "plain");
                file.setFileName(fileName);
                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(text);
                mp.addBodyPart(file);
                message.setContent(mp);
            }
            try (Transport t = session.getTransport("smtp")) {
                t.connect(sMailHost, sMailEmail, sMailPassword);
                t.sendMessage(message, message.getAllRecipients());
            }
        } catch (Exception e) {
            throw new BasicException("Mail to " + to + " failed: " + e.getMessage(), e);
        }
    }
}

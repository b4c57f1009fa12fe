package com.peltalia.pos.util;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.forms.AppProperties;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends mail through the SMTP account in the settings: mail.host, mail.port, mail.tls, mail.auth,
 * mail.emailaddress (the sender), mail.password ("crypt:" values are stored encrypted) and
 * mail.sendto (the reports' recipient). Mail goes out only while notification.mail is "enabled".
 */
public class MessageEmail {

    private final String host;
    private final String port;
    private final boolean tls;
    private final boolean auth;
    private final String from;
    private final String password;
    private final String to;
    private final boolean notify;

    public MessageEmail() {
        AppProperties c = StringUtils.config;
        host = get(c, "mail.host");
        port = get(c, "mail.port");
        tls = "true".equalsIgnoreCase(get(c, "mail.tls"));
        auth = "true".equalsIgnoreCase(get(c, "mail.auth"));
        from = get(c, "mail.emailaddress");
        String pw = get(c, "mail.password");
        if (pw.startsWith("crypt:")) {
            pw = new AltEncrypter("cypherkey" + from).decrypt(pw.substring(6));
        }
        password = pw;
        to = get(c, "mail.sendto");
        notify = "enabled".equals(get(c, "notification.mail"));
    }

    private static String get(AppProperties c, String key) {
        String v = c == null ? null : c.getProperty(key);
        return v == null ? "" : v.trim();
    }

    /** True when mail notification is on and the server, sender and recipient are set. */
    public boolean isEnabled() {
        return notify && !host.isEmpty() && !from.isEmpty() && !to.isEmpty();
    }

    public String getEmailTo() {
        return to;
    }

    public void SendMail(String to, String subject, String body) {
        send(to, subject, body, null, null);
    }

    /** Sends the body with the text as an attached file of the given name. */
    public void SendMailwithAttachment(String to, String subject, String body, String attachment, String fileName) {
        send(to, subject, body, attachment, fileName);
    }

    private void send(String rcpt, String subject, String body, String attachment, String fileName) {
        Properties p = new Properties();
        p.setProperty("mail.smtp.host", host);
        p.setProperty("mail.smtp.port", port.isEmpty() ? "25" : port);
        p.setProperty("mail.smtp.auth", Boolean.toString(auth));
        p.setProperty("mail.smtp.starttls.enable", Boolean.toString(tls));
        try {
            Session session = Session.getInstance(p);
            MimeMessage m = new MimeMessage(session);
            m.setFrom(new InternetAddress(from));
            m.addRecipients(Message.RecipientType.TO, InternetAddress.parse(rcpt));
            m.setSubject(subject, "UTF-8");
            if (attachment == null) {
                m.setText(body, "UTF-8");
            } else {
                MimeBodyPart text = new MimeBodyPart();
                text.setText(body, "UTF-8");
                MimeBodyPart file = new MimeBodyPart();
                file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8")));
                file.setFileName(fileName);
                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(text);
                mp.addBodyPart(file);
                m.setContent(mp);
            }
            try (Transport t = session.getTransport("smtp")) {
                if (auth) {
                    t.connect(host, from, password);
                } else {
                    t.connect();
                }
                t.sendMessage(m, m.getAllRecipients());
            }
        } catch (Exception e) {
            throw new BasicException("Mail to " + rcpt + " failed: " + e.getMessage(), e);
        }
    }
}

/*
 * Sends email over SMTP using mail settings that the constructor reads once through loadConfig,
 * either from the shared StringUtils.config or from the default AppConfig file. loadConfig also
 * builds the props used by each send method and replaces a password stored with a "crypt:" prefix
 * by its decrypted value. The send methods check isConfigured, show a WaitDialog, build a
 * MimeMessage from the stored sender and recipients, and connect with the stored host and
 * credentials. They report "Success" or the exception message as a string instead of throwing.
 * TestAccount tries arbitrary settings without touching the stored ones.
 */
package com.peltalia.pos.util;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.forms.AppConfig;

public class Online extends java.lang.Thread {

  /**
   * Built by loadConfig and passed to Session.getInstance by each send method; it is null only if
   * loadConfig throws before creating it.
   */
  protected java.util.Properties props;
  protected String sMailHost;
  private String sMailPort;
  protected String sMailEmail;
  protected String sMailEmailTo;
  /**
   * After loadConfig this holds the decrypted password when the stored value began with "crypt:".
   */
  protected String sMailPassword;
  private String sMailTLS;
  private String sMailAuth;
  private String sWebAddress;

  public Online() {
    loadConfig();
  }

  /**
   * True when sWebAddress resolves through DNS; no connection is opened, and a missing or empty
   * address gives false.
   */
  public boolean isOnline_Old() {

    try {
      if (sWebAddress == null || sWebAddress.equals("")) {
        return false;
      }

      java.net.InetAddress.getByName(sWebAddress);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Needs sender, password and recipients to be non-null and non-empty; host, port, TLS and auth
   * are not checked.
   */
  public boolean isConfigured() {
    if (sMailEmail == null 
            || sMailPassword == null 
            || sMailEmailTo == null 
            || sMailEmail.equals("") 
            || sMailPassword.equals("") 
            || sMailEmailTo.equals("")) {
      return false;
    }
    return true;
  }

  /**
   * Builds a separate Properties from the arguments, so the stored fields and props stay
   * unchanged. Connecting and then closing an smtp Transport shows whether the server accepts the
   * login. Returns "Success" or the exception message, which may be null.
   */
  public String TestAccount(String host, String tls, String port, String auth, 
          String email, String password) {
    javax.mail.Session session;
    javax.mail.Transport t;
    try {

      WaitDialog.showDialog("Testing account...");
      java.util.Properties tmp = new java.util.Properties();
      tmp.setProperty("mail.smtp.host", host);
      tmp.setProperty("mail.smtp.starttls.enable", tls);
      tmp.setProperty("mail.smtp.port", port);
      tmp.setProperty("mail.smtp.auth", auth);
      tmp.setProperty("mail.smtp.user", email);

      session = javax.mail.Session.getInstance(tmp);
      t = session.getTransport("smtp");
      t.connect(host, email, password);
      t.close();

      WaitDialog.hideDialog();
      return "Success";

    } catch (Exception e) {
      System.err.println(e.getMessage());
      WaitDialog.hideDialog();
      return e.getMessage();
    }
  }

  /**
   * When isConfigured is false, no dialog is shown and "Success" is returned without sending.
   * isHtml is unboxed at the if, so a null Boolean throws and the catch returns that exception's
   * message.
   */
  public String SendMail(String subject, String mailBody, Boolean isHtml) throws BasicException {
    javax.mail.Session session;
    javax.mail.Transport t;

    try {

      if (isConfigured()) {
        WaitDialog.showDialog("Sending email...");

        session = javax.mail.Session.getInstance(props);

        javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session);
        message.setFrom(new javax.mail.internet.InternetAddress(sMailEmail));

        javax.mail.internet.InternetAddress[] toAddress;
        // parse takes a comma-separated list, so a mail.sendto with two comma-separated entries
        // gives two To recipients.
        toAddress = javax.mail.internet.InternetAddress.parse(sMailEmailTo);

        message.addRecipients(javax.mail.Message.RecipientType.TO, toAddress);
        message.setSubject(subject);
        if (isHtml) {
          message.setContent(mailBody, "text/html");
        } else {
          message.setText(mailBody);
        }

        t = session.getTransport("smtp");
        // Host and credentials are passed explicitly here; port, TLS and auth come from props.
        t.connect(sMailHost, sMailEmail, sMailPassword);
        // The finally closes the transport even when sending fails, before the outer catch turns
        // the error into the return value.
        try {
          t.sendMessage(message, message.getAllRecipients());
        } finally {
          t.close();
        }

        WaitDialog.hideDialog();
      }
      return "Success";

    } catch (Exception e) {
      WaitDialog.hideDialog();
      return e.getMessage();
    }
  }

  /**
   * The dialog is shown before the configuration check, so the unconfigured path also hides it and
   * returns "Success" without sending.
   */
  public String SendMailwithAttachment(String subject, String filename) {
    javax.mail.Session session;
    javax.mail.Transport t;

    try {
      WaitDialog.showDialog("Sending email...");
      if (isConfigured()) {
        session = javax.mail.Session.getInstance(props);

        javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session);
        message.setFrom(new javax.mail.internet.InternetAddress(sMailEmail));

        javax.mail.internet.InternetAddress[] toAddress;
        toAddress = javax.mail.internet.InternetAddress.parse(sMailEmailTo);

        message.addRecipients(javax.mail.Message.RecipientType.TO, toAddress);
        message.setSubject(subject);

        javax.mail.internet.MimeBodyPart mbp1 = new javax.mail.internet.MimeBodyPart();
        String mailBody = "Dear Customer,\r\n"
                + "\r\n"
                + "We are happy to offer you the facility of receiving statements on E-mail. "
                + "Now, you can access your statement on your computer from anywhere in the world. This is something you cannot do with your printed statements.\r\n"
                + "\r\n"
                + "To open the attached file, all you need is a software capable to read the file.\r\n"
                + "\r\n"
                + "Thank you,\r\n"
                + "Bravatra Online Services";

        // The fixed text is the first body part, and the file follows as the second.
        mbp1.setText(mailBody);
        javax.mail.internet.MimeBodyPart mbp2 = new javax.mail.internet.MimeBodyPart();

        // The file is not opened here; FileDataSource reads it only when the message content is
        // written out during sending.
        javax.activation.FileDataSource fds = new javax.activation.FileDataSource(filename); //filename is the name of the file to send
        mbp2.setDataHandler(new javax.activation.DataHandler(fds));
        // The attachment is named after the file alone, without its directory path.
        mbp2.setFileName(fds.getName());

        javax.mail.Multipart mp = new javax.mail.internet.MimeMultipart();
        mp.addBodyPart(mbp1);
        mp.addBodyPart(mbp2);

        message.setContent(mp);

        t = session.getTransport("smtp");
        t.connect(sMailHost, sMailEmail, sMailPassword);
        try {
          t.sendMessage(message, message.getAllRecipients());
        } finally {
          t.close();
        }
      }
      WaitDialog.hideDialog();
      return "Success";
    } catch (Exception e) {
      WaitDialog.hideDialog();
      return e.getMessage();
    }
  }

  /**
   * Works like SendMailwithAttachment, but the attachment is built from the attachment string
   * under the given filename, so no file is read.
   */
  public String SendMailwithStringAsAttachment(String subject, String attachment, String filename) {
    javax.mail.Session session;
    javax.mail.Transport t;

    try {
      WaitDialog.showDialog("Sending email...");
      if (isConfigured()) {
        session = javax.mail.Session.getInstance(props);

        javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session);
        message.setFrom(new javax.mail.internet.InternetAddress(sMailEmail));

        javax.mail.internet.InternetAddress[] toAddress;
        toAddress = javax.mail.internet.InternetAddress.parse(sMailEmailTo);

        message.addRecipients(javax.mail.Message.RecipientType.TO, toAddress);
        message.setSubject(subject);
        // Create the message part 
        javax.mail.internet.MimeBodyPart mbp1 = new javax.mail.internet.MimeBodyPart();

        String mailBody = "Dear Customer,\r\n"
                + "\r\n"
                + "We are happy to offer you the facility of receiving statements on E-mail. "
                + "Now, you can access your statement on your computer from anywhere in the world. This is something you cannot do with your printed statements.\r\n"
                + "\r\n"
                + "You can view the attached file in the browser itself or download the file to open it using any text editor.\r\n"
                + "\r\n"
                + "Thank you,\r\n"
                + "Bravatra Online Services";

        mbp1.setText(mailBody);
        // Create the attachment 
        javax.mail.internet.MimeBodyPart mbp2 = new javax.mail.internet.MimeBodyPart();
        // Encodes the string as UTF-8 text/plain content.
        mbp2.setText(attachment, "UTF-8", "plain");
        mbp2.addHeader("Content-Type", "text/plain; charset=UTF-8");
        mbp2.setFileName(filename);
        // Create the Multipart 
        javax.mail.Multipart mp = new javax.mail.internet.MimeMultipart();
        // Add parts to message 
        mp.addBodyPart(mbp1);
        mp.addBodyPart(mbp2);

        message.setContent(mp);
        // Send the message 
        t = session.getTransport("smtp");
        t.connect(sMailHost, sMailEmail, sMailPassword);
        try {
          t.sendMessage(message, message.getAllRecipients());
        } finally {
          t.close();
        }
      }
      WaitDialog.hideDialog();
      return "Success";
    } catch (Exception e) {
      WaitDialog.hideDialog();
      return e.getMessage();
    }
  }

  /**
   * Returns true once props is filled. Any exception is printed and gives false, leaving the
   * fields read so far in place; the constructor ignores the result.
   */
  private boolean loadConfig() {
    try {
      // The settings the program runs with; the default file only when none are loaded.
      com.peltalia.pos.forms.AppProperties config = StringUtils.config;
      if (config == null) {
        AppConfig file = new AppConfig(new String[]{});
        file.load();
        config = file;
      }

      sMailHost = config.getProperty("mail.host");
      sMailPort = config.getProperty("mail.port");
      sMailEmail = config.getProperty("mail.emailaddress");
      sMailEmailTo = config.getProperty("mail.sendto");
      sMailPassword = config.getProperty("mail.password");
      sMailTLS = config.getProperty("mail.tls");
      sMailAuth = config.getProperty("mail.auth");
      sWebAddress = config.getProperty("www.address");      
      
      // The prefix check runs only after isConfigured, because startsWith on a null password would
      // throw.
      if (isConfigured()) {
        if (sMailPassword.startsWith("crypt:")) {
          AltEncrypter cypher = new AltEncrypter("cypherkey" + sMailEmail);
          // substring(6) drops the six-character "crypt:" prefix. The cipher is built from a
          // string that includes the sender address, so decryption depends on mail.emailaddress.
          sMailPassword = cypher.decrypt(sMailPassword.substring(6));
        }
      }

      props = new java.util.Properties();

      // Properties rejects null values with NullPointerException, so any missing mail setting,
      // e.g. no mail.port, ends in the catch with props left partly filled.
      props.setProperty("mail.smtp.host", sMailHost);
      props.setProperty("mail.smtp.starttls.enable", sMailTLS);
      props.setProperty("mail.smtp.port", sMailPort);
      props.setProperty("mail.smtp.auth", sMailAuth);
      props.setProperty("mail.smtp.user", sMailEmail);

      return true;

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}

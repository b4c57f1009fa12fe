/*
 * Lists the mail settings, with notification.mail chosen from two fixed values and the password
 * entry tied to mail.emailaddress.
 */
package com.peltalia.pos.config;

/**
 * Settings tab of the mail account (mail.*, notification.mail).
 */
public class JPanelConfigEmail extends PropertyPanel {

    public JPanelConfigEmail() {
        super("Email");
        addCombo("Mail notification", "notification.mail", "disabled", "enabled");
        addText("SMTP host", "mail.host");
        addText("SMTP port", "mail.port");
        addCheck("TLS", "mail.tls");
        addCheck("Authentication", "mail.auth");
        addText("Email address", "mail.emailaddress");
        addPassword("Password", "mail.password", "mail.emailaddress");
        addText("Send to", "mail.sendto");
    }
}

/*
 * Sends a WhatsApp message by issuing an HTTP GET whose path carries the machine's MAC, serial
 * number, target phone and the message. It reads the base URL and online flag from StringUtils,
 * and reports offline state, HTTP errors and exceptions through error dialogs.
 */
package com.peltalia.pos.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

public class Whatsapp implements Runnable {

    private String baseUrl = "";
    private String phone   = "";
    private String message = "";

    public Whatsapp(String phone, String msg) {
        this.phone   = phone;
        this.message = msg;
        // The base URL is read once here, so send() uses the configured value from construction
        // time.
        baseUrl = StringUtils.config.getProperty("Whatsapp.URL");
    }

    @Override
    public void run() {
        send();
    }

    public void send() {

        // When offline, no request is made and only a dialog is shown.
        if (StringUtils.m_blIsOnline) {
            try {
                String mac = StringUtils.m_sMac;
                String serial = StringUtils.m_sSerial;
                // For example, "Hi there!" becomes "Hi+there%21", then "Hi%20there%21"; a literal
                // '+' becomes "%2B", so it survives the replace.
                message = URLEncoder.encode(message, "ISO-8859-1");
                // URLEncoder encodes spaces as '+', but the message travels in the URL path
                message = message.replace("+", "%20");
                URL url = new URL(baseUrl + "/" + mac + "/" + serial + "/" + phone + "/" + message);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                System.out.println(url);
                // The request is made here, blocking the calling thread until the server answers.
                int code = conn.getResponseCode();
                System.out.println(code);
                conn.disconnect();
                // Codes below 400, including redirects, count as success and show nothing.
                if (code >= 400) {
                    JOptionPane.showMessageDialog(null, "WhatsApp Failed: HTTP " + code, "Error", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                System.err.println("WhatsApp Failed: " + e.getMessage());
                JOptionPane.showMessageDialog(null, "WhatsApp Failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(null, "SMS Failed: Check your internet connection.", "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

}

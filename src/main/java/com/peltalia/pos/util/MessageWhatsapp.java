/*
 * Sends a WhatsApp message through a gateway whose base URL comes from the shared config, by
 * issuing an HTTP GET whose path carries the device MAC, serial, phone and encoded message. It can
 * be called directly through send or run on a thread as a Runnable. Offline state, HTTP status 400
 * or above, and exceptions are each shown in a Swing error dialog.
 */
package com.peltalia.pos.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

public class MessageWhatsapp implements Runnable {

    private String baseUrl = "";
    private String phone ="";
    private String message="";

    public MessageWhatsapp(String phone, String message) {
        this.phone = phone;
        this.message = message;
        this.baseUrl=StringUtils.config.getProperty("Whatsapp.URL");
    }
    
    @Override
    public void run() {
        this.send();
    }
    
    public void send(){
        if (StringUtils.m_blIsOnline) {
            try {
                //Map parameters    
                String mac = StringUtils.m_sMac;
                String serial = StringUtils.m_sSerial;

                // URLEncoder form-encodes spaces as '+', which a URL path treats literally, so
                // they become %20; "Hi there" becomes "Hi%20there".
                message = URLEncoder.encode(message, "ISO-8859-1");
                message = message.replace("+", "%20");

                //Build URL     
                URL obj = new URL(baseUrl + "/" + mac +"/"+ serial + "/" + phone + "/" + message);

                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                System.out.println(obj);
                // Reading the response code is what sends the request.
                int code = con.getResponseCode();
                System.out.println(code);

                con.disconnect();
                if (code >= 400) {
                    JOptionPane.showMessageDialog(null, "WhatsApp Failed: HTTP " + code, "Error", JOptionPane.ERROR_MESSAGE);
                }

            } catch (Exception ex) {
                // Errors are logged and shown to the user.
                System.err.println("WhatsApp Failed: " + ex.getMessage());
                JOptionPane.showMessageDialog(null, "WhatsApp Failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // When offline no request is attempted at all.
            JOptionPane.showMessageDialog(null, "SMS Failed: Check your internet connection.", "Error", JOptionPane.ERROR_MESSAGE);
        }

    }
}

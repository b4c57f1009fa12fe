/*
 * Sends one text message as an HTTP GET whose path carries the MAC address, serial key, recipient
 * and message text, appended to the SMS.URL setting read in the constructor. The class can run on
 * its own thread through run or be called directly with send. Failures, and an offline state taken
 * from the shared StringUtils.m_blIsOnline flag, are shown in an error dialog.
 */
package com.peltalia.pos.util;

import com.peltalia.pos.forms.AppConfig;

public class SMS implements Runnable {

    String smsurl = "";
    String sendto = "";
    String smstext = "";

    public SMS(String sendto, String smstext) {

        this.sendto = sendto;
        this.smstext = smstext;

        AppConfig config = new AppConfig(new String[]{});
        config.load();

        smsurl = config.getProperty("SMS.URL");
    }

    @Override
    public void run() {
        send();
    }

    public void send() {
        // The flag is read at send time, not when the SMS object is created.
        if (StringUtils.m_blIsOnline) {

            try {

                String mac = RenderCheck.getMacAddress();
                String serial = RenderCheck.getSerialKey();

                // URLEncoder turns spaces into +, which is not a space inside a path segment, so
                // each + becomes %20. A literal plus was already encoded as %2B. Example: "Hi
                // there" becomes Hi%20there.
                smstext = java.net.URLEncoder.encode(smstext, "ISO-8859-1");
                smstext = smstext.replace("+", "%20");

                java.net.URL url = new java.net.URL(smsurl + "/" + mac + "/" + serial + "/" + sendto + "/" + smstext);

                java.net.HttpURLConnection uc = (java.net.HttpURLConnection) url.openConnection();

                // Reading the response code is what sends the request.
                int code = uc.getResponseCode();
                uc.disconnect();
                // Codes below 400 count as sent; only 400 and above are reported.
                if (code >= 400) {
                    javax.swing.JOptionPane.showMessageDialog(null, "SMS Failed: HTTP " + code, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                }

            } catch (Exception ex) {
                System.err.println("SMS Failed: " + ex.getMessage());
                javax.swing.JOptionPane.showMessageDialog(null, "SMS Failed: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } else {
            javax.swing.JOptionPane.showMessageDialog(
                    null,
                    "SMS Failed: Check your internet connection.",
                    "Error",
                    javax.swing.JOptionPane.ERROR_MESSAGE);            
        }
    }
}

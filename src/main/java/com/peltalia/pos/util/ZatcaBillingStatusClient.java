package com.peltalia.pos.util;

import com.peltalia.pos.forms.AppLocal;

import java.awt.Component;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import org.json.JSONObject;

/**
 * Asks the ZATCA e-invoicing billing service whether this device's subscription is paid, and warns
 * the cashier when it has to be renewed. Only terminals in ZATCA mode (machine.cloud_mode) ask; the
 * service is at zatca.billing.url. The check never stops the work in progress.
 */
public class ZatcaBillingStatusClient {

    private static final String DEFAULT_URL = "https://billing.zatca-pos.example/api";

    private ZatcaBillingStatusClient() {
    }

    /**
     * With onlyWhenDue the message shows only for an unpaid subscription; otherwise the status is
     * shown either way. A service that cannot be reached shows nothing.
     */
    public static void showRenewalWarning(Component parent, boolean onlyWhenDue) {
        if (StringUtils.config == null || !"ZATCA".equals(StringUtils.config.getProperty("machine.cloud_mode"))) {
            return;
        }
        JSONObject status = fetchStatus();
        if (status == null) {
            return;
        }
        boolean paid = status.optBoolean("paid", false);
        if (!paid || !onlyWhenDue) {
            String text = paid ? AppLocal.getIntString("message.zatcabillingpaid", status.optString("paiduntil"))
                    : AppLocal.getIntString("message.zatcarenewal", status.optString("device"));
            JOptionPane.showMessageDialog(parent, text, AppLocal.getIntString("message.title"),
                    paid ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
        }
    }

    private static JSONObject fetchStatus() {
        String base = StringUtils.config.getProperty("zatca.billing.url");
        String device = StringUtils.m_sSerial == null ? "" : StringUtils.m_sSerial;
        try {
            URL url = new URL((base == null || base.isEmpty() ? DEFAULT_URL : base) + "/billing/status?device="
                    + URLEncoder.encode(device, StandardCharsets.UTF_8.name()));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            try (InputStream in = con.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("ZATCA billing status: " + e.getMessage());
            return null;
        }
    }
}

package com.peltalia.pos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.util.StringUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.OnlineStoreStandIn;

class JPanelConfigOnlineStoreTest {

    @Test
    void setupLinksTheDeviceToTheYaadroStore() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        send(HttpRequest.newBuilder(URI.create(base + "/standin/stores"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"link_token\":\"LINK-9\",\"name\":\"Dune Cafe\"}")));
        File settings = File.createTempFile("online", ".properties");
        settings.deleteOnExit();
        AppConfig config = new AppConfig(settings);
        config.load();
        config.setProperty("onlinestore.portal", "Yaadro");
        config.setProperty("onlinestore.key", "LINK-9");
        config.setProperty("yaadro.api.url", base + "/api/v1/");
        StringUtils.m_sSerial = "TEST-SERIAL";
        StringUtils.m_sMac = "00:11:22:33:44:55";

        JPanelConfigOnlineStore[] panel = new JPanelConfigOnlineStore[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new JPanelConfigOnlineStore();
            panel[0].loadProperties(config);
        });
        SwingUtilities.invokeLater(() -> find(panel[0], AppLocal.getIntString("button.setupstore")).doClick());
        JOptionPane message = null;
        for (long end = System.currentTimeMillis() + 20000; message == null; Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "no message shown");
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    message = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        assertEquals("Device linked to Dune Cafe", message.getMessage());
        JOptionPane shown = message;
        SwingUtilities.invokeAndWait(() -> shown.setValue(JOptionPane.OK_OPTION));
        JSONObject link = send(HttpRequest.newBuilder(URI.create(base + "/standin/stores/LINK-9")).GET())
                .getJSONArray("links").getJSONObject(0);
        assertEquals("TEST-SERIAL", link.getString("device_serial"));
        assertEquals("00:11:22:33:44:55", link.getString("device_id"));
        standIn.stop();
    }

    private static AbstractButton find(Container c, String text) {
        for (Component x : c.getComponents()) {
            if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
                return (AbstractButton) x;
            }
            AbstractButton found = x instanceof Container ? find((Container) x, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JSONObject send(HttpRequest.Builder request) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}

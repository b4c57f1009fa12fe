/*
 * Two setup runs against OnlineStoreStandIn, an HTTP server on a free port. Each run first
 * registers a store with a link token through POST /standin/stores. It then picks a portal in the
 * panel's combo box, fills the shown fields and clicks the setup button. It expects a dialog
 * saying the device is linked, and expects GET /standin/stores/<token> to list exactly one link.
 * The first test also saves and checks the stored properties. The second test serves https on 443
 * through a swapped default SSL factory and restores it in finally.
 */
package com.peltalia.pos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.OnlineStoreStandIn;

class JPanelConfigOnlineStoreTest {

    @Test
    void setupLinksTheDeviceToTheYaadroStoreAndSaveKeepsTheKey() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reports.
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        send(HttpRequest.newBuilder(URI.create(base + "/standin/stores"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"link_token\":\"LINK-9\",\"name\":\"Dune Cafe\"}")));
        AppConfig config = TestDatabase.createConfig();
        // Given with a trailing slash; the saved onlinestore.url is expected without one.
        config.setProperty("yaadro.api.url", base + "/api/v1/");
        // Written to the settings file before the app starts.
        config.save();
        JRootApp root = TestApp.start(config);
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.peltalia.pos.config.JPanelConfiguration"));
            JPanelConfigOnlineStore panel = TestApp.find(root, JPanelConfigOnlineStore.class, null);
            SwingUtilities.invokeAndWait(() -> {
                // Choosing the portal changes which fields are visible, so it comes before the
                // fields are filled.
                TestApp.find(panel, JComboBox.class, null).setSelectedItem("Yaadro");
                // The first field shown for Yaadro is its link key.
                firstShownField(panel).setText("LINK-9");
                TestApp.find(panel, AbstractButton.class, AppLocal.getIntString("button.setupstore")).doClick();
            });
            assertTrue(TestApp.dialogs.stream().anyMatch(d -> d.contains("Device linked to Dune Cafe")), TestApp.dialogs.toString());
            // Exactly one link shows the setup registered the device once.
            assertEquals(1, send(HttpRequest.newBuilder(URI.create(base + "/standin/stores/LINK-9")).GET()).getJSONArray("links").length());

            SwingUtilities.invokeAndWait(() -> TestApp.find(root, AbstractButton.class, AppLocal.getIntString("Button.Save")).doClick());
            // Reloaded from the file, so the check covers what Save wrote.
            AppConfig saved = new AppConfig(config.getConfigFile());
            saved.load();
            assertEquals("Yaadro", saved.getProperty("onlinestore.portal"));
            assertEquals("LINK-9", saved.getProperty("onlinestore.key"));
            assertEquals(base + "/api/v1", saved.getProperty("onlinestore.url"));
        } finally {
            standIn.stop();
        }
    }

    @Test
    void wooCommerceSetupLinksWithTheShownLinkKeyAndChecksTheStoreCredentials() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        // Kept so the finally block can restore the process-wide default.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The store-link page is read from its fixed https address (stubs/hosts).
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.serveHttps(443).getSocketFactory());
        String base = "http://127.0.0.1:" + standIn.getPort();
        send(HttpRequest.newBuilder(URI.create(base + "/standin/stores")).POST(HttpRequest.BodyPublishers.ofString(
                "{\"link_token\":\"ck_1\",\"name\":\"Woo Shop\",\"consumer_key\":\"ck_1\",\"consumer_secret\":\"cs_1\"}")));
        JRootApp root = TestApp.start(TestDatabase.createConfig());
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.peltalia.pos.config.JPanelConfiguration"));
            JPanelConfigOnlineStore panel = TestApp.find(root, JPanelConfigOnlineStore.class, null);
            SwingUtilities.invokeAndWait(() -> {
                TestApp.find(panel, JComboBox.class, null).setSelectedItem("WooCommerce");
                // The WooCommerce fields in their order: link key, URL, secret.
                List<JTextField> fields = new ArrayList<>();
                // The siblings of the password field, in container order; the password field
                // counts too, since JPasswordField extends JTextField.
                for (Component x : TestApp.find(panel, JPasswordField.class, null).getParent().getComponents()) {
                    if (x instanceof JTextField) {
                        fields.add((JTextField) x);
                    }
                }
                fields.get(0).setText("ck_1");
                fields.get(1).setText(base);
                fields.get(2).setText("cs_1");
                TestApp.find(panel, AbstractButton.class, AppLocal.getIntString("button.setupstore")).doClick();
            });
            // Here the message names the typed store URL, not the store name.
            assertTrue(TestApp.dialogs.stream().anyMatch(d -> d.contains("Device linked to " + base)), TestApp.dialogs.toString());
            assertEquals(1, send(HttpRequest.newBuilder(URI.create(base + "/standin/stores/ck_1")).GET()).getJSONArray("links").length());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            standIn.stop();
        }
    }

    /**
     * Depth-first search that skips hidden components and everything inside them; returns null
     * when no visible text field exists.
     */
    private static JTextField firstShownField(Container c) {
        for (Component x : c.getComponents()) {
            if (!x.isVisible()) {
                continue;
            }
            if (x instanceof JTextField) {
                return (JTextField) x;
            }
            JTextField found = x instanceof Container ? firstShownField((Container) x) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sends the request and parses the body as a JSON object, without checking the status code.
     */
    private static JSONObject send(HttpRequest.Builder request) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}

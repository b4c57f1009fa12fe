/*
 * Starts DynStandIn, whose https and SSH ports are given as 443 and 22, and a local HTTP server
 * that answers "POS Webin". It swaps the default SSL factory to the client context of DynStandIn
 * and drives the remote-access panel through private fields. Connect with an empty host asks for
 * the Dyn URL. Connect with MyShop shows the QR message, fills in the full host name and sets a QR
 * icon, and the page then answers through the tunnel's port. The test report first lists OK lines
 * and, once the local server is stopped, warns about the offline page. The finally block undoes
 * the global changes.
 */
package com.peltalia.pos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.testsupport.TestApp;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.DynStandIn;

/** Remote access from the settings screen: a Dyn URL from the tunnel service, the SSH tunnel, the test report. */
class JPanelConfigRemoteAccessTest {

    @Test
    void connectOpensTheTunnelToTheLocalWebServer() throws Exception {
        DynStandIn dyn = new DynStandIn(443, 22);
        // Port 0 gives a free port, which is typed into webinPortField below.
        HttpServer webin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webin.createContext("/", ex -> {
            byte[] b = "POS Webin".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        webin.start();
        SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(dyn.clientContext().getSocketFactory());
        try {
            JRootApp root = TestApp.start();
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.peltalia.pos.config.JPanelConfiguration"));
            JPanelConfigRemoteAccess panel = TestApp.find(root, JPanelConfigRemoteAccess.class, null);
            JTextField host = field(panel, "webinHostField");
            JButton connect = field(panel, "webinConnectButton");
            SwingUtilities.invokeAndWait(() -> {
                field(panel, "webinCheckBox", JCheckBox.class).setSelected(true);
                field(panel, "webinPortField", JTextField.class).setText(Integer.toString(webin.getAddress().getPort()));
            });
            TestApp.dialogs.clear();
            // invokeLater so a dialog opened by the click cannot block the test thread that waits
            // for it.
            SwingUtilities.invokeLater(connect::doClick);
            waitFor(() -> !TestApp.dialogs.isEmpty());
            assertTrue(TestApp.dialogs.get(0).contains("Please enter the purchased Dyn URL."), TestApp.dialogs.toString());

            SwingUtilities.invokeAndWait(() -> host.setText("MyShop"));
            SwingUtilities.invokeLater(connect::doClick);
            // The dialog count rises by one per step, so each check reads the next index.
            waitFor(() -> TestApp.dialogs.size() > 1);
            assertTrue(TestApp.dialogs.get(1).contains("Scan the QR to access PosSuite Webin"), TestApp.dialogs.toString());

            // The tunnel is recorded under the lowercased name.
            JSONObject tunnel = dyn.tunnel("myshop");
            // The typed MyShop is turned into the full lowercase host name.
            assertEquals("myshop.dyn.possuite.example", host.getText());
            assertNotNull(field(panel, "webinQrLabel", JLabel.class).getIcon());
            String[] page = new String[1];
            // Retried until the tunnel forwards; the port comes from key6 of the tunnel record.
            waitFor(() -> (page[0] = get("http://127.0.0.1:" + tunnel.getInt("key6") + "/")) != null);
            assertEquals("POS Webin", page[0]);

            SwingUtilities.invokeLater(() -> field(panel, "webinTestButton", JButton.class).doClick());
            waitFor(() -> TestApp.dialogs.size() > 2);
            String report = TestApp.dialogs.get(2);
            assertTrue(report.contains("OK: Local Webin is responding") && report.contains("OK: SSH to dyn.possuite.example port 22 is reachable.")
                    && report.contains("OK: Dyn URL is online: https://myshop.dyn.possuite.example/"), report);

            webin.stop(0); // the tunnel stays up with nothing behind it: the Dyn URL shows its offline page
            SwingUtilities.invokeLater(() -> field(panel, "webinTestButton", JButton.class).doClick());
            waitFor(() -> TestApp.dialogs.size() > 3);
            assertTrue(TestApp.dialogs.get(3).contains("WARNING: Dyn URL is active but currently shows the offline page."), TestApp.dialogs.get(3));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            dyn.stop();
            webin.stop(0);
            // A static flag left true would carry over to later tests.
            StringUtils.m_blIsTunnelActive = false;
        }
    }

    /** The page, or null while nothing answers on the port. */
    private static String get(String url) {
        // Any failure gives null, so waitFor keeps retrying.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unchecked cast to whatever the caller assigns; a wrong type fails only at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Casts at once, so a wrong type fails here with ClassCastException.
     */
    private static <T> T field(Object o, String name, Class<T> type) {
        return type.cast(field(o, name));
    }

    /**
     * Checks every 200 ms for up to 40 s, and fails with the recorded dialogs.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "timed out: " + TestApp.dialogs);
        }
    }
}

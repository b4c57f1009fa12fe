/*
 * Exercises the online-order board (task JPanelTicketOnline, component JTicketsOnline) against the
 * local store server OnlineStoreStandIn. Each test posts stores and orders to the server's
 * /standin endpoints, starts the app with the portal settings, opens the board and waits for order
 * buttons labelled with the order number. pressInDialog installs a window listener that presses a
 * button in the dialog an order click opens, retrying until it succeeds. Results are read from the
 * server's per-order status history and from the DataLogicReceipts order log of the active cash.
 * Tests that start the server stop OnlineStoreService and the server in finally, and those serving
 * HTTPS restore the default socket factory.
 */
package com.peltalia.pos.sales.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JPanelTicketOnline;
import com.peltalia.pos.sales.delivery.SelectDriver;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.AltEncrypter;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.OnlineStoreStandIn;

class JTicketsOnlineTest {

    private static final String TASK = "com.peltalia.pos.sales.JPanelTicketOnline";

    @AfterAll
    static void forgetTheDefaultTax() {
        // Set from the bundled Ticket.Buttons, which gives the default tax category.
        StringUtils.props.remove("taxcategoryid");
    }

    @Test
    void storeOrderIsImportedOnceThenAcceptedPreparedAndGivenToADriverOrRejected(@TempDir Path dir) throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        // The store is registered before the app starts so the configured key LINK-7 finds it.
        post(base + "/standin/stores", "{\"link_token\":\"LINK-7\",\"name\":\"Harbour Kitchen\"}");
        // The store lists the same order twice; the board imports it once.
        String order = "{\"public_id\":\"YA-4242\",\"service_mode\":\"delivery\",\"customer\":{\"name\":\"Mia Lane\",\"phone\":\"0501234567\","
                + "\"address\":\"4 Pier Road\"},\"items\":[{\"name\":\"Fish Soup\",\"quantity\":2,\"unit_price\":12.5}],\"totals\":{\"grand_total\":25}}";
        post(base + "/standin/stores/LINK-7/orders", order);
        post(base + "/standin/stores/LINK-7/orders", order);
        // The server keeps both copies of YA-4242, so the store's orders array has it at indexes 0
        // and 1 and YA-4300 at index 2, which is why its history is read at index 2 below.
        post(base + "/standin/stores/LINK-7/orders", "{\"public_id\":\"YA-4300\",\"customer\":{\"name\":\"Kai\",\"phone\":\"0502\"},"
                + "\"items\":[{\"name\":\"Fish Soup\",\"quantity\":1,\"unit_price\":12.5}]}");
        AppConfig config = yaadro(base);
        config.setProperty("machine.printer", "epson:file," + dir.resolve("printer.bin"));
        JRootApp root = TestApp.start(config);
        // Driver Sam has code D7, which the store later receives as the driver's external_id.
        new StaticSentence(root.getSession(), "INSERT INTO DRIVERS (ID, DRIVERNAME, CODE, ACTIVE) VALUES ('d1', 'Sam', 'D7', 1)").exec();
        DataLogicReceipts dlReceipts = (DataLogicReceipts) root.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            JTicketsOnline board = TestApp.find(root, JTicketsOnline.class, null);
            // Orders are looked for only once the label shows the store name, that is once the
            // link works.
            waitFor(() -> storeLabel(board).contains("Harbour Kitchen"));
            // Public id YA-4242 appears as order 4242, both as the button text and as
            // getOrderId().
            orderButton(board, "4242");
            orderButton(board, "4300");

            List<OnlineOrder> log = dlReceipts.getOnlineOrderLog(root.getActiveCashIndex());
            // Two entries, not three, show the listing given twice was imported once.
            assertEquals(2, log.size());
            // The log's order is not fixed, so the entry is chosen by order id.
            OnlineOrder first = log.get(0).getOrderId() == 4242 ? log.get(0) : log.get(1);
            TicketInfo ticket = dlReceipts.getSharedTicket(first.getId());
            // Two Fish Soups arrive as a single ticket line.
            assertEquals(1, ticket.getLinesCount());
            assertEquals("Mia Lane", ticket.getCustomer().getName());

            pressInOrderView(board, "4242", "Button.Accept");
            // Each press is followed by a wait for the store's history to grow by one, so the
            // statuses arrive as accepted, then ready.
            waitFor(() -> history(base, 0).length() == 1);
            pressInOrderView(board, "4242", "Button.Prepared");
            waitFor(() -> history(base, 0).length() == 2);
            assertEquals("accepted", history(base, 0).getJSONObject(0).getString("status"));
            assertEquals("ready", history(base, 0).getJSONObject(1).getString("status"));
            OnlineOrder prepared = order(dlReceipts, root, first.getId());
            assertEquals(OnlineOrder.OO_PREPARED, prepared.getStatus());
            // Marking the order prepared writes a receipt and prints into printer.bin.
            assertNotNull(dlSales(root).getReceipt(prepared.getReceiptId()));
            assertTrue(Files.size(dir.resolve("printer.bin")) > 0);

            // Clicking the prepared order opens the driver dialog, where Sam is pressed.
            pressInDialog(board, "4242", SelectDriver.class, "Sam");
            waitFor(() -> history(base, 0).length() == 3);
            JSONObject assigned = history(base, 0).getJSONObject(2);
            assertEquals("assigned", assigned.getString("status"));
            // The store gets the driver's code D7; locally the order's status becomes 4 and
            // DELIVERYORDERS holds d1.
            assertEquals("D7", assigned.getJSONObject("driver").getString("external_id"));
            assertEquals(4, order(dlReceipts, root, first.getId()).getStatus());
            // The one-column row comes back as Object[] and is read at index 0.
            assertEquals("d1", ((Object[]) new StaticSentence(root.getSession(), "SELECT DRIVERID FROM DELIVERYORDERS", null,
                    new SerializerReadBasic(new Datas[] {Datas.STRING})).find((Object) null))[0]);

            pressInOrderView(board, "4300", "Button.Reject");
            waitFor(() -> history(base, 2).length() == 1);
            assertEquals("rejected", history(base, 2).getJSONObject(0).getString("status"));
            // The other log entry is YA-4300, whose local status is 9 after the reject.
            assertEquals(9, order(dlReceipts, root, log.get(0) == first ? log.get(1).getId() : log.get(0).getId()).getStatus());
        } finally {
            // OnlineStoreService is reached through getInstance(), so it is stopped before the
            // next test starts the app against a new server.
            OnlineStoreService.getInstance().stop();
            standIn.stop();
        }
    }

    @Test
    void editedOrderIsAcceptedWithTheCustomerConfirmedRevisionResentUntilTheStoreTakesIt() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        // The store lists its orders but refuses status changes for now.
        post(base + "/standin/stores", "{\"link_token\":\"LINK-7\",\"name\":\"Harbour Kitchen\",\"refuse_status\":true}");
        post(base + "/standin/stores/LINK-7/orders", "{\"public_id\":\"YA-51\",\"customer\":{\"name\":\"Ben\",\"phone\":\"0507\"},"
                + "\"items\":[{\"name\":\"Fish Soup\",\"quantity\":1,\"unit_price\":10}]}");
        AppConfig config = yaadro(base);
        JRootApp root = TestApp.start(config);
        new StaticSentence(root.getSession(), "INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p1', '1111', 'Fish Soup', 10, '000', '000')").exec();
        DataLogicReceipts dlReceipts = (DataLogicReceipts) root.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            JTicketsOnline board = TestApp.find(root, JTicketsOnline.class, null);
            // Opens the order's editor from its view.
            pressInOrderView(board, "51", "OnlineOrders.EditOrder");
            // A second soup is scanned into the order, which is saved for the customer to confirm.
            type(TestApp.find(root, JPanelTicketOnline.class, null), "1111\n");
            SwingUtilities.invokeAndWait(() -> TestApp.find(root, AbstractButton.class, AppLocal.getIntString("OnlineOrders.SaveChanges")).doClick());

            // The automatic closer answers the question the accept asks with YES_OPTION.
            TestApp.answer = JOptionPane.YES_OPTION;
            pressInOrderView(board, "51", "Button.Accept");
            // The order is accepted locally even while the store refuses the status change.
            waitFor(() -> dlReceipts.getOnlineOrderLog(root.getActiveCashIndex()).get(0).getStatus() == OnlineOrder.OO_ACCEPTED);
            // After a second for the refused send, one revision is still marked pending.
            Thread.sleep(1000);
            assertEquals(1, dlReceipts.getPendingYaadroRevisions().size());

            // Once the store takes status changes again, the retry sends the accepted status with
            // the revision, and the store's echo of it clears the pending mark.
            post(base + "/standin/stores/LINK-7", "{\"refuse_status\":false}");
            waitFor(() -> history(base).length() == 1 && dlReceipts.getPendingYaadroRevisions().isEmpty());
            JSONObject sent = history(base).getJSONObject(0);
            assertEquals("accepted", sent.getString("status"));
            // One soup from the store plus the scanned one give two items in the sent revision.
            assertEquals(2, sent.getJSONObject("revision").getJSONArray("items").length());
            JSONObject stored = dlReceipts.getOnlineOrderLog(root.getActiveCashIndex()).get(0).getOrderJSON();
            // The stored order JSON keeps, under the REVISION key, the same revision id that was
            // sent.
            assertEquals(sent.getJSONObject("revision").getString("id"), stored.getJSONObject(YaadroOrderRevision.REVISION).getString("id"));
        } finally {
            OnlineStoreService.getInstance().stop();
            standIn.stop();
        }
    }

    @Test
    void dineInOrderIsSeatedAtItsTableOnAcceptOrWaitsWhileTheTablesAreTaken() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        post(base + "/standin/stores", "{\"link_token\":\"LINK-7\",\"name\":\"Harbour Kitchen\"}");
        // Both dine-in orders ask for table T1, and the only place inserted below, pl1, is named
        // T1.
        post(base + "/standin/stores/LINK-7/orders", "{\"public_id\":\"YA-61\",\"service_mode\":\"dine_in\",\"table_number\":\"T1\","
                + "\"customer\":{\"name\":\"Ada\",\"phone\":\"0508\"},\"items\":[{\"name\":\"Fish Soup\",\"quantity\":1,\"unit_price\":10}]}");
        post(base + "/standin/stores/LINK-7/orders", "{\"public_id\":\"YA-62\",\"service_mode\":\"dine_in\",\"table_number\":\"T1\","
                + "\"customer\":{\"name\":\"Eli\",\"phone\":\"0509\"},\"items\":[{\"name\":\"Fish Soup\",\"quantity\":1,\"unit_price\":10}]}");
        AppConfig config = yaadro(base);
        JRootApp root = TestApp.start(config);
        new StaticSentence(root.getSession(), "INSERT INTO PLACES (ID, NAME, X, Y, FLOOR) VALUES ('pl1', 'T1', 10, 10, '0')").exec();
        DataLogicReceipts dlReceipts = (DataLogicReceipts) root.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            JTicketsOnline board = TestApp.find(root, JTicketsOnline.class, null);
            // Waiting for order 62 first makes sure both orders are on the board before 61 is
            // accepted.
            orderButton(board, "62");
            pressInOrderView(board, "61", "Button.Accept");
            waitFor(() -> history(base).length() == 1);
            // The accepted order lands on the shared ticket of place pl1, with Table T1 and
            // customer Ada, while the order's own shared ticket is gone.
            TicketInfo table = dlReceipts.getSharedTicket("pl1");
            assertEquals("T1", table.getProperty("Table"));
            assertEquals("Ada", table.getCustomer().getName());
            List<OnlineOrder> log = dlReceipts.getOnlineOrderLog(root.getActiveCashIndex());
            OnlineOrder seated = log.get(0).getOrderId() == 61 ? log.get(0) : log.get(1);
            assertEquals(null, dlReceipts.getSharedTicket(seated.getId()));
            // The restaurant screen opens to go on with the table.
            assertTrue(((Component) root.getBean("com.peltalia.pos.sales.JPanelTicketRestaurant")).isVisible());

            // The only table is taken now: the second order stays new.
            TestApp.dialogs.clear();
            // The board is shown again because accepting switched to the restaurant screen.
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            pressInOrderView(board, "62", "Button.Accept");
            assertTrue(TestApp.dialogs.toString().contains("No free table/room is available for this dine-in order."), TestApp.dialogs.toString());
            OnlineOrder waiting = log.get(0).getOrderId() == 62 ? log.get(0) : log.get(1);
            // Order 62 keeps status 1 after the seating is refused.
            assertEquals(1, dlReceipts.getOnlineOrderLog(root.getActiveCashIndex()).stream()
                    .filter(o -> o.getId().equals(waiting.getId()) && o.getStatus() == 1).count());
        } finally {
            OnlineStoreService.getInstance().stop();
            standIn.stop();
        }
    }

    @Test
    void afterRelinkingToAnotherStoreItsOrdersAreAllImported() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        post(base + "/standin/stores", "{\"link_token\":\"LINK-7\",\"name\":\"Harbour Kitchen\"}");
        post(base + "/standin/stores/LINK-7/orders", "{\"public_id\":\"YA-81\",\"customer\":{\"name\":\"Ada\",\"phone\":\"0508\"},"
                + "\"items\":[{\"name\":\"Fish Soup\",\"quantity\":1,\"unit_price\":10}]}");
        // The second store numbers its orders on its own, so its first order has the same public id.
        post(base + "/standin/stores", "{\"link_token\":\"LINK-8\",\"name\":\"Quay Cafe\"}");
        post(base + "/standin/stores/LINK-8/orders", "{\"public_id\":\"YA-81\",\"customer\":{\"name\":\"Eli\",\"phone\":\"0509\"},"
                + "\"items\":[{\"name\":\"Tea\",\"quantity\":1,\"unit_price\":4}]}");
        post(base + "/standin/stores/LINK-8/orders", "{\"public_id\":\"YA-82\",\"customer\":{\"name\":\"Kai\",\"phone\":\"0510\"},"
                + "\"items\":[{\"name\":\"Tea\",\"quantity\":2,\"unit_price\":4}]}");
        try {
            // The first app links to LINK-7 and imports its YA-81; its service is stopped before
            // the relink.
            JRootApp first = TestApp.start(yaadro(base));
            SwingUtilities.invokeAndWait(() -> first.getAppUserView().showTask(TASK));
            orderButton(TestApp.find(first, JTicketsOnline.class, null), "81");
            OnlineStoreService.getInstance().stop();

            AppConfig config = yaadro(base);
            // The second app's key points at LINK-8, whose orders include one with the same public
            // id YA-81.
            config.setProperty("onlinestore.key", "LINK-8");
            JRootApp root = TestApp.start(config);
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            JTicketsOnline board = TestApp.find(root, JTicketsOnline.class, null);
            waitFor(() -> storeLabel(board).contains("Quay Cafe"));
            orderButton(board, "82");
            // The wait passes only once the active cash's log holds two orders.
            waitFor(() -> dlReceipts(root).getOnlineOrderLog(root.getActiveCashIndex()).size() == 2);
        } finally {
            OnlineStoreService.getInstance().stop();
            standIn.stop();
        }
    }

    @Test
    void waiterAppLinksThroughTheStoreLinkAndShowsTheStoreName() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        // The default factory is JVM-wide, so it is saved here and restored in finally.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The store-link page is read from its fixed https address (stubs/hosts).
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.serveHttps(443).getSocketFactory());
        String base = "http://127.0.0.1:" + standIn.getPort();
        post(base + "/standin/stores", "{\"link_token\":\"LINK-W\",\"name\":\"Corner Deli\"}");
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("onlinestore.portal", "WaiterApp");
        config.setProperty("onlinestore.key", "LINK-W");
        JRootApp root = TestApp.start(config);
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            JTicketsOnline board = TestApp.find(root, JTicketsOnline.class, null);
            // The label must equal the store name exactly; storeLabel gives "null" until a label
            // with an icon shows.
            waitFor(() -> storeLabel(board).equals("Corner Deli"));
            // One link recorded for LINK-W shows the app linked once.
            assertEquals(1, send(HttpRequest.newBuilder(URI.create(base + "/standin/stores/LINK-W")).GET()).getJSONArray("links").length());

            // The store's order reaches the board, and accepting it goes back to the store.
            post(base + "/standin/stores/LINK-W/orders", "{\"order_id\":77,\"created_at\":\"2026-01-05 12:00:00\",\"client_id\":5,"
                    + "\"delivery_method\":2,\"client_comment\":\"\",\"delivery_pickup_interval\":\"\",\"client_name\":\"Noa\",\"client_phone\":\"0511\","
                    + "\"oderitems\":[{\"itemname\":\"Tea\",\"variant_name\":\"Large\",\"qty\":1,\"variant_price\":4,\"extras\":[]}]}");
            // This portal's order_id 77 is the text of the order's button.
            pressInOrderView(board, "77", "Button.Accept");
            // The history is read from LINK-W directly, since the history helpers read LINK-7.
            waitFor(() -> send(HttpRequest.newBuilder(URI.create(base + "/standin/stores/LINK-W")).GET())
                    .getJSONArray("orders").getJSONObject(0).getJSONArray("history").length() == 1);
            assertEquals(OnlineOrder.OO_ACCEPTED, dlReceipts(root).getOnlineOrderLog(root.getActiveCashIndex()).get(0).getStatus());
        } finally {
            OnlineStoreService.getInstance().stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            standIn.stop();
        }
    }

    @Test
    void anOrderThatCannotBeStoredDoesNotHoldBackTheRestOfItsBatch() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.serveHttps(443).getSocketFactory());
        String base = "http://127.0.0.1:" + standIn.getPort();
        post(base + "/standin/stores", "{\"link_token\":\"LINK-W\",\"name\":\"Corner Deli\"}");
        // The first order of the batch has no creation time, so it cannot be stored.
        post(base + "/standin/stores/LINK-W/orders", "{\"order_id\":70,\"client_id\":4,\"delivery_method\":2,\"client_comment\":\"\","
                + "\"delivery_pickup_interval\":\"\",\"client_name\":\"Lia\",\"client_phone\":\"0512\",\"oderitems\":[]}");
        post(base + "/standin/stores/LINK-W/orders", "{\"order_id\":77,\"created_at\":\"2026-01-05 12:00:00\",\"client_id\":5,"
                + "\"delivery_method\":2,\"client_comment\":\"\",\"delivery_pickup_interval\":\"\",\"client_name\":\"Noa\",\"client_phone\":\"0511\","
                + "\"oderitems\":[{\"itemname\":\"Tea\",\"variant_name\":\"Large\",\"qty\":1,\"variant_price\":4,\"extras\":[]}]}");
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("onlinestore.portal", "WaiterApp");
        config.setProperty("onlinestore.key", "LINK-W");
        JRootApp root = TestApp.start(config);
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            // Order 77 showing proves the unstorable order 70 did not stop the batch, and it is
            // the first log entry.
            orderButton(TestApp.find(root, JTicketsOnline.class, null), "77");
            assertEquals(77, dlReceipts(root).getOnlineOrderLog(root.getActiveCashIndex()).get(0).getOrderId());
        } finally {
            OnlineStoreService.getInstance().stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            standIn.stop();
        }
    }

    @Test
    void wooCommerceLinksWithItsSignedRestApiAndShowsTheStore() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.serveHttps(443).getSocketFactory());
        String base = "http://127.0.0.1:" + standIn.getPort();
        post(base + "/standin/stores", "{\"link_token\":\"WOO\",\"name\":\"Woo Shop\",\"consumer_key\":\"ck_1\",\"consumer_secret\":\"cs_1\"}");
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("onlinestore.portal", "WooCommerce");
        // The secret's encrypter key is "cypherkey" followed by the consumer key, here ck_1.
        config.setProperty("onlinestore.key", "ck_1");
        // Stored as the settings tab stores it.
        config.setProperty("onlinestore.secret", "crypt:" + new AltEncrypter("cypherkeyck_1").encrypt("cs_1"));
        // With this portal the label shows the store URL, here the local server's base address,
        // rather than a name.
        config.setProperty("onlinestore.url", base);
        JRootApp root = TestApp.start(config);
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
            // The label shows the store once its currency endpoint took the OAuth-signed request.
            JTicketsOnline board = TestApp.find(root, JTicketsOnline.class, null);
            waitFor(() -> storeLabel(board).equals(base));

            // Each poll lists the store's orders again; an order already on the board is not
            // imported twice.
            post(base + "/standin/stores/WOO/orders", "{\"id\":501,\"billing\":{\"first_name\":\"Lea\",\"phone\":\"0520\"},"
                    + "\"line_items\":[{\"name\":\"Tea\",\"quantity\":2,\"price\":4}]}");
            orderButton(board, "501");
            post(base + "/standin/stores/WOO/orders", "{\"id\":502,\"billing\":{\"first_name\":\"Ray\",\"phone\":\"0521\"},"
                    + "\"line_items\":[{\"name\":\"Tea\",\"quantity\":1,\"price\":4}]}");
            orderButton(board, "502");
            // Two entries after 502 is listed alongside 501 show 501 was not imported again.
            assertEquals(2, dlReceipts(root).getOnlineOrderLog(root.getActiveCashIndex()).size());
        } finally {
            OnlineStoreService.getInstance().stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            standIn.stop();
        }
    }

    @Test
    void emptyLinkKeyShowsNotLinked() throws Exception {
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("onlinestore.portal", "Yaadro");
        // No server is started here; the empty key alone gives the not-linked text.
        config.setProperty("onlinestore.key", "");
        JRootApp root = TestApp.start(config);
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(TASK));
        assertEquals("This device is not linked to online store.", storeLabel(TestApp.find(root, JTicketsOnline.class, null)));
    }

    /** Settings of a fresh database linked to the stand-in's Yaadro store LINK-7. */
    private static AppConfig yaadro(String base) throws Exception {
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("onlinestore.portal", "Yaadro");
        config.setProperty("onlinestore.key", "LINK-7");
        config.setProperty("yaadro.api.url", base + "/api/v1");
        return config;
    }

    private static AbstractButton orderButton(JTicketsOnline board, String name) throws Exception {
        // A one-element array lets the lambda run on the event thread hand the button back.
        AbstractButton[] button = new AbstractButton[1];
        waitFor(() -> {
            // Each round looks the button up on the event thread, until one with that text exists
            // or waitFor's 45 s run out.
            SwingUtilities.invokeAndWait(() -> button[0] = TestApp.find(board, AbstractButton.class, name));
            return button[0] != null;
        });
        return button[0];
    }

    /** Opens the order and, as its preview opens, presses the preview's button. */
    private static void pressInOrderView(JTicketsOnline board, String order, String buttonKey) throws Exception {
        pressInDialog(board, order, JOrderView.class, AppLocal.getIntString(buttonKey));
    }

    /**
     * Opens the order and, as the dialog of the type opens, presses its button of that text. A
     * dialog without that button (the board not yet refreshed) is closed and the order opened
     * again.
     */
    private static void pressInDialog(JTicketsOnline board, String order, Class<? extends Dialog> type, String text) throws Exception {
        // Set by the listener once the button is clicked, which ends the retry loop below.
        boolean[] pressed = new boolean[1];
        AWTEventListener listener = e -> {
            // Only the wanted dialog type is handled; any other window is left to TestApp.
            if (e.getID() == WindowEvent.WINDOW_OPENED && type.isInstance(e.getSource())) {
                Dialog dialog = (Dialog) e.getSource();
                // Its modal loop keeps running; the automatic closer now leaves it to the test and
                // answers only the questions it asks.
                dialog.setModalityType(Dialog.ModalityType.MODELESS);
                AbstractButton button = TestApp.find(dialog, AbstractButton.class, text);
                if (button != null && button.isVisible()) {
                    button.doClick();
                    pressed[0] = true;
                } else {
                    // Disposing lets the next round click the order again and get a fresh dialog.
                    dialog.dispose();
                }
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        try {
            waitFor(() -> {
                // Each round looks up and clicks the order button, then reports whether the
                // listener pressed; waitFor sleeps 200 ms between rounds.
                SwingUtilities.invokeAndWait(orderButton(board, order)::doClick);
                return pressed[0];
            });
        } finally {
            // Removed in finally so the listener cannot press buttons in dialogs of later steps.
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
    }

    /** The store label: the board's label with an icon (link or broken link). */
    private static String storeLabel(JTicketsOnline board) throws Exception {
        String[] text = new String[1];
        // String.valueOf turns a missing label into "null", so waits on the label simply keep
        // polling.
        SwingUtilities.invokeAndWait(() -> text[0] = String.valueOf(label(board)));
        return text[0];
    }

    /**
     * Depth-first search for the first JLabel that has both an icon and text; labels without an
     * icon are passed over.
     */
    private static String label(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof JLabel && ((JLabel) x).getIcon() != null && ((JLabel) x).getText() != null) {
                return ((JLabel) x).getText();
            }
            String found = x instanceof Container ? label((Container) x) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the keys into the screen's hidden key field, as a keyboard or scanner does. */
    private static void type(Container panel, String keys) throws Exception {
        Screens.type(panel, keys);
    }

    private static JSONArray history(String base) throws Exception {
        return history(base, 0);
    }

    /** The status changes the store got for its order at the index. */
    private static JSONArray history(String base, int index) throws Exception {
        // Always reads store LINK-7; tests on other stores fetch their history directly.
        return send(HttpRequest.newBuilder(URI.create(base + "/standin/stores/LINK-7")).GET())
                .getJSONArray("orders").getJSONObject(index).getJSONArray("history");
    }

    private static OnlineOrder order(DataLogicReceipts dlReceipts, JRootApp root, String id) {
        // get() throws NoSuchElementException when no entry has the id.
        return dlReceipts.getOnlineOrderLog(root.getActiveCashIndex()).stream().filter(o -> o.getId().equals(id)).findFirst().get();
    }

    private static DataLogicReceipts dlReceipts(JRootApp root) {
        return (DataLogicReceipts) root.getBean("com.peltalia.pos.sales.DataLogicReceipts");
    }

    private static DataLogicSales dlSales(JRootApp root) {
        return (DataLogicSales) root.getBean("com.peltalia.pos.forms.DataLogicSales");
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        // The check runs before the deadline test, so a passing check returns at once; a failing
        // one is retried every 200 ms and fails with "timed out" after 45 s.
        for (long end = System.currentTimeMillis() + 45000; !check.ok(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    private static JSONObject post(String url, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static JSONObject send(HttpRequest.Builder request) throws Exception {
        // Each call uses a new HttpClient and parses the body as a JSON object, so every endpoint
        // used must answer with one.
        return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}

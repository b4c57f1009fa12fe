/*
 * Checks that a ticket script raising the order-accepted event sends the order and its status to
 * the delivery partner set in the deliverypartner settings. A local store server
 * (OnlineStoreStandIn) first gets a store with link token LINK-D, and the app is started against
 * it. A ticket button running the script is installed and clicked on the sales screen. The test
 * then polls the server's view of the store until an order with a status history shows, and checks
 * the order's id, source, note, first status and the single recorded link.
 */
package com.peltalia.pos.sales.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.OnlineStoreStandIn;

/** S27: a ticket script syncs the delivery order and its status to the Yaadro delivery partner. */
class DeliveryPartnerSyncTest {

    @Test
    void acceptedEventSendsTheOrderAndItsStatus() throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        // The store must exist on the server before the app starts, so that the key LINK-D set
        // below links to it.
        send(HttpRequest.newBuilder(URI.create(base + "/standin/stores"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"link_token\":\"LINK-D\",\"name\":\"Fleet\"}")));
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("deliverypartner.portal", "Yaadro");
        config.setProperty("deliverypartner.key", "LINK-D");
        // Sends the partner's API calls to the local server under /api/v1.
        config.setProperty("yaadro.api.url", base + "/api/v1");
        JRootApp root = TestApp.start(config);
        DataLogicSystem dlSystem = (DataLogicSystem) root.getBean("com.peltalia.pos.forms.DataLogicSystem");
        // A ticket button whose script marks the ticket as the order of call CALL-7, then raises
        // the accepted event, which has no script of its own.
        dlSystem.setResource("Ticket.Buttons", 0, "<configuration><button name=\"Accept call\" code=\"Script.AcceptCall\"/></configuration>"
                .getBytes(StandardCharsets.UTF_8));
        // The Call property becomes the order's external_order_id and comments becomes its
        // customer_note, as the asserts below check.
        dlSystem.setResource("Script.AcceptCall", 0, ("ticket.setProperty(\"Call\", \"CALL-7\");\n"
                + "ticket.setProperty(\"comments\", \"Ring twice\");\nsales.executeEvent(\"ticket.orderaccepted\");").getBytes(StandardCharsets.UTF_8));
        try {
            SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketSales"));
            SwingUtilities.invokeAndWait(() -> TestApp.find(root, AbstractButton.class, "Accept call").doClick());

            JSONObject store = null;
            // Waits up to 20 s, fetching the store every 200 ms; the loop goes on while there is
            // no order or no history, and the first pass always fetches because store starts as
            // null.
            for (long end = System.currentTimeMillis() + 20000; store == null || order(store) == null
                    || order(store).getJSONArray("history").length() == 0; Thread.sleep(200)) {
                assertTrue(System.currentTimeMillis() < end, "nothing reached the delivery partner");
                store = send(HttpRequest.newBuilder(URI.create(base + "/standin/stores/LINK-D")).GET());
            }
            JSONObject order = order(store);
            assertEquals("CALL-7", order.getString("external_order_id"));
            assertEquals("bravatra_delivery", order.getString("source"));
            assertEquals("Ring twice", order.getString("customer_note"));
            JSONArray history = order.getJSONArray("history");
            assertEquals("accepted", history.getJSONObject(0).getString("status"));
            // A single link shows the app linked to the store once.
            assertEquals(1, store.getJSONArray("links").length());
        } finally {
            // Stopped in finally so the server is released even when an assert fails.
            standIn.stop();
        }
    }

    private static JSONObject order(JSONObject store) {
        JSONArray orders = store.getJSONArray("orders");
        // Returns null while the store has no orders, which keeps the wait loop going.
        return orders.length() == 0 ? null : orders.getJSONObject(0);
    }

    private static JSONObject send(HttpRequest.Builder request) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}

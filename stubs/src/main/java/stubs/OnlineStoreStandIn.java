/*
 * Runs an in-memory imitation of several online-store back ends on one loopback http server,
 * optionally also on https. Every request goes through the synchronized handle method, which
 * dispatches by path to the test-control calls, the store-link chain, the Yaadro-style calls,
 * WooCommerce or the WhatsApp orders call. These share two maps: stores, keyed by link token, and
 * tokens, which maps each API token issued by a link call to its store. Orders get numeric ids
 * from one counter that starts at 1000. A Failure thrown anywhere becomes a JSON error reply with
 * its status code.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the online stores the point of sale talks to, on loopback:
 * <ul>
 * <li>the Yaadro POS API (settings yaadro.api.url / deliverypartner.url = http://127.0.0.1:PORT/api/v1):
 * POST /pos/links, GET /pos/store, GET /pos/orders, POST /pos/orders, POST /pos/orders/{id}/status;</li>
 * <li>the update server's store-link page https://www.pos-updates.example/update/onlinestoreurl.html
 * (see serveHttps), which names this stand-in's store-link chain (getapiurl, linkstore, getstoreinfo,
 * getorders, updateorderstatus) used by WaiterApp and WooCommerce;</li>
 * <li>WooCommerce REST v3 (onlinestore.url = http://127.0.0.1:PORT): data/currencies/current and orders;</li>
 * <li>the WhatsApp orders function POST https://whatsapp-orders.example/orders-fn/whatsapp_orders/orders.</li>
 * </ul>
 * A store is created with POST /standin/stores {link_token, name[, consumer_key, consumer_secret]};
 * POST /standin/stores/{link_token} changes its settings ({"refuse_status": true} refuses status
 * changes with 503); an order is placed with POST /standin/stores/{link_token}/orders (body = the order JSON) or, for
 * WooCommerce, POST /wp-json/wc/v3/orders. GET /standin/stores/{link_token} shows what the store
 * was sent: device links, orders and each order's status history. Start: main(port).
 */
public class OnlineStoreStandIn {

    private final HttpServer server;
    private HttpsServer https;
    private final Map<String, JSONObject> stores = new LinkedHashMap<>();
    private final Map<String, JSONObject> tokens = new LinkedHashMap<>();
    private int sequence = 1000;

    public OnlineStoreStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(Integer.parseInt(args[0]));
        System.out.println("Online store stand-in on http://127.0.0.1:" + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Also serves https on the port (443 for the fixed https URLs of the code: the store-link page
     * and the WhatsApp orders function, named in stubs/hosts) with a self-signed certificate made
     * now; returns an SSL context that trusts it, for the clients of a test.
     */
    public SSLContext serveHttps(int port) throws IOException, GeneralSecurityException, InterruptedException {
        SelfSigned cert = new SelfSigned(Files.createTempDirectory("online-standin"), "store",
                "www.pos-updates.example", "whatsapp-orders.example", "menu.yaadro.ae");
        https = cert.httpsServer(port);
        https.createContext("/", this::handle);
        https.start();
        return cert.client;
    }

    public void stop() {
        server.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        String[] seg = path.substring(1).split("/");
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Object reply;
        int code = 200;
        try {
            if (path.startsWith("/standin/stores")) {
                reply = admin(method, seg, body);
            } else if (path.equals("/update/onlinestoreurl.html")) {
                reply = "<html><body>[url]http://127.0.0.1:" + getPort() + "/storelink[/url]</body></html>";
            } else if (seg[0].equals("storelink") && seg.length > 2 && seg[1].equals("getapiurl")) {
                reply = new JSONObject().put("status", "1").put("apiurl", base + "/storeapi/");
            } else if (seg[0].equals("storeapi") && seg.length > 1) {
                reply = storeApi(seg);
            } else if (path.contains("/pos/")) {
                reply = yaadro(ex, method, path.substring(path.indexOf("/pos/") + 5), query, body);
            } else if (path.startsWith("/wp-json/wc/v3/")) {
                reply = wooCommerce(ex, base + path, method, path.substring(15), query, body);
            } else if (path.equals("/orders-fn/whatsapp_orders/orders")) {
                JSONObject store = stores.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
                reply = store == null ? new JSONObject().put("success", false).put("message", "Unauthorized")
                        : new JSONObject().put("success", true).put("data", withStatus(store, "created", null, 100));
            } else {
                throw new Failure(404, "Not found: " + path);
            }
        } catch (Failure f) {
            code = f.code;
            reply = new JSONObject().put("status", "0").put("message", f.getMessage())
                    .put("code", "standin_error").put("description", f.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/html" : "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object admin(String method, String[] seg, String body) throws Failure {
        if (seg.length == 2 && method.equals("POST")) {
            JSONObject store = new JSONObject(body);
            store.put("links", new JSONArray()).put("orders", new JSONArray());
            stores.put(store.getString("link_token"), store);
            return store;
        }
        JSONObject store = store(seg.length > 2 ? URLDecoder.decode(seg[2], StandardCharsets.UTF_8) : "");
        if (seg.length == 4 && method.equals("POST")) {
            return place(store, new JSONObject(body));
        }
        if (seg.length == 3 && method.equals("POST")) {
            // Store settings, e.g. {"refuse_status": true} while the store cannot take status changes.
            JSONObject settings = new JSONObject(body);
            for (String k : settings.keySet()) {
                store.put(k, settings.get(k));
            }
        }
        return store;
    }

    /** Gives a placed order its ids, time and "created" status, and keeps it with the store. */
    private JSONObject place(JSONObject store, JSONObject order) {
        int id = ++sequence;
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
        order.put("id", order.optString("id").isEmpty() ? String.valueOf(id) : order.get("id"));
        order.put("public_id", order.optString("public_id").isEmpty() ? "YA-" + id : order.getString("public_id"));
        order.put("order_id", order.optInt("order_id", id));
        order.put("created_at", order.optString("created_at", now));
        order.put("date_created", order.optString("date_created", now.substring(0, 19)));
        order.put("status", "created");
        order.put("history", new JSONArray());
        store.getJSONArray("orders").put(order);
        return order;
    }

    private Object yaadro(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws Failure {
        if (path.equals("links")) {
            JSONObject req = new JSONObject(body);
            JSONObject store = stores.get(req.optString("link_token"));
            if (store == null) {
                throw new Failure(404, "Store not found for link token");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, store);
            store.getJSONArray("links").put(new JSONObject().put("device_serial", req.optString("device_serial"))
                    .put("device_id", req.optString("device_id")).put("token", token));
            return new JSONObject().put("status", "1").put("token", token);
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        JSONObject store = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        if (store == null) {
            throw new Failure(401, "Invalid API token");
        }
        if (path.equals("store")) {
            return new JSONObject().put("status", "1").put("restaurant", new JSONObject().put("name", store.getString("name")));
        }
        if (path.equals("orders") && method.equals("GET")) {
            String wanted = "1".equals(query.getOrDefault("status", "1")) ? "created" : query.get("status");
            return new JSONObject().put("status", "1").put("output",
                    withStatus(store, wanted, query.get("after_public_id"), Integer.parseInt(query.getOrDefault("limit", "50"))));
        }
        if (path.equals("orders") && method.equals("POST")) {
            JSONObject sent = new JSONObject(body);
            JSONObject order = find(store, sent.optString("external_order_id"), "external_order_id");
            if (order == null) {
                order = place(store, sent);
            } else {
                for (String k : sent.keySet()) {
                    // A POS that has not stored the public id yet sends it empty: the store keeps its own.
                    if (!k.equals("public_id") || !sent.optString(k).isEmpty()) {
                        order.put(k, sent.get(k));
                    }
                }
            }
            return new JSONObject().put("status", "1").put("order", order);
        }
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[0].equals("orders") && parts[2].equals("status")) {
            String ref = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            JSONObject order = find(store, ref, "public_id");
            order = order != null ? order : find(store, ref, "id");
            if (order == null) {
                throw new Failure(404, "Order not found");
            }
            if (store.optBoolean("refuse_status")) {
                throw new Failure(503, "Store is not taking status changes");
            }
            JSONObject change = new JSONObject(body);
            change.put("at", new Date().toString());
            order.put("status", change.getString("status"));
            order.getJSONArray("history").put(change);
            JSONObject reply = new JSONObject().put("status", "1").put("order_status", order.get("status"));
            JSONObject revision = change.optJSONObject("revision");
            if (revision != null) {
                order.put("revision", revision);
                reply.put("revision_id", revision.optString("id"));
            }
            return reply;
        }
        throw new Failure(404, "Unknown Yaadro call: " + path);
    }

    private Object storeApi(String[] seg) throws Failure {
        String call = seg[1];
        boolean link = call.equals("linkstore") ? seg.length == 5 : seg.length == 4;
        if (link) {
            JSONObject store = stores.get(seg[seg.length - 3]);
            if (store == null) {
                return new JSONObject().put("status", "0").put("description", "Store not found for link key");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, store);
            store.getJSONArray("links").put(new JSONObject().put("device_serial", seg[seg.length - 2])
                    .put("device_id", seg[seg.length - 1]).put("token", token));
            return new JSONObject().put("status", "1").put("apitoken", token);
        }
        JSONObject store = seg.length > 2 ? tokens.get(seg[2]) : null;
        if (store == null) {
            return new JSONObject().put("status", "0").put("description", "Invalid API token");
        }
        if (call.equals("getstoreinfo")) {
            return new JSONObject().put("status", "1").put("restorantname", store.getString("name"));
        }
        if (call.equals("getorders") && seg.length == 5) {
            JSONArray out = new JSONArray();
            for (Object o : withStatus(store, "created", null, 100)) {
                if (((JSONObject) o).optLong("order_id") > Long.parseLong(seg[4])) {
                    out.put(o);
                }
            }
            return new JSONObject().put("status", "1").put("output", out);
        }
        if (call.equals("updateorderstatus") && seg.length >= 5) {
            JSONObject order = find(store, seg[3], "order_id");
            if (order == null) {
                return new JSONObject().put("status", "0").put("description", "Order not found");
            }
            order.put("status", seg[4]);
            order.getJSONArray("history").put(new JSONObject().put("status", seg[4])
                    .put("driver", seg.length > 5 ? seg[5] : JSONObject.NULL).put("at", new Date().toString()));
            return new JSONObject().put("status", "1");
        }
        throw new Failure(404, "Unknown store call: " + call);
    }

    private Object wooCommerce(HttpExchange ex, String url, String method, String endpoint, Map<String, String> query, String body) throws Failure {
        JSONObject store = null;
        for (JSONObject s : stores.values()) {
            if (s.optString("consumer_key").equals(query.getOrDefault("consumer_key", query.get("oauth_consumer_key")))) {
                store = s;
            }
        }
        if (store == null || !signed(store, method, url, query)) {
            throw new Failure(401, "Consumer key is invalid.");
        }
        if (endpoint.equals("data/currencies/current")) {
            String currency = store.optString("currency", "AED");
            return new JSONObject().put("code", currency).put("name", currency).put("symbol", currency);
        }
        if (endpoint.equals("orders") && method.equals("POST")) {
            // A WooCommerce order created here always gets the status "created", and any status in
            // the body is overwritten by place. WooCommerce itself keeps a status sent in the body
            // and otherwise gives a new order "pending".
            return place(store, new JSONObject(body));
        }
        if (endpoint.equals("orders")) {
            JSONArray all = store.getJSONArray("orders");
            JSONArray out = new JSONArray();
            // Only offset and per_page are read, so a page parameter has no effect, and orders
            // come back in the order they were placed. WooCommerce also pages with page and, by
            // default, lists the newest orders first.
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
            for (int i = offset; i < all.length() && out.length() < perPage; i++) {
                out.put(all.get(i));
            }
            return out;
        }
        throw new Failure(404, "No route was found matching the URL and request method.");
    }

    /** Checks the consumer secret (https style) or the OAuth 1.0a HMAC-SHA256 signature (http style). */
    private boolean signed(JSONObject store, String method, String url, Map<String, String> query) {
        String secret = store.optString("consumer_secret");
        if (query.containsKey("consumer_secret")) {
            return secret.equals(query.get("consumer_secret"));
        }
        try {
            TreeMap<String, String> params = new TreeMap<>(query);
            String signature = params.remove("oauth_signature");
            StringBuilder joined = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                joined.append(joined.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
            // Only an HMAC-SHA256 signature is checked, and oauth_timestamp and oauth_nonce are
            // accepted without any check. WooCommerce also accepts HMAC-SHA1 (chosen by
            // oauth_signature_method) and refuses stale timestamps and reused nonces.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String base = method + "&" + enc(url) + "&" + enc(joined.toString());
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private JSONArray withStatus(JSONObject store, String status, String afterPublicId, int limit) {
        JSONArray all = store.getJSONArray("orders");
        JSONArray out = new JSONArray();
        // A cursor naming no order of this store lists from the start.
        boolean after = afterPublicId == null || afterPublicId.isEmpty() || find(store, afterPublicId, "public_id") == null;
        for (int i = 0; i < all.length() && out.length() < limit; i++) {
            JSONObject o = all.getJSONObject(i);
            // Orders the POS itself pushed (delivery partner sync) are not new orders for it.
            if (after && status.equals(o.optString("status")) && !o.has("external_order_id")) {
                out.put(o);
            }
            after = after || o.optString("public_id").equals(afterPublicId);
        }
        return out;
    }

    private JSONObject find(JSONObject store, String value, String field) {
        JSONArray all = store.getJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            if (!value.isEmpty() && value.equals(all.getJSONObject(i).optString(field))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject store(String linkToken) throws Failure {
        JSONObject store = stores.get(linkToken);
        if (store == null) {
            throw new Failure(404, "Store not found for link token");
        }
        return store;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the ZATCA e-invoicing billing service (setting zatca.billing.url =
 * http://127.0.0.1:PORT): GET /billing/status?device=ID answers {"device": ID, "paid": false}. No
 * subscription can be bought here, so every device is unpaid. Start: main(port).
 */
public class ZatcaBillingStandIn {

    private final HttpServer server;

    public ZatcaBillingStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/billing/status", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String device = "";
            for (String kv : query == null ? new String[0] : query.split("&")) {
                if (kv.startsWith("device=")) {
                    device = URLDecoder.decode(kv.substring(7), StandardCharsets.UTF_8.name());
                }
            }
            byte[] body = new JSONObject().put("device", device).put("paid", false).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ZatcaBillingStandIn standIn = new ZatcaBillingStandIn(Integer.parseInt(args[0]));
        System.out.println("ZATCA billing stand-in on http://127.0.0.1:" + standIn.getPort());
    }
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the message gateways the point of sale sends through, on loopback; it keeps every
 * message it accepts:
 * <ul>
 * <li>the vendor's SMS gateway (setting SMS.URL = http://127.0.0.1:PORT/sendsms): GET
 * /sendsms/DEVICE/SERIAL/TO/TEXT, the text URL-encoded in ISO-8859-1;</li>
 * <li>the vendor's WhatsApp gateway (Whatsapp.URL = http://127.0.0.1:PORT/sendwhatsapp): GET
 * /sendwhatsapp/DEVICE/SERIAL/PHONE/TEXT;</li>
 * <li>the WhatsApp template API (whatsapp.api_url = http://127.0.0.1:PORT/chat/v2/whatsapp/send/template):
 * POST of a JSON message with the header "Authorization: api_key TOKEN"; another key is answered
 * 401, a body that is not JSON or names no phone 400.</li>
 * </ul>
 * GET /standin/messages lists the kept messages as JSON. Start: main(port, apikey).
 */
public class MessagingGatewayStandIn {

    private final HttpServer server;
    private final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

    public MessagingGatewayStandIn(int port, String apiKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sendsms/", ex -> gateway(ex, "sms"));
        server.createContext("/sendwhatsapp/", ex -> gateway(ex, "whatsapp"));
        server.createContext("/chat/v2/whatsapp/send/template", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!("api_key " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, new JSONObject().put("error", "invalid api key"));
                return;
            }
            JSONObject message;
            try {
                message = new JSONObject(body);
            } catch (RuntimeException e) {
                send(ex, 400, new JSONObject().put("error", "body is not JSON"));
                return;
            }
            if (message.optString("phone", "").isEmpty() && !message.has("to") && !message.has("recipient")) {
                send(ex, 400, new JSONObject().put("error", "no phone"));
                return;
            }
            messages.add(new JSONObject().put("kind", "whatsapp-api").put("message", message));
            send(ex, 200, new JSONObject().put("status", "queued").put("id", messages.size()));
        });
        server.createContext("/standin/messages", ex -> {
            byte[] b = new JSONArray(messages()).toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
    }

    /** GET /kind/DEVICE/SERIAL/TO/TEXT: kept with the text decoded as the gateway reads it. */
    private void gateway(HttpExchange ex, String kind) throws IOException {
        String[] p = ex.getRequestURI().getRawPath().split("/", 6);
        if (p.length < 6 || p[4].isEmpty()) {
            send(ex, 400, new JSONObject().put("error", "expected /" + kind + "/device/serial/to/text"));
            return;
        }
        messages.add(new JSONObject().put("kind", kind).put("device", p[2]).put("serial", p[3])
                .put("to", p[4]).put("text", URLDecoder.decode(p[5], StandardCharsets.ISO_8859_1)));
        send(ex, 200, new JSONObject().put("status", "sent"));
    }

    private static void send(HttpExchange ex, int code, JSONObject answer) throws IOException {
        byte[] b = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The messages accepted so far, in order. */
    public List<JSONObject> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new MessagingGatewayStandIn(Integer.parseInt(args[0]), args[1]);
    }
}

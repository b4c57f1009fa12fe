package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's web server that the code names by fixed URLs (pos-vendor.example and
 * www.pos-vendor.example, pointed at 127.0.0.1 by stubs/hosts; the code's URLs use port 80):
 * <ul>
 * <li>the activation server: /update/activateurl.html names the activation address between [url]
 * and [/url]; /activate/MAC/SERIAL/VERSION/TYPE always REFUSES, answering [STATUS]0[/STATUS] with
 * a [MESSAGE] naming the serial and device it was asked about;</li>
 * <li>the software update server: /update/version.txt (the published version), /update/update.zip
 * (the published update archive) and /update/history.html (the version history page); the
 * updater asks over https (see serveHttps).</li>
 * </ul>
 * {@link #requests()} lists the paths asked for. Start: main(port, version, zipfile).
 */
public class VendorServerStandIn {

    private final HttpServer server;
    private final HttpHandler handler;
    private HttpsServer https;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public VendorServerStandIn(int port, String version, byte[] updateZip) throws IOException {
        handler = ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            if (path.equals("/update/activateurl.html")) {
                send(ex, 200, "<html><body>[url]http://pos-vendor.example/activate[/url]</body></html>", "text/html");
            } else if (path.startsWith("/activate/")) {
                String[] p = path.substring("/activate/".length()).split("/");
                String device = p.length > 0 ? p[0] : "";
                String serial = p.length > 1 ? p[1] : "";
                send(ex, 200, "<html>[MESSAGE]Activation refused: serial key " + serial + " is not registered for device "
                        + device + ".[/MESSAGE][STATUS]0[/STATUS]</html>", "text/html");
            } else if (path.equals("/update/version.txt")) {
                send(ex, 200, version, "text/plain");
            } else if (path.equals("/update/history.html")) {
                send(ex, 200, "<html><body><h2>Version history</h2><p>" + version + ": latest release</p></body></html>", "text/html");
            } else if (path.equals("/update/update.zip")) {
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                ex.sendResponseHeaders(200, updateZip.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(updateZip);
                }
            } else {
                send(ex, 404, "Not found", "text/plain");
            }
        };
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Serves the same pages over https on the port, with a self-signed certificate for
     * www.pos-vendor.example; gives an SSL context that trusts it.
     */
    public SSLContext serveHttps(int port) throws IOException, GeneralSecurityException, InterruptedException {
        SelfSigned cert = new SelfSigned(Files.createTempDirectory("vendor-standin"), "vendor", "www.pos-vendor.example");
        https = cert.httpsServer(port);
        https.createContext("/", handler);
        https.start();
        return cert.client;
    }

    public void stop() {
        server.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        new VendorServerStandIn(Integer.parseInt(args[0]), args[1], java.nio.file.Files.readAllBytes(java.nio.file.Path.of(args[2])));
    }
}

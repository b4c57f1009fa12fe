package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONObject;

/**
 * Stand-in for the Dyn remote-access service (api.possuite.example and dyn.possuite.example,
 * pointed at 127.0.0.1 by stubs/hosts):
 * <ul>
 * <li>the tunnel API over https: GET /dyn/createtunnel/SERIAL/NAME issues SSH credentials for the
 * Dyn name NAME and a server port, answering {"success":"1","data":{"key2":password,"key3":user,
 * "key5":"NAME.dyn.possuite.example","key6":port}}; a name already issued to another serial is
 * refused with {"success":"0","message":...};</li>
 * <li>the SSH server (Apache MINA SSHD) that takes the credentials issued and lets each user open
 * a remote port forward on its own port only;</li>
 * <li>the public Dyn URLs https://NAME.dyn.possuite.example/, passed through the tunnel's server
 * port to the till's web server, or the "Remote access is temporarily offline" page while the
 * tunnel is down (stubs/hosts names the Dyn name the tests use, myshop).</li>
 * </ul>
 * The https certificate is a self-signed one made at start for api.possuite.example and *.dyn.possuite.example;
 * {@link #clientContext()} trusts it. Start: main(httpsPort, sshPort).
 */
public class DynStandIn {

    private final HttpsServer api;
    private final SshServer ssh;
    private final SSLContext clientContext;
    private final Map<String, JSONObject> tunnels = new ConcurrentHashMap<>();

    public DynStandIn(int httpsPort, int sshPort) throws IOException, GeneralSecurityException, InterruptedException {
        Path dir = Files.createTempDirectory("dyn-standin");
        SelfSigned cert = new SelfSigned(dir, "api", "api.possuite.example", "*.dyn.possuite.example");
        clientContext = cert.client;

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(sshPort);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        ssh.setPasswordAuthenticator((user, password, session) -> tunnels.values().stream()
                .anyMatch(t -> t.getString("key3").equals(user) && t.getString("key2").equals(password)));
        ssh.setForwardingFilter(new StaticDecisionForwardingFilter(false) {
            @Override
            public boolean canListen(SshdSocketAddress address, Session session) {
                return tunnels.values().stream().anyMatch(t -> t.getString("key3").equals(session.getUsername())
                        && t.getInt("key6") == address.getPort());
            }
        });
        ssh.start();

        api = cert.httpsServer(httpsPort);
        api.createContext("/dyn/createtunnel/", this::createTunnel);
        api.createContext("/", this::publicUrl);
        api.start();
    }

    private void createTunnel(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/dyn/createtunnel/".length()).split("/");
        JSONObject answer;
        if (p.length != 2 || p[1].isEmpty()) {
            answer = new JSONObject().put("success", "0").put("message", "Give the serial key and the Dyn name.");
        } else if (tunnels.containsKey(p[1]) && !tunnels.get(p[1]).getString("serial").equals(p[0])) {
            answer = new JSONObject().put("success", "0").put("message", "The Dyn URL " + p[1] + " belongs to another licence.");
        } else {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            JSONObject data = new JSONObject().put("key2", UUID.randomUUID().toString()).put("key3", "dyn-" + p[1])
                    .put("key5", p[1] + ".dyn.possuite.example").put("key6", port).put("serial", p[0]);
            tunnels.put(p[1], data);
            answer = new JSONObject().put("success", "1").put("message", "Tunnel created.").put("data", data);
        }
        byte[] b = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * https://NAME.dyn.possuite.example/...: the page from the till's web server through the
     * tunnel's server port, or the offline page while nothing answers there.
     */
    private void publicUrl(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        JSONObject t = host.endsWith(".dyn.possuite.example") ? tunnels.get(host.substring(0, host.indexOf('.'))) : null;
        int code = 404;
        byte[] body = "No such Dyn URL".getBytes(StandardCharsets.UTF_8);
        if (t != null) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + t.getInt("key6") + ex.getRequestURI()).openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(5000);
                code = c.getResponseCode();
                try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    body = in == null ? new byte[0] : in.readAllBytes();
                }
            } catch (IOException e) {
                code = 200;
                body = "<html><body>Remote access is temporarily offline.</body></html>".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An SSL context that trusts the tunnel API's certificate, for the clients of a test. */
    public SSLContext clientContext() {
        return clientContext;
    }

    /** The tunnel issued for the Dyn name (key2..key6 and serial), or null. */
    public JSONObject tunnel(String name) {
        return tunnels.get(name);
    }

    public void stop() throws IOException {
        api.stop(0);
        ssh.stop(true);
    }

    public static void main(String[] args) throws Exception {
        new DynStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    }
}

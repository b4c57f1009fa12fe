package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SumUp data-sync service (sync.example, pointed at 127.0.0.1 by stubs/hosts; the
 * code's link page URL is https on port 443) and its FTP drop (port 21, the FTP client's default):
 * <ul>
 * <li>/update/syncurl.html names the service address between [url] and [/url];</li>
 * <li>/sumup/DEVICE/SERIAL/HOST/VERSION signs the till in: [STATUS]1, the FTP host, user,
 * password and folder, the organisation, an ETL run id and the extraction queries
 * ("name#SELECT ...", separated by ";") given at start;</li>
 * <li>/sumup/load/FILE/NAME loads the data file FILE uploaded to the FTP folder as data set NAME
 * (tab-separated rows); /sumup/finish/ETL[/FILE/NAME] closes the run;</li>
 * <li>the FTP server takes USER/PASS, PASV, STOR, DELE, TYPE and QUIT; files are kept in memory.</li>
 * </ul>
 * {@link #loaded(String)} gives the rows loaded for a data set, {@link #finished()} the closed runs.
 * The https certificate is a self-signed one made at start for sync.example; {@link #clientContext()}
 * trusts it. {@link #refuseLogins(boolean)} and {@link #failLoads(boolean)} make the FTP login and the load
 * requests fail. Start: main(httpsPort, ftpPort, queries).
 */
public class SumupSyncStandIn {

    private static final String USER = "till";
    private static final String PASSWORD = "drop-2024";
    private static final String FOLDER = "upload";
    private static final String ETL = "etl-1";

    private final HttpsServer http;
    private final SSLContext clientContext;
    private volatile boolean refuseLogins;
    private volatile boolean failLoads;
    private final ServerSocket ftp;
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final Map<String, List<String>> loaded = new ConcurrentHashMap<>();
    private final List<String> finished = Collections.synchronizedList(new ArrayList<>());

    public SumupSyncStandIn(int httpsPort, int ftpPort, String queries) throws IOException, GeneralSecurityException, InterruptedException {
        ftp = new ServerSocket(ftpPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptFtp, "ftp-standin");
        t.setDaemon(true);
        t.start();
        SelfSigned cert = new SelfSigned(Files.createTempDirectory("sync-standin"), "sync", "sync.example");
        clientContext = cert.client;
        http = cert.httpsServer(httpsPort);
        http.createContext("/update/syncurl.html", ex -> send(ex, "<html>[url]https://sync.example/sumup/[/url]</html>"));
        http.createContext("/sumup/", ex -> {
            List<String> p = Arrays.stream(ex.getRequestURI().getPath().substring("/sumup/".length()).split("/"))
                    .filter(s -> !s.isEmpty()).collect(Collectors.toList());
            if (p.size() == 3 && p.get(0).equals("load") && failLoads) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            } else if (p.size() == 3 && p.get(0).equals("load")) {
                String data = files.get(FOLDER + "/" + p.get(1));
                if (data == null) {
                    send(ex, "[STATUS]0[/STATUS][MESSAGE]No file " + p.get(1) + "[/MESSAGE]");
                    return;
                }
                loaded.put(p.get(2), Arrays.stream(data.split("\n")).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
                send(ex, "[STATUS]1[/STATUS][MESSAGE]Loaded " + p.get(2) + "[/MESSAGE]");
            } else if (p.size() >= 2 && p.get(0).equals("finish")) {
                // asked once for each data file loaded, the file and data set appended
                if (!finished.contains(p.get(1))) {
                    finished.add(p.get(1));
                }
                send(ex, "[STATUS]1[/STATUS][MESSAGE]Finished[/MESSAGE]");
            } else if (p.size() == 4) {
                send(ex, "[MESSAGE]Signed in as " + p.get(2) + ".[/MESSAGE][STATUS]1[/STATUS][HOST]127.0.0.1[/HOST][USER]" + USER
                        + "[/USER][PWD]" + PASSWORD + "[/PWD][FOLDER]" + FOLDER + "[/FOLDER][ORG]org-" + p.get(1)
                        + "[/ORG][ETL]" + ETL + "[/ETL][QUERY]" + queries + "[/QUERY]");
            } else {
                send(ex, "[MESSAGE]Unknown request.[/MESSAGE][STATUS]0[/STATUS]");
            }
        });
        http.start();
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private void acceptFtp() {
        while (!ftp.isClosed()) {
            try {
                Socket control = ftp.accept();
                Thread t = new Thread(() -> serveFtp(control), "ftp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveFtp(Socket control) {
        try (Socket c = control;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(c.getOutputStream(), true, StandardCharsets.UTF_8)) {
            reply(out, "220 SumUp drop ready");
            String user = null;
            boolean loggedIn = false;
            boolean ascii = true;
            ServerSocket passive = null;
            for (String line; (line = in.readLine()) != null; ) {
                String cmd = line.split(" ", 2)[0].toUpperCase();
                String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
                if (cmd.equals("USER")) {
                    user = arg;
                    reply(out, "331 Password required");
                } else if (cmd.equals("PASS")) {
                    loggedIn = !refuseLogins && USER.equals(user) && PASSWORD.equals(arg);
                    reply(out, loggedIn ? "230 Logged in" : "530 Login incorrect");
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 Bye");
                    return;
                } else if (!loggedIn) {
                    reply(out, "530 Not logged in");
                } else if (cmd.equals("TYPE")) {
                    ascii = !arg.toUpperCase().startsWith("I");
                    reply(out, "200 Type set");
                } else if (cmd.equals("PASV")) {
                    passive = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                    int port = passive.getLocalPort();
                    reply(out, "227 Entering Passive Mode (127,0,0,1," + (port / 256) + "," + (port % 256) + ")");
                } else if (cmd.equals("STOR") && passive != null) {
                    reply(out, "150 Opening data connection");
                    byte[] data;
                    try (ServerSocket p = passive; Socket d = p.accept()) {
                        data = d.getInputStream().readAllBytes();
                    }
                    passive = null;
                    String text = new String(data, StandardCharsets.UTF_8);
                    files.put(arg.startsWith("/") ? arg.substring(1) : arg, ascii ? text.replace("\r\n", "\n") : text);
                    reply(out, "226 Transfer complete");
                } else if (cmd.equals("DELE")) {
                    reply(out, files.remove(arg) != null ? "250 Deleted" : "550 No such file");
                } else {
                    reply(out, "502 Not implemented");
                }
            }
        } catch (IOException e) {
            // the session ends with the connection
        }
    }

    private static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }

    /** An SSL context that trusts the service's certificate, for the clients of a test. */
    public SSLContext clientContext() {
        return clientContext;
    }

    public void refuseLogins(boolean refuse) {
        refuseLogins = refuse;
    }

    public void failLoads(boolean fail) {
        failLoads = fail;
    }

    /** The rows loaded for the data set, or null when none was loaded. */
    public List<String> loaded(String name) {
        return loaded.get(name);
    }

    /** The ETL runs closed so far. */
    public List<String> finished() {
        return new ArrayList<>(finished);
    }

    public void stop() throws IOException {
        http.stop(0);
        ftp.close();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException, InterruptedException {
        new SumupSyncStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
    }
}

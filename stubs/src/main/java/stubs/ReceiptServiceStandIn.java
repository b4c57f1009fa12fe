package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SumUp sales service's receipt look-up that the stock screen calls (setting
 * sumup.url = http://127.0.0.1:PORT): GET /sales/getreceipt/NUMBER/LOCATION answers sale receipt
 * NUMBER of the selling shop, read from that shop's point-of-sale database (JDBC URL, user and
 * password given at start), as {"status":"1","receipt":{ID,DATENEW,HOST},"receiptlines":[...]}, or
 * {"status":"0","message":...} when there is none. Start: main(port, url, user, password).
 */
public class ReceiptServiceStandIn {

    private final HttpServer server;
    private final String dbUrl;
    private final String user;
    private final String password;

    public ReceiptServiceStandIn(int port, String dbUrl, String user, String password) throws IOException {
        this.dbUrl = dbUrl;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sales/getreceipt/", ex -> {
            String[] path = ex.getRequestURI().getPath().substring("/sales/getreceipt/".length()).split("/");
            JSONObject answer;
            try (Connection c = DriverManager.getConnection(this.dbUrl, this.user, this.password)) {
                answer = receipt(c, Integer.parseInt(path[0]));
            } catch (NumberFormatException | SQLException e) {
                answer = new JSONObject().put("status", "0").put("message", e.getMessage());
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static JSONObject receipt(Connection c, int number) throws SQLException {
        JSONObject receipt = null;
        try (PreparedStatement ps = c.prepareStatement("SELECT R.ID, R.DATENEW, T.HOST FROM RECEIPTS R JOIN TICKETS T ON T.ID = R.ID "
                + "WHERE T.TICKETTYPE = 0 AND T.TICKETID = ?")) {
            ps.setInt(1, number);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    receipt = new JSONObject().put("ID", rs.getString(1))
                            .put("DATENEW", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rs.getTimestamp(2)))
                            .put("HOST", rs.getString(3) == null ? "" : rs.getString(3));
                }
            }
        }
        if (receipt == null) {
            return new JSONObject().put("status", "0").put("message", "Receipt " + number + " not found");
        }
        JSONArray lines = new JSONArray();
        try (PreparedStatement ps = c.prepareStatement("SELECT P.ID, P.REFERENCE, P.CODE, P.NAME, P.ISCOM, P.ISSCALE, P.PRICEBUY, "
                + "P.PRICESELL, C.NAME, P.TAXCAT, L.UNITS, L.PRICE FROM TICKETLINES L JOIN PRODUCTS P ON P.ID = L.PRODUCT "
                + "JOIN CATEGORIES C ON C.ID = P.CATEGORY WHERE L.TICKET = ? ORDER BY L.LINE")) {
            ps.setString(1, receipt.getString("ID"));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lines.put(new JSONObject().put("ID", rs.getString(1)).put("REFERENCE", String.valueOf(rs.getString(2)))
                            .put("CODE", String.valueOf(rs.getString(3))).put("PRODUCTNAME", rs.getString(4))
                            .put("ISCOM", Boolean.toString(rs.getBoolean(5))).put("ISSCALE", Boolean.toString(rs.getBoolean(6)))
                            .put("PRICEBUY", Double.toString(rs.getDouble(7))).put("PRICESELL", Double.toString(rs.getDouble(8)))
                            .put("CATEGORYNAME", rs.getString(9)).put("TAXCAT", rs.getString(10))
                            .put("UNITS", rs.getDouble(11)).put("PRICE", rs.getDouble(12)));
                }
            }
        }
        return new JSONObject().put("status", "1").put("receipt", receipt).put("receiptlines", lines);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ReceiptServiceStandIn standIn = new ReceiptServiceStandIn(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "");
        System.out.println("Receipt service stand-in on http://127.0.0.1:" + standIn.getPort());
    }
}

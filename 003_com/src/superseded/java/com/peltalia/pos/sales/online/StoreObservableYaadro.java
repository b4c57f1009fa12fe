/*
 * Links the POS terminal to an online store service over JSON HTTP, polls it for new orders and
 * sends order status changes back. connect() must succeed first: it resolves the base URL into
 * unusedToken, posts the link token with the device serial and MAC to get a bearer token stored in
 * whatsappKey, and reads the store name into connectedUrl. fetchNewOrders and
 * updateRemoteOrderStatusImpl reuse both of those fields. A paging cursor moves to the last
 * order's public_id after each non-empty batch, and connect clears it only when the base URL or
 * the link token changes. All requests go through getJson or postJson, which share headers and
 * 8-second timeouts, and through readResponseBody, which turns HTTP error responses into
 * exceptions that carry the server's message.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.pos.util.RenderCheck;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreObservableYaadro extends StoreObservable {

    /**
     * Each instance keeps its own cursor. It survives reconnects to the same store and is cleared
     * when a different store is linked. While it is empty, no cursor parameter is sent.
     */
    private String after_public_id = "";
    /**
     * Holds "baseUrl|apiKey" for the store the cursor belongs to, so connect can decide whether to
     * keep the cursor or clear it.
     */
    private String cursorStoreKey = "";
    private static final String USER_AGENT = "BravatraPOS/4.4";

    @Override
    public boolean connect() {
        try {
            // This is resolved first because every later request, including the link call below,
            // is built on this base.
            this.unusedToken = this.resolveBaseUrl();

            JSONObject payload = new JSONObject();
            payload.put("link_token", this.apiKey);
            payload.put("device_serial", this.getSerialNumber());
            payload.put("device_id", this.getDeviceMac());

            // The link call sends no bearer token; the token it returns authorizes every later
            // call.
            JSONObject response = this.postJson(this.unusedToken + "/pos/links", payload, null);

            // Any status other than "1", including a missing one, fails the link and marks the
            // connection error as terminal.
            if(!"1".equals(response.optString("status"))) {
                this.lastError = response.optString("message", "Store link failed.");
                markTerminalConnectionError();
                System.err.println("Online store link failed: " + this.lastError);
                return false;
            }

            // The token is read from "token" first and from "apitoken" as a fallback; an empty
            // result counts as a failed link.
            this.whatsappKey = response.optString("token", response.optString("apitoken", ""));
            if(this.whatsappKey.length() == 0) {
                this.lastError = "Store link failed: missing API token.";
                markTerminalConnectionError();
                System.err.println("Online store link failed: missing API token.");
                return false;
            }

            String storeKey = this.unusedToken + "|" + this.apiKey;
            if(!storeKey.equals(this.cursorStoreKey)) {
                after_public_id = "";
                this.cursorStoreKey = storeKey;
            }

            JSONObject storeInfo = this.getJson(this.unusedToken + "/pos/store", this.whatsappKey);
            // A store-info failure returns false without marking a terminal error, unlike the link
            // failures above.
            if(!"1".equals(storeInfo.optString("status"))) {
                this.lastError = storeInfo.optString("message", "Store information error.");
                return false;
            }

            JSONObject restaurant = storeInfo.optJSONObject("restaurant");
            // A missing restaurant object leaves the store name empty instead of failing the
            // connect.
            this.connectedUrl = (restaurant == null) ? "" : restaurant.optString("name", "");
            this.lastError = "";
            return true;
        }
        catch(Exception e) {
            this.lastError = "Connection error: " + e.getMessage();
            // Only a message containing "store not found for link token" (readResponseBody puts
            // the server text into the exception) is treated as terminal. Other exceptions are
            // only logged.
            if(this.isStoreNotFoundError(e.getMessage())) {
                this.lastError = e.getMessage();
                markTerminalConnectionError();
                System.err.println("Online store link failed: " + this.lastError);
            }
            else
                System.err.println(e.getMessage());
            return false;
        }
    }

    @Override
    public JSONArray fetchNewOrders() {
        try {
            // Asks for orders with status 1, at most 50 per call.
            String requestUrl = this.unusedToken + "/pos/orders?status=1&limit=50";
            // While the cursor is empty, as on the first poll after a reset, no cursor is sent and
            // the server decides where the list starts.
            if(after_public_id != null && after_public_id.length() > 0)
                requestUrl = requestUrl + "&after_public_id=" + URLEncoder.encode(after_public_id, "UTF-8");

            JSONObject response = this.getJson(requestUrl, this.whatsappKey);
            if(!"1".equals(response.optString("status")))
                return null;

            JSONArray payloadOrders = response.optJSONArray("output");
            // Null stands both for "no new orders" and for failure; only the catch below changes
            // connected and lastError.
            if(payloadOrders == null || payloadOrders.length() == 0)
                return null;

            // The cursor takes the last element's public_id. If that element has none, the old
            // cursor stays. Example: a batch ending with public_id "X9" makes the next request
            // carry after_public_id=X9.
            JSONObject lastOrder = payloadOrders.optJSONObject(payloadOrders.length() - 1);
            if(lastOrder != null)
                after_public_id = lastOrder.optString("public_id", after_public_id);

            return payloadOrders;
        }
        catch(Exception e) {
            // Any exception marks the store as disconnected, but a non-"1" status above does not.
            this.connected = false;
            this.lastError = e.getMessage();
            System.err.println(e.getMessage());
            return null;
        }
    }

    @Override
    protected boolean updateRemoteOrderStatusImpl(OnlineOrder order, int posStatus) {
        try {
            // POS statuses that have no remote name return false without setting lastError.
            String remoteStatus = this.orderStatusName(posStatus);
            if(remoteStatus == null)
                return false;

            // Prefers public_id and falls back to id; it is URL-encoded below because it becomes a
            // path segment.
            String publicId = order.getOrderJSON().optString("public_id", order.getOrderJSON().optString("id", ""));
            if(publicId.length() == 0) {
                this.lastError = "Order status update failed: missing Yaadro order identifier.";
                return false;
            }

            JSONObject payload = new JSONObject();
            payload.put("status", remoteStatus);
            payload.put("comment", "Updated from Bravatra POS");
            // Driver details are added only for POS status 4 ("assigned") and only when the order
            // has a driver.
            this.addDriverToPayload(payload, order, posStatus);

            JSONObject response = this.postJson(this.unusedToken + "/pos/orders/" + URLEncoder.encode(publicId, "UTF-8") + "/status", payload, this.whatsappKey);
            if(!"1".equals(response.optString("status"))) {
                this.lastError = response.optString("message", "Order status update failed.");
                return false;
            }

            this.lastError = "";
            return true;
        }
        catch(Exception e) {
            this.lastError = "Order status update failed: " + e.getMessage();
            System.err.println(e.getMessage());
            return false;
        }
    }

    private String resolveBaseUrl() {
        // A configured apiUrl is trimmed and normalized; otherwise the built-in default base is
        // used.
        if(this.apiUrl != null && this.apiUrl.trim().length() > 0)
    	    return YaadroPlatformConfig.normalizeApiUrl(this.apiUrl.trim());

        return "https://menu.yaadro.ae/api/v1";
    }

    private String getSerialNumber() {
        // Falls back from the serial field to RenderCheck and then to a fixed placeholder, so the
        // link payload never carries an empty serial. getDeviceMac works the same way for the MAC.
        String value = serial;

        if(value == null || value.trim().length() == 0)
            value = RenderCheck.getSerialKey();

        if(value == null || value.trim().length() == 0)
            return "UNKNOWN-SERIAL";

        return value.trim();
    }

    private String getDeviceMac() {
        String value = mac;

        if(value == null || value.trim().length() == 0)
            value = RenderCheck.getMacAddress();

        if(value == null || value.trim().length() == 0)
            return "UNKNOWN-DEVICE";

        return value.trim();
    }

    // Maps the POS order status code to the Yaadro status name
    private String orderStatusName(int status) {
        switch(status) {
            case 3:  return "accepted";
            case 4:  return "assigned";
            case 5:  return "ready";
            case 6:  return "picked_up";
            case 7:  return "delivered";
            case 9:  return "rejected";
            default: return null;
        }
    }

    private void addDriverToPayload(JSONObject payload, OnlineOrder order, int posStatus) throws Exception {
        if(posStatus != 4 || order.getDriver() == null)
            return;

        JSONObject driver = new JSONObject();
        driver.put("provider", "bravatra");
        driver.put("external_id", driverExternalId(order));
        driver.put("name", order.getDriver().getName());
        driver.put("phone", "");

        payload.put("driver", driver);
    }

    /**
     * Prefers the driver's trimmed code, then the raw ID, and gives an empty string when both are
     * missing.
     */
    private String driverExternalId(OnlineOrder order) {
        String code = order.getDriver().getCode();

        if(code != null && code.trim().length() > 0)
            return code.trim();

        String id = order.getDriver().getID();
        return (id == null) ? "" : id;
    }

    private JSONObject getJson(String url, String token) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        this.applyDefaultHeaders(con);

        // The Authorization header is set only when a token is given; connect's link call passes
        // null.
        if(token != null && token.length() > 0)
            con.setRequestProperty("Authorization", "Bearer " + token);

        return new JSONObject(this.readResponseBody(con));
    }

    private JSONObject postJson(String url, JSONObject payload, String token) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setDoOutput(true);
        this.applyDefaultHeaders(con);
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        if(token != null && token.length() > 0)
            con.setRequestProperty("Authorization", "Bearer " + token);

        // The body has to be written and the stream closed before readResponseBody asks for the
        // response code.
        OutputStream os = con.getOutputStream();
        try {
            os.write(payload.toString().getBytes("UTF-8"));
            os.flush();
        }
        finally {
            os.close();
        }

        return new JSONObject(this.readResponseBody(con));
    }

    private void applyDefaultHeaders(HttpURLConnection con) {
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", USER_AGENT);
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
    }

    private String readResponseBody(HttpURLConnection con) throws Exception {
        // The status code picks the stream, because error responses deliver their body on the
        // error stream, which can be null.
        int statusCode = con.getResponseCode();
        InputStream inputStream;

        if(statusCode >= 400)
            inputStream = con.getErrorStream();
        else
            inputStream = con.getInputStream();

        if(inputStream == null)
            throw new Exception("HTTP " + statusCode + " from Yaadro.");

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder responseBody = new StringBuilder();
        String line;

        try {
            // Line breaks are dropped while reading; parsing the JSON does not depend on them.
            while((line = in.readLine()) != null)
                responseBody.append(line);
        }
        finally {
            in.close();
        }

        String body = responseBody.toString();
        // The error body is read in full before throwing, so that its message can be used.
        if(statusCode >= 400)
            throw new Exception(this.buildHttpErrorMessage(statusCode, body));

        return body;
    }

    private String buildHttpErrorMessage(int statusCode, String body) {
        // Example: a 404 with body {"message":"Store not found for link token"} yields that
        // message, which isStoreNotFoundError matches. A body that is not JSON is appended as raw
        // text, and an empty body gives only the status text.
        if(body != null && body.trim().length() > 0) {
            try {
                JSONObject response = new JSONObject(body);
                return response.optString("message", "HTTP " + statusCode + " from Yaadro.");
            }
            catch(Exception e) {
                return "HTTP " + statusCode + " from Yaadro: " + body;
            }
        }

        return "HTTP " + statusCode + " from Yaadro.";
    }

    private boolean isStoreNotFoundError(String message) {
        // A case-insensitive substring match; a null message never matches.
        return message != null && message.toLowerCase().indexOf("store not found for link token") >= 0;
    }
}

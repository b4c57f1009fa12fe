/*
 * Links a POS terminal to a Yaadro online store over HTTP and JSON, polls it for new orders and
 * pushes order status changes back. connect() must run first: it sets apiUrl and exchanges the
 * link token and device identity for the bearer token that fetchNewOrders() and
 * updateRemoteOrderStatusImpl() send on later calls. Every request goes through getJson or
 * postJson, which share headers and timeouts, and readResponse turns any HTTP status of 400 or
 * more into an exception carrying the server's message. The three overriding methods catch any
 * Exception and return false or null, setting the inherited errorMessage on most failure paths.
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

/**
 * Remote bridge for the Yaadro online store.
 *
 * Links the POS to the store, reads new orders and updates their status.
 */
public class StoreObservableYaadro extends StoreObservable {

    /**
     * Cursor for incremental polling. It holds the public_id of the last order in the latest
     * non-empty batch and is sent as after_public_id on the next fetch. Each instance (one per
     * linked store) keeps its own, and connect() does not reset it.
     */
    private String lastPublicId = "";
    /**
     * Sent as the User-Agent header on every request by applyHeaders.
     */
    private static final String userAgent = "BravatraPOS/4.4";

    /**
     * Links in two calls: an unauthenticated POST to /pos/links that returns the API token, then
     * an authenticated GET of /pos/store that proves the token works and supplies the store name.
     * A rejected link, a missing token or a store-not-found error calls
     * markTerminalConnectionError; a failed store lookup or any other exception only sets
     * errorMessage.
     */
    @Override
    public boolean connect() {

        try {

            // apiUrl is recomputed on every connect, so a changed configured URL takes effect on
            // the next link.
            apiUrl = buildApiUrl();

            JSONObject body = new JSONObject();
            body.put("link_token", 
            		linkToken);
            body.put("device_serial", getDeviceSerial());
            body.put("device_id", getDeviceId());

            // The token argument is null, so postJson adds no Authorization header; the link token
            // in the body is the only credential on this call.
            JSONObject response = postJson(apiUrl + "/pos/links", body, null);

            // Success is a status field equal to the string "1"; optString turns a numeric 1 into
            // "1", and a missing field gives an empty string, which fails the check.
            if (!"1".equals(response.optString("status"))) {
                errorMessage = response.optString("message", "Store link failed.");
                markTerminalConnectionError();

                System.err.println("Online store link failed: " + errorMessage);
                return false;
            }

            // Accepts the token under token or apitoken, preferring token; if neither exists the
            // empty default triggers the check below.
            apiToken = response.optString("token", response.optString("apitoken", ""));

            if (apiToken.length() == 0) {
            	errorMessage = "Store link failed: missing API token.";
                markTerminalConnectionError();

                System.err.println("Online store link failed: missing API token.");
                
                return false;
            }

            // An HTTP error here, such as a rejected token, is thrown by readResponse and handled
            // in the catch block below.
            JSONObject store = getJson(apiUrl + "/pos/store", 
            		apiToken);

            if (!"1".equals(store.optString("status"))) {
            	errorMessage = store.optString("message", "Store information error.");
                return false;
            }

            JSONObject restaurant = store.optJSONObject("restaurant");
            // A missing restaurant object leaves an empty store name but still counts as a
            // successful link.
            this.storeName = restaurant == null ? "" : restaurant.optString("name", "");
            errorMessage = "";

            return true;

        } catch (Exception e) {

            errorMessage = "Connection error: " + e.getMessage();

            // readResponse builds exception text from the server's JSON message field, so an error
            // response with {"message":"Store not found for link token"} arrives here as that
            // exact text and is treated as terminal.
            if (isStoreNotFound(e.getMessage())) {

                // Drops the Connection error prefix so the server's wording is shown as is.
                errorMessage = e.getMessage();
                markTerminalConnectionError();

                System.err.println(
                    "Online store link failed: " + errorMessage
                );

            } else {

                System.err.println(e.getMessage());
            }

            return false;
        }
    }

    /**
     * Requests at most 50 orders with status=1 after the cursor and moves lastPublicId to the
     * public_id of the last order in the batch. Returns null, not an empty array, for an empty
     * batch, a status other than "1" or any exception, so callers cannot tell these apart from the
     * result; only the exception path sets connected to false and errorMessage.
     */
    @Override
    public JSONArray fetchNewOrders() {

        try {

            String url = apiUrl
                + "/pos/orders?status=1&limit=50";

            // On the first poll, with an empty cursor, after_public_id is left out and the server
            // chooses where the listing starts.
            if (lastPublicId != null
                && lastPublicId.length() > 0) {

                // Encoded so reserved characters in an id cannot break the query string.
                url += "&after_public_id="
                    + URLEncoder.encode(
                        lastPublicId,
                        "UTF-8"
                    );
            }

            JSONObject response = getJson(url, 
            		apiToken);

            if (!"1".equals(
                response.optString("status")
            )) {
                return null;
            }

            JSONArray orders = response.optJSONArray(
                "output"
            );

            if (orders == null
                || orders.length() == 0) {
                return null;
            }

            // The cursor comes from the final array element, so after a full batch of 50 the next
            // request starts after the 50th order.
            JSONObject lastOrder = orders.optJSONObject(
                orders.length() - 1
            );

            if (lastOrder != null) {

                // If the last order has no public_id, the old cursor is the default, so the next
                // poll repeats the same query.
                lastPublicId = lastOrder.optString(
                    "public_id",
                    lastPublicId
                );
            }

            return orders;

        } catch (Exception e) {

            connected = false;
            errorMessage = e.getMessage();

            System.err.println(
                e.getMessage()
            );

            return null;
        }
    }

    /**
     * Sends one status change, optionally with a pending customer-confirmed revision, and returns
     * true only when the server accepts the status and, if a revision was sent, echoes its id as
     * revision_id. Example: iStatus 6 for an order whose JSON has public_id "A1" posts
     * {"status":"picked_up",...} to apiUrl + "/pos/orders/A1/status".
     */
    @Override
    protected boolean updateRemoteOrderStatusImpl(
        OnlineOrder onlineOrder,
        int iStatus
    ) {

        try {

            // Unmapped statuses return false without touching errorMessage, so an earlier message
            // may still be present.
            String status = toYaadroStatus(iStatus);

            if (status == null) {
                return false;
            }

            // Prefers public_id and falls back to id; an order with neither fails before any
            // request is made.
            String publicId = onlineOrder.getOrderJSON().optString(
                "public_id",
                onlineOrder.getOrderJSON().optString("id", "")
            );

            if (publicId.length() == 0) {
                errorMessage = "Order status update failed: missing Yaadro order identifier.";
                return false;
            }

            JSONObject body = new JSONObject();
            body.put("status", status);
            body.put("comment", "Updated from Bravatra POS");

            // Adds a driver block only for status 4 with a driver set.
            putDriver(
                body,
                onlineOrder,
                iStatus
            );

            // The revision object and the pending flag must both be in the order JSON; either
            // alone sends a plain status update.
            JSONObject pendingRevision = onlineOrder.getOrderJSON().optJSONObject(
                YaadroOrderRevision.REVISION
            );

            boolean revisionPending = onlineOrder.getOrderJSON().optBoolean(
                YaadroOrderRevision.PENDING,
                false
            );

            if (revisionPending
                && pendingRevision != null) {

                // Send the customer-confirmed revision together with the status change.
                body.put("revision", pendingRevision);
                body.put(
                    "comment",
                    "Order revised and confirmed with customer in Bravatra POS"
                );
            }

            JSONObject response = postJson(
                apiUrl + "/pos/orders/"
                    + URLEncoder.encode(
                        publicId,
                        "UTF-8"
                    )
                    + "/status",
                body,
                apiToken
            );

            if (!"1".equals(
                response.optString("status")
            )) {

                errorMessage = response.optString(
                    "message",
                    "Order status update failed."
                );

                return false;
            }

            if (revisionPending
                && pendingRevision != null) {

                // A mismatch returns false even though the server accepted the status; nothing
                // here clears the pending flag, so the revision stays in the order JSON for the
                // next status call.
                String acknowledgedRevisionId = response.optString(
                    "revision_id",
                    ""
                );

                // getString throws if the revision has no id; that JSONException is caught below
                // and reported as a failed update.
                if (!pendingRevision.getString("id").equals(
                    acknowledgedRevisionId
                )) {

                    errorMessage = "Yaadro status received but order revision was not acknowledged; "
                        + "revision remains pending.";

                    return false;
                }
            }

            errorMessage = "";

            return true;

        } catch (Exception e) {

            errorMessage = "Order status update failed: " + e.getMessage();

            System.err.println(
                e.getMessage()
            );

            return false;
        }
    }

    /**
     * Uses the built-in default endpoint when no URL is configured or it is blank, otherwise the
     * trimmed configured URL after YaadroPlatformConfig.normalizeApiUrl.
     */
    private String buildApiUrl() {

        if (configuredApiUrl == null
            || configuredApiUrl.trim().length() <= 0) {

            return "https://menu.yaadro.ae/api/v1";
        }

        return YaadroPlatformConfig.normalizeApiUrl(
        		configuredApiUrl.trim()
        );
    }

    /**
     * Serial sent when linking: the static deviceSerial, else RenderCheck.getSerialKey(), else
     * UNKNOWN-SERIAL; blank counts as missing and the result is trimmed.
     */
    private String getDeviceSerial() {

        String value = StoreObservableYaadro.deviceSerial;

        if (value == null
            || value.trim().length() == 0) {

            value = RenderCheck.getSerialKey();
        }

        if (value == null
            || value.trim().length() == 0) {

            return "UNKNOWN-SERIAL";
        }

        return value.trim();
    }

    /**
     * Same fallback chain for the device id, using the static macAddress, then
     * RenderCheck.getMacAddress(), ending in UNKNOWN-DEVICE.
     */
    private String getDeviceId() {

        String value = StoreObservableYaadro.macAddress;

        if (value == null
            || value.trim().length() == 0) {

            value = RenderCheck.getMacAddress();
        }

        if (value == null
            || value.trim().length() == 0) {

            return "UNKNOWN-DEVICE";
        }

        return value.trim();
    }

    /**
     * Maps POS status codes to the API's status words; only 3 to 7 and 9 are mapped, and any other
     * code, 8 included, gives null, which makes the update return false.
     */
    private String toYaadroStatus(int iStatus) {

        switch (iStatus) {

            case 3:
                return "accepted";

            case 4:
                return "assigned";

            case 5:
                return "ready";

            case 6:
                return "picked_up";

            case 7:
                return "delivered";

            case 9:
                return "rejected";

            default:
                return null;
        }
    }

    /**
     * Only status 4, which maps to assigned, carries a driver; provider is fixed and phone is
     * always sent empty.
     */
    private void putDriver(
        JSONObject body,
        OnlineOrder onlineOrder,
        int iStatus
    ) {

        if (iStatus != 4
            || onlineOrder.getDriver() == null) {
            return;
        }

        JSONObject driver =
            new JSONObject();

        driver.put(
            "provider",
            "bravatra"
        );

        driver.put(
            "external_id",
            getDriverExternalId(
                onlineOrder
            )
        );

        driver.put(
            "name",
            onlineOrder.getDriver()
                .getName()
        );

        driver.put(
            "phone",
            ""
        );

        body.put(
            "driver",
            driver
        );
    }

    /**
     * Uses the trimmed driver code when non-blank, else the driver ID, else an empty string.
     */
    private String getDriverExternalId(
        OnlineOrder onlineOrder
    ) {

        String code =
            onlineOrder.getDriver()
                .getCode();

        if (code != null
            && code.trim()
                .length() > 0) {

            return code.trim();
        }

        String id =
            onlineOrder.getDriver()
                .getID();

        return id == null
            ? ""
            : id;
    }

    /**
     * Both request helpers use 8-second connect and read timeouts and add a Bearer Authorization
     * header only for a non-empty token. A body that is not a JSON object makes the JSONObject
     * constructor throw, which the callers' catch blocks report as a failure.
     */
    private JSONObject getJson(
        String url,
        String token
    )
        throws Exception {

        HttpURLConnection connection =
            (HttpURLConnection) new URL(url)
                .openConnection();

        connection.setRequestMethod(
            "GET"
        );

        connection.setConnectTimeout(
            8000
        );

        connection.setReadTimeout(
            8000
        );

        applyHeaders(connection);

        if (token != null
            && token.length() > 0) {

            connection.setRequestProperty(
                "Authorization",
                "Bearer " + token
            );
        }

        return new JSONObject(
            readResponse(connection)
        );
    }

    private JSONObject postJson(
        String url,
        JSONObject body,
        String token
    )
        throws Exception {

        HttpURLConnection connection =
            (HttpURLConnection) new URL(url)
                .openConnection();

        connection.setRequestMethod(
            "POST"
        );

        connection.setConnectTimeout(
            8000
        );

        connection.setReadTimeout(
            8000
        );

        connection.setDoOutput(
            true
        );

        applyHeaders(connection);

        connection.setRequestProperty(
            "Content-Type",
            "application/json; charset=UTF-8"
        );

        if (token != null
            && token.length() > 0) {

            connection.setRequestProperty(
                "Authorization",
                "Bearer " + token
            );
        }

        // The body must be fully written before readResponse calls getResponseCode; the finally
        // block closes the stream even if writing fails.
        OutputStream output =
            connection.getOutputStream();

        try {

            output.write(
                body.toString()
                    .getBytes("UTF-8")
            );

            output.flush();

        } finally {

            output.close();
        }

        return new JSONObject(
            readResponse(connection)
        );
    }

    /**
     * Headers shared by GET and POST; Content-Type and Authorization are added by the callers.
     */
    private void applyHeaders(
        HttpURLConnection connection
    ) {

        connection.setRequestProperty(
            "Accept",
            "application/json"
        );

        connection.setRequestProperty(
            "User-Agent",
            userAgent
        );

        connection.setRequestProperty(
            "Accept-Language",
            "en-US,en;q=0.9"
        );
    }

    /**
     * For codes of 400 or more it reads the error stream and throws with buildErrorMessage's text;
     * a null stream gives the bare "HTTP <code> from Yaadro." message. readLine drops line breaks,
     * so a multi-line body is joined into one line, which still parses as JSON.
     */
    private String readResponse(
        HttpURLConnection connection
    )
        throws Exception {

        int code =
            connection.getResponseCode();

        InputStream input =
            code >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();

        if (input == null) {
            throw new Exception(
                "HTTP "
                    + code
                    + " from Yaadro."
            );
        }

        BufferedReader reader =
            new BufferedReader(
                new InputStreamReader(
                    input,
                    "UTF-8"
                )
            );

        StringBuilder response =
            new StringBuilder();

        String line;

        try {

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

        } finally {

            reader.close();
        }

        String body = response.toString();

        if (code >= 400) {

            throw new Exception(
                buildErrorMessage(
                    code,
                    body
                )
            );
        }

        return body;
    }

    /**
     * Examples: 500 with an empty body gives "HTTP 500 from Yaadro."; {"message":"Invalid token"}
     * gives "Invalid token"; JSON without message gives the generic text; plain text "Bad Gateway"
     * with 502 gives "HTTP 502 from Yaadro: Bad Gateway".
     */
    private String buildErrorMessage(
        int code,
        String body
    ) {

        if (body == null
            || body.trim().length() <= 0) {

            return "HTTP "
                + code
                + " from Yaadro.";
        }

        try {

            return new JSONObject(body)
                .optString(
                    "message",
                    "HTTP "
                        + code
                        + " from Yaadro."
                );

        } catch (Exception ignore) {

            return "HTTP "
                + code
                + " from Yaadro: "
                + body;
        }
    }

    /**
     * Case-insensitive substring test on the lowercased message; a null message, as from an
     * exception without one, is no match.
     */
    private boolean isStoreNotFound(
        String message
    ) {

        if (message == null) {
            return false;
        }

        String value = message.toLowerCase();

        return value.indexOf(
            "store not found for link token"
        ) >= 0;
    }
}

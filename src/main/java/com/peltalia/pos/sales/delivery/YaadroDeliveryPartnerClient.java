/*
 * Sends point-of-sale delivery tickets to an external delivery partner service as JSON over HTTP
 * POST, and writes the identifiers it gets back onto the ticket. Before any order or status call,
 * ensureLinked trades the link token, device serial and MAC for a bearer token, which apiUrl and
 * apiToken keep for the rest of the instance's life. Order sync builds its payload from the
 * ticket's totals, customer contact text and lines, then stores the returned public_id and id as
 * ticket properties. updateStatus later reads those properties to find the order, and each public
 * operation returns a boolean and leaves a message in lastError for getLastError to report after a
 * false.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.sales.online.YaadroPlatformConfig;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.util.RenderCheck;
import com.peltalia.pos.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance link state without synchronization: apiUrl and apiToken are filled by the
 * first successful ensureLinked and reused by every later call on the same instance.
 */
public class YaadroDeliveryPartnerClient {

    /**
     * Ticket property keys for the partner's identifiers; the public id is sent again on later
     * syncs and is tried first when addressing status updates.
     */
    private static final String PUBLIC_ID_KEY = "YaadroPublicId";
    private static final String ORDER_ID_KEY = "YaadroOrderId";
    private static final String USER_AGENT = "BravatraPOS/4.4";

    /**
     * Trimmed and never null; when empty, every public operation returns false before any network
     * call.
     */
    private final String linkToken;
    /**
     * Empty means ensureLinked uses its built-in default endpoint instead.
     */
    private final String apiBaseUrl;

    /**
     * Both stay unset until a link succeeds; a non-empty apiToken is what marks the instance as
     * linked.
     */
    private String apiUrl;
    private String apiToken;
    /**
     * Reset to an empty string after each successful call, so a stale message never outlives a
     * later success.
     */
    private String lastError = "";

    /**
     * Nulls become empty strings so later length checks need no null guards.
     */
    public YaadroDeliveryPartnerClient(String linkToken, String apiBaseUrl) {
        this.linkToken = linkToken == null ? "" : linkToken.trim();
        this.apiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl.trim();
    }

    /**
     * Uses the call's id as the external order id and its caller id as the last-resort customer
     * phone.
     */
    public boolean createOrUpdateOrder(DeliveryCall deliveryCall, TicketInfo ticket) {
        if (deliveryCall == null || ticket == null || linkToken.length() == 0) {
            return false;
        }

        return createOrUpdateOrder(deliveryCall.getId(), deliveryCall.getCallerId(), ticket);
    }

    /**
     * With no caller id, the phone falls back only to the parsed contact text or the customer
     * record, else an empty string.
     */
    public boolean createOrUpdateOrder(String externalOrderId, TicketInfo ticket) {
        return createOrUpdateOrder(externalOrderId, "", ticket);
    }

    public boolean createOrUpdateOrder(String externalOrderId, String callerId, TicketInfo ticket) {
        if (externalOrderId == null || externalOrderId.length() == 0 || ticket == null || linkToken.length() == 0) {
            return false;
        }

        try {
            // A link failure is thrown as a RuntimeException and lands in the catch below, which
            // records the message and returns false.
            ensureLinked();

            JSONObject orderJson = buildOrderJson(externalOrderId, callerId, ticket);
            JSONObject response = postJson(apiUrl + "/pos/orders", orderJson, apiToken);

            // The order may come back under "order", under "output.order", or as the response itself
            JSONObject orderNode = response.optJSONObject("order");
            if (orderNode == null) {
                JSONObject output = response.optJSONObject("output");
                if (output != null) {
                    orderNode = output.optJSONObject("order");
                }
            }
            // The bare response counts as the order only when it carries public_id, so an error
            // body holding just a message falls through to the failure branch.
            if (orderNode == null && response.has("public_id")) {
                orderNode = response;
            }

            if (orderNode == null) {
                lastError = response.optString("message", "Yaadro order sync did not return an order id.");
                return false;
            }

            // Each id is stored only when non-empty, so an empty value never overwrites one saved
            // by an earlier sync.
            String publicId = orderNode.optString("public_id", "");
            if (publicId.length() > 0) {
                ticket.setProperty(PUBLIC_ID_KEY, publicId);
            }

            String orderId = orderNode.optString("id", "");
            if (orderId.length() > 0) {
                ticket.setProperty(ORDER_ID_KEY, orderId);
            }

            ticket.setProperty("DeliveryPartnerPortal", "Yaadro");
            lastError = "";
            return true;
        } catch (Exception e) {
            // Catches everything, including JSON parse errors from postJson, so callers only ever
            // see the boolean result.
            lastError = e.getMessage();
            System.err.println("Yaadro delivery order sync failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends a status change, and optionally driver details, for an order already synced through
     * createOrUpdateOrder.
     */
    public boolean updateStatus(TicketInfo ticket, String status, String comment, DriverInfo driver) {
        if (ticket == null || status == null || status.length() == 0 || linkToken.length() == 0) {
            return false;
        }

        // The public id is preferred; a ticket holding only YaadroOrderId "42" posts to
        // /pos/orders/42/status.
        String orderRef = ticket.getProperty(PUBLIC_ID_KEY);
        if (orderRef == null || orderRef.length() == 0) {
            orderRef = ticket.getProperty(ORDER_ID_KEY);
        }
        if (orderRef == null || orderRef.length() == 0) {
            lastError = "Missing Yaadro order id for delivery status update.";
            return false;
        }

        try {
            ensureLinked();

            JSONObject payload = new JSONObject();
            payload.put("status", status);
            // Only a null comment gets the default text; an empty string is sent as it is.
            payload.put("comment", comment == null ? "Updated from Bravatra delivery" : comment);
            if (driver != null) {
                JSONObject driverJson = new JSONObject();
                driverJson.put("provider", "bravatra");
                driverJson.put("external_id", driverExternalId(driver));
                driverJson.put("name", driver.getName());
                driverJson.put("phone", "");
                payload.put("driver", driverJson);
            }

            // The order reference is URL-encoded so spaces or slashes in it cannot change the
            // request path.
            JSONObject response = postJson(
                    apiUrl + "/pos/orders/" + URLEncoder.encode(orderRef, "UTF-8") + "/status",
                    payload,
                    apiToken
            );

            // Success needs a status of "1" in the body; a missing status reads as an empty string
            // and counts as failure.
            String responseStatus = response.optString("status");
            if (!"1".equals(responseStatus)) {
                lastError = response.optString("message", "Yaadro delivery status update failed.");
                return false;
            }
            lastError = "";
            return true;
        } catch (Exception e) {
            lastError = e.getMessage();
            System.err.println("Yaadro delivery status update failed: " + e.getMessage());
            return false;
        }
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Links at most once per instance: after a token is held the method returns at once, and the
     * URL is not recomputed.
     */
    private void ensureLinked() {
        if (apiToken != null && apiToken.length() > 0) {
            return;
        }

        // The configured base, or the default when it is empty, goes through normalizeApiUrl
        // before any path is appended.
        apiUrl = YaadroPlatformConfig.normalizeApiUrl(apiBaseUrl.length() == 0 ? "https://menu.yaadro.ae/api/v1" : apiBaseUrl);
        try {
            JSONObject linkPayload = new JSONObject();
            linkPayload.put("link_token", linkToken);
            linkPayload.put("device_serial", getDeviceSerial());
            linkPayload.put("device_id", getDeviceMac());

            // The link request carries no bearer token, since none exists yet.
            JSONObject linkResponse = postJson(apiUrl + "/pos/links", linkPayload, null);
            if (!"1".equals(linkResponse.optString("status"))) {
                throw new IOException(linkResponse.optString("message", "Yaadro delivery partner link failed."));
            }

            // A response with status "1" but no token leaves apiToken empty, so the next call
            // tries to link again.
            apiToken = linkResponse.optString("token", "");
            if (apiToken.length() == 0) {
                throw new IOException("Yaadro delivery partner link failed: missing API token.");
            }
        } catch (IOException e) {
            // Rethrown unchecked so callers handle link failures in the same catch as request
            // failures.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Builds the order payload; status is always "created", the delivery fee 0 and the payment
     * method cash, while public_id is empty on a first sync and the stored id on later ones.
     */
    private JSONObject buildOrderJson(String externalOrderId, String callerId, TicketInfo ticket) {
        JSONObject orderJson = new JSONObject();
        orderJson.put("external_order_id", externalOrderId);
        orderJson.put("public_id", ticket.getProperty(PUBLIC_ID_KEY, ""));
        orderJson.put("source", "bravatra_delivery");
        orderJson.put("status", "created");
        orderJson.put("service_mode", "delivery");

        orderJson.put("customer", buildCustomerJson(callerId, ticket));

        orderJson.put("items", buildItemsArray(ticket));

        JSONObject totals = new JSONObject();
        totals.put("subtotal", ticket.getSubTotal());
        totals.put("delivery_fee", 0);
        totals.put("tax_total", ticket.getTax());
        totals.put("discount_total", ticket.getTotalDiscount());
        totals.put("grand_total", ticket.getTotal());
        orderJson.put("totals", totals);

        JSONObject payment = new JSONObject();
        payment.put("method", "cash");
        // Paid only when the total is positive and fully covered: a total of 50 with 50 paid is
        // "paid", while a total of 0 stays "pending".
        payment.put("status", ticket.getTotalPaid() >= ticket.getTotal() && ticket.getTotal() > 0.0 ? "paid" : "pending");
        orderJson.put("payment", payment);

        String comments = ticket.getProperty("comments");
        if (comments != null && comments.length() > 0) {
            orderJson.put("customer_note", comments);
        }

        return orderJson;
    }

    /**
     * Name, phone and address come from parsing the delivery contact text first, then from
     * customer fields; the address is sent as JSON null when nothing is found.
     */
    private JSONObject buildCustomerJson(String callerId, TicketInfo ticket) {
        CustomerInfoExt customer = ticket.getCustomer();

        String contactInfo = resolveDeliveryAddress(ticket, customer);
        String fallbackAddress = resolveAddressFallback(contactInfo, customer);

        JSONObject customerJson = new JSONObject();
        customerJson.put("name", resolveCustomerName(contactInfo, customer));
        customerJson.put("phone", resolveCustomerPhone(callerId, contactInfo, customer));
        customerJson.put("address", fallbackAddress == null ? JSONObject.NULL : fallbackAddress);
        customerJson.put("note", ticket.getProperty("comments", ""));
        return customerJson;
    }

    /**
     * Order of preference: the name parsed before the parenthesis, then the customer's name, then
     * a fixed placeholder.
     */
    private String resolveCustomerName(String contactInfo, CustomerInfoExt customer) {
        String parsedName = parseContactPart(contactInfo, 0);
        if (parsedName != null && parsedName.length() > 0) {
            return parsedName;
        }
        return customer != null && customer.getName() != null ? customer.getName() : "Delivery customer";
    }

    /**
     * Order of preference: the parsed phone, then the trimmed customer phone, then the caller id,
     * else an empty string.
     */
    private String resolveCustomerPhone(String callerId, String contactInfo, CustomerInfoExt customer) {
        String parsedPhone = parseContactPart(contactInfo, 1);
        if (parsedPhone != null && parsedPhone.length() > 0) {
            return parsedPhone;
        }
        if (customer != null && customer.getPhone() != null && customer.getPhone().trim().length() > 0) {
            return customer.getPhone().trim();
        }
        return callerId == null ? "" : callerId;
    }

    /**
     * The ticket's DeliveryAddress property wins over the customer's delivery address; blank
     * values count as missing, and null means neither is set.
     */
    private String resolveDeliveryAddress(TicketInfo ticket, CustomerInfoExt customer) {
        String address = ticket == null ? null : ticket.getProperty("DeliveryAddress");
        if (address != null && address.trim().length() > 0) {
            return address.trim();
        }
        address = customer == null ? null : customer.getDeliveryAddress();
        if (address != null && address.trim().length() > 0) {
            return address.trim();
        }
        return null;
    }

    /**
     * When the contact text is null, the customer's plain address is used; a blank one yields
     * null.
     */
    private String resolveAddressFallback(String contactInfo, CustomerInfoExt customer) {
        String extracted = parseContactPart(contactInfo, 2);
        if (extracted != null && extracted.length() > 0) {
            return extracted;
        }
        String address = customer == null ? null : customer.getAddress();
        return address == null || address.trim().length() == 0 ? null : address.trim();
    }

    // Splits text of the form "Name (Phone) - Address"; index 0 = name, 1 = phone, 2 = address
    private String parseContactPart(String contactInfo, int index) {
        // Example "Sam (555) - 1 Main St": firstOpen is 4, firstClose is 8 and dash is 10, giving
        // "Sam", "555" and "1 Main St". The dash is looked for only after ")", so hyphens in a
        // name never split it.
        if (contactInfo == null) {
            return null;
        }
        String s = contactInfo.trim();
        int firstOpen = s.indexOf('(');
        int firstClose = firstOpen < 0 ? -1 : s.indexOf(')', firstOpen + 1);
        int dash = firstClose < 0 ? -1 : s.indexOf('-', firstClose + 1);

        // Without a parenthesized part, name and phone are null and the whole text is taken as the
        // address.
        if (firstOpen < 0 || firstClose < 0) {
            return index == 2 ? s : null;
        }
        if (index == 0) {
            return s.substring(0, firstOpen).trim();
        }
        if (index == 1) {
            return s.substring(firstOpen + 1, firstClose).trim();
        }
        // A dash missing after ")", or a trailing one, returns the whole text as the address, name
        // and phone included.
        if (dash >= 0 && dash + 1 < s.length()) {
            return s.substring(dash + 1).trim();
        }
        return s;
    }

    private JSONArray buildItemsArray(TicketInfo ticket) {
        JSONArray itemsArray = new JSONArray();
        String lastParentExternalId = "";
        for (int i = 0; i < ticket.getLines().size(); i++) {
            TicketLineInfo line = ticket.getLines().get(i);
            String externalLineId = String.valueOf(i + 1);
            boolean isAuxiliary = line.isProductCom();

            JSONObject itemJson = new JSONObject();
            itemJson.put("external_line_id", externalLineId);
            itemJson.put("is_auxiliary", isAuxiliary);
            if (isAuxiliary && lastParentExternalId.length() > 0) {
                itemJson.put("parent_external_line_id", lastParentExternalId);
            }
            itemJson.put("name", line.getProductName() == null ? "Item" : line.getProductName());
            itemJson.put("quantity", line.getMultiply());
            itemJson.put("unit_price", line.getPriceTax());
            // Computed here from the unit price and quantity, for example 2.5 × 3 = 7.5.
            itemJson.put("line_total", line.getPriceTax() * line.getMultiply());
            String instructions = line.getProductAttSetInstDesc();
            if (instructions != null && instructions.length() > 0) {
                itemJson.put("instructions", instructions);
            }
            itemsArray.put(itemJson);
            if (!isAuxiliary) {
                lastParentExternalId = externalLineId;
            }
        }
        return itemsArray;
    }

    /**
     * A non-blank code wins over the ID; with neither, an empty string is sent.
     */
    private String driverExternalId(DriverInfo driver) {
        String code = driver.getCode();
        if (code != null && code.trim().length() > 0) {
            return code.trim();
        }
        return driver.getID() == null ? "" : driver.getID();
    }

    /**
     * Tries the cached static serial, then RenderCheck, and sends a fixed placeholder rather than
     * an empty value; getDeviceMac below follows the same order.
     */
    private String getDeviceSerial() {
        String serial = StringUtils.m_sSerial;
        if (serial == null || serial.trim().length() == 0) {
            serial = RenderCheck.getSerialKey();
        }
        if (serial == null || serial.trim().length() == 0) {
            return "UNKNOWN-SERIAL";
        }
        return serial.trim();
    }

    private String getDeviceMac() {
        String mac = StringUtils.m_sMac;
        if (mac == null || mac.trim().length() == 0) {
            mac = RenderCheck.getMacAddress();
        }
        if (mac == null || mac.trim().length() == 0) {
            return "UNKNOWN-DEVICE";
        }
        return mac.trim();
    }

    /**
     * Both timeouts are 8 seconds. I/O failures are rethrown unchecked, and a body that is not
     * JSON makes the JSONObject constructor throw its own runtime exception.
     */
    private JSONObject postJson(String url, JSONObject payload, String bearerToken) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            applyCommonHeaders(connection);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (bearerToken != null && bearerToken.length() > 0) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }

            // The body is written as UTF-8 and the stream closed before the response is read,
            // which is what sends the request.
            OutputStream os = connection.getOutputStream();
            try {
                os.write(payload.toString().getBytes("UTF-8"));
                os.flush();
            } finally {
                os.close();
            }

            return new JSONObject(readResponseBody(connection));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void applyCommonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
    }

    /**
     * Codes of 400 and above read the error stream and always end in an exception; lines are
     * joined without their breaks, which JSON tolerates.
     */
    private String readResponseBody(HttpURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            // getErrorStream can return null when an error response has no body, which the check
            // below turns into an HTTP-code message.
            InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                throw new IOException("HTTP " + responseCode + " from Yaadro.");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder("");
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } finally {
                reader.close();
            }

            String body = builder.toString();
            if (responseCode >= 400) {
                try {
                    // The IOException thrown here is not caught by the JSONException handler, so
                    // the server's message propagates; only an unparseable body takes the raw-body
                    // message.
                    JSONObject errorJson = new JSONObject(body);
                    throw new IOException(errorJson.optString("message", "HTTP " + responseCode + " from Yaadro."));
                } catch (JSONException ignored) {
                    throw new IOException("HTTP " + responseCode + " from Yaadro: " + body);
                }
            }

            return body;
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}

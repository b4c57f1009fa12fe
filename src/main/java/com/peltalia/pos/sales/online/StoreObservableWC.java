/*
 * Connects the online store to a WooCommerce site and polls it for orders. connect sends portal,
 * serial and MAC to the store link's getapiurl service and continues only when its JSON answer has
 * status "1". It then opens a WooCommerce API client with the shared url, key and secret and tests
 * it with a currency request. fetchNewOrders, called by the base run loop only while connected,
 * uses that client, so wcApi is set before it is used.
 */
package com.peltalia.pos.sales.online;

import com.bravatra.wc.ApiVersionType;
import com.bravatra.wc.EndpointBaseType;
import com.bravatra.wc.WooCommerceAPI;
import com.bravatra.wc.oauth.OAuthConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreObservableWC extends StoreObservable {

    public OrderParserWC m_OrderParser;
    int iAttempts = 1;
    WooCommerceAPI wcApi;

    @Override
    public boolean connect() {
        try {
            String hostapi = m_sStoreLink + "/getapiurl";
            // The path is host/getapiurl/portal/serial/mac, built from the static fields set by
            // the base constructor and by the base connect.
            String requestUrl = hostapi + "/" + portal + "/" + serial + "/" + macid;
            URL urlObj = new URL(requestUrl);
            System.out.println(urlObj.toString());
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoOutput(true);
            StringBuilder sb = new StringBuilder("");
            try (BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                conn.disconnect();
            }

            System.out.println(sb.toString());
            JSONObject jRequestOrders = new JSONObject(sb.toString());
            // status must be the string "1"; a numeric 1 in the JSON does not equal it and ends as
            // an API URL error.
            if (jRequestOrders.get("status").equals("1")) {
                wcApi = new WooCommerceAPI(new OAuthConfig(url, key, secret), ApiVersionType.V3);
                Map response = wcApi.get(EndpointBaseType.CURRENCY.getValue());
                System.out.println(response);
                // The currency call is only a probe: a response without a message counts as
                // success, and a message becomes lastError.
                if (response.get("message") == null) {
                    connectedUrl = StoreObservableWC.url;
                    lastError = "";
                    return true;
                }
                lastError = (String) response.get("message");
                return false;
            }
            lastError = "API URL error.";
            System.err.println("API URL error. " + jRequestOrders.get("description"));
            return false;
        } catch (UnknownHostException e) {
            lastError = "Connection error.";
            System.err.println("Connection error. " + e.getMessage());
            return false;
        } catch (JSONException ex) {
            lastError = "Response parsing error.";
            System.err.println("Response parsing error. " + ex.getMessage());
            return false;
        } catch (Exception ex) {
            lastError = "Unknown error.";
            System.err.println("Unknow error. " + ex.getMessage());
            return false;
        }
    }

    @Override
    public JSONArray fetchNewOrders() {
        try {
            Map data = new HashMap();
            // Each poll asks for the first 100 orders from offset 0, so orders already seen come
            // back again and no more than 100 are fetched per poll.
            data.put("per_page", "100");
            data.put("offset", "0");
            List response = wcApi.getAll(EndpointBaseType.ORDERS.getValue(), data);
            JSONArray orders = new JSONArray(response);

            // An empty list returns null so observers are not notified.
            if (orders.length() <= 0) {
                return null;
            }
            return orders;
        } catch (Exception e) {
            // Clearing connected makes the next pass of run reconnect before polling again.
            connected = false;
            lastError = e.getMessage();
            System.err.println(e.getMessage());
            return null;
        }
    }
}

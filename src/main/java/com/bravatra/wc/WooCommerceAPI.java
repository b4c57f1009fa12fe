/*
 * Maps create, read, update, delete and batch calls onto HTTP requests under the store's
 * /wp-json/wc/<version>/ path, all through send. send builds the URL and puts the parameters in a
 * sorted TreeMap. It adds either the plain consumer credentials or an OAuth signature, writes a
 * JSON body when one is given, and parses the reply into a JSONArray or JSONObject. object and
 * getAll turn that into plain Maps and Lists, and every failure reaches the caller as an unchecked
 * exception.
 */
package com.bravatra.wc;

import com.bravatra.wc.oauth.OAuthConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WooCommerce REST client. Over https the consumer key and secret go in the query string; over
 * plain http each request is signed with OAuth 1.0a (HMAC-SHA256), as WooCommerce requires.
 */
public class WooCommerceAPI implements WooCommerce {

    private final OAuthConfig config;
    private final ApiVersionType apiVersion;

    public WooCommerceAPI(OAuthConfig config, ApiVersionType apiVersion) {
        this.config = config;
        this.apiVersion = apiVersion;
    }

    @Override
    public Map create(String endpoint, Map<String, Object> data) {
        return object(send(HttpMethod.POST, endpoint, null, data));
    }

    @Override
    public Map get(String endpoint, int id) {
        return object(send(HttpMethod.GET, endpoint + "/" + id, null, null));
    }

    @Override
    public Map get(String endpoint) {
        return object(send(HttpMethod.GET, endpoint, null, null));
    }

    @Override
    public List getAll(String endpoint, Map<String, String> params) {
        Object result = send(HttpMethod.GET, endpoint, params, null);
        if (result instanceof JSONArray) {
            return ((JSONArray) result).toList();
        }
        // An error reply is a JSONObject, so its "message" field, or the whole object when it has
        // none, becomes the exception text.
        throw new RuntimeException(((JSONObject) result).optString("message", result.toString()));
    }

    @Override
    public Map update(String endpoint, int id, Map<String, Object> data) {
        return object(send(HttpMethod.PUT, endpoint + "/" + id, null, data));
    }

    @Override
    public Map delete(String endpoint, int id) {
        return object(send(HttpMethod.DELETE, endpoint + "/" + id, Map.of("force", "true"), null));
    }

    @Override
    public Map batch(String endpoint, Map<String, Object> data) {
        return object(send(HttpMethod.POST, endpoint + "/batch", null, data));
    }

    private Map object(Object result) {
        // An array reply is wrapped under the key "items", so every single-object method still
        // returns a Map.
        return result instanceof JSONObject ? ((JSONObject) result).toMap() : Map.of("items", ((JSONArray) result).toList());
    }

    private Object send(HttpMethod method, String endpoint, Map<String, String> params, Map<String, Object> data) {
        try {
            // Trailing slashes of the store URL are stripped, so a URL with or without a final "/"
            // gives the same request path.
            String url = config.getUrl().replaceAll("/+$", "") + "/wp-json/wc/" + apiVersion.getValue() + "/" + endpoint;
            TreeMap<String, String> query = new TreeMap<>();
            if (params != null) {
                query.putAll(params);
            }
            // The test is on the text prefix, so any store URL beginning "https" sends the
            // credentials in the query and anything else is signed.
            if (url.startsWith("https")) {
                query.put("consumer_key", config.getConsumerKey());
                query.put("consumer_secret", config.getConsumerSecret());
            } else {
                query.put("oauth_consumer_key", config.getConsumerKey());
                query.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
                query.put("oauth_signature_method", "HMAC-SHA256");
                query.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                // The base string is the method, the encoded URL and the encoded sorted parameter
                // string; the TreeMap supplies the sorted order OAuth 1.0a signs, and
                // oauth_signature is absent because it is added only after signing.
                String base = method.name() + "&" + encode(url) + "&" + encode(join(query));
                Mac mac = Mac.getInstance("HmacSHA256");
                // The signing key is the consumer secret followed by "&" with nothing after it,
                // since no OAuth token is used.
                mac.init(new SecretKeySpec((config.getConsumerSecret() + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                query.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
            }
            // The final query carries every parameter, now including oauth_signature, in the same
            // sorted order.
            HttpURLConnection con = (HttpURLConnection) new URL(url + "?" + join(query)).openConnection();
            con.setRequestMethod(method.name());
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestProperty("Accept", "application/json");
            if (data != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Codes 400 and above are read from the error stream, which can be null; the body then
            // stays empty and, for a 404, the reply becomes an object whose message is "HTTP 404
            // ".
            try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
                if (in != null) {
                    in.transferTo(body);
                }
            }
            String text = body.toString(StandardCharsets.UTF_8).trim();
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
            // A body that is neither an array nor an object, such as an HTML page, becomes an
            // object whose message holds the status code and the text.
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("message", "HTTP " + code + " " + text);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static String join(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        // URLEncoder writes a space as '+', keeps '*' and encodes '~'; the replacements give the
        // percent-encoding OAuth signs, e.g. "a b*~" becomes "a%20b%2A~". A literal '+' is already
        // "%2B" before the replace, so only spaces turn into %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}

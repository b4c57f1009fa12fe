/*
 * Sends HTTP GET requests in the background and builds query strings for them; callers never see
 * the response. Every send overload fills in defaults and delegates to the four-argument form,
 * which drops blank URLs and starts a thread running executeGet. That method opens the connection,
 * reads the response or error body through readStream, and only logs non-2xx statuses or
 * exceptions. No state is shared between calls beyond the logger.
 */
package com.peltalia.pos.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

public class AsyncHttpGet {
    private static final Logger LOG = Logger.getLogger(AsyncHttpGet.class.getName());
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 10000;

    private AsyncHttpGet() {}

    public static void send(String url) {
        send(url, null, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static void send(String url, String bearerToken) {
        send(url, bearerToken, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static void send(final String url, final int connectTimeout, final int readTimeout) {
        send(url, null, connectTimeout, readTimeout);
    }

    public static void send(final String url, final String bearerToken, final int connectTimeout, final int readTimeout) {
        // A null or whitespace-only URL is dropped without starting a thread; other URLs are
        // trimmed before the request is made.
        if (url == null || url.trim().length() == 0)
            return;

        // Fire-and-forget: the request runs on a daemon thread so it never blocks shutdown
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                executeGet(url.trim(), bearerToken, connectTimeout, readTimeout);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static String appendParameter(String url, String name, Object value) {
        if (url == null) return "";
        String separator = url.indexOf('?') >= 0 ? "&" : "?";
        return url + separator + encode(name) + "=" + encode(value == null ? "" : String.valueOf(value));
    }

    public static String encode(Object value) {
        try {
            // URLEncoder produces form encoding; spaces become %20 for use in URLs
            return URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            // A failed encode yields an empty string, so a bad name or value is lost rather than
            // thrown to the caller.
            LOG.warning("URL encode failed: " + e.getMessage());
            return "";
        }
    }

    private static void executeGet(String url, String bearerToken, int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Accept", "application/json,text/plain,*/*");
            if (bearerToken != null && bearerToken.trim().length() > 0)
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken.trim());

            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, which may be null; readStream turns
            // that into an empty body.
            String body = readStream(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code < 200 || code >= 300)
                LOG.warning("Async HTTP GET failed (HTTP " + code + "): " + url + " " + body);
        } catch (Exception e) {
            LOG.warning("Async HTTP GET failed: " + url + " " + e.getMessage());
        } finally {
            // Disconnecting in finally releases the connection whether the request succeeded,
            // failed or threw.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        if (stream == null)
            return "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        // readLine strips line terminators, so a multi-line body is joined without separators; the
        // body only appears in log messages.
        while ((line = reader.readLine()) != null)
            builder.append(line);

        reader.close();
        return builder.toString();
    }
}

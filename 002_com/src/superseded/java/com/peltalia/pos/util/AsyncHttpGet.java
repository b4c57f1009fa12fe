/*
 * Sends HTTP GET requests on short-lived daemon threads so the caller never waits for the
 * response, and also builds encoded query strings. Every send overload delegates to the
 * four-argument form, which drops null or blank URLs and starts a thread that runs performGet.
 * performGet applies the timeouts and an optional bearer token, reads the response body, and only
 * logs problems. Nothing is returned or thrown to the caller. appendParameter and encode are
 * independent helpers for building the URL beforehand.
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

/**
 * Small fire-and-forget HTTP GET helper.
 */
public class AsyncHttpGet {

	/**
	 * Ten-second defaults, used by the overloads that take no explicit timeouts.
	 */
	private static final Logger LOGGER = Logger.getLogger(AsyncHttpGet.class.getName());
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 10000;

	/**
	 * Never instantiated; every member is static.
	 */
	private AsyncHttpGet() {
	}

	public static void send(final String url) {
		send(url, null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
	}

	public static void send(final String url, final String token) {
		send(url, token, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
	}

	public static void send(final String url, final int connectTimeoutMs, final int readTimeoutMs) {
		send(url, null, connectTimeoutMs, readTimeoutMs);
	}

	public static void send(final String url, final String token, final int connectTimeoutMs, final int readTimeoutMs) {
		// The blank check runs on the caller's thread, so no thread is started for an empty URL.
		// Trimming happens inside the thread.
		if (url == null || url.trim().length() == 0) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				performGet(url.trim(), token, connectTimeoutMs, readTimeoutMs);
			}
		});
		// As a daemon the thread does not keep the JVM alive, so a request still running at
		// shutdown is abandoned.
		thread.setDaemon(true);
		thread.start();
	}

	public static String appendParameter(final String url, final String key, final Object value) {
		if (url == null) {
			return "";
		}
		String separator = url.indexOf('?') >= 0 ? "&" : "?";
		return url + separator + encode(key) + "=" + encode(value == null ? "" : value);
	}

	public static String encode(final Object value) {
		try {
			// URLEncoder uses form encoding, which writes spaces as "+". A literal "+" is already
			// "%2B" at this point, so only spaces become "%20".
			return URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			LOGGER.warning("URL encode failed: " + e.getMessage());
			return "";
		}
	}

	private static void performGet(final String url, final String token, final int connectTimeoutMs, final int readTimeoutMs) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			connection.setRequestProperty("Accept", "application/json,text/plain,*/*");
			if (token != null && token.trim().length() > 0) {
				connection.setRequestProperty("Authorization", "Bearer " + token.trim());
			}
			// getResponseCode sends the request and waits within the read timeout.
			int status = connection.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream, which may be null;
			// readStream turns that into "".
			String body = readStream(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			// 1xx and 3xx responses that reach here are logged as failures as well.
			if (status < 200 || status >= 300) {
				LOGGER.warning("Async HTTP GET failed (HTTP " + status + "): " + url + " " + body);
			}
		} catch (Exception e) {
			// A malformed URL, a timeout or an I/O error all end here and are only logged.
			LOGGER.warning("Async HTTP GET failed: " + url + " " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readStream(final InputStream stream) throws IOException {
		if (stream == null) {
			return "";
		}
		// readLine strips line terminators, so a multi-line body is logged as one joined line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder result = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}
		reader.close();
		return result.toString();
	}
}

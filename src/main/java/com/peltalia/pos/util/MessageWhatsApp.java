/*
 * Builds JSON payloads for template, text, button and media WhatsApp messages and posts each one
 * on its own background thread to an HTTP endpoint. The endpoint and token are static state,
 * loaded from StringUtils.config when the class initializes and replaceable through configure.
 * Every send path ends in postAsync, which drops the payload when no token is set. Failures are
 * only logged and never reach the caller, and each log includes the caller's stack frame, which is
 * captured before the thread starts.
 */
package com.peltalia.pos.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageWhatsApp {

    private static final Logger LOGGER = Logger.getLogger(MessageWhatsApp.class.getName());
    private static final String DEFAULT_ENDPOINT = "https://api.chazt.com/chat/v2/whatsapp/send/template";
    private static final String USER_AGENT = "Bravatra-POS/1.0";

    /**
     * Both fields are read by the worker thread when it sends, so a later configure call also
     * changes requests that are already queued but not yet sent.
     */
    private static String endpointUrl;
    private static String apiToken;

    static {
        loadConfig();
    }

    /**
     * Runs once from the static initializer and can be called again after StringUtils.config
     * changes. The token defaults to an empty string, which leaves isConfigured false.
     */
    public static synchronized void loadConfig() {
        endpointUrl = lookupConfig(
            "WHATSAPP_ENDPOINT",
            "whatsapp.api_url",
            DEFAULT_ENDPOINT
        );

        apiToken = lookupConfig(
            "WHATSAPP_API_TOKEN",
            "whatsapp.auth_token",
            ""
        );

        if (apiToken != null) {
            apiToken = apiToken.trim();
        }
        if (endpointUrl != null) {
            endpointUrl = endpointUrl.trim();
        }
    }

    /**
     * A blank or null endpoint falls back to the default URL, and a null token becomes empty,
     * which turns sending off.
     */
    public static synchronized void configure(String endpoint, String token) {
        endpointUrl = (endpoint == null || endpoint.trim().length() == 0) ? DEFAULT_ENDPOINT : endpoint.trim();
        apiToken = (token == null) ? "" : token.trim();
    }

    /**
     * Both names are looked up as properties of StringUtils.config, first the upper-case key and
     * then the dotted key. A blank value counts as missing, and the value is returned untrimmed,
     * so callers trim it.
     */
    private static String lookupConfig(String envName, String propertyName, String defaultValue) {
        if (StringUtils.config == null) {
            return defaultValue;
        }

        String value = StringUtils.config.getProperty(envName);
        if (value == null || value.trim().length() == 0) {
            value = StringUtils.config.getProperty(propertyName);
        }
        return value == null || value.trim().length() == 0 ? defaultValue : value;
    }

    /**
     * postAsync checks this before every send. With the empty default token it is false, so all
     * sends are silently skipped.
     */
    public static boolean isConfigured() {
        return endpointUrl != null && endpointUrl.length() > 0 && apiToken != null && apiToken.length() > 0;
    }

    /**
     * Goes through sendTemplateJson, so text starting with "{" is posted as raw JSON and any other
     * text is wrapped as a template body parameter.
     */
    public static void sendTextMessage(String phone, String bodyText) {
        sendTemplateJson(phone, bodyText);
    }

    public static void sendTemplateMessage(String phone, JSONObject template) {
        if (template == null) {
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("phone", normalizePhone(phone));
            payload.put("template", template);
            postAsync(payload);
        } catch (JSONException e) {
            LOGGER.severe("Invalid WhatsApp template payload: " + e.getMessage());
        }
    }

    public static void sendTemplateMessage(String phone, String templateName, String languageCode, String... bodyParameters) {
        JSONObject template = buildTemplatePayload(templateName, languageCode, bodyParameters);
        sendTemplateMessage(phone, template);
    }

    public static void sendTemplateJson(String phone, String json) {
        if (json == null || json.trim().length() == 0) {
            return;
        }

        String trimmed = json.trim();
        if (trimmed.startsWith("{"))   {
            try {
                JSONObject payload = new JSONObject(trimmed);
                // The phone argument is added only when the JSON names no recipient under "to",
                // "phone" or "recipient". Otherwise the JSON's own recipient is used and the
                // argument is ignored.
                if (!payload.has("to") && !payload.has("phone") && !payload.has("recipient")) {
                    payload.put("phone", normalizePhone(phone));
                }
                postAsync(payload);
            } catch (JSONException e) {
                LOGGER.severe("Invalid WhatsApp JSON payload: " + e.getMessage());
            }
        } else {
            // Plain text becomes the single body parameter of a fixed template with language "en".
            sendTemplateMessage(phone, "bravatra_text_message", "en", trimmed);
        }
    }

    public static void sendButtonMessage(String phoneNumber, String bodyText, String title, String footer, String buttons) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("phone", normalizePhone(phoneNumber));
            payload.put("message", bodyText);
            payload.put("header", title);
            payload.put("footer", footer);
            // buttons must be a JSON array string. If it does not parse, the JSONException is
            // logged and nothing is sent.
            payload.put("buttons", new JSONArray(buttons));
            postAsync(payload);
        } catch (JSONException e) {
            LOGGER.severe("Invalid WhatsApp button payload: " + e.getMessage());
        }
    }

    public static void sendMediaMessage(String phoneNumber, String mediaType, String mediaUrl, String caption, String fileName) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("phone", normalizePhone(phoneNumber));
            payload.put("media_type", mediaType);
            payload.put("media_url", mediaUrl);
            payload.put("caption", caption);
            payload.put("file_name", fileName);
            postAsync(payload);
        } catch (JSONException e) {
            LOGGER.severe("Invalid WhatsApp media payload: " + e.getMessage());
        }
    }

    /**
     * Example: ("order_ready", "en_us", "42") gives name "order_ready", language code "en_US", and
     * one body component holding one text parameter "42". If a JSONException occurs, the partly
     * built object is still returned.
     */
    private static JSONObject buildTemplatePayload(String templateName, String languageCode, String... bodyParameters) {
        JSONObject template = new JSONObject();
        try {
            template.put("name", templateName);

            JSONObject language = new JSONObject();
            language.put("code", toLanguageCode(languageCode));
            template.put("language", language);

            JSONArray parameters = new JSONArray();
            if (bodyParameters != null) {
                for (int i = 0; i < bodyParameters.length; i++) {
                    JSONObject parameter = new JSONObject();
                    parameter.put("type", "text");
                    // A null parameter is sent as an empty string, which keeps the template's
                    // positional parameters in order.
                    parameter.put("text", bodyParameters[i] == null ? "" : bodyParameters[i]);
                    parameters.put(parameter);
                }
            }

            // With no parameters the "components" key is left out entirely rather than sent as an
            // empty array.
            if (parameters.length() > 0) {
                JSONObject component = new JSONObject();
                component.put("type", "body");
                component.put("parameters", parameters);

                JSONArray components = new JSONArray();
                components.put(component);
                template.put("components", components);
            }
        } catch (JSONException e) {
            LOGGER.severe("Invalid WhatsApp template payload: " + e.getMessage());
        }
        return template;
    }

    private static void postAsync(final JSONObject payload) {
        if (!isConfigured() || payload == null) {
            return;
        }

        // Captures the caller's stack so failures can report where the send came from
        final Exception origin = new Exception("WhatsApp send requested here");
        // A new thread per message means sends do not block the caller and are not ordered
        // relative to one another.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                postSafely(payload, origin);
            }
        });
        thread.start();
    }

    private static void postSafely(JSONObject payload, Exception origin) {
        try {
            postRequest(payload, origin);
        } catch (Exception ex) {
            LOGGER.severe("Error sending WhatsApp request: " + ex.getMessage());
        }
    }

    private static void postRequest(JSONObject payload, Exception origin) throws IOException {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(endpointUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);

            connection.setRequestProperty("Authorization", authorizationHeader());
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            connection.setRequestProperty("Connection", "close");

            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.toString().getBytes("UTF-8"));
            }

            int status = connection.getResponseCode();
            // Error statuses from 400 up are read from the error stream, where HttpURLConnection
            // puts the body. Other statuses are read from the normal input stream.
            String response = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());

            // Any status outside 200–299, including redirects that were not followed, is logged as
            // an error along with the template name and the caller's frame.
            if (status < 200 || status >= 300) {
                LOGGER.severe("WhatsApp API error (HTTP " + status + ") for "
                    + describeTemplate(payload) + ": " + response);
                // A 403 whose body contains "1010" also logs a hint to check the provider's
                // User-Agent and client IP allowlist.
                if (status == 403 && response.contains("1010")) {
                    LOGGER.severe("WhatsApp request was blocked before reaching the API. "
                        + "Check the User-Agent/client IP allowlist with the WhatsApp provider.");
                }
                LOGGER.severe("WhatsApp request source: " + describeOrigin(origin));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String describeTemplate(JSONObject payload) {
        if (payload == null) {
            return "template=<none>";
        }
        JSONObject template = payload.optJSONObject("template");
        if (template == null) {
            return "template=<none>";
        }
        JSONObject language = template.optJSONObject("language");
        String languageCode = language == null ? "" : language.optString("code", "");
        return "template=" + template.optString("name", "<missing>") + ", language=" + languageCode;
    }

    /**
     * Example: the origin's frames for postAsync and the send method belong to this class and are
     * skipped, so the first frame returned is the application method that called
     * sendTemplateMessage.
     */
    private static String describeOrigin(Exception origin) {
        if (origin == null) {
            return "<unknown>";
        }

        StackTraceElement[] stack = origin.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            String className = stack[i].getClassName();
            if (MessageWhatsApp.class.getName().equals(className) || className.startsWith("java.lang.Thread")) {
                continue;
            }
            return stack[i].toString();
        }

        // Reached only when every frame was skipped. It then falls back to the top frame.
        return stack.length == 0 ? "<unknown>" : stack[0].toString();
    }

    /**
     * Matching is case-insensitive: "API_KEY abc" is kept as it is, "Bearer abc" becomes "api_key
     * abc", and a bare "abc" becomes "api_key abc".
     */
    private static String authorizationHeader() {
        if (apiToken == null) {
            return "";
        }
        String token = apiToken.trim();
        if (token.regionMatches(true, 0, "api_key ", 0, 8)) {
            return token;
        }
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return "api_key " + token.substring(7).trim();
        }
        return "api_key " + token;
    }

    private static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }

        // Only spaces and hyphens are removed and a "+" is added if it is missing: "91 98-765"
        // becomes "+9198765". Parentheses and dots are kept.
        String normalized = phone.replace(" ", "").replace("-", "").trim();
        if (normalized.startsWith("+")) {
            return normalized;
        }
        return normalized.length() == 0 ? "" : "+" + normalized;
    }

    /**
     * Only an underscore is treated as a separator: "en_us" becomes "en_US", while "en-US" is
     * returned unchanged and a blank value becomes "en".
     */
    private static String toLanguageCode(String language) {
        if (language == null || language.trim().length() == 0) {
            return "en";
        }

        String value = language.trim();
        int separator = value.indexOf('_');
        if (separator < 0) {
            return value;
        }

        String lang = value.substring(0, separator).toLowerCase();
        String country = value.substring(separator + 1).toUpperCase();
        return lang + "_" + country;
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are trimmed and joined with no separator, which collapses the response into
            // one line for the log.
            response.append(line.trim());
        }
        reader.close();
        return response.toString();
    }
}

package com.peltalia.pos.sales.online;

import com.peltalia.pos.forms.AppProperties;

/**
 * Yaadro platform settings: the portal name and the API base URL (setting yaadro.api.url).
 */
public class YaadroPlatformConfig {

    public static final String PORTAL = "Yaadro";
    public static final String DEFAULT_API_URL = "https://menu.yaadro.ae/api/v1";

    private final String apiUrl;

    private YaadroPlatformConfig(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public static boolean isYaadroPortal(String portal) {
        return portal != null && PORTAL.equalsIgnoreCase(portal.trim());
    }

    public static YaadroPlatformConfig resolve(AppProperties props) {
        String url = props == null ? null : props.getProperty("yaadro.api.url");
        return new YaadroPlatformConfig(normalizeApiUrl(url == null || url.trim().isEmpty() ? DEFAULT_API_URL : url));
    }

    /** Trims the URL and drops trailing slashes, so paths can be appended as "/pos/...". */
    public static String normalizeApiUrl(String url) {
        String value = url == null ? "" : url.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}

/*
 * Holds the store URL, consumer key and consumer secret that WooCommerceAPI reads for every
 * request, refusing missing values at construction.
 */
package com.bravatra.wc.oauth;

/**
 * Store URL and REST API consumer key and secret.
 */
public class OAuthConfig {

    private final String url;
    private final String consumerKey;
    private final String consumerSecret;

    public OAuthConfig(String url, String consumerKey, String consumerSecret) {
        // A blank URL is refused, but key and secret only when empty; only the URL is trimmed, so
        // spaces around a key reach the request unchanged.
        if (url == null || url.trim().isEmpty() || consumerKey == null || consumerKey.isEmpty()
                || consumerSecret == null || consumerSecret.isEmpty()) {
            throw new IllegalArgumentException("Store URL, consumer key and consumer secret are required.");
        }
        this.url = url.trim();
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getUrl() {
        return url;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
}

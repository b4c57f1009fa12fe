package com.bravatra.wc;

/**
 * WooCommerce REST API versions (path segment under /wp-json/wc/).
 */
public enum ApiVersionType {
    V3("v3");

    private final String value;

    ApiVersionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

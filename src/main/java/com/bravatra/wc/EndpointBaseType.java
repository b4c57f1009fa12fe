package com.bravatra.wc;

/**
 * WooCommerce REST endpoints; getValue() is the path after the API version.
 */
public enum EndpointBaseType {
    CURRENCY("data/currencies/current"),
    ORDERS("orders");

    private final String value;

    EndpointBaseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

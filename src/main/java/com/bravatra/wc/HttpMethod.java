package com.bravatra.wc;

/**
 * Http methods enum (GET, POST, etc.)
 */
public enum HttpMethod {
    /**
     * Only these four verbs exist; there is no PATCH or HEAD.
     */
    GET,
    POST,
    PUT,
    DELETE,
}

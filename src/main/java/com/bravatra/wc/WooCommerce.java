/*
 * Contract for WooCommerce REST resources by endpoint name: create, read, update and delete by id,
 * list with query parameters, and batch changes.
 */
package com.bravatra.wc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A WooCommerce interface.
 */
public interface WooCommerce {

    Map create(String endpoint, Map<String, Object> data);

    Map get(String endpoint, int id);

    Map get(String endpoint);

    List getAll(String endpoint, Map<String, String> params);
    /**
     * Lists with no query parameters.
     */
    default List getAll(String endpoint) {
        return getAll(endpoint, Collections.emptyMap());
    };

    Map update(String endpoint, int id, Map<String, Object> data);

    Map delete(String endpoint, int id);

    Map batch(String endpoint, Map<String, Object> data);

}

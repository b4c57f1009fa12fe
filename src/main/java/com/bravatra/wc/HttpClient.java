/*
 * Contract for REST calls that return responses as maps, or a list for getAll; post, put and
 * delete also take request headers.
 */
package com.bravatra.wc;

import java.util.List;
import java.util.Map;

/**
 * An interface representing an HTTP client.
 */
public interface HttpClient {

    Map get(String endpoint);

    List getAll(String endpoint);

    Map post(String endpoint, Map<String, String> headers, Map<String, Object> data);

    Map put(String endpoint, Map<String, String> headers, Map<String, Object> data);

    Map delete(String endpoint, Map<String, String> headers);

}

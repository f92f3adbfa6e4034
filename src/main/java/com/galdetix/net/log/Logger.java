/*
 * Sink for network debug output: messages, requests, errors and responses. Request and response
 * methods return the object to keep using, since a body read for logging may be replaced.
 */
package com.galdetix.net.log;

import com.galdetix.net.client.Request;
import com.galdetix.net.client.Response;

public interface Logger {

    void log(String tag, String msg);

    Request log(String tag, Request data);

    Request log(String tag, Request data, Object body);

    void log(String tag, String url, Throwable exception);

    // ========== RESPONSE ==========
    Response log(String tag, String url, Response data, long elapsedMs);

    Response log(String tag, String url, Response data, Object body, long elapsedMs);
}

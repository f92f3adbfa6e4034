package com.galdetix.net.client;

import java.io.IOException;

/**
 * A {@link Client} is responsible for executing requests represented by {@link Request} and
 * returning responses represented by {@link Response}.
 */
public interface Client {
    /**
     * Execute {@code request} and return its response.
     *
     * @throws IOException in the event of a <strong>connectivity</strong> level exception.
     */
    Response execute(Request request) throws IOException;
}

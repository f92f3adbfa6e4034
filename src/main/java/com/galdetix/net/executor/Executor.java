package com.galdetix.net.executor;

import com.galdetix.net.client.Request;
import com.galdetix.net.client.Response;
import com.galdetix.net.log.LogLevel;

/**
 * Interface to wrap REST request execution so callers can have low-level control but not depend
 * directly on, {@link com.galdetix.net.client.Client}, {@link com.galdetix.net.converter.Converter}, etc.
 */
public interface Executor {

    /**
     * Make an HTTP request without conversion. Useful to make a basic request that does not require
     * type-specific conversion.
     * Unlike {@link #execute(com.galdetix.net.client.Request, Class)}, {@link com.galdetix.net.C4ServiceException} will <strong>NOT</strong> be thrown for
     * bad HTTP status codes; the status must be checked downstream.
     *
     * @return The {@link com.galdetix.net.client.Response} object containing the status, headers, and body.
     */
    public Response execute(Request request);

    /**
     * @see com.galdetix.net.log.LogLevel
     */
    public LogLevel getLogLevel();

    /**
     * Convenience method to execute a request (similar to {@link #execute(Request)}, but attempts to convert the body according to the Class passed in.
     * {@link com.galdetix.net.C4ServiceException} will be thrown for any HTTP status outside
     * 200-299, or if exceptions are detected during conversion.
     */
    public <T> T execute(Request request, Class<T> cls);

    /**
     * @see com.galdetix.net.log.LogLevel
     */
    public void setLogLevel(LogLevel logLevel);
}

/*
 * Runs a Request over HttpURLConnection. execute opens the connection with the default timeouts,
 * writes the method, headers, Accept and body, then reads the status, reason, headers and whole
 * body into a Response. The connection is disconnected afterwards, even when a step throws.
 */
package com.galdetix.net.client;

import com.galdetix.net.log.C4Logger;
import com.galdetix.net.mime.TypedByteArray;
import com.galdetix.net.mime.TypedOutput;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link Client} over {@link HttpURLConnection}; the response body is read into memory.
 */
public class UrlConnectionClient implements Client {

    @Override
    public Response execute(Request request) throws IOException {
        HttpURLConnection connection = openConnection(request);
        try {
            prepareRequest(connection, request);
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * This is protected so a subclass can open or set up the connection differently.
     */
    protected HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(Defaults.CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(Defaults.READ_TIMEOUT_MILLIS);
        return connection;
    }

    private void prepareRequest(HttpURLConnection connection, Request request) throws IOException {
        connection.setRequestMethod(request.getMethod());
        connection.setDoInput(true);
        for (Header header : request.getHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        if (request.getAccept() != null) {
            connection.addRequestProperty("Accept", request.getAccept());
        }
        TypedOutput body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", body.mimeType());
            long length = body.length();
            // -1 means the length is unknown, so the connection's default streaming mode is left
            // as it is.
            if (length != -1) {
                connection.setFixedLengthStreamingMode((int) length);
            }
            body.writeTo(connection.getOutputStream());
        }
    }

    private Response readResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it is not sent yet and waits for the status.
        int status = connection.getResponseCode();
        String reason = connection.getResponseMessage();
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line comes with a null name.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    // A field with several values becomes one Header for each value.
                    headers.add(new Header(field.getKey(), value));
                }
            }
        }
        // Statuses of 400 and above read the error stream, which can be null. A null stream leaves
        // the body null.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        TypedByteArray body = null;
        if (stream != null) {
            try {
                body = new TypedByteArray(connection.getContentType(), C4Logger.streamToBytes(stream));
            } finally {
                stream.close();
            }
        }
        // A missing reason becomes "" so the Response never has a null reason.
        return new Response(status, reason == null ? "" : reason, headers, body);
    }
}

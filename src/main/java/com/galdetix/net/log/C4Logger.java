package com.galdetix.net.log;

import com.galdetix.net.client.Header;
import com.galdetix.net.client.Request;
import com.galdetix.net.client.Response;
import com.galdetix.net.converter.SingleObjectAsArrayTypeAdapterFactory;
import retrofit.mime.MimeUtil;
import com.galdetix.net.mime.TypedByteArray;
import com.galdetix.net.mime.TypedInput;
import com.galdetix.net.mime.TypedOutput;
import com.galdetix.util.Ln;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats requests, responses and errors as debug text. Below HEADERS the request and response
 * methods log nothing; only plain messages and errors are written.
 */
public class C4Logger implements Logger {

    private final Gson mGson;
    private final LogLevel mLogLevel;

    /**
     * Copy chunk size of 4096 bytes; a 10,000-byte stream takes at least three reads.
     */
    private static final int BUFFER_SIZE = 0x1000; // 4K

    public C4Logger(LogLevel logLevel) {
        mLogLevel = logLevel;
        // The Gson used for parsed bodies leaves out anything marked @Loggable(false).
        mGson = new GsonBuilder().setExclusionStrategies(new LoggableExclusionStrategy())
                                 .registerTypeAdapterFactory(new SingleObjectAsArrayTypeAdapterFactory())
                                 .create();
    }

    /**
     * Read all bytes from the {@code body} and return a new {@code Request}. The same {@code request}
     * is returned if its body does not require reading.
     */
    public static Request readBodyToBytesIfNecessary(Request request) {
        // A body that is not already a byte array is written fully into memory and wrapped as a
        // TypedByteArray, so it can be logged and still sent. The new Request copies the method,
        // url, headers, tag and accept.
        TypedOutput body = request.getBody();
        if (body == null || body instanceof TypedByteArray) {
            return request;
        }

        String bodyMime = body.mimeType();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        body.writeTo(bos);
        body = new TypedByteArray(bodyMime, bos.toByteArray());
        return new Request(request.getMethod(), request.getUrl(), request.getHeaders(), body, request.getTag(), request.getAccept());
    }

    /**
     * Reads all bytes of the body of {@code response} into a new {@code Response}; the same
     * {@code response} is returned if its body does not require reading.
     */
    static Response readBodyToBytesIfNecessary(Response response) throws IOException {
        TypedInput body = response.getBody();
        if (body == null || body instanceof TypedByteArray) {
            return response;
        }
        return replaceResponseBody(response, new TypedByteArray(body.mimeType(), streamToBytes(body.in())));
    }

    /**
     * Returns a new {@code Response} with the status, reason and headers of {@code response}
     * and {@code body} as its body.
     */
    static Response replaceResponseBody(Response response, TypedInput body) {
        return new Response(response.getStatus(), response.getReason(), response.getHeaders(), body);
    }

    /**
     * Copies all bytes from the {@link java.io.InputStream} to a byte array.
     *
     * @param in  {@code InputStream} to read from. A null stream yields an empty array.
     */
    public static byte[] streamToBytes(InputStream in) throws IOException {
        // Null input yields an empty array. The stream is read to its end but not closed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return out.toByteArray();
    }

    /**
     * Log a message.
     *
     * @param msg Text to log
     */
    @Override
    public void log(String tag, String msg) {
        Ln.d(tag, msg);
    }

    /**
     * Log the {@code data}.
     *
     * @param data Object to log
     */
    @Override
    public Request log(String tag, Request data) {
        Object body = data.getBody();
        return log(tag, data, body);
    }

    @Override
    public Request log(String tag, Request data, Object body) {
        String url = data.getUrl();
        final StringBuilder builder = new StringBuilder("\n");

        builder.append(String.format("---> HTTP %s %s", data.getMethod(), url))
              .append("\n");

        // Headers and the END line are logged only at HEADERS or FULL. The request body is never
        // printed, only its type and length.
        if (mLogLevel.ordinal() >= LogLevel.HEADERS.ordinal()) {
            for (Header header : data.getHeaders()) {
                builder.append(header.toString())
                      .append("\n");
            }

            long bodySize = 0;
            TypedOutput typedOutput = data.getBody();
            if (typedOutput != null) {
                bodySize = typedOutput.length();
                String bodyMime = typedOutput.mimeType();
                if (bodyMime != null) {
                    builder.append("Content-Type: ").append(bodyMime).append("\n");
                }
                // A length of -1 means unknown, so Content-Length is omitted and the END line
                // reports -1.
                if (bodySize != -1) {
                    builder.append("Content-Length: ").append(bodySize).append("\n");
                }
            }
            builder.append(String.format("---> END HTTP (%s-byte body)", bodySize));
            log(tag, builder.toString());
        }
        // Always returns the same request; its body is not read.
        return data;
    }

    /**
     * Log {@code exception}.
     *
     * @param exception to log
     */
    @Override
    public void log(String tag, String url, Throwable exception) {
        final StringBuilder builder = new StringBuilder("\n")
                .append(String.format("---- ERROR %s", url))
                .append("\n");

        StringWriter errors = new StringWriter();
        // The stack trace is captured as text so it goes through the same Ln.d output.
        exception.printStackTrace(new PrintWriter(errors));

        builder.append(errors.toString())
               .append("\n")
               .append("---- END ERROR");

        log(tag, builder.toString());
    }

    /**
     * Log {@code data}, returning the response to use afterwards; its body may have been
     * replaced if it had to be read for logging.
     *
     * @param data response to log
     */
    @Override
    public Response log(String tag, String url, Response data, long elapsedMs) {
        Object body = data.getBody();
        return log(tag, url, data, body, elapsedMs);
    }

    @Override
    public Response log(String tag, String url, Response data, Object body, long elapsedMs) {
        final StringBuilder builder = new StringBuilder("\n");

        builder.append(String.format("<--- HTTP %s %s (%sms)",
                                   data.getStatus(), url, elapsedMs))
              .append("\n");

        if (mLogLevel.ordinal() >= LogLevel.HEADERS.ordinal()) {
            for (Header header : data.getHeaders()) {
                builder.append(header.toString())
                      .append("\n").append("\n");
            }

            long bodySize = 0;
            TypedInput typedInput = data.getBody();

            if (typedInput != null) {
                bodySize = typedInput.length();
                // Body text is printed only at FULL; at HEADERS only the length is reported.
                boolean stable = mLogLevel.ordinal() >= LogLevel.FULL.ordinal();

                if (stable) {
                    if (!data.getHeaders().isEmpty()) {
                        builder.append("\n");
                    }

                    try {
                        byte[] bodyBytes;
                        String bodyCharset = null;
                        // A TypedInput body is read from the response itself. Any other object is
                        // a parsed result, serialized with the logging Gson so @Loggable(false)
                        // fields stay out.
                        if (body instanceof TypedInput) {
                            TypedInput typedInputBody = typedInput;
                            if (!(typedInputBody instanceof TypedByteArray)) {
                                // Read the entire response body so we can log it and replace the original response
                                data = readBodyToBytesIfNecessary(data);
                                typedInputBody = data.getBody();
                            }
                            bodyBytes = ((TypedByteArray)typedInputBody).getBytes();
                            // The size is replaced by the count of bytes actually read, because
                            // length() may be -1.
                            bodySize = bodyBytes.length;
                            bodyCharset = MimeUtil.parseCharset(typedInputBody.mimeType());
                            // An unsupported charset name throws UnsupportedEncodingException, an
                            // IOException, which is caught below.
                            String bodyString = new String(bodyBytes, bodyCharset);
                            builder.append(bodyString)
                                  .append("\n");
                        } else {
                            String bodyString = mGson.toJson(body);
                            // For parsed objects the size is the JSON character count, not bytes;
                            // {"a":1} counts 7.
                            bodySize = bodyString.length();
                            builder.append(bodyString)
                                  .append("\n");
                        }
                    } catch (IOException e) {
                        // A decode failure still logs the headers and END line, and the error is
                        // logged separately.
                        builder.append("Unable to decode response body!");
                        builder.append("\n");
                        log(tag, url, e);
                    }
                }
            }
            builder.append(String.format("<--- END HTTP (%s-byte body)", bodySize));
            log(tag, builder.toString());
        }
        // Callers must use the returned response, since at FULL its body may have been replaced
        // with an in-memory copy.
        return data;
    }

}

/*
 * Turns JSON bodies into Java objects and objects into JSON bodies through a supplied Gson
 * instance. When reading, the charset comes from the body's mime type, or UTF-8 if the body has
 * none. When writing, the configured encoding is used and the result is labelled application/json.
 */
package com.galdetix.net.converter;

import retrofit.mime.MimeUtil;
import com.galdetix.net.mime.TypedByteArray;
import com.galdetix.net.mime.TypedInput;
import com.galdetix.net.mime.TypedOutput;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/** A {@link Converter} which uses GSON to convert bodies to and from JSON. */
public class GsonConverter implements Converter {
    private static final String DEFAULT_ENCODING = "UTF-8";

    private final Gson gson;
    private final String encoding;

    public GsonConverter(Gson gson) {
        this(gson, DEFAULT_ENCODING);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // UTF-8 is only the fallback when no mime type is present; otherwise the parsed charset
        // from the mime type is used.
        String charset = DEFAULT_ENCODING;
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType());
        }
        // Starting at null lets the finally block close the reader only if it was actually built.
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(body.in(), charset);
            return gson.fromJson(isr, type);
        } catch (IOException e) {
            // An unknown charset name surfaces here, because UnsupportedEncodingException is an
            // IOException, so read and decode failures both become ConversionException.
            throw new ConversionException(e);
        } catch (JsonParseException e) {
            throw new ConversionException(e);
        } finally {
            if (isr != null) {
                try {
                    // Close failures are swallowed so they cannot replace the returned value or
                    // the exception already being thrown.
                    isr.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            // The output encoding is fixed per converter and does not depend on the charset of any
            // input body.
            return new TypedByteArray("application/json", gson.toJson(object).getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name is treated as a programming error, not a checked conversion
            // failure.
            throw new AssertionError(e);
        }
    }

    public GsonConverter(Gson gson, String encoding) {
        this.gson = gson;
        this.encoding = encoding;
    }
}

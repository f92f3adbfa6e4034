/*
 * Carries a failed web service call as an unchecked exception made by one of four factories. Each
 * message is the URL, ": " and a detail. Only networkError sets the network flag. Only httpError
 * and conversionError keep the Response and Converter that getBodyAsError needs to read the
 * service's error body.
 */
package com.galdetix.net;

import com.galdetix.net.client.Response;
import com.galdetix.net.converter.ConversionException;
import com.galdetix.net.converter.Converter;
import com.galdetix.net.data.C4Error;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * A failed web service call: a network error, an HTTP status outside 2xx, a body that could not be
 * converted, or anything unexpected.
 */
public class C4ServiceException extends RuntimeException {

    private final Response mResponse;
    private final Converter mConverter;
    private final boolean mNetworkError;

    private C4ServiceException(String message, Response response, Converter converter, boolean networkError,
            Throwable cause) {
        super(message, cause);
        mResponse = response;
        mConverter = converter;
        mNetworkError = networkError;
    }

    public static C4ServiceException networkError(String url, IOException cause) {
        return new C4ServiceException(url + ": " + cause.getMessage(), null, null, true, cause);
    }

    public static C4ServiceException unexpectedError(String url, Throwable cause) {
        // A null cause gives the message url + ": no response".
        return new C4ServiceException(url + ": " + (cause == null ? "no response" : cause.getMessage()), null, null,
                false, cause);
    }

    public static C4ServiceException httpError(String url, Response response, Converter converter, Type type) {
        // A status of 404 with reason "Not Found" gives the message url + ": 404 Not Found".
        return new C4ServiceException(url + ": " + response.getStatus() + " " + response.getReason(), response,
                converter, false, null);
    }

    public static C4ServiceException conversionError(String url, Response response, Converter converter, Type type,
            ConversionException cause) {
        return new C4ServiceException(url + ": " + cause.getMessage(), response, converter, false, cause);
    }

    public boolean isNetworkError() {
        return mNetworkError;
    }

    /**
     * The error the service sent in the body, or null when there is none.
     */
    public C4Error getBodyAsError() {
        // Network and unexpected errors keep no response, so they always give null here.
        if (mResponse == null || mResponse.getBody() == null || mConverter == null) {
            return null;
        }
        try {
            return (C4Error) mConverter.fromBody(mResponse.getBody(), C4Error.class);
        } catch (ConversionException e) {
            // A body that is not a C4Error gives null instead of a second exception.
            return null;
        }
    }
}

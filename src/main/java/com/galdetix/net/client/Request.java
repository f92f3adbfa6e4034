/*
 * Holds an immutable HTTP request: method, URL, headers, tag, Accept type and either a ready
 * TypedOutput body or a raw object to be converted. setBody is how a raw body is replaced by its
 * converted form.
 */
package com.galdetix.net.client;

import com.galdetix.net.mime.TypedOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP request. A raw body object is turned into the body by the executor's converter.
 */
public final class Request {
    private final String mMethod;
    private final String mUrl;
    private final List<Header> mHeaders;
    private final String mTag;
    private final String mAccept;
    private final Object mRawBody;
    private TypedOutput mBody;

    public Request(String method, String url, List<Header> headers, TypedOutput body, String tag, String accept) {
        // Delegates with a null raw body; mBody is set afterwards since the other constructor
        // leaves it unset.
        this(method, url, headers, tag, accept, null);
        mBody = body;
    }

    public Request(String method, String url, List<Header> headers, String tag, String accept, Object rawBody) {
        if (method == null) {
            throw new NullPointerException("Method must not be null.");
        }
        if (url == null) {
            throw new NullPointerException("URL must not be null.");
        }
        mMethod = method;
        mUrl = url;
        // Headers are copied into an unmodifiable list, so later changes to the caller's list
        // don't show. null becomes an empty list.
        mHeaders = headers == null ? Collections.<Header>emptyList()
                : Collections.unmodifiableList(new ArrayList<Header>(headers));
        mTag = tag;
        // Accept may be null, in which case UrlConnectionClient sends no Accept header.
        mAccept = accept;
        mRawBody = rawBody;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public List<Header> getHeaders() {
        return mHeaders;
    }

    public TypedOutput getBody() {
        return mBody;
    }

    public void setBody(TypedOutput body) {
        mBody = body;
    }

    public Object getRawBody() {
        return mRawBody;
    }

    public String getTag() {
        return mTag;
    }

    public String getAccept() {
        return mAccept;
    }
}

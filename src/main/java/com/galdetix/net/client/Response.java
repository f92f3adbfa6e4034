/*
 * HTTP response holder that validates its arguments and keeps a read-only copy of the headers.
 */
package com.galdetix.net.client;

import com.galdetix.net.mime.TypedInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable HTTP response.
 */
public final class Response {
    private final int mStatus;
    private final String mReason;
    private final List<Header> mHeaders;
    private final TypedInput mBody;

    public Response(int status, String reason, List<Header> headers, TypedInput body) {
        // Only a lower bound is checked: any status of 200 or more is accepted, including error
        // codes such as 404.
        if (status < 200) {
            throw new IllegalArgumentException("Invalid status code: " + status);
        }
        if (reason == null) {
            throw new IllegalArgumentException("reason == null");
        }
        if (headers == null) {
            throw new IllegalArgumentException("headers == null");
        }

        mStatus = status;
        mReason = reason;
        // Copying before wrapping means later changes to the caller's list do not show through;
        // the body is stored as given and may be null.
        mHeaders = Collections.unmodifiableList(new ArrayList<Header>(headers));
        mBody = body;
    }

    public TypedInput getBody(){
        return mBody;
    }

    public List<Header> getHeaders() {
        return mHeaders;
    }

    public String getReason() {
        return mReason;
    }

    public int getStatus() {
        return mStatus;
    }

}

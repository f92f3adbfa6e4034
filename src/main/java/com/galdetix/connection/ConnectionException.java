/*
 * IOException that says why no connection could be obtained: a ConnectionErrorCause and, for web
 * service failures, the parsed C4Error. Being an IOException, it passes through the broker's
 * methods that declare IOException.
 */
package com.galdetix.connection;

import com.galdetix.net.data.C4Error;

import java.io.IOException;

public class ConnectionException extends IOException {

    private final C4Error mError;
    private final ConnectionErrorCause mConnectionErrorCause;

    public ConnectionException() {
        // Carries no error and the UNKNOWN cause.
        this(null, ConnectionErrorCause.UNKNOWN);
    }

    public ConnectionErrorCause getConnectionErrorCause() {
        return mConnectionErrorCause;
    }

    public C4Error getError() {
        return mError;
    }

    public ConnectionException(C4Error error) {
        // Supplying an error always implies the WEB_SERVICE_EXCEPTION cause.
        this(error, ConnectionErrorCause.WEB_SERVICE_EXCEPTION);
    }

    public ConnectionException(ConnectionErrorCause connectionerrorcause) {
        this(null, connectionerrorcause);
    }

    public ConnectionException(C4Error error, ConnectionErrorCause connectionerrorcause) {
        mError = error;
        mConnectionErrorCause = connectionerrorcause;
    }
}

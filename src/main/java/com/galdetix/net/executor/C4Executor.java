/*
 * Runs REST requests through a Client, converting request bodies with a Converter before sending
 * and, for the typed call, turning response bodies into the requested class. Construction goes
 * through Builder, which fills any unset collaborator with a default, or through
 * getDefaultInstance, which caches one shared executor. Both execute overloads pass through the
 * private execute, which times the client call into mElapsedTime; the typed overload then reads
 * that field when logging, so calls share state. Network, unexpected, HTTP-status and conversion
 * failures are rethrown as C4ServiceException.
 */
package com.galdetix.net.executor;

import android.content.Context;

import com.galdetix.net.C4ServiceException;
import com.galdetix.net.client.C4Client;
import com.galdetix.net.client.Client;
import com.galdetix.net.client.Request;
import com.galdetix.net.client.Response;
import com.galdetix.net.converter.ConversionException;
import com.galdetix.net.converter.Converter;
import com.galdetix.net.converter.GsonConverter;
import com.galdetix.net.log.C4Logger;
import com.galdetix.net.log.LogLevel;
import com.galdetix.net.log.Logger;
import android.support.v4.util.Preconditions;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class C4Executor implements Executor {

    private static C4Executor sExecutor = null;
    private LogLevel mLogLevel;

    public static final class Builder {

        public static Builder newBuilder(Context ctx) {
            return new Builder(ctx);
        }

        private final Context mContext;
        private Client mClient;
        private Converter mConverter;
        private LogLevel mLogLevel;
        private Logger mLogger;

        public Builder(Context context) {
            mContext = context;
        }

        public C4Executor build() {
            ensureDefaults();
            return new C4Executor(mClient, mConverter, mLogger, mLogLevel);
        }

        /**
         * Defaults the log level before the logger because the default C4Logger is built from
         * mLogLevel; a logger passed in explicitly keeps its own level, separate from the
         * executor's.
         */
        private void ensureDefaults() {

            if (this.mClient == null) {
                this.mClient = new C4Client(mContext);
            }
            if (this.mConverter == null) {
                this.mConverter = new GsonConverter(new Gson());
            }
            if (this.mLogLevel == null) {
                this.mLogLevel = LogLevel.BASIC;
            }
            if (this.mLogger == null) {
                this.mLogger = new C4Logger(this.mLogLevel);
            }
        }

        public Builder setClient(Client client) {
            if (client == null) throw new NullPointerException("Client may not be null.");
            this.mClient = client;
            return this;
        }

        public Builder setConverter(Converter converter) {
            if (converter == null) throw new NullPointerException("Converter may not be null.");
            this.mConverter = converter;
            return this;
        }

        public Builder setLogLevel(LogLevel logLevel) {
            if (logLevel == null) throw new NullPointerException("LogLevel may not be null.");
            this.mLogLevel = logLevel;
            return this;
        }

        public Builder setLogger(Logger logger) {
            if (logger == null) throw new NullPointerException("Logger cannot be null.");
            this.mLogger = logger;
            return this;
        }
    }

    /**
     * Creates the shared executor on the first call with default collaborators; once it exists,
     * the context of later calls is ignored.
     */
    public static C4Executor getDefaultInstance(Context context) {
        if (sExecutor == null) {
            sExecutor = C4Executor.Builder.newBuilder(context).build();
        }
        return sExecutor;
    }

    private final Client mClient;
    private final Converter mConverter;
    private final Logger mLogger;
    /**
     * Millisecond duration of the most recent client call, overwritten by each execute and read
     * afterwards by the typed execute for logging.
     */
    private long mElapsedTime;

    @Override
    public Response execute(Request request) {
        return execute(request, false);
    }

    @Override
    public LogLevel getLogLevel() {
        return mLogLevel;
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        Preconditions.checkNotNull(logLevel);
        mLogLevel = logLevel;
    }

    private C4Executor(Client client, Converter converter, Logger logger, LogLevel logLevel) {
        mClient = client;
        mConverter = converter;
        mLogger = logger;
        mLogLevel = logLevel;
    }

    /**
     * Converts any raw body first so the logged and sent request carry the encoded body; an
     * IOException becomes a network error and any other exception an unexpected error, each passed
     * to the logger whatever the log level.
     */
    private Response execute(final Request request, boolean extendedLogging) {
        Preconditions.checkNotNull(request, "Request cannot be null");
        String tag = request.getTag();
        try {
            Object rawBody = request.getRawBody();
            if (rawBody != null) {
                request.setBody(mConverter.toBody(rawBody));
            }
            if (mLogLevel.log()) {
                mLogger.log(tag, request);
            }
            long start = System.nanoTime();
            Response response = mClient.execute(request);
            // toMillis truncates, so 1,999,999 ns elapsed is stored as 1 ms.
            long elapsed = System.nanoTime() - start;
            mElapsedTime = TimeUnit.NANOSECONDS.toMillis(elapsed);
            if (mLogLevel.log() && extendedLogging) {
                mLogger.log(tag, request.getUrl(), response, mElapsedTime);
            }
            return response;
        } catch (IOException e) {
            mLogger.log(tag, request.getUrl(), e);
            throw C4ServiceException.networkError(request.getUrl(), e);
        } catch (Exception e) {
            mLogger.log(tag, request.getUrl(), e);
            throw C4ServiceException.unexpectedError(request.getUrl(), e);
        }
    }

    /**
     * A null response counts as unexpected; any status outside 200–299, for example 199 or 300,
     * becomes an HTTP error before conversion is tried, while 204 goes on to conversion.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T execute(Request request, Class<T> cls) {

        Response response = execute(request, false);
        if (response == null) {
            throw C4ServiceException.unexpectedError(request.getUrl(), null);
        }
        String url = request.getUrl();
        String tag = request.getTag();
        int status = response.getStatus();

        if (mLogLevel.log()) {
            mLogger.log(tag, "Response status code is: " + status);
        }

        boolean needsLogging = mLogLevel.log();
        if (status < 200 || status >= 300) {
            // Keeps the logger's returned response because logging may read the body into bytes
            // and replace it; the error is then built from the replacement.
            if (needsLogging) {
                // Log the response
                response = mLogger.log(tag, url, response, mElapsedTime);
            }
            throw C4ServiceException.httpError(url, response, mConverter, cls);
        }

        try {
            // The cast is unchecked, so a converter result of another type surfaces as a
            // ClassCastException at the caller's assignment, not here.
            T parsedObj = (T)mConverter.fromBody(response.getBody(), cls);
            if (needsLogging) {
                mLogger.log(tag, url, response, parsedObj, mElapsedTime);
            }
            return parsedObj;
        } catch (ConversionException e) {
            throw C4ServiceException.conversionError(request.getUrl(), response, mConverter, cls, e);
        }
    }
}

/*
 * Builds the app's single WebServices on first use, from the selected environment and log level.
 * Every call goes through call(): it adds the auth header when there is a token and hands a
 * Request with the raw body object to the Executor. The Executor converts the body and returns the
 * typed result. The environment and log level can be changed later on the shared instance.
 */
package com.galdetix.net;

import android.content.Context;

import com.galdetix.net.client.C4AuthHeader;
import com.galdetix.net.client.Header;
import com.galdetix.net.client.Request;
import com.galdetix.net.data.AccountLicenseInfo;
import com.galdetix.net.data.Accounts;
import com.galdetix.net.data.Application;
import com.galdetix.net.data.AuthToken;
import com.galdetix.net.data.Capabilities;
import com.galdetix.net.data.Capability;
import com.galdetix.net.data.ClientInfo;
import com.galdetix.net.data.DeviceUpdate;
import com.galdetix.net.data.EndPoint;
import com.galdetix.net.data.InviteRequest;
import com.galdetix.net.data.InviteResponse;
import com.galdetix.net.data.Locations;
import com.galdetix.net.executor.C4Executor;
import com.galdetix.net.executor.Executor;
import com.galdetix.net.log.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the one {@link WebServices} of the app: JSON over HTTP(S) to the selected environment,
 * authorized by the account's auth token.
 */
public final class C4WebServicesFactory {

    private static WebServices sService;

    private C4WebServicesFactory() {
    }

    /**
     * The class lock makes concurrent first calls create only one service.
     */
    public static synchronized WebServices getService(Context context) {
        if (sService == null) {
            // The application context is kept, not the caller's, so no activity is held by the
            // static.
            Context appContext = context.getApplicationContext();
            Executor executor = C4Executor.Builder.newBuilder(appContext)
                    .setLogLevel(LogLevel.getSelectedLogLevel(appContext)).build();
            // Environment and log level are read only here. Later preference changes reach the
            // service only through setEnvironment and setLogLevel.
            sService = new C4WebServices(executor, C4V1Environment.getSelectedEnvironment(appContext));
        }
        return sService;
    }

    private static final class C4WebServices implements WebServices {
        private static final String TAG = "C4WebServices";
        private static final String JSON = "application/json";

        private final Executor mExecutor;
        /**
         * This is not final because setEnvironment swaps it. url() reads it on every call, so the
         * next request goes to the new environment.
         */
        private Environment mEnvironment;

        C4WebServices(Executor executor, Environment environment) {
            mExecutor = executor;
            mEnvironment = environment;
        }

        private String url(String path) {
            return mEnvironment.getBaseUrl() + path;
        }

        private <T> T call(String method, String url, String authToken, Object body, Class<T> cls) {
            List<Header> headers = new ArrayList<Header>();
            // A null token, as in authenticate, sends no auth header.
            if (authToken != null) {
                headers.add(C4AuthHeader.getInstance(authToken));
            }
            // The request asks for JSON, and the Executor converts body (which may be null) and
            // the response to cls.
            return mExecutor.execute(new Request(method, url, headers, TAG, JSON, body), cls);
        }

        @Override
        public AuthToken authenticate(ClientInfo clientInfo) {
            return call("POST", url("/authentication"), null, clientInfo, AuthToken.class);
        }

        /**
         * @param licenseUrl the system's account URL + "/licenses/" + the application id
         */
        @Override
        public AccountLicenseInfo getAccountLicenseInfo(String licenseUrl, String authToken) {
            return call("GET", licenseUrl, authToken, null, AccountLicenseInfo.class);
        }

        @Override
        public Accounts getAccounts(String authToken) {
            return call("GET", url("/accounts"), authToken, null, Accounts.class);
        }

        @Override
        public Capability getCapability(String authToken, String capabilityName) {
            // getCapability(token, "foo") sends GET to the base URL + "/capabilities/foo".
            return call("GET", url("/capabilities/" + capabilityName), authToken, null, Capability.class);
        }

        @Override
        public Locations getLocations(String authToken) {
            return call("GET", url("/locations"), authToken, null, Locations.class);
        }

        @Override
        public String getLocationUrl(String serviceName, String authToken) {
            // This costs a full locations request, and an unknown service name gives null.
            EndPoint endPoint = getLocations(authToken).getEndPoint(serviceName);
            return endPoint == null ? null : endPoint.getUrl();
        }

        @Override
        public InviteResponse sendInvite(String authToken, String commonName, InviteRequest inviteRequest) {
            return call("POST", url("/invites/" + commonName), authToken, inviteRequest, InviteResponse.class);
        }

        /**
         * @param accountUrl the system's account URL
         */
        @Override
        public void updateDevice(String accountUrl, String authToken, String deviceUUID, DeviceUpdate update) {
            // Object.class is passed because the response content is not used.
            call("PUT", accountUrl + "/devices/" + deviceUUID, authToken, update, Object.class);
        }

        @Override
        public Environment getEnvironment() {
            return mEnvironment;
        }

        @Override
        public void setEnvironment(Environment environment) {
            mEnvironment = environment;
        }

        @Override
        public LogLevel getLogLevel() {
            return mExecutor.getLogLevel();
        }

        @Override
        public void setLogLevel(LogLevel logLevel) {
            mExecutor.setLogLevel(logLevel);
        }

        // Not used by the app.
        @Override
        public Locations getAccountLocations(String loginToken) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Application getApplication(String id) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Capabilities getCapabilities(String controllerId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getLocationUrl(String locationToken) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Locations getLocations() {
            throw new UnsupportedOperationException();
        }
    }
}

package com.galdetix.net;

import com.galdetix.net.data.AccountLicenseInfo;
import com.galdetix.net.data.Accounts;
import com.galdetix.net.data.Application;
import com.galdetix.net.data.AuthToken;
import com.galdetix.net.data.Capabilities;
import com.galdetix.net.data.Capability;
import com.galdetix.net.data.ClientInfo;
import com.galdetix.net.data.DeviceUpdate;
import com.galdetix.net.data.InviteRequest;
import com.galdetix.net.data.InviteResponse;
import com.galdetix.net.data.Locations;
import com.galdetix.net.log.LogLevel;

import javax.annotation.Nonnull;

public interface WebServices {

    /**
     * Authenticates a user with the web services.
     *
     * @param client_info the request information.
     * @return the result of the request.
     */
    AuthToken authenticate(@Nonnull ClientInfo client_info);

    /**
     * Retrieves the license information for a dealer account
     *
     * @param dealerAccountId The dealer account id
     * @param licenseToken The license token
     * @return The result of the request
     */
    AccountLicenseInfo getAccountLicenseInfo(@Nonnull String dealerAccountId,
            @Nonnull String licenseToken);

    /**
     * Retrieve account locations
     * 
     * @param login_token A login token for the account of interest
     * @return the result of the request.
     */
    Locations getAccountLocations(@Nonnull String login_token);

    /**
     * Get the accounts associated with the user
     *
     * @param accountsSnapshotToken The account sync token from the previous requests
     * @return A result of the request
     */
    Accounts getAccounts(@Nonnull String accountsSnapshotToken);

    /**
     * Use this to get the particulars of an application, such as location
     *
     * @param id Application id
     * @return the application information
     */
    Application getApplication(@Nonnull String id);

    /**
     * @param controllerId the ID of the controller to retrieve capabilities for
     * @return the result of the request
     */
    Capabilities getCapabilities(@Nonnull String controllerId);

    /**
     * Retrieve particular capability
     * 
     * @param capabilityUUID Capability Id
     * @param manifestToken The manifest token that is retrieved from Setup Manager
     * @return The response from the request.
     */
    Capability getCapability(@Nonnull String capabilityUUID, @Nonnull String manifestToken);

    /**
     * Retrieves the currently set environment.
     * 
     * @return the selected Environment
     */
    Environment getEnvironment();

    /**
     * Convenience variant of {@link #getLocationUrl(String, String)}.
     * 
     * @param locationToken The location token received from {@link #getAccountLocations(String)}
     * @return the url of the location if valid, else null.
     */
    String getLocationUrl(@Nonnull String locationToken);

    /**
     * Get the directory location url based on a URL Path.
     * 
     * @param locationToken Location token that is returned from {@link #getAccountLocations(String)}
     * @param url_path The directory service path that is required for resolver.
     * @return the url of the location if valid, else null.
     */
    String getLocationUrl(@Nonnull String locationToken, @Nonnull String url_path);

    /**
     * Retrieve a list of all locations for the current logged in user
     * 
     * @return the result of the request
     */
    Locations getLocations();

    /**
     * Retrieve the Locations based off the account id
     * 
     * @param accountId the account id that is associated with the auth token
     * @return The set of locations associated with the account
     */
    Locations getLocations(@Nonnull String accountId);
    
    /**
     * @return the current log level
     */
    LogLevel getLogLevel();

    /**
     * @param accountId the ID of the account in which to perform the action
     * @param locationName the location in which to perform the action
     * @param inviteRequest the object containing user information.
     * @return the result of the request
     */
    InviteResponse sendInvite(
        @Nonnull String accountId,
        @Nonnull String locationName,
        @Nonnull InviteRequest inviteRequest
    );

    /**
     * Sets the environment that you want to use.
     * 
     * @param environment
     *            The {@link Environment} that requests should perform against
     */
    void setEnvironment(@Nonnull Environment environment);
    
    /**
     * @param logLevel set the level of logging for this application
     */
    void setLogLevel(@Nonnull LogLevel logLevel);

    /**
     * Update, partially, the specified device.
     *
     * @param accountId The account the device belongs to
     * @param locationId The location the device belongs to
     * @param deviceUUID The device to update
     * @param updateRequest The details of the update to perform
     */
    void updateDevice(
        @Nonnull String accountId,
        @Nonnull String locationId,
        @Nonnull String deviceUUID,
        @Nonnull DeviceUpdate updateRequest
    );
}

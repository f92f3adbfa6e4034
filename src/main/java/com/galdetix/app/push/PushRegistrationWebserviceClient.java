/*
 * Declares a Retrofit REST interface that posts the OS name, device id and push token to the
 * registrations path, sending the auth header with the request.
 */
package com.galdetix.app.push;

import retrofit.client.Response;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface PushRegistrationWebserviceClient {

    /**
     * The values travel as query parameters, and the call returns the raw Response synchronously.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/v2/rest/registrations")
    Response register(@Header("Authorization") String authToken, @Query("os") String osName, @Query("deviceUuid") String deviceId, @Query("pnDeviceToken") String pushKey);

}

/*
 * Gson model of an auth token response holding the token, its secret, a realm and a validSeconds
 * count, which stays 0 when missing.
 */
package com.galdetix.net.data;

import com.galdetix.net.log.Loggable;

@Loggable(true)
public class AuthToken
{
    private String realm;

    private String secret;

    private String token;

    private int validSeconds;

    public String getRealm()
    {
        return realm;
    }

    public String getSecret()
    {
        return secret;
    }

    public String getToken()
    {
        return token;
    }

    public int getValidSeconds()
    {
        return validSeconds;
    }
}

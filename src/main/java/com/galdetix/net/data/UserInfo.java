/*
 * Immutable application key, password and user name. The class is marked @Loggable(true) while its
 * password field is marked @Loggable(false), so code that reads these flags can treat the password
 * apart from the other fields.
 */
package com.galdetix.net.data;

import com.galdetix.net.log.Loggable;

@Loggable(true)
public class UserInfo
{
    private final String applicationKey;
    @Loggable(false)
    private final String password;
    private final String userName;

    public UserInfo(String applicationKey, String password, String userName)
    {
        this.applicationKey = applicationKey;
        this.password = password;
        this.userName = userName;
    }

    public String getApplicationKey()
    {
        return applicationKey;
    }

    public String getPassword()
    {
        return password;
    }

    public String getUserName()
    {
        return userName;
    }
}

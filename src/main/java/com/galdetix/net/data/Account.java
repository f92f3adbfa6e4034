/*
 * Gson model of one account. Each field comes from an "@"-prefixed JSON key and is only readable
 * through getters.
 */
package com.galdetix.net.data;

import com.galdetix.net.log.Loggable;
import com.google.gson.annotations.SerializedName;

@Loggable(true)
public class Account
{
    @SerializedName("@controllerCommonName")
    private String controllerCommonName;

    @SerializedName("@href")
    private String href;

    @SerializedName("@name")
    private String name;

    public String getControllerCommonName()
    {
        return controllerCommonName;
    }

    public String getHref()
    {
        return href;
    }

    public String getName()
    {
        return name;
    }
}

/*
 * A Link carrying extra capability data: an expiration date string, a status string and its own
 * nested links.
 */
package com.galdetix.net.data;

import java.util.List;

public class Capability extends Link
{
    private String expirationDate;
    private List<Link> links;
    private String status;

    public String getExpirationDate()
    {
        return expirationDate;
    }

    public List<Link> getLinks()
    {
        return links;
    }

    public String getStatus()
    {
        return status;
    }
}

/*
 * Gson model of one page of an account listing: a single account plus the paging attributes count,
 * startIndex, totalCount and next. The int fields stay 0 when their keys are missing.
 */
package com.galdetix.net.data;

import com.google.gson.annotations.SerializedName;

public class Accounts
{
    /**
     * Mapped from the plain key "account", unlike the "@"-prefixed attribute fields below.
     */
    private Account account;

    @SerializedName("@count")
    private int count;

    @SerializedName("@next")
    private String next;

    @SerializedName("@startIndex")
    private int startIndex;

    @SerializedName("@totalCount")
    private int totalCount;

    public Account getAccount()
    {
        return account;
    }

    public int getCount()
    {
        return count;
    }

    public String getNext()
    {
        return next;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getTotalCount()
    {
        return totalCount;
    }
}

/*
 * Wraps one history item for the recycler. RvHistoryDataAdapter changes the item's isLoading flag
 * through getHistoryInfo.
 */
package com.galdetix.security.recycler;

import com.galdetix.director.device.HistoryAgent;

public class RvHistoryFocusObject
{
    HistoryAgent.HistoryItem mHistoryInfo;

    public RvHistoryFocusObject(HistoryAgent.HistoryItem item)
    {
        mHistoryInfo = item;
    }

    public HistoryAgent.HistoryItem getHistoryInfo()
    {
        return mHistoryInfo;
    }
}

/*
 * Process-wide static state for an intercom broadcast. startBroadcast records which remote ids
 * take part, where null means any id. endBroadcast stops the broadcast and opens a grace window.
 * isIntercomCallingBack says whether a given id counts as calling back, either during the
 * broadcast or within that window. The session id is stored apart and no other method touches it.
 */
package com.galdetix.intercom;

import java.util.List;

public class IntercomBroadcast
{
    static public void endBroadcast()
    {
        // The end time is placed THRESHOLD ms ahead, and the check below allows up to THRESHOLD
        // more. The window therefore lasts 10 s: ended at t=0 gives mEndTime=5000, and a query at
        // t=9000 gives 4000 <= 5000, so it still matches.
        mEndTime = System.currentTimeMillis() + THRESHOLD;
        mIsBroadcasting = false;
    }

    static public int getSessionId()
    {
        return mSessionId;
    }

    static public boolean isBroadcasting()
    {
        return mIsBroadcasting;
    }

    static public boolean isIntercomCallingBack(int id)
    {
        if (mIsBroadcasting)
        {
            return !mProvidedIds || mRemoteIds.contains(id);
        }

        if (mEndTime != -1)
        {
            long now = System.currentTimeMillis();

            if ((now - mEndTime) <= THRESHOLD)
            {
                return !mProvidedIds || mRemoteIds.contains(id);
            }
            // An expired window is cleared, so later queries return false without checking the
            // time.
            mEndTime = -1;
        }

        return false;
    }

    static public void setSessionId(int session)
    {
        mSessionId = session;
    }

    static public void startBroadcast(List<Integer> remoteIds)
    {
        // A null list means every id matches, both during the broadcast and in the grace window.
        mProvidedIds = remoteIds != null;
        mRemoteIds = remoteIds;
        mIsBroadcasting = true;
    }

    private static final int THRESHOLD = 5000;

    private static long mEndTime = -1;
    private static boolean mIsBroadcasting;
    private static List<Integer> mRemoteIds;
    private static boolean mProvidedIds;
    private static int mSessionId;
}

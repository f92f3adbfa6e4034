/*
 * A process-wide static registry of intercom sessions keyed by session id. The SparseArray keeps
 * its keys in ascending order, so "first" below means the lowest id. Adding or replacing a
 * session, or removing one that is present, posts a SessionListChangedEvent on the shared bus.
 * clearAllSessions posts nothing. getSessions returns the live array, not a copy.
 */
package com.galdetix.intercom;

import android.util.SparseArray;

import com.galdetix.bus.BusProvider;
import com.galdetix.bus.event.intercom.SessionListChangedEvent;

public class IntercomSessionProvider
{

    private static SparseArray<IntercomSession> mSessions = new SparseArray<IntercomSession>();

    public static void clearAllSessions()
    {
        mSessions.clear();
    }

    public static boolean containsSession(int id)
    {
        return mSessions.get(id) != null;
    }

    /**
     * Returns the lowest-id inactive session left after removal, or null. Example: with 3 active
     * and 5 and 9 inactive, ending 3 returns 5.
     */
    public static IntercomSession endSession(IntercomSession session)
    {
        endSession(session.getSessionId());

        SparseArray<IntercomSession> sessions = getInactiveSessions();

        if (sessions.size() == 0) return null;

        return sessions.get(sessions.keyAt(0));
    }

    public static IntercomSession getActiveSession()
    {
        // Returns the first active session in key order, or null if none is active.
        for (int i = 0; i < mSessions.size(); i++)
        {
            IntercomSession session = mSessions.get(mSessions.keyAt(i));

            if (session != null && session.isActive()) return session;
        }

        return null;
    }

    public static SparseArray<IntercomSession> getInactiveSessions()
    {
        // A new array is built on each call, so changing it leaves the registry untouched.
        SparseArray<IntercomSession> sessions = new SparseArray<IntercomSession>();

        for (int i = 0; i < mSessions.size(); i++)
        {
            IntercomSession session = mSessions.get(mSessions.keyAt(i));
            if (session != null && !session.isActive()) sessions.put(session.getSessionId(), session);
        }

        return sessions;
    }

    /**
     * Returns the lowest-id session whether active or not, or null when the registry is empty.
     */
    public static IntercomSession getSession()
    {
        SparseArray<IntercomSession> sessions = getSessions();

        if (sessions.size() == 0) return null;

        return sessions.get(sessions.keyAt(0));
    }

    public static IntercomSession getSessionByDeviceId(int deviceId)
    {
        for (int i = 0; i < mSessions.size(); i++)
        {
            IntercomSession session = mSessions.get(mSessions.keyAt(i));

            // Matches on the remote device id, not the local one, and returns the first match in
            // key order.
            if (session != null && session.getRemoteDeviceId() == deviceId) return session;
        }

        return null;
    }

    public static SparseArray<IntercomSession> getSessions()
    {
        return mSessions;
    }

    public static boolean hasSessions()
    {
        return getSessions().size() != 0;
    }

    public static void startSession(IntercomSession session)
    {
        // The event is posted on every call, including when an existing id is only replaced.
        mSessions.remove(session.getSessionId());
        mSessions.put(session.getSessionId(), session);
        BusProvider.getBus().post(new SessionListChangedEvent());
    }

    public static void updateSession(IntercomSession session)
    {
        // Same as startSession, including posting the event.
        startSession(session);
    }

    static public IntercomSession getSession(int id)
    {
        return (IntercomSession) mSessions.get(id);
    }

    static public void endSession(int id)
    {
        // The event is posted only when a session was actually removed.
        boolean sendChange = containsSession(id);

        mSessions.remove(id);
        if (sendChange) BusProvider.getBus().post(new SessionListChangedEvent());
    }
}

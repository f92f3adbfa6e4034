/*
 * Keeps two maps in step: calls_ from callId to sessionId, and sessions_ from sessionId to
 * Session. addEntry writes both, refusing any session whose remote AOR is already held. Lookups
 * that miss log a warning and return INVALID_CALLID, INVALID_SESSION (null) or INVALID_SESSIONID
 * (-1). The two delEntry overloads clear different amounts of state, so which one a caller picks
 * decides whether the maps still agree afterwards.
 */
package com.galdetix.intercom.service.useragent;

import com.galdetix.intercom.service.IntercomLog;

import java.util.HashMap;
import java.util.Map;

// The Session list Map 
//
// Map is capable of containing up to n Sessions with a unique CallId
//
// Each callId maps to a sessionId, and each sessionId maps to its Session.

public class SessionList
{
	private static final String TAG = "SessionList";
	public static final String INVALID_CALLID = "";
	public static final Session INVALID_SESSION = null;
	public static final Integer INVALID_SESSIONID = -1;
	
	private Map<String, Integer> calls_ = new HashMap<String, Integer>();
	private Map<Integer, Session> sessions_ = new HashMap<Integer, Session>();
	
	/**
	 * Scans every session with equals; a stored session whose remoteAOR() is null throws
	 * NullPointerException.
	 */
	private boolean inSessionWithAor(final String aor_)
	{
		boolean result = false;
		
		for (Map.Entry<Integer, Session> entry : sessions_.entrySet())
		{
			if (entry.getValue().remoteAOR().equals(aor_))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public SessionList()
	{
		calls_.clear();
		sessions_.clear();
	}
	
	/**
	 * Returns false and changes nothing when the remote AOR is already held, even when callId_
	 * matches the existing entry. A known callId_ replaces its old pair. The sessionId_ argument
	 * is used as the key and is not checked against session_.sessionId(). A null session_ throws.
	 */
	public boolean addEntry(final Integer sessionId_, final String callId_, final Session session_)
	{
		boolean result = true;
		
		// check to be sure we are not already in a call with this device using multiple lines
		if (inSessionWithAor(session_.remoteAOR()))
		{
			IntercomLog.w(TAG, new StringBuilder("addEntry: We are already in a session with the remoteAOR '").append(session_.remoteAOR()).append("'").toString());
			result = false;
		}
		else if (!calls_.containsKey(callId_))
		{
			calls_.put(callId_, sessionId_);
			sessions_.put(sessionId_, session_);
		}
		else
		{
			// the callId is still in the list, so remove the old entry and add the new one
			final Integer oldSessionId = calls_.get(callId_);
			IntercomLog.w(TAG, "addEntry: callId(" + callId_ + ") was found with sessionId(" + oldSessionId + ") - FORCING REMOVAL");
			calls_.remove(callId_);
			if (sessions_.containsKey(oldSessionId))
			{
				IntercomLog.w(TAG, "addEntry: The sessionId(" + oldSessionId + ") was also found - FORCING REMOVAL");
				sessions_.remove(oldSessionId);
			}
			
			calls_.put(callId_, sessionId_);
			sessions_.put(sessionId_, session_);
		}
		
		return result;
	}
	
	public boolean containsKey(final Integer sessionId_)
	{
		boolean result = false;
		
		if (sessions_.containsKey(sessionId_))
		{
			result = true;
		}
		else
		{
			IntercomLog.w(TAG, "containsKey: sessionId(" + sessionId_ + ") not found");
		}
		
		return result;
	}
	
	public boolean delEntry(final Integer sessionId_)
	{
		boolean result = false;
		
		// The id must be in both maps. After delEntry(String), calls_ no longer holds it, so this
		// returns false and the Session stays in sessions_.
		if (sessions_.containsKey(sessionId_) && calls_.containsValue(sessionId_))
		{
			final Session session = sessions_.get(sessionId_);
			
			// The key comes from the Session's own callId(), so it must match the key addEntry
			// used or that calls_ entry stays behind.
			final String callId = getCallId(sessionId_);
			if (callId != INVALID_CALLID)
				calls_.remove(callId);
			sessions_.remove(sessionId_);
			result = true;	
		}
		else
		{
			IntercomLog.w(TAG, "delEntry: sessionId(" + sessionId_ + ") does not exist");
			IntercomLog.w(TAG, "delEntry: sessionIds(" + sessions_.size() + ") and callIds(" + calls_.size() + ") remaining in map");
		}
		
		return result;
	}
	
	public String getCallId(final Integer sessionId_)
	{
		String callId = INVALID_CALLID;
		
		if (sessions_.containsKey(sessionId_))
		{
			callId = sessions_.get(sessionId_).callId();
		}
		else
		{
			IntercomLog.w(TAG, "getCallId: sessionId(" + sessionId_ + ") not found");
		}
		
		return callId;
	}
	
	public Session getSession(final Integer sessionId_)
	{
		Session session = INVALID_SESSION;
		
		if (sessions_.containsKey(sessionId_))
		{
			session = sessions_.get(sessionId_);
		}
		else
		{
			IntercomLog.w(TAG, "getSession: sessionId(" + sessionId_ + ") not found");
		}
		
		return session;
	}
	
	/**
	 * Returns the Session's own sessionId(), not the calls_ value; the two agree only when
	 * addEntry got the id the session holds.
	 */
	public Integer getSessionId(final String callId_)
	{
		if (calls_.containsKey(callId_))
		{
			final int sid = calls_.get(callId_);
			
			if (sessions_.containsKey(sid))
			{
				return sessions_.get(sid).sessionId();
			}
		}
		
		IntercomLog.w(TAG, "getSessionId: callId(" + callId_ + ") not found");
		
		return INVALID_SESSIONID;
	}
	
	/**
	 * Counts calls_, so a Session left in sessions_ after delEntry(String) is not counted.
	 */
	public int size()
	{
		return calls_.size();
	}
	
	public boolean containsKey(final String callId_)
	{
		boolean result = false;
		
		if (calls_.containsKey(callId_))
		{
			result = true;
		}
		else
		{
			IntercomLog.w(TAG, "containsKey: callId(" + callId_ + ") not found");
		}
		
		return result;
	}
	
	public Session getSession(final String callId_)
	{
		if (calls_.containsKey(callId_))
		{
			final int sid = calls_.get(callId_);
			
			if (sessions_.containsKey(sid))
			{
				return sessions_.get(sid);
			}
		}
		
		IntercomLog.w(TAG, "getSession: callId(" + callId_ + ") not found");
		
		return INVALID_SESSION;
	}
	
	/**
	 * Index into HashMap value order, which is not insertion order and can shift after any add or
	 * remove. With two entries, index 0 may name either session. The values are copied to an array
	 * twice per call.
	 */
	public Integer getSessionId(final int index_)
	{
		Integer sessionId = INVALID_SESSIONID;
		
		if ((index_ >= 0) && (index_ < calls_.values().toArray().length))
		{
			sessionId = (Integer)calls_.values().toArray()[index_];
		}
		else
		{
			IntercomLog.w(TAG, "getEntry: index(" + index_ + ") does not exist");
		}
		
		return sessionId;
	}
	
	/**
	 * Removes only the callId mapping; the Session stays reachable through getSession(Integer).
	 */
	public boolean delEntry(final String callId_)
	{
		boolean result = false;
		
		if (calls_.containsKey(callId_))
		{
			calls_.remove(callId_);
			result = true;
		}
		else
		{
			IntercomLog.w(TAG, "delEntry: callId(" + callId_ + ") does not exist");
		}
		
		return result;
	}
}

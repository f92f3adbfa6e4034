/*
 * Holds the state of one call: its ids, call type and media modes, several flags, and the local
 * and remote SIP addresses. It also has static helpers that split text of the form name@host and
 * name`room, and that turn "sip:" URIs back into AORs. The constructors that take AORs derive each
 * URI by prefixing "sip:" and each IP by taking the text after '@'. The setters later store values
 * as given and never recompute these derived fields or the call-type flags. SessionList keys its
 * two maps by the sessionId and callId held here.
 */
package com.galdetix.intercom.service.useragent;

import com.galdetix.intercom.service.IntercomLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Session
{
	private static final String TAG = "Session";

	/**
	 * Key under which SessionList stores this session; constructors given no id start it at
	 * SessionList.INVALID_SESSIONID, which is -1.
	 */
	private int sessionId_;
	/**
	 * SessionList.delEntry(Integer) removes the calls_ entry under this value, so it must equal
	 * the callId the session was added under.
	 */
	private String callId_;
	/**
	 * In the non-deprecated AOR constructors, values 1, 2, 3 and 5 turn on broadcast_, monitor_,
	 * forking_ and external_ respectively, and any other value leaves all four false.
	 * callType(int) changes only this field, not those flags.
	 */
	private int callType_;
	private int audioMode_;
	private int videoMode_;
	private boolean localRing_;
	/**
	 * Starts at -1 in every constructor and changes only through hangupType(int).
	 */
	private int hangupType_;
	private boolean muted_;
	private boolean paused_;
	@Deprecated
	private boolean broadcast_;
	private boolean monitor_;
	private boolean forking_;
	private boolean external_;
	private boolean doorstation_;
	/**
	 * The single-id constructor fills this and the other seven address fields with fixed
	 * placeholder texts instead of real addresses.
	 */
	private String localIP_;
	private String localName_;
	private String localAOR_;
	private String localURI_;
	private String remoteIP_;
	private String remoteName_;
	/**
	 * SessionList compares this value with equals to refuse a second session with the same peer.
	 */
	private String remoteAOR_;
	private String remoteURI_;
	@Deprecated
	private ArrayList<String> remoteAORs_;
	@Deprecated
	private ArrayList<String> broadcastCIDs_;
	
	/**
	 * Returns the part after the '@'. With no '@', indexOf gives -1 and the whole AOR is
	 * returned. A null AOR is not caught and throws NullPointerException.
	 */
	public static String parseAOR2IP(final String aor_)
	{
		String ip = aor_;
		
		try
		{
			ip = aor_.substring(aor_.indexOf('@')+1);
		}
		catch (StringIndexOutOfBoundsException e)
		{
			IntercomLog.e(TAG, new StringBuilder("parseAOR2IP: Exception AOR has no '@' character - ").append(e.toString()).toString());
		}
		
		return ip;
	}
	
	/**
	 * Returns the part before the '@'. When '@' is missing, the end index is negative and
	 * substring throws. The AOR is then returned unchanged after logging.
	 */
	public static String parseAOR2Name(final String aor_)
	{
		String name = aor_;
		
		try
		{
			name = aor_.substring(0, aor_.indexOf('@'));
		}
		catch (StringIndexOutOfBoundsException e)
		{
			IntercomLog.e(TAG, new StringBuilder("parseAOR2Name: Exception AOR has no '@' character - ").append(e.toString()).toString());
		}
		
		return name;
	}
	
	/**
	 * Returns the part before the '`'. With no '`', the end index is negative and substring throws.
	 * The RDN is then returned unchanged after logging.
	 */
	public static String parseRDN2Name(final String rdn_)
	{
		String name = rdn_;
		
		try
		{
			// Only the first '`' counts, so "Lobby`Room`2" gives "Lobby".
			name = rdn_.substring(0, rdn_.indexOf('`'));
		}
		catch (StringIndexOutOfBoundsException e)
		{
			IntercomLog.e(TAG, new StringBuilder("parseRDN2Name: Exception AOR has no '`' character - ").append(e.toString()).toString());
		}
		
		return name;
	}
	
	/**
	 * Returns the part after the '`'. With no '`', indexOf gives -1 and the whole RDN is returned.
	 */
	public static String parseRDN2Room(final String rdn_)
	{
		String room = rdn_;
		
		try
		{
			// Text after the first '`', so "Lobby`Room`2" gives "Room`2".
			room = rdn_.substring(rdn_.indexOf('`')+1);
		}
		catch (StringIndexOutOfBoundsException e)
		{
			IntercomLog.e(TAG, new StringBuilder("parseRDN2Room: Exception RDN has no '`' character - ").append(e.toString()).toString());
		}
		
		return room;
	}
	
	private static String parseRemovePort(final String s_)
	{
		String retval = s_;
		final Pattern pattern = Pattern.compile("(.+):.+");
		final Matcher matcher = pattern.matcher(s_);
		
		if (matcher.find())
		{
			retval = matcher.group(matcher.groupCount());
		}
		
		return retval;
	}
	
	public static String parseURI2AOR(final String uri_)
	{
		String aor = uri_;
		final Pattern pattern = Pattern.compile("sip:(.+)");
		final Matcher matcher = pattern.matcher(uri_);
		
		if (matcher.find())
		{
			aor = matcher.group(matcher.groupCount());
			
			// go ahead and remove the port if it exists
			aor = parseRemovePort(aor);
		}
		
		return aor;
	}
	
	/**
	 * Session known only by its ids: every flag is false, every mode and the call type are 0, and
	 * hangupType_ is -1.
	 */
	public Session(final int sessionId_, final String callId_)
	{
		this.sessionId_ = sessionId_;
		this.callId_ = callId_;
		callType_ = 0;
		audioMode_ = 0;
		videoMode_ = 0;
		localRing_ = false;
		hangupType_ = -1;
		muted_ = false;
		paused_ = false;
		broadcast_ = false;
		monitor_ = false;
		forking_ = false;
		external_ = false;
		doorstation_ = false;
		localIP_ = "localIP";
		localName_ = "localName";
		localAOR_ = "localAOR";
		localURI_ = "localURI";
		remoteIP_ = "remoteIP";
		remoteName_ = "remoteName";
		remoteAOR_ = "remoteAOR";
		remoteURI_ = "remoteURI";
		remoteAORs_ = new ArrayList<String>();
		broadcastCIDs_ = new ArrayList<String>();
	}
	
	public Session(final String localName_, final String localAOR_, final String remoteName_, final String remoteAOR_,
			final int callType_, final int audioMode_, final int videoMode_, final boolean localRing_)
	{
		this.sessionId_ = SessionList.INVALID_SESSIONID;
		this.callId_ =  "";
		this.callType_ = callType_;
		this.audioMode_ = audioMode_;
		this.videoMode_ = videoMode_;
		this.localRing_ = localRing_;
		this.hangupType_ = -1;
		this.muted_ = false;
		this.paused_ = false;
		// At most one of these four is true; for example, callType_ 3 sets only forking_.
		this.broadcast_ = (callType_ == 1);
		this.monitor_ = (callType_ == 2);
		this.forking_ = (callType_ == 3);
		this.external_ = (callType_ == 5);
		this.doorstation_ = false;
		
		this.localAOR_ = localAOR_;
		this.localName_ = localName_;
		this.localURI_ = "sip:" + localAOR_;
		this.localIP_ = parseAOR2IP(localAOR_);
		
		this.remoteAOR_ = remoteAOR_;
		this.remoteName_ = remoteName_;
		this.remoteURI_ = "sip:" + remoteAOR_;
		this.remoteIP_ = parseAOR2IP(remoteAOR_);
		
		this.remoteAORs_ = new ArrayList<String>();
		this.broadcastCIDs_ = new ArrayList<String>();
	}
	
	/**
	 * broadcast_ is true whatever callType_ is, and the single remote AOR, URI and IP keep
	 * placeholder texts. Because every such session has the same remoteAOR_ placeholder,
	 * SessionList.addEntry refuses a second one while one is listed. remoteAORs_ is the caller's
	 * list, so later changes to it show here.
	 */
	@Deprecated
	public Session(final String localName_, final String localAOR_, final String remoteName_, final ArrayList<String> remoteAORs_,
			final int callType_, final int audioMode_, final int videoMode_, final boolean localRing_)
	{
		this.sessionId_ = SessionList.INVALID_SESSIONID;
		this.callId_ =  "";
		this.callType_ = callType_;
		this.audioMode_ = audioMode_;
		this.videoMode_ = videoMode_;
		this.localRing_ = localRing_;
		this.hangupType_ = -1;
		this.muted_ = false;
		this.paused_ = false;
		this.broadcast_ = true;
		this.monitor_ = false;
		this.forking_ = false;
		this.external_ = false;
		this.doorstation_ = false;
		
		this.localAOR_ = localAOR_;
		this.localName_ = localName_;
		this.localURI_ = "sip:" + localAOR_;
		this.localIP_ = parseAOR2IP(localAOR_);
		
		this.remoteAOR_ = "remoteAOR";
		this.remoteName_ = remoteName_;
		this.remoteURI_ = "remoteURI";
		this.remoteIP_ = "remoteIP";
		
		this.remoteAORs_ = remoteAORs_;
		this.broadcastCIDs_ = new ArrayList<String>();
	}
	
	/**
	 * Same derivations as the constructor without ids, but stores the given sessionId_ and
	 * callId_.
	 */
	public Session(final int sessionId_, final String callId_, final String localName_, final String localAOR_, final String remoteName_, final String remoteAOR_,
			final int callType_, final int audioMode_, final int videoMode_, final boolean localRing_)
	{
		this.sessionId_ = sessionId_;
		this.callId_ = callId_;
		this.callType_ = callType_;
		this.audioMode_ = audioMode_;
		this.videoMode_ = videoMode_;
		this.localRing_ = localRing_;
		this.hangupType_ = -1;
		this.muted_ = false;
		this.paused_ = false;
		this.broadcast_ = (callType_ == 1);
		this.monitor_ = (callType_ == 2);
		this.forking_ = (callType_ == 3);
		this.external_ = (callType_ == 5);
		this.doorstation_ = false;
		
		this.localAOR_ = localAOR_;
		this.localName_ = localName_;
		this.localURI_ = "sip:" + localAOR_;
		this.localIP_ = parseAOR2IP(localAOR_);
		
		this.remoteAOR_ = remoteAOR_;
		this.remoteName_ = remoteName_;
		this.remoteURI_ = "sip:" + remoteAOR_;
		this.remoteIP_ = parseAOR2IP(remoteAOR_);
		
		this.remoteAORs_ = new ArrayList<String>();
		this.broadcastCIDs_ = new ArrayList<String>();
	}
	
	public int audioMode() { return audioMode_; }
	/**
	 * Returns the field's list itself, so changes by the caller alter this session's state.
	 */
	@Deprecated
	public ArrayList<String> broadcastCIDs() { return broadcastCIDs_; }
	@Deprecated
	public boolean broadcastCall() { return broadcast_; }
	public String callId() { return callId_; }
	public boolean callMuted() { return muted_; }
	public boolean callPaused() { return paused_; }
	public int callType() { return callType_; }
	public boolean externalCall() { return external_; }
	public boolean forkingCall() { return forking_; }
	public int hangupType() { return hangupType_; }
	public boolean isDoorstation() { return doorstation_; }
	public String localAOR() { return localAOR_; }
	public String localIP() { return localIP_; }
	public String localName() { return localName_; }
	public boolean localRing() { return localRing_; }
	public String localURI() { return localURI_; }
	public boolean monitorCall() { return monitor_; }
	public String remoteAOR() { return remoteAOR_; }
	@Deprecated
	public ArrayList<String> remoteAORs() { return remoteAORs_; }
	public String remoteIP() { return remoteIP_; }
	public String remoteName() { return remoteName_; }
	public String remoteURI() { return remoteURI_; }
	public int sessionId() { return sessionId_; }
	public int videoMode() { return videoMode_; }
	
	/**
	 * Setters store the value only: setting an AOR leaves its URI and IP as they were.
	 */
	public void audioMode(final int audioMode_) { this.audioMode_ = audioMode_; }
	@Deprecated
	public void broadcastCIDs(final ArrayList<String> broadcastCIDs_) { this.broadcastCIDs_ = broadcastCIDs_; }
	@Deprecated
	public void broadcastCall(final boolean broadcast_) { this.broadcast_ = broadcast_; }
	public void callId(final String callId_) { this.callId_ = callId_; }
	public void callMuted(final boolean muted_) { this.muted_ = muted_; }
	public void callPaused(final boolean paused_) { this.paused_ = paused_; }
	public void callType(final int callType_) { this.callType_ = callType_; }
	public void externalCall(final boolean external_) { this.external_ = external_; }
	public void forkingCall(final boolean forking_) { this.forking_ = forking_; }
	public void hangupType(final int hangupType_) { this.hangupType_ = hangupType_; }
	public void isDoorstation(final boolean doorstation_) { this.doorstation_ = doorstation_; }
	public void localAOR(final String localAOR_) { this.localAOR_ = localAOR_; }
	public void localIP(final String localIP_) { this.localIP_ = localIP_; }
	public void localName(final String localName_) { this.localName_ = localName_; }
	public void localRing(final boolean localRing_) { this.localRing_ = localRing_; }
	public void localURI(final String localURI_) { this.localURI_ = localURI_; }
	public void monitorCall(final boolean monitorCall_) { this.monitor_ = monitorCall_; }
	public void remoteAOR(final String remoteAOR_) { this.remoteAOR_ = remoteAOR_; }
	@Deprecated
	public void remoteAORs(final ArrayList<String> remoteAORs_) { this.remoteAORs_ = remoteAORs_; }
	public void remoteIP(final String remoteIP_) { this.remoteIP_ = remoteIP_; }
	public void remoteName(final String remoteName_) { this.remoteName_ = remoteName_; }
	public void remoteURI(final String remoteURI_) { this.remoteURI_ = remoteURI_; }
	public void sessionId(final int sessionId_) { this.sessionId_ = sessionId_; }
	public void videoMode(final int videoMode_) { this.videoMode_ = videoMode_; }
}

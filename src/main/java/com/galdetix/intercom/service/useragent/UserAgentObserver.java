/*
 * Declares queries for audio, video and camera state, plus notifications of registration state,
 * incoming calls and call state, each call identified by an int session id.
 */
package com.galdetix.intercom.service.useragent;

public interface UserAgentObserver {
	public boolean is_audio_muted();
	public boolean is_video_hidden();
	public boolean is_camera_disabled();
	public boolean is_camera_usable();
	public void set_camera_disabled(int sessionId);
	
	public void notify_registration_state(LinphoneUserAgent.CallState state, String message, boolean regInd);
	public void notify_incoming_call(int sessionId);
	public void notify_call_state(LinphoneUserAgent.CallState state, int sessionId, String message);
}

/*
 * Declares paired getters and setters for intercom settings, plus call-control operations keyed by
 * session, line and call identifiers. Most settings travel as ints, and callers implementing them
 * treat 1 as on.
 */
package com.galdetix.intercom.service.signaling;

import com.galdetix.intercom.service.useragent.Session;

/**
 * Provides a signaling interface for call control and intercom settings
 */
public interface Signaling {


  public void accept_call(int session_id, int line_id, int call_id);

  public void device_name(String device_name);

  public int echo_calibration();

  public void echo_calibration(int echo_calibration);

  public void hangup_call(int session_id, int call_id);

  public int hide_video();

  public void hide_video(int hide_video);

  public int high_definition();

  public void high_definition(int high_definition);

  public int kill_camera();

  public void kill_camera(int kill);

  /**
   * Returns a session identifier for the new call; an implementation may return a sentinel when
   * the call cannot be placed.
   */
  public int make_call(Session session);

  public int microphone_level();

  public void microphone_level(int level);

  public String multicast_ip();

  public void multicast_ip(String ip_address);

  public int mute_audio();

  public void mute_audio(int mute);

  public boolean registered();

  public void registered(boolean registered);

  public void pause_call(int session_id, boolean pause);

  public void reject_call(int session_id, int call_id);

  public int ringer_level();

  public void ringer_level(int level);

  public String sip_server_address();

  public void sip_server_address(String address);

  public int sip_udp();

  /**
   * Takes both transport flags in one call so the implementation receives them together.
   */
  public void sip_udp(int udp, int tls);

  public int speaker_level();

  public void speaker_level(int level);

  public int use_camera();

  public void use_camera(int use_camera);


  public String device_name();

  public String user_name();

  public void user_name(String user_name);
}

/*
 * Bridges intercom settings and call control to the observer held by a single shared MIB server.
 * get_instance builds the one instance, and the constructor links the MIB server back to it. Most
 * setters store a value and, when an observer is attached, forward it as an execute_* call. Calls
 * with an int flag pass true only for 1. The user name and SIP server address together drive
 * registration. run_server starts the MIB server on its own thread, and stop_server shuts it down
 * and clears the singleton so the next get_instance builds a fresh one.
 */
package com.galdetix.intercom.service.signaling;

import com.galdetix.intercom.service.IntercomLog;
import com.galdetix.intercom.service.useragent.IntercomObserver;
import com.galdetix.intercom.service.useragent.Session;
import com.galdetix.intercom.service.useragent.UserAgentObserver;

import java.io.IOException;

public class IntercomSignaling implements Signaling {

  /**
   * Returned by make_call when there is no MIB server or no observer to place the call.
   */
  public static final int INVALID_SESSION_ID = -1;
  private static final String TAG = "IntercomSignaling";
  /**
   * Cleared by stop_server, so a later get_instance creates a new object and a new MIB server
   * link.
   */
  private static IntercomSignaling instance_;
  /**
   * These settings are static, so they outlive stop_server. Setters that skip unchanged values
   * will not re-forward a setting equal to the kept one to a new observer.
   */
  private static int kill_camera_ = 0;
  private static int microphone_level_ = 0;
  private static int mute_audio_ = 0;
  private static int speaker_level_ = 0;
  private static int use_camera_ = 1;
  private static int hide_video_ = 0;
  private static int high_definition_ = 0;
  private static String multicast_ip_ = "224.0.0.1";
  private static int ringer_level_ = 0;
  private static int sip_udp_ = 0;
  private static int echo_calibration_ = 0;
  private IntercomMibServer mib_server_ = null;
  private Thread mib_server_thread_ = null;
  private Thread.UncaughtExceptionHandler handler;
  /**
   * Only written through registered(boolean); registration below does not consult it.
   */
  boolean registered_ = false;
  /**
   * "unknown" and "loopback" mark unset values; register_client is reached only once both the user
   * name and the server address differ from them.
   */
  private String user_name_ = "unknown";
  private String device_name_ = "unknown";
  private String server_address_ = "loopback";

  /**
   * The back-reference lets the MIB server call into this object, for example through the
   * Signaling setters.
   */
  private IntercomSignaling() throws IOException {
    mib_server_ = IntercomMibServer.get_instance();
    mib_server_.set_signaling(this);
  }

  /**
   * Repeated calls return the same object and log a warning instead of building another.
   */
  public static IntercomSignaling get_instance() throws IOException {
    if (instance_ == null) {
      instance_ = new IntercomSignaling();
    } else {
      IntercomLog.w(TAG, "get_instance: Instance not null, instance not created");
    }
    return instance_;
  }

  private boolean is_valid_sip_server_address() {
    return !server_address_.equals("loopback");
  }

  private boolean is_valid_user_name() {
    return !user_name_.equals("unknown");
  }

  private boolean register_client() {
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null) {
        String aor = user_name_;
        aor += "@";
        aor += server_address_;
        IntercomLog.d(TAG, new StringBuilder("register_client: AOR '").append(aor).append("'").toString());
        intercom_observer.execute_to_register(user_name_, server_address_, device_name_);
        return true;
      }
    }
    return false;
  }

  @Override
  public void accept_call(int session_id, int line_id, int call_id) {
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_call_accepted(session_id, line_id, call_id);
    }
  }

  @Override
  public void device_name(String ui_device_name) {
    // Strip double quotes from the UI value
    String device_name = ui_device_name.replace("\"", "");
    // Comparing the quote-stripped value means that "\"Lobby\"" followed by "Lobby" counts as no
    // change and forwards nothing.
    if (!device_name_.equals(device_name)) {
      device_name_ = device_name;
      // "unknown" is stored but never forwarded to the observer.
      if (!device_name_.equals("unknown")) {
        if (mib_server_ != null) {
          IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
          if (intercom_observer != null)
            intercom_observer.execute_device_name(device_name);
        }
      }
    }
  }

  @Override
  public void echo_calibration(int echo_calibration) {
    // A repeated value is ignored. Only 1 maps to true, so echo_calibration(2) stores 2 but
    // forwards false.
    if (echo_calibration_ != echo_calibration) {
      echo_calibration_ = echo_calibration;
      if (mib_server_ != null) {
        IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
        if (intercom_observer != null)
          intercom_observer.execute_echo_calibration((echo_calibration_ == 1));
      }
    }
  }

  public UserAgentObserver get_intercom_observer() {
    return mib_server_;
  }

  @Override
  public void hangup_call(int session_id, int call_id) {
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_call_hangup(session_id, call_id);
    }
  }

  @Override
  public void hide_video(int hide_video) {
    if (hide_video_ != hide_video) {
      hide_video_ = hide_video;
      if (mib_server_ != null) {
        IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
        if (intercom_observer != null)
          intercom_observer.execute_hide_video((hide_video_ == 1));
      }
    }
  }

  @Override
  public void high_definition(int high_definition) {
    if (high_definition_ != high_definition) {
      high_definition_ = high_definition;
      if (mib_server_ != null) {
        IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
        if (intercom_observer != null)
          intercom_observer.execute_high_definition((high_definition_ == 1));
      }
    }
  }

  @Override
  public void kill_camera(int kill_camera) {
    // Only stored and read back through kill_camera(); no observer call is made.
    if (kill_camera_ != kill_camera) {
      kill_camera_ = kill_camera;
    }
  }

  @Override
  public int make_call(Session session) {
    // Returns the observer's result for the session, or INVALID_SESSION_ID when no observer can
    // take the call.
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        return intercom_observer.execute_make_call(session);
    }
    return INVALID_SESSION_ID;
  }

  @Override
  public void microphone_level(int microphone_level) {
    // Unlike the change-checked setters, this forwards on every call, even if the level is
    // unchanged.
    microphone_level_ = microphone_level;
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_microphone_level(microphone_level_);
    }
  }

  @Override
  public void multicast_ip(String multicast_ip) {
    if (multicast_ip_ != multicast_ip) {
      multicast_ip_ = multicast_ip;
      if (mib_server_ != null) {
        IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
        if (intercom_observer != null)
          intercom_observer.execute_multicast_ip(multicast_ip_);
      }
    }
  }

  @Override
  public void mute_audio(int mute_audio) {
    // Forwarded on every call; only 1 mutes, and any other value unmutes.
    mute_audio_ = mute_audio;
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_mute_audio((mute_audio_ == 1));
    }
  }

  @Override
  public void pause_call(int session_id, boolean pause) {
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_call_pause(session_id, pause);
    }
  }

  @Override
  public void registered(boolean registered) {
    registered_ = registered;
  }

  @Override
  public void reject_call(int session_id, int call_id) {
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_call_reject(session_id, call_id);
    }
  }

  @Override
  public void ringer_level(int ringer_level) {
    // Forwarded only when the level changes.
    if (ringer_level_ != ringer_level) {
      ringer_level_ = ringer_level;
      if (mib_server_ != null) {
        IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
        if (intercom_observer != null)
          intercom_observer.execute_ringer_level(ringer_level_);
      }
    }
  }

  public void run_server() {
    if (mib_server_ != null) {
      // The thread runs the MIB server's run method. Setting the JVM default handler explicitly
      // makes uncaught errors go there even if a thread-group handler exists.
      mib_server_thread_ = new Thread(mib_server_);
      handler = Thread.getDefaultUncaughtExceptionHandler();
      mib_server_thread_.setUncaughtExceptionHandler(handler);
      mib_server_thread_.start();
      IntercomLog.d(TAG, "run_server: Thread started; Thread ID = " + mib_server_thread_.getId());
    } else {
      IntercomLog.w(TAG, "run_server: MIB Server class handle is null");
    }
  }

  public void set_intercom_observer(IntercomObserver intercom_observer) {
    // Uses mib_server_ without a null check, so this only works before stop_server clears it.
    mib_server_.set_intercom_observer(intercom_observer);
  }

  @Override
  public void sip_server_address(String server_address) {
    // Stored before validation and re-registered on every call with a valid pair, even when the
    // address is unchanged.
    server_address_ = server_address;
    if (is_valid_user_name() && is_valid_sip_server_address()) {
      if (register_client()) {
        IntercomLog.d(TAG, "sip_server_address: Register Client Returned 'true'");
      } else {
        IntercomLog.d(TAG, "sip_server_address: 'Register Client Returned 'false'");
      }
    }
  }

  @Override
  public void sip_udp(int sip_udp, int sip_tls) {
    // Only the UDP value is compared, so the TLS flag reaches the observer only together with a
    // UDP change.
    if (sip_udp_ != sip_udp) {
      sip_udp_ = sip_udp;
      if (mib_server_ != null) {
        IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
        if (intercom_observer != null)
          intercom_observer.execute_sip_udp((sip_udp_ == 1), (sip_tls == 1));
      }
    }
  }

  @Override
  public void speaker_level(int speaker_level) {
    // Forwarded on every call, regardless of change.
    speaker_level_ = speaker_level;
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_speaker_level(speaker_level_);
    }
  }

  public void stop_server() {
    if (mib_server_ != null) {
      try {
        // stop runs before shutdown. Any exception from either is logged, and the join in finally
        // still runs.
        mib_server_.stop();
        mib_server_.shutdown();
      } catch (IOException e) {
        IntercomLog.e(TAG, "stop_server: IO Exception stopping mib server '" + e.toString() + "'");
      } catch (Exception e) {
        IntercomLog.e(TAG, "stop_server: Exception stopping mib server '" + e.toString() + "'");
      } finally {
        try {
          IntercomLog.d(TAG, "stop_server: Thread joining; Thread ID = " + mib_server_thread_.getId());
          // Waits at most 25 ms; the thread may still be running when the reference is dropped.
          mib_server_thread_.join(25);
          mib_server_thread_ = null;
        } catch (InterruptedException e) {
          IntercomLog.e(TAG, new StringBuilder("stop_server: Interrupted Exception stopping mib server '").append(e.toString()).append("'").toString());
        } catch (Exception e) {
          IntercomLog.e(TAG, new StringBuilder("stop_server: Exception stopping mib server '").append(e.toString()).append("'").toString());
        }
      }
      // After this, every observer-forwarding method becomes a no-op or returns INVALID_SESSION_ID
      // until a new instance exists.
      instance_ = null;
      mib_server_ = null;
    } else {
      IntercomLog.w(TAG, "stop_server: MIB Server class handle is null");
    }
  }

  @Override
  public void use_camera(int use_camera) {
    // Forwarded on every call; only 1 enables the camera.
    use_camera_ = use_camera;
    if (mib_server_ != null) {
      IntercomObserver intercom_observer = mib_server_.get_intercom_observer();
      if (intercom_observer != null)
        intercom_observer.execute_use_camera((use_camera_ == 1));
    }
  }

  @Override
  public void user_name(String user_name) {
    // Strip double quotes from the UI value
    String ui_user_name = user_name.replace("\"", "");
    // Only a changed, quote-stripped name triggers re-registration, and only when the server
    // address is already set.
    if (!user_name_.equals(ui_user_name)) {
      user_name_ = ui_user_name;
      if (is_valid_user_name() && is_valid_sip_server_address()) {
        if (register_client()) {
          IntercomLog.d(TAG, "user_name: Register Client Returned 'true'");
        } else {
          IntercomLog.d(TAG, "user_name: Register Client Returned 'false'");
        }
      }
    }
  }

  @Override
  public boolean registered() {
    return registered_;
  }

  @Override
  public int kill_camera() {
    return kill_camera_;
  }

  @Override
  public int microphone_level() {
    return microphone_level_;
  }

  @Override
  public int mute_audio() {
    return mute_audio_;
  }

  @Override
  public int speaker_level() {
    return speaker_level_;
  }

  @Override
  public int use_camera() {
    return use_camera_;
  }

  @Override
  public int echo_calibration() {
    return echo_calibration_;
  }

  @Override
  public int hide_video() {
    return hide_video_;
  }

  @Override
  public int high_definition() {
    return high_definition_;
  }

  @Override
  public String multicast_ip() {
    return multicast_ip_;
  }

  @Override
  public int ringer_level() {
    return ringer_level_;
  }

  @Override
  public String sip_server_address() {
    return server_address_;
  }

  @Override
  public int sip_udp() {
    return sip_udp_;
  }

  @Override
  public String device_name() {
    return device_name_;
  }

  @Override
  public String user_name() {
    return user_name_;
  }
}

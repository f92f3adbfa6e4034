package com.galdetix.intercom.service.useragent;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;

import com.galdetix.corelib.os.HostUtils;
import com.galdetix.corelib.os.SystemProperties;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.director.device.IntercomGroup;
import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.IntercomSessionProvider;
import com.galdetix.intercom.R;
import com.galdetix.intercom.service.IntercomLog;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VideoSize;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

import roboguice.RoboGuice;

/**
 * Single SIP user agent: created once through create(), it runs IntercomObserver commands and
 * receives LinphoneCoreListener callbacks. calls_ maps session ids to core calls, keyed by
 * LinphoneCall.toString().
 */
public final class LinphoneUserAgent implements LinphoneCoreListener, IntercomObserver
{
  @Inject
  protected Director director_;

  // Constants
  public static final int CURRENT_CALL = -1;
  /**
   * is_group treats a user part equal to this name as a group without asking the director.
   */
  public static final String CUSTOM_CALL_GROUP = "C0nTr0L4_HIdDeN_gROup";
  public static final int DEFAULT_AUDIO_PORT = -1;
  /**
   * Audio port set on the core for outgoing forking calls.
   */
  public static final int IE_AUDIO_PORT = 50003;
  /**
   * Values are "true" or "false", compared ignoring case; a missing header is treated as true.
   */
  public static final String HEADER_C4_ACCEPT_WITH_VIDEO = "X-C4-Accept-With-Video";
  public static final String HEADER_C4_START_WITH_VIDEO = "X-C4-Start-With-Video";
  public static final int INVALID_DEVICEID = -1;
  public static final int INVALID_SESSIONID = -1;
  /**
   * Exclusive bounds checked in update_video_params; the frame rate limits below work the same
   * way.
   */
  public static final int MAX_BANDWIDTH = 2056;
  public static final float MAX_FRAMERATE = 29.99f;
  public static final int MIN_BANDWIDTH = 160;
  public static final float MIN_FRAMERATE = 10.0f;
  public static final String SESSION_NAME = "LPA_Communicator_Call";
  public static final String UNKNOWN_SESSION_NAME = "UNKNOWN_Session_Call";
  public static final String USERAGENT_VERSION = "C4UA-ANDROID-3.0.0"; // C4 + UA + Platform Type + Version

  private static final String TAG = "LinphoneUserAgent";
  @Deprecated
  private static final String BROADCASTING = "Broadcasting";
  private static final String EXTERNAL = "External";
  private static final String FORKING = "Forking";
  private static final String MONITORING = "Monitoring";
  private static final String REGULAR = "Regular";
  /**
   * Seconds, passed to setExpires by execute_to_register.
   */
  private static final int REGISTRATION_EXPIRES = 300; //Expiration time for SIP registration
  /**
   * Plain-text bodies of the info messages sent by enable_camera and hide_video.
   */
  private static final String VIDEO_DISABLED = "video_disabled";
  private static final String VIDEO_ENABLED = "video_enabled";

  private static final String camera_disabled_prop_name_ = "sys.secpolicy.camera.disabled";
  private static final boolean default_avpf_enabled_ = false;
  private static final int default_incall_timeout_ = 0;
  private static final String default_multicast_addr_ = "224.0.0.1";
  private static final int default_multicast_ttl_ = 1;
  private static final int default_ringer_timeout_ = 7200;
  private static final int default_tcp_port_ = 5060;
  private static final int default_tls_port_ = -1;
  private static final int default_udp_port_ = 5060;
  private static final String enable_avpf_prop_name_ = "persist.c4.prf.enable.avpf";
  private static final String password_ = "SIP_PASSWORD_PLACEHOLDER";
  /**
   * Millisecond delays for the unicast reinvite after streams start: reinvds1 applies to legacy
   * callees and reinvds2 to others.
   */
  private static final String reinvds1_delay_time_ = "persist.c4.prf.reinvds1.delayms";
  private static final String reinvds2_delay_time_ = "persist.c4.prf.reinvds2.delayms";
  private static final String video_bps_prop_name_ = "persist.c4.prf.video.bps";
  private static final String video_fps_prop_name_ = "persist.c4.prf.video.fps";
  private static final String video_res_prop_name_ = "persist.c4.prf.video.res";
  private static final String write_default_prop_name_ = "persist.c4.prf.write.default";
  private static final String write_factory_prop_name_ = "persist.c4.prf.write.factory";

  /**
   * These feed adjust_microphone_level and adjust_speaker_level. scalor and t4_scale are float
   * literals widened to double, so 0.24f is slightly below 0.24 and results such as "0" come out
   * as tiny negative numbers.
   */
  private static final double offset = 12.0;
  private static final double tt_offset = 2.5;
  private static final double scalor = 0.24f;
  private static final double t4_scale = 0.6f;

  // Instance Variables
  private String base_path_;
  private String default_config_file_;
  private String default_config_xsd_;
  private String display_name_;
  private String factory_config_file_;
  private LinphoneCore lc_;
  private String logging_path_;
  private Context service_context_;
  private String sip_address_;
  private String sip_domain_;
  private Timer timer_;
  /**
   * This is read and reset on Connected for incoming calls; true is the default for every new
   * incoming call.
   */
  private boolean startedWithVideo = true;

  // User Agent Preferences
  public int camera_disabled_;
  private boolean use_g722_;
  private boolean enable_hd_mode_;
  private boolean disable_udp_mode_;
  private boolean overwrite_default_;
  private boolean overwrite_factory_;
  private boolean run_echo_calibration_;
  private int multicast_ttl_;
  private String multicast_ip_;
  private boolean avpf_enabled_pref_;

  // Video size setup defaults (SD is the default)
  private static final int hidef_setting_ = VideoType.VR_480P.ordinal();
  private static final int stddef_setting_ = VideoType.VR_360P.ordinal();
  private static final int mobile_setting_ = VideoType.VR_360P.ordinal();
  private static final int legacy_setting_ = VideoType.VR_QVGA.ordinal();

  // Video properties (optionally set by system properties)
  private int setting_pref_;
  private int bandwidth_pref_;
  private float framerate_pref_;
  private String videosize_pref_;
  private VideoParams video_params_pref_;

  // General Constants & Objects
  private static final LinphoneCoreFactory factory_ = LinphoneCoreFactory.instance();
  private static LinphoneCore.RegistrationState registration_state_ = LinphoneCore.RegistrationState.RegistrationNone;
  /**
   * Ids start at 0 and only grow, and 0 is valid because is_valid_session_id accepts anything
   * above -1. Past Integer.MAX_VALUE the counter wraps to negative ids, which that check rejects.
   */
  private static int session_id_ = 0;
  private static LinphoneUserAgent instance_ = null;
  private Handler handler_;
  private UserAgentObserver observer_;
  private Boolean video_reference;
  private Boolean preview_reference;

  // Reinvte timer variables
  private int reinvds2_timer_delay_;
  private int reinvds1_timer_delay_;
  private Timer reinviteTimer_;
  private TimerTask reinviteTimerTask_;
  /**
   * Shared with the reinvite TimerTask, which reads these when it fires.
   */
  private LinphoneCall timerCall_;
  private LinphoneCallParams timerParams_;

  private SessionList calls_;
  /**
   * Set by stage_mcem_accept and cleared by accept_early_media or accept_multicall_earlymedia.
   * While set, codecs are not restored at call end.
   */
  private boolean mcem_accept_pending;
  /**
   * Static, so the flag tracks the core's codec order across calls.
   */
  private static boolean swapped = false;

  // Default Constructor
  private LinphoneUserAgent(Context service_context)
  {
    // Injection comes first so director_ is set before any device lookup reads it. The service is
    // no RoboGuice context, so the members come from the application's injector.
    RoboGuice.injectMembers(service_context.getApplicationContext(), this);

    // Initialize instance variables
    lc_ = null;
    service_context_ = service_context;
    base_path_ = null;
    default_config_file_ = null;
    default_config_xsd_ = null;
    display_name_ = null;
    factory_config_file_ = null;
    logging_path_ = null;
    sip_address_ = null;
    sip_domain_ = null;
    timer_ = null;

    // Initialize user agent preference variables
    camera_disabled_ = 0; // 0 = not disabled / 1 = disabled
    disable_udp_mode_ = true;
    enable_hd_mode_ = false;
    multicast_ip_ = default_multicast_addr_;
    multicast_ttl_ = default_multicast_ttl_;
    overwrite_default_ = true;
    overwrite_factory_ = true;
    run_echo_calibration_ = false;
    use_g722_ = false;
    // new Handler() binds to the looper of the constructing thread and throws if that thread has
    // none. globalState later posts camera setup to it.
    handler_ = new Handler();
    observer_ = null;
    video_reference = null;
    preview_reference = null;
    avpf_enabled_pref_ = default_avpf_enabled_;
    setting_pref_ = stddef_setting_;
    bandwidth_pref_ = stddef_video_params_.bandWidth();
    framerate_pref_ = stddef_video_params_.frameRate();
    videosize_pref_ = stddef_video_params_.name();
    video_params_pref_ = stddef_video_params_;

    reinvds2_timer_delay_ = 500;
    reinvds1_timer_delay_ = 1500;
    reinviteTimer_ = null;
    reinviteTimerTask_ = null;
    timerCall_ = null;
    timerParams_ = null;
    calls_ = new SessionList();
    mcem_accept_pending = false;

    // Log a separator line
    IntercomLog.v(TAG, "============================================================================================");


    // Verify the factory was created
    IntercomLog.d(TAG, "constructor: Instance of LinphoneCoreFactory '" + (factory_ != null ? factory_.toString() : "NULL") + "'");

    // Initialize the user agent
    init_ua_vars(service_context);

    // factory_ is set once from LinphoneCoreFactory.instance() when the class loads.
    if (factory_ != null)
    {
      // Order matters: assets and logging come before createLinphoneCore, which is handed the
      // copied default and factory files. A failure here is only logged, and lc_ then stays null.
      try
      {
        // Copy all assets from apk to the file-system
        copy_assets_from_apk();

        // Setup the logging directory
        setup_linphone_logging();

        // Create the Linphone Core
        lc_ = factory_.createLinphoneCore(this,
                                          default_config_file_,
                                          factory_config_file_,
                                          null,
                                          service_context);
      }
      catch (LinphoneCoreException exception)
      {
        IntercomLog.e(TAG, "constructor: Linphone Factory Core Exception '" + exception.getMessage() + "'");
      }
      catch (IOException exception)
      {
        IntercomLog.e(TAG, "constructor: Linphone Factory I/O Exception '" + exception.getMessage() + "'");
      }

      // Setup preliminary video params
      update_video_params();

      // Initialize the Linphone Core
      useragent_initialize();

    } // if (factory_ != null)
    else
    {
      IntercomLog.w(TAG, "constructor: Linphone Factory Error 'Unable to create an instance of the Linphone Core'");
    } // else

  } // LinphoneUserAgent()

  // This method accepts early media with video enabled
  private void accept_early_media(LinphoneCall call,
                                  String callee_aor)
  {
    // We should only accept early-media if there are no outstanding calls available
    if (calls_.size() == 0)
    {
      // Speed up the call setup by swapping audio codecs during a doorstation call
      swap_audio_codecs(true, use_g722_); // must be called before initiating the call

      IntercomLog.v(TAG, "accept_early_media: Accepting early media for callId(" + call.toString() + ")");

      // Accept early-media
      LinphoneCallParams params = call.getCurrentParamsCopy();
      // Early media is accepted without capture, and display is enabled only for a doorstation
      // callee. lc_.enableVideo changes the core-wide setting, which CallReleased restores.
      adjust_video_params(params, false, is_doorstation_device(callee_aor));
      lc_.acceptEarlyMediaWithParams(call, params);

      // Clear call pending flag since it has been processed
      mcem_accept_pending = false;

      IntercomLog.d(TAG, "accept_early_media: Video(" + lc_.isVideoEnabled() + ", " + lc_.isVideoSupported() + ") for callId(" + call.toString() + ") ");

      return;
    }

    // Check if a staged multi-call early-media accept exists
    if (is_mcast_emedia_device(callee_aor))
    {
      IntercomLog.v(TAG, "accept_early_media: Staging accept early media for incoming multi-call callId(" + call.toString() + ")");

      // Nothing is accepted now; the flag makes CallReleased run accept_multicall_earlymedia. A
      // device without multicast early media, arriving while sessions exist, is left alone and the
      // flag is unchanged.
      stage_mcem_accept();

      return;
    }

  } // accept_early_media

  // Accept a staged multi-call early media
  private void accept_multicall_earlymedia()
  {
    // Get all the calls
    LinphoneCall current_call = lc_.getCurrentCall();
    // The current call is used directly only when it is the only call. Otherwise the first call
    // whose remote end has multicast early media and whose local AOR is a group is chosen. If none
    // matches, the current call, if any, is accepted. The pending flag is cleared on every path.
    LinphoneCall[] all_calls = lc_.getCalls();

    // Verify there are calls to accept
    if (all_calls.length < 1)
    {
      IntercomLog.w(TAG, "accept_multicall_earlymedia: Can't accept early media, no valid calls found");
      mcem_accept_pending = false;
      return;
    }

    // Check for the correct call by iterating through the existing calls
    if (all_calls.length > 1 || current_call == null)
    {
      IntercomLog.d(TAG, "accept_multicall_earlymedia: Current call NULL or multiple calls found, searching for correct call");

      for (LinphoneCall curcall : all_calls)
      {
        // Each core call is expected to have a session in calls_ here, looked up by its
        // toString().
        Session session = session_list().getSession(curcall.toString());
        if (is_mcast_emedia_device(session.remoteAOR()) && is_group(session.localAOR()))
        {
          current_call = curcall;
          break;
        }
      }
    }

    // Verify that a call to accept was found
    if (current_call != null)
    {
      // Speed up the call setup by swapping audio codecs during a doorstation call
      swap_audio_codecs(true, use_g722_);

      IntercomLog.d(TAG, "accept_multicall_earlymedia: Accepting early media for callId(" + current_call.toString() + ")");

      // Accept the call
      LinphoneCallParams params = current_call.getCurrentParamsCopy();
      adjust_video_params(params, false, is_doorstation_device(session_list().getSession(current_call.toString()).remoteAOR()));
      lc_.acceptEarlyMediaWithParams(current_call, params);

      // Clear flag since it has been processed
      mcem_accept_pending = false;

      IntercomLog.d(TAG, "accept_multicall_earlymedia: Video(" + lc_.isVideoEnabled() + ", " + lc_.isVideoSupported() + ") for callId(" + current_call.toString() + ") ");

      return;
    }

    // No call was found to accept
    IntercomLog.w(TAG, "accept_multicall_earlymedia: Can't accept early media, no valid calls found");
    mcem_accept_pending = false;

  } // accept_multicall_earlymedia

  // Add a call to the calls list
  private int add_call(LinphoneCall call, Session session)
  {
    // Initialize the session context with the call identifier
    String callid_str = call.toString();
    session.callId(callid_str);

    // Store the session and get a unique session identifier
    int sessionid = allocate_session_id();
    session.sessionId(sessionid);
    // On a duplicate, the allocated id is already used up and stored in session.sessionId, but
    // INVALID_SESSIONID is returned.
    if (calls_.addEntry(sessionid, callid_str, session))
    {
      IntercomLog.d(TAG, "add_call: sessionId(" + sessionid + ") for callId(" + callid_str + ") was added");
    }
    else
    {
      IntercomLog.w(TAG, "add_call: sessionId(" + sessionid + ") or callId(" + callid_str + ")  was not added");

      // Returns an invalid session identifier if the call already exists
      sessionid = INVALID_SESSIONID;
    }

    // Return the unique session identifier
    return sessionid;

  } // add_call

  // Setup the audio volume level
  private void adjust_microphone_level(int microphone_level)
  {
    if (is_t4_device())
    {
      microphone_level = 50;
    }

    // Calculate the new microphone volume
    double new_microphone_level;
    // Gain = level × 0.24 − 12, and level 0 gives −70. Level 50 gives about 0, 75 gives 6, and 100
    // gives 12. A T4 always uses level 50, so its gain is about 0 whatever was asked and is never
    // −70. Tabletops then add 2.5, even to −70, giving −67.5.
    if (microphone_level == 0)
      new_microphone_level = -70.0f;
    else
      new_microphone_level = microphone_level * scalor - offset;

    if (is_tabletop_device())
      new_microphone_level += tt_offset;

    IntercomLog.d(TAG, "adjust_microphone_level: New Microphone Gain = " + new_microphone_level + " for Level = " + microphone_level);

    // Apply the microphone volume level
    lc_.setMicrophoneGain((float)new_microphone_level);

  } // adjust_microphone_level

  // Setup the ringer/speaker volume level (lc_.setRingerLevel is not supported)
  private void adjust_ringer_level(int ringer_level)
  {
    // Unsupported method which would modify the ringer level
    IntercomLog.d(TAG, "adjust_ringer_level: Adjusting Ringer Gain Not Supported!!! New Ringer Level = " + ringer_level);

  } // adjust_ringer_level

  // Setup the speaker volume level
  private void adjust_speaker_level(int speaker_level)
  {
    // Calculate the new speaker volume
    double new_speaker_level = speaker_level * scalor;
    // Speaker gain = level × 0.24, multiplied by 0.6 on a T4, then minus 12; level 0 gives −70.
    // Level 100 gives 12, or 2.4 on a T4. Level 50 gives 0, or −4.8 on a T4. Tabletops add 2.5
    // afterwards, even to −70.
    if (is_t4_device())
      new_speaker_level *= t4_scale;

    if (speaker_level == 0)
      new_speaker_level = -70.0f;
    else
      new_speaker_level = new_speaker_level - offset;

    if (is_tabletop_device())
      new_speaker_level += tt_offset;

    IntercomLog.d(TAG, "adjust_speaker_level: New Speaker Gain = " + new_speaker_level + " for Level = " + speaker_level);

    // Apply the speaker volume level
    lc_.setPlaybackGain((float)new_speaker_level);

  } // adjust_speaker_level

  // This method enables or disables video for the call
  private void adjust_video_params(LinphoneCallParams call_params,
                                   boolean capture_video,
                                   boolean display_video)
  {
    // Enable/Disable video
    lc_.enableVideo(capture_video, display_video);
    // The call gets video when either direction is wanted, while the core setting keeps capture
    // and display separate.
    boolean enable  = false;

    if (capture_video || display_video)
      enable = true;

    // Set the outgoing call param
    call_params.setVideoEnabled(enable);

    IntercomLog.d(TAG, "adjust_video_params: Enable Video(" + enable + "), Capture Video(" + capture_video + "), Display Video(" + display_video + ")");

  } // adjust_video_params

  // Get a new session identifier
  private static int allocate_session_id()
  {
    // Increment the global session id and return it
    return session_id_++;

  } // allocate_session_id

  // Verifies if a video channel can be setup to accept incoming video data
  private boolean can_use_camera()
  {
    // Verify an observer exists
    if (observer_ != null)
    {
      // Returns true if camera use is allowed
      return observer_.is_camera_usable() && !observer_.is_camera_disabled();
    }

    // No observer, video not allowed
    return false; // video not allowed
  }

  // Clear the reinvite timer
  private void cancelReinviteTimer()
  {
    IntercomLog.v(TAG, "cancelReinviteTimer: clearing timer");
    try
    {
      if (reinviteTimerTask_ != null)
      {
        reinviteTimerTask_.cancel();
        reinviteTimerTask_ = null;
      }
      if (reinviteTimer_ != null)
      {
        reinviteTimer_.cancel();
        reinviteTimer_ = null;
      }
    }
    catch (Exception e)
    {
      IntercomLog.e(TAG, e.getMessage());
    }
  }

  // Copy all assets from the apk file to the filesystem
  private void copy_assets_from_apk()
      throws IOException
  {
    // Copy the contents of the .apk res/raw directory to the filesystem
    IntercomLog.d(TAG, "copy_assets_from_apk: Loading assets from '" + base_path_ + "'");

    // Update variables based on hardware type
    int file_rc = R.raw.intercomrc_hwec_factory;
    // Selection: revision-2 hardware uses the hwec files unless it is a tabletop. Other hardware
    // uses the tabletop or in-wall files. icconfig is copied in every case.
    int file_sc = R.raw.intercomrc_hwec_default;
    int file_xs = R.raw.icconfig;
    if (!is_hw_rev2_device())
    {
      if (!is_tabletop_device())
      {
        file_rc = R.raw.intercomrc_inwall_factory;
        file_sc = R.raw.intercomrc_inwall_default;
      }
      else
      {
        file_rc = R.raw.intercomrc_tabletop_factory;
        file_sc = R.raw.intercomrc_tabletop_default;
      }
    }
    else
    {
      if (is_tabletop_device())
      {
        file_rc = R.raw.intercomrc_tabletop_factory;
        file_sc = R.raw.intercomrc_tabletop_default;
      }
    }

    // Copy the key files
    LinphoneUtils.copy_apk_file(service_context_, file_xs, default_config_xsd_, overwrite_default_);
    // The schema and the default file follow overwrite_default_, and the factory file follows
    // overwrite_factory_. Both are true unless the write.default or write.factory property says
    // otherwise.
    LinphoneUtils.copy_apk_file(service_context_, file_sc, default_config_file_, overwrite_default_);
    LinphoneUtils.copy_apk_file(service_context_, file_rc, factory_config_file_, overwrite_factory_);

  } // copy_assets_from_apk

  // This creates the LPA User Agent
  public static final synchronized LinphoneUserAgent create(Context service_context)
  {
    // Only one instance may exist at a time: a second create throws until useragent_destroy clears
    // instance_. The method is synchronized so two threads cannot both pass this check.
    if (instance_ != null)
    {
      throw new RuntimeException("create: LinphoneUserAgent is already initialized!");
    }

    // Create the LPA User Agent
    instance_ = new LinphoneUserAgent(service_context);
    IntercomLog.d(TAG, "create: Instance of LinphoneUserAgent was created");

    // Return the intercom user agent instance
    return instance_;

  } // create

  // Setup the echo calibration algorithm
  private void echo_calibration(boolean run_echo_calibration)
  {
    run_echo_calibration_ = run_echo_calibration;

    // Conditionally performs the echo calibration
    if (run_echo_calibration_)
    {
      run_echo_calibration();
    }

  } // echo_calibration

  // This method enables or disables the camera and notifies the remote party
  private void enable_camera(LinphoneCall call, boolean enable_camera)
  {
    if (call != null)
    {
      // Turn the camera on/off by transmitting the tag to the remote party
      LinphoneInfoMessage info_message = get_lc().createInfoMessage();
      // The info message goes first so the remote side learns the new state. Its plain-text body
      // is VIDEO_ENABLED or VIDEO_DISABLED.
      info_message.setContent(get_factory().createLinphoneContent("text", "plain", (enable_camera) ? VIDEO_ENABLED : VIDEO_DISABLED));
      call.sendInfoMessage(info_message);

      // Enables or disables the camera
      call.enableCamera(enable_camera);
    }
  }

  // Enable/Disable multicast audio/video reception
  private void enable_multicast_rtp(LinphoneCallParams params,
                                    boolean enable_multicast)
  {
    // Enable/Disable multicast audio/video reception (enable after request-sent, disable after end-call)
    if (params != null)
    {
      // params may be null, in which case only the core setting changes, as at CallEnd and
      // CallReleased.
      params.enableAudioMulticast(enable_multicast);
      params.enableVideoMulticast(enable_multicast);
    }

    // Enable/Disable multicast audio/video reception (enable upon request, disable after request session is complete)
    if (enable_multicast && !is_multicast_enabled())
      LinphoneUtils.enable_multicast_rtp(lc_, true, true);
    // The core is switched only when its state differs, so repeated disables do nothing.
    if (!enable_multicast && is_multicast_enabled())
      LinphoneUtils.enable_multicast_rtp(lc_, false, false);

  } // enable_multicast_rtp

  // Update the AOR with the domain information from the director
  private String fix_uri_domain(String uri)
  {
    // Verify the URI exists
    if (!uri.isEmpty())
    {
      // Extract the name portion of the URI
      String name = uri.substring(0, (uri.indexOf('@') + 1));

      // Determine if the domain matches the default domain
      String domain = uri.substring(uri.indexOf('@') + 1);
      // For example, "a@x" with sip_domain_ "y" becomes "a@y". Without '@', the name part is empty
      // and the domain is the whole input, so the result is sip_domain_ alone. Empty input is
      // returned unchanged.
      if (!domain.equals(sip_domain_))
      {
        // Create the new URI with the fixed domain
        uri = name + sip_domain_;
      }
    }

    // Return a URI that contains the valid domain
    return uri;

  } // fix_uri_domain

  // Get the call structure
  private LinphoneCall get_call(int sessionid)
  {
    // Initialize the locals
    LinphoneCall call = null;
    // Resolution: CURRENT_CALL (-1) means the core's current call, whose id is then looked up in
    // calls_. A known id is matched against the core's calls by toString(). If nothing matches,
    // even for an unknown id, the first paused call is returned, or null when no call is paused.
    LinphoneCall current_call = null;

    // Retrieve the current call or search the list of calls for this call
    if (sessionid == CURRENT_CALL)
      current_call = lc_.getCurrentCall();

    // Locate the sessionid for this callid
    if (current_call != null)
      sessionid = calls_.getSessionId(current_call.toString());

    // Update the call if the session id is available
    String callid = null;
    if (calls_.containsKey(sessionid))
    {
      // Get the callid and session information
      callid = calls_.getCallId(sessionid);
      Session session = calls_.getSession(sessionid);

      // Locate the call within the list of calls
      if (callid != null && session != null)
      {
        LinphoneCall[] all_calls = lc_.getCalls();
        for (int iterator = 0; iterator < all_calls.length; iterator++)
        {
          if (callid.equals(all_calls[iterator].toString()))
          {
            call = all_calls[iterator];
            break;
          }
        }
      }
    }

    // Obtain the paused call
    if (call == null)
      call = get_paused_call();

    return call;

  } // get_call

  // Retrieve the factory instance
  public static final synchronized LinphoneCoreFactory get_factory()
  {
    if (factory_ == null)
    {
      throw new RuntimeException("LinphoneCoreFactory should be created before being accessed");
    }

    return factory_;

  } // get_factory

  // Retrieve the instance
  public static final synchronized LinphoneUserAgent get_instance()
  {
    // This throws both before create and after useragent_destroy.
    if (instance_ == null)
    {
      throw new RuntimeException("LinphoneUserAgent should be created before being accessed");
    }

    return instance_;

  } // get_instance

  // Retrieve the local AOR
  private LinphoneAddress get_local_address(LinphoneCall call)
  {
    // Determine which portion of the address holds the local information
    if (call.getCallLog().getDirection() == CallDirection.Incoming)
      return call.getCallLog().getTo();
    else
      return call.getCallLog().getFrom();

  } // get_local_address

  // Extract the local name
  private String get_local_name(LinphoneCall call)
  {
    // Get the local address information
    LinphoneAddress local_addr = get_local_address(call);

    // Retrieve the local name for this call
    String local_name = local_addr.getDisplayName();
    // The local side is the To address for incoming calls and the From address otherwise. A
    // missing display name falls back to the user name.
    if (local_name == null)
    {
      // use username for display name when display name is null
      local_name = local_addr.getUserName();
    }

    return local_name;

  } // get_local_name

  // Get the paused call (so we can resume a paused call)
  private LinphoneCall get_paused_call()
  {
    // Init the paused call
    LinphoneCall paused_call = null;

    // Obtain all calls
    LinphoneCall[] calls = lc_.getCalls();

    // Iterate through all the calls
    for (int iterator = 0; iterator < calls.length; iterator++)
    {
      // Obtain the state
      LinphoneCall.State state = calls[iterator].getState();

      // Check to see if this is the paused state
      if (state == LinphoneCall.State.Paused)
      {
        // We found the paused call
        paused_call = calls[iterator];

        // We can stop at the first call in the paused state
        break;
      }
    }

    // Return the paused call
    return paused_call;

  } // get_paused_call

  // Retrieve the registration state
  public static synchronized LinphoneCore.RegistrationState get_registration_state()
  {
    return registration_state_;

  } // get_registration_state

  // Retrieve the remote name
  private String get_remote_name(LinphoneCall call)
  {
    // Obtain the remote name
    String remote_name = call.getRemoteAddress().getDisplayName();
    // A missing display name falls back to the user name; the result is null only when both are
    // missing.
    if (remote_name == null)
    {
      // use username for display name when display name is null
      remote_name = call.getRemoteAddress().getUserName();
    }

    return remote_name;

  } // get_remote_name

  // Retrieve the session name
  private String get_session_name(LinphoneCall call)
  {
    String session_name = null;
    // The remote session name is read only for calls that carry user data. All other calls, and a
    // null name, give UNKNOWN_SESSION_NAME.
    if (call.getUserData() != null)
    {
      session_name = call.getRemoteParams().getSessionName();
    }

    // Use the unknown session name when none is available
    if (session_name == null)
      session_name = UNKNOWN_SESSION_NAME;

    return session_name;

  } // get_session_name

  // Method used to get the intercom group/device and cloud information from the director
  private boolean get_updated_info()
  {
    // Log the request
    IntercomLog.v(TAG, "get_updated_info: Updating endpoint list(s)");

    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Query for updated intercom information
          intercom_agent.getUpdatedInfo();
        }
        else
        {
          IntercomLog.w(TAG, "is_group: Intercom agent is null");
          return false;
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_group: Director project is null");
        return false;
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_group: Director instance is null");
      return false;
    }

    return false;

  } // get_updated_info

  // This method hangs up the current session
  private void hangup_current_call()
  {
    // Obtain the current call and terminate if it exists
    LinphoneCall current_call = lc_.getCurrentCall();
    if (current_call != null)
    {
      lc_.terminateCall(current_call);
      IntercomLog.w(TAG, "hangup_current_call: Hung up current call");
    }
    else
    {
      IntercomLog.w(TAG, "hangup_current_call: No current call exists");
    }

  } // hangup_current_call

  // This method hides or shows video for the call
  private void hide_video(LinphoneCall call, boolean hide_video)
  {
    if (call != null)
    {
      // Notify the remote party we are hiding video by transmitting a tag
      LinphoneInfoMessage info_message = get_lc().createInfoMessage();
      // This sends the same message as enable_camera with the flag inverted: hiding sends
      // VIDEO_DISABLED and turns the camera off.
      info_message.setContent(get_factory().createLinphoneContent("text", "plain", (!hide_video) ? VIDEO_ENABLED : VIDEO_DISABLED));
      call.sendInfoMessage(info_message);

      // Disable/Enable the camera
      call.enableCamera(!hide_video);
    }
  }

  // Enable/Disable the HD video quality
  private void high_definition(boolean enable_hd_mode)
  {
    enable_hd_mode_ = enable_hd_mode;

  } // high_definition

  // Initialize instance variables specific to the user agent
  private void init_ua_vars(Context service_context)
  {
    // Initialize instance variables
    service_context_ = service_context;

    // Initialize instance variables from properties
    base_path_ = service_context_.getFilesDir().getAbsolutePath();
    IntercomLog.v(TAG, "init_ua_vars: Base path set to '" + base_path_ + "'");

    // Initialize the logging path
    logging_path_ = "/data/control4/var/log/debug"; // use standard sysd logging path
    IntercomLog.v(TAG, "init_ua_vars: Logging path set to " + logging_path_);

    // Initialize the filesystem variables
    default_config_xsd_ = base_path_ + "/icconfig.xsd";
    // The default configuration file name starts with a dot; the factory file below does not.
    default_config_file_ = base_path_ + "/.intercomrc"; // must be hidden file
    factory_config_file_ = base_path_ + "/intercomrc";

    // Update the values from the system properties
    String vidsize_pref = SystemProperties.get(video_res_prop_name_);
    if (!vidsize_pref.isEmpty())
    {
      // Lowercased so that "480P" matches the "480p" entry in videoLookup.
      videosize_pref_ = vidsize_pref.toLowerCase();
    }
    String vidbandwidth_pref = SystemProperties.get(video_bps_prop_name_);
    if (!vidbandwidth_pref.isEmpty())
    {
      // Integer.parseInt throws NumberFormatException on a non-numeric value, and it propagates
      // out of the constructor. The frame rate, both reinvite delays and the camera flag parse the
      // same way.
      bandwidth_pref_ = Integer.parseInt(vidbandwidth_pref);
    }
    String vidframerate_pref = SystemProperties.get(video_fps_prop_name_);
    if (!vidframerate_pref.isEmpty())
    {
      framerate_pref_ = Float.parseFloat(vidframerate_pref);
    }
    String avpf_enable = SystemProperties.get(enable_avpf_prop_name_);
    if (!avpf_enable.isEmpty())
    {
      // Any value other than "true", in any case, counts as false. The two overwrite properties
      // below follow the same rule.
      avpf_enabled_pref_ = avpf_enable.toLowerCase().equals("true");
    }
    String reinv1_delay_time = SystemProperties.get(reinvds1_delay_time_);
    if (!reinv1_delay_time.isEmpty())
    {
      reinvds1_timer_delay_ = Integer.parseInt(reinv1_delay_time);
    }
    String reinv2_delay_time = SystemProperties.get(reinvds2_delay_time_);
    if (!reinv2_delay_time.isEmpty())
    {
      reinvds2_timer_delay_ = Integer.parseInt(reinv2_delay_time);
    }
    String overwrite_assets_default_file = SystemProperties.get(write_default_prop_name_);
    if (!overwrite_assets_default_file.isEmpty())
    {
      overwrite_default_ = overwrite_assets_default_file.toLowerCase().equals("true");
    }
    String overwrite_assets_factory_file = SystemProperties.get(write_factory_prop_name_);
    if (!overwrite_assets_factory_file.isEmpty())
    {
      overwrite_factory_ = overwrite_assets_factory_file.toLowerCase().equals("true");
    }
    String camera_disabled_prop_value = SystemProperties.get(camera_disabled_prop_name_);
    if (!camera_disabled_prop_value.isEmpty())
    {
      // 0 means not disabled and 1 means disabled. Other integers are stored as given and passed
      // on by set_camera_disabled.
      camera_disabled_ = Integer.parseInt(camera_disabled_prop_value);
    }

  } // init_ua_vars

  // Method used to query director for the intercom device information
  private boolean is_doorstation_device(String account_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the entire list of any device that has intercom capabilities
          List<IntercomDevice> intercom_list = intercom_agent.getCompleteIntercomList();

          // Determine if the AOR belongs to a doorstation
          if (intercom_list != null && !intercom_list.isEmpty())
          {
            // Process the doorstation list to determine if this AOR has a doorstation
            for (IntercomDevice device : intercom_list)
            {
              String sipAOR = device.getSipAOR();
              // Shared rule of the is_*_device lookups: the first device whose SIP AOR equals
              // account_aor exactly decides. No match, an empty list or any missing director
              // object gives false.
              if (sipAOR.equals(account_aor))
              {
                // We found this AOR in the list; this is a map and will process in order
                return device.getIsDoorStation();
              }
            }

            IntercomLog.w(TAG, "is_doorstation_device: AOR '" + account_aor + "' not found");
          }
          else
          {
            IntercomLog.w(TAG, "is_doorstation_device: Intercom list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_doorstation_device: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_doorstation_device: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_doorstation_device: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_doorstation_device

  // Determine if the URI is a multicast group call
  private boolean is_group(String contact_aor)
  {
    // Verify which call type to process (custom call group takes priority over factory call groups)
    String ccg_remote_aor_name = contact_aor.substring(0, contact_aor.indexOf('@'));
    // contact_aor must contain '@', or substring throws StringIndexOutOfBoundsException. The
    // custom group name is checked first and needs no director lookup.
    if (ccg_remote_aor_name.equals(CUSTOM_CALL_GROUP))
      return true;

    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the list of all intercom groups
          List<IntercomGroup> intercom_group_list = intercom_agent.getIntercomGroupList();

          // Determine if the AOR belongs to a group
          if (intercom_group_list != null && !intercom_group_list.isEmpty())
          {
            // Process the group list to determine if this AOR names a group
            for (IntercomGroup group : intercom_group_list)
            {
              String group_name = group.getGroupName();
              // Matching is on the user part before '@', and the first group with that name
              // decides.
              if (group_name.equals(contact_aor.substring(0, contact_aor.indexOf('@'))))
              {
                // We found this AOR in the group; this is a map and will process in order
                return true;
              }
            }
          }
          else
          {
            IntercomLog.w(TAG, "is_group: Group list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_group: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_group: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_group: Director instance is null");
    }

    // Should only pass through here if the call is not associated with a group
    return false;

  } // is_group

  // Method used to query director for the intercom device information
  private boolean is_hidef_enabled_device(String account_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the entire list of any device that has intercom capabilities
          List<IntercomDevice> intercom_list = intercom_agent.getCompleteIntercomList();

          // Determine if the AOR belongs to a known device
          if (intercom_list != null && !intercom_list.isEmpty())
          {
            // Process the device list to find this AOR
            for (IntercomDevice device : intercom_list)
            {
              String sipAOR = device.getSipAOR();
              if (sipAOR.equals(account_aor))
              {
                // We found this AOR in the list; this is a map and will process in order
                return device.getHiDefEnabled();
              }
            }

            IntercomLog.w(TAG, "is_hidef_video_device: AOR '" + account_aor + "' not found");
          }
          else
          {
            IntercomLog.w(TAG, "is_hidef_video_device: Intercom list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_hidef_video_device: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_hidef_video_device: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_hidef_video_device: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_hidef_enabled_device

  // Method used to query director for the intercom device information
  private boolean is_hidef_video_device(String account_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the entire list of any device that has intercom capabilities
          List<IntercomDevice> intercom_list = intercom_agent.getCompleteIntercomList();

          // Determine if the AOR belongs to a known device
          if (intercom_list != null && !intercom_list.isEmpty())
          {
            // Process the device list to find this AOR
            for (IntercomDevice device : intercom_list)
            {
              String sipAOR = device.getSipAOR();
              if (sipAOR.equals(account_aor))
              {
                // We found this AOR in the list; this is a map and will process in order
                return device.getHasHighDefVideo();
              }
            }

            IntercomLog.w(TAG, "is_hidef_video_device: AOR '" + account_aor + "' not found");
          }
          else
          {
            IntercomLog.w(TAG, "is_hidef_video_device: Intercom list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_hidef_video_device: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_hidef_video_device: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_hidef_video_device: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_hidef_video_device

  // Query to see if this is an HW-rev device or not
  private boolean is_hw_rev2_device()
  {
    // Obtain the device type information
    String hw_rev = HostUtils.getHardwareRevision();

    // Log the request
    IntercomLog.v(TAG, "is_hw_rev2_device: Found hardware revision = " + hw_rev);

    // Verify there is a match
    if (hw_rev.equals("2"))
    {
      // Only the exact string "2" counts; every other revision takes the non-revision-2 branch.
      return true;
    }

    // This is not a HW-rev device
    return false;

  } // is_hw_rev2_device

  // Method used to query director for the intercom device information
  private boolean is_legacy_device(String account_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the entire list of any device that has intercom capabilities
          List<IntercomDevice> intercom_list = intercom_agent.getCompleteIntercomList();

          // Determine if the AOR belongs to a known device
          if (intercom_list != null && !intercom_list.isEmpty())
          {
            // Process the device list to find this AOR
            for (IntercomDevice device : intercom_list)
            {
              String sipAOR = device.getSipAOR();
              // A driver architecture type below 2 counts as legacy; is_legacy_group uses the same
              // test.
              if (sipAOR.equals(account_aor))
              {
                // We found this AOR in the list; this is a map and will process in order
                return (device.getDriverArchType() < 2);
              }
            }

            IntercomLog.w(TAG, "is_legacy_device: AOR '" + account_aor + "' not found");
          }
          else
          {
            IntercomLog.w(TAG, "is_legacy_device: Intercom list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_legacy_device: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_legacy_device: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_legacy_device: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_legacy_device

  // Determine if the URI is a legacy multicast group call
  private boolean is_legacy_group(String contact_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the list of all intercom groups
          List<IntercomGroup> intercom_group_list = intercom_agent.getIntercomGroupList();

          // Determine if the AOR belongs to a group
          if (intercom_group_list != null && !intercom_group_list.isEmpty())
          {
            // Process the group list to find the group named by this AOR
            for (IntercomGroup group : intercom_group_list)
            {
              String group_name = group.getGroupName();
              if (group_name.equals(contact_aor.substring(0, contact_aor.indexOf('@'))))
              {
                // Process each device in the group
                List<IntercomDevice> device_list = group.getIntercomDeviceList();
                // The result is true if any device in the named group is legacy. A matched group
                // with no legacy device returns false without looking at later groups of the same
                // name.
                for (IntercomDevice device : device_list)
                {
                  // Set the legacy called preference
                  boolean is_legacy = (device.getDriverArchType() < 2);
                  if (is_legacy)
                  {
                    return true;
                  }
                }

                return false;
              }
            }
          }
          else
          {
            IntercomLog.w(TAG, "is_legacy_group: Group list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_legacy_group: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_legacy_group: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_legacy_group: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_legacy_group

  // Determines if this device is a multicast early media device
  private boolean is_mcast_emedia_device(String account_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the entire list of any device that has intercom capabilities
          List<IntercomDevice> intercom_list = intercom_agent.getCompleteIntercomList();

          // Determine if the AOR belongs to a known device
          if (intercom_list != null && !intercom_list.isEmpty())
          {
            // Process the device list to find this AOR
            for (IntercomDevice device : intercom_list)
            {
              String sipAOR = device.getSipAOR();
              if (sipAOR.equals(account_aor))
              {
                // We found this AOR in the list, return if this device has mcast emedia
                return device.getHasMcastEmedia();
              }
            }

            IntercomLog.w(TAG, "is_mcast_emedia_device: AOR '" + account_aor + "' not found");
          }
          else
          {
            IntercomLog.w(TAG, "is_mcast_emedia_device: Intercom list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_mcast_emedia_device: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_mcast_emedia_device: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_mcast_emedia_device: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_mcast_emedia_device

  // Method used to query director for the intercom device information
  private boolean is_mobile_device(String account_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the entire list of any device that has intercom capabilities
          List<IntercomDevice> intercom_list = intercom_agent.getCompleteIntercomList();

          // Determine if the AOR belongs to a known device
          if (intercom_list != null && !intercom_list.isEmpty())
          {
            // Process the device list to find this AOR
            for (IntercomDevice device : intercom_list)
            {
              String sipAOR = device.getSipAOR();
              if (sipAOR.equals(account_aor))
              {
                // We found this AOR in the list; this is a map and will process in order
                return device.getIsMobileUser();
              }
            }

            IntercomLog.w(TAG, "is_mobile_device: AOR '" + account_aor + "' not found");
          }
          else
          {
            IntercomLog.w(TAG, "is_mobile_device: Intercom list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_mobile_device: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_mobile_device: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_mobile_device: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_mobile_device

  // Determine if the URI is a mobile multicast group call
  private boolean is_mobile_group(String contact_aor)
  {
    // Query director for the intercom information retrieved using the Director API
    if (director_ != null)
    {
      DirectorProject project = director_.getProject();
      if (project != null)
      {
        IntercomAgent intercom_agent = project.getIntercomAgent();
        if (intercom_agent != null)
        {
          // Get the list of all intercom groups
          List<IntercomGroup> intercom_group_list = intercom_agent.getIntercomGroupList();

          // Determine if the AOR belongs to a group
          if (intercom_group_list != null && !intercom_group_list.isEmpty())
          {
            // Process the group list to find the group named by this AOR
            for (IntercomGroup group : intercom_group_list)
            {
              String group_name = group.getGroupName();
              if (group_name.equals(contact_aor.substring(0, contact_aor.indexOf('@'))))
              {
                // Process each device in the group
                List<IntercomDevice> device_list = group.getIntercomDeviceList();
                for (IntercomDevice device : device_list)
                {
                  boolean is_mobile = device.getIsMobileUser();
                  if (is_mobile)
                  {
                    return true;
                  }
                }

                return false;
              }
            }
          }
          else
          {
            IntercomLog.w(TAG, "is_mobile_group: Group list is empty");
          }
        }
        else
        {
          IntercomLog.w(TAG, "is_mobile_group: Intercom agent is null");
        }
      }
      else
      {
        IntercomLog.w(TAG, "is_mobile_group: Director project is null");
      }
    }
    else
    {
      IntercomLog.w(TAG, "is_mobile_group: Director instance is null");
    }

    // Should only pass through here if the AOR is not found or if an error occurs
    return false;

  } // is_mobile_group

  // Determines if this is a multicast call or not
  private boolean is_multicast_call(LinphoneCallParams params)
  {
    // Get the the multicast enabled call status
    boolean audio_mcst_enabled = params.audioMulticastEnabled();
    boolean video_mcst_enabled = params.videoMulticastEnabled();

    // Return the current multicast call status
    return (audio_mcst_enabled || video_mcst_enabled);

  } // is_multicast_call

  // This can be used to check if multicast is enabled
  private boolean is_multicast_enabled()
  {
    return lc_.audioMulticastEnabled() || lc_.videoMulticastEnabled();
  }

  // Query to see if this is a T3 device or not
  private boolean is_t3_device()
  {
    // Obtain the device type information
    String type = HostUtils.getDeviceType();

    // Log the request
    IntercomLog.v(TAG, "is_t3_device: Found device type = " + type);

    // Verify there is a match
    if (type.equals("glassedge7") || type.equals("glassedge10") || type.equals("glassedge7p") || type.equals("glassedge10p"))
    {
      return true;
    }

    // This is not a T3 device
    return false;

  } // is_t3_device

  // Query to see if this is a T4 device or not
  private boolean is_t4_device()
  {
    // Obtain the device type information
    String type = HostUtils.getDeviceType();

    // Log the request
    IntercomLog.v(TAG, "is_t4_device: Found device type = " + type);

    // Verify there is a match
    if (type.equals("t4tt8") || type.equals("t4tt10") || type.equals("t4wall8") || type.equals("t4wall10"))
    {
      return true;
    }

    // This is not a T4 device
    return false;

  } // is_t4_device

  // Query to see if this is a TT device or not
  private boolean is_tabletop_device()
  {
    // Obtain the device type information
    String type = HostUtils.getDeviceType();

    // Log the request
    IntercomLog.v(TAG, "is_tabletop_device: Found device type = " + type);

    // Verify there is a match
    if (type.equals("t4tt8") || type.equals("t4tt10") || type.equals("glassedge7p") || type.equals("glassedge10p"))
    {
      // The type sets overlap: t4tt8 and t4tt10 are both T4 and tabletop, and glassedge7p and
      // glassedge10p are both T3 and tabletop. A T4 tabletop therefore gets both gain adjustments.
      return true;
    }

    // This is not a tabletop device
    return false;

  } // is_tabletop_device

  // Setup the multicast ip and ttl
  private void multicast_ip(String multicast_ip)
  {
    // Update the multicast var
    multicast_ip_ = multicast_ip;

    // Set the ttl
    multicast_ttl_ = default_multicast_ttl_;
    // The TTL is always reset to the default of 1 when the address changes.
    LinphoneUtils.setup_multicast(lc_, multicast_ip_, multicast_ttl_);

  } // multicast_ip

  // This method will turn the microphone on and off
  private void mute_audio(LinphoneCall call, boolean mute_audio)
  {
    // The call only gates the request; muteMic acts on the core's microphone for all calls.
    if (call != null)
    {
      // Mute the microphone
      lc_.muteMic(mute_audio);
    }

  } // mute_audio

  // Remove the call identifier
  private void remove_call(LinphoneCall call)
  {
    // Initialize the session context with the call identifier
    String callid_str = call.toString();

    // Remove the entry from the session list
    int sessionid = calls_.getSessionId(callid_str);
    if (calls_.delEntry(sessionid))
    {
      IntercomLog.d(TAG, "remove_call: sessionId(" + sessionid + ") for callId(" + callid_str + ") was removed");
    }
    else
    {
      IntercomLog.w(TAG, "remove_call: sessionId(" + sessionid + ") or callId(" + callid_str + ") was not found or removed");
    }

  } // remove_call

  // Reset the AVPF if disabled for a unicast call
  private void reset_video_avpf()
  {
    // Set the AVPF enabled flag for all video calls
    if (avpf_enabled_pref_)
    {
      setAVPF(true);
    }

  } // reset_video_avpf

  // Perform Echo calibration
  private void run_echo_calibration()
  {
    try
    {
      // Lets the compiler accept the LinphoneCoreException handler
      if (false)
      {
        throw (LinphoneCoreException) null;
      }

      // Perform echo calibration if enabled
      if (lc_.isEchoCancellationEnabled())
      {
        // Calibration runs only when echo cancellation is enabled. Its result arrives in
        // ecCalibrationStatus, with this object as the listener.
        lc_.startEchoCalibration(this);
      }
    }
    catch (LinphoneCoreException exception)
    {
      IntercomLog.e(TAG, "run_echo_calibration: Echo Calibration Linphone Core Exception '" + exception.getMessage() + "'");
    }

  } // run_echo_calibration

  // This method enables/disables Avpf options for the activated config
  private void setAVPF(boolean enable)
  {
    IntercomLog.v(TAG, "setAVPF: " + (enable ? "Enabling" : "Disabling") + " AVPF in the current ProxyConfig");

    // Get the current proxy configuration
    LinphoneProxyConfig current_config = lc_.getDefaultProxyConfig();

    // Configure the proxy to enable/disable
    set_pconfig_avpf(enable, current_config);

  } // setAVPF

  // This method enables/disables registration for the activated config
  private void setRegister(boolean enable)
  {
    IntercomLog.v(TAG, "setRegister: " + (enable ? "Enabling" : "Disabling") + " Register in the current ProxyConfig");

    // Get the current proxy configuration
    LinphoneProxyConfig current_config = lc_.getDefaultProxyConfig();

    // Configure the proxy to enable/disable registration
    set_pconfig_reg(enable, current_config);

  } // setRegister

  // This method enables or disables AVPF support in a proxy config
  private void set_pconfig_avpf(boolean enable,
                                LinphoneProxyConfig proxy_config)
  {
    // Proxy configuration must exist
    if (proxy_config != null)
    {
      // If configuration requires changes to be made
      if (proxy_config.avpfEnabled() != enable)
      {
        // Edit and change the value
        proxy_config.edit();
        // Proxy config changes go between edit() and done(). The whole edit is skipped when the
        // value already matches.
        proxy_config.enableAvpf(enable);
        proxy_config.done();
      }
      else
      {
        IntercomLog.v(TAG, "set_pconfig_avpf: AVPF is already " + (enable ? "Enabled" : "Disabled") + ", skipping operation");
      }
    }
    else
    {
      IntercomLog.w(TAG, "set_pconfig_avpf: Error = Unable to get the current ProxyConfig");
    }

  } // set_pconfig_avpf

  // This method enables or disables SIP registration in a proxy config
  private void set_pconfig_reg(boolean enable,
                               LinphoneProxyConfig proxy_config)
  {
    // Proxy configuration must exist
    if (proxy_config != null)
    {
      // If configuration requires changes to be made
      if (proxy_config.registerEnabled() != enable)
      {
        // Edit and change the value
        proxy_config.edit();
        proxy_config.enableRegister(enable);
        proxy_config.done();
      }
      else
      {
        IntercomLog.v(TAG, "set_pconfig_reg: Register is already " + (enable ? "Enabled" : "Disabled") + ", skipping operation");
      }
    }
    else
    {
      IntercomLog.w(TAG, "set_pconfig_reg: Error = Unable to get the current ProxyConfig");
    }

  } // set_pconfig_reg

  // Setup the LinphoneCore logging
  private void setup_linphone_logging()
  {
    factory_.setDebugMode(IntercomLog.get_debug(), TAG);
    // Log files are collected under logging_path_ only when logcat output is not in use.
    factory_.enableLogCollection(!IntercomLog.get_logcat());
    factory_.setLogCollectionPath(logging_path_);

  }

  // Setup the default call transport to tcp
  private void setup_transport_type(LinphoneAddress linphone_address)
  {
    // Forces the default transport type to tcp
    if (disable_udp_mode_)
    {
      // With UDP disabled (the constructor default), addresses are forced to TCP; otherwise the
      // transport stays as parsed.
      linphone_address.setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp);
    }

  } // setup_transport_type

  // Setup Video AVPF for outbound call (must be called prior to execute_make_call)
  private void setup_video_avpf(String callee_aor, boolean forking_call)
  {
    // Set the AVPF enabled flag for all video calls
    if (avpf_enabled_pref_)
    {
      // Clear the old avpf setting for the outgoing call
      if (is_legacy_group(callee_aor) || is_legacy_device(callee_aor) || forking_call)
      {
        // AVPF is only ever turned off here, and only when the preference enables it. Legacy
        // callees (a device, or a group containing one) and forking calls go without it.
        // reset_video_avpf turns it back on at CallEnd.
        setAVPF(false);
      }
    }

  } // setup_video_avpf

  // Setup Video Size for outbound call (must be called prior to execute_make_call)
  private void setup_video_size(String callee_aor, boolean forking_call)
  {
    // Clear the old video setting for the outgoing call
    if (enable_hd_mode_ && is_hidef_enabled_device(callee_aor) && !forking_call)
    {
      // Priority: HD applies when HD mode is on, the callee is HD-enabled and the call is not
      // forking. Otherwise the legacy size goes to legacy devices or groups, then the mobile size,
      // then the preference. This sets the core's preferred size, so it must run before call
      // params are created or a call is accepted.
      LinphoneUtils.setup_video_size(lc_, hidef_video_params_);
    }
    else
    {
      // Legacy devices and groups use the legacy video size
      if (is_legacy_group(callee_aor) || is_legacy_device(callee_aor))
      {
        LinphoneUtils.setup_video_size(lc_, legacy_video_params_);
      }
      else if (is_mobile_group(callee_aor) || is_mobile_device(callee_aor))
      {
        LinphoneUtils.setup_video_size(lc_, mobile_video_params_);
      }
      else
      {
        LinphoneUtils.setup_video_size(lc_, video_params_pref_);
      }
    }
  } // setup_video_size

  // Setup the udp to enable or disable support
  private void sip_udp(boolean disable_udp_mode, boolean restart)
  {
    // The flag is read by setup_transport_type at the next register or invite. useragent_restart
    // only logs.
    disable_udp_mode_ = disable_udp_mode;

    // SIP re-register after a udp setting switch
    if (restart)
    {
      useragent_restart();
    }

  } // sip_udp

  // Start the reinvite timer
  private void startReinviteTimer(final LinphoneCall call, final LinphoneCallParams params, int period)
  {
    IntercomLog.v(TAG, "startReinviteTimer: starting timer");
    try
    {
      // The task reads timerCall_ and timerParams_ when it fires, not the arguments, and clears
      // them only after a successful updateCall. It runs on the scheduler timer that iterates the
      // core, and cancelReinviteTimer cancels it.
      timerCall_ = call;
      timerParams_ = params;
      reinviteTimerTask_ = new TimerTask()
      {
        @Override
        public void run()
        {
          try
          {
            // This runs on the scheduler thread, between iterations of the core.
            lc_.updateCall(timerCall_, timerParams_);
            timerCall_ = null;
            timerParams_ = null;
          }
          catch (Exception e)
          {
            IntercomLog.e(TAG, e.getMessage());
          }

        } // run
      };

      // One-shot schedule: the value is a delay in milliseconds, not a repeat period.
      timer_.schedule(reinviteTimerTask_, period);
    }
    catch (Exception e)
    {
      IntercomLog.e(TAG, e.getMessage());
    }

  } // startReinviteTimer

  // Swap the codecs at the top of the list
  private void swap_audio_codecs(boolean swap, boolean use_g722)
  {
    // Select the codec index to swap with the first codec
    int index = ((use_g722) ? 1 : 2);
    // The list needs at least index + 1 codecs (2 when G.722 is used, 3 otherwise), or the logging
    // below throws ArrayIndexOutOfBoundsException.
    PayloadType[] payload_types = lc_.getAudioCodecs();

    // Dump the audio codec at index 0 / index n
    if (swap)
    {
      IntercomLog.v(TAG, "swap_audio_codecs: swapping codec0(" + payload_types[0].getMime() + ") & codec" + index + "(" + payload_types[index].getMime() + ")");
    }
    else
    {
      IntercomLog.v(TAG, "swap_audio_codecs: restoring codec0(" + payload_types[0].getMime() + ") & codec" + index + "(" + payload_types[index].getMime() + ")");
    }

    // Swap codecs based on a condition and exceucte it only once
    if (swap && !swapped)
    {
      // Swapping positions 0 and index is its own inverse, so the restore branch returns the
      // original order as long as use_g722 is the same both times. For example, [A, B, C] with
      // index 2 becomes [C, B, A]. The static swapped flag turns repeated swaps or repeated
      // restores into no-ops.
      PayloadType pt = payload_types[0];
      payload_types[0] = payload_types[index];
      payload_types[index] = pt;
      lc_.setAudioCodecs(payload_types);
      IntercomLog.v(TAG, "swap_audio_codecs: the codecs were swapped");
      swapped = true;
    }

    // Restore codecs based on a condition and exceucte it only once
    if (!swap && swapped)
    {
      PayloadType pt = payload_types[0];
      payload_types[0] = payload_types[index];
      payload_types[index] = pt;
      lc_.setAudioCodecs(payload_types);
      IntercomLog.v(TAG, "swap_audio_codecs: the codecs were restored");
      swapped = false;
    }

  } // swap_audio_codecs

  // Initialize the video parameters via preferences read from the system properties
  private void update_video_params()
  {
    // Determine if we have to make adjustments (don't do video variable writes unless you have to)
    boolean video_size_changed = !videosize_pref_.equals(video_params_pref_.name());

    // Validate the video parameters if they have changed
    if (video_size_changed)
    {
      // Determine if the value is supported
      if (is_video_size_supported(videosize_pref_))
      {
        // Determine the initial setting by comparing the name
        for (VideoParams iterator : videoLookup)
        {
          // Verify the name matches
          if (iterator.name().equals(videosize_pref_))
          {
            // Make the change everywhere the data is needed
            setting_pref_ = iterator.type().ordinal();
            // setting_pref_ keeps the ordinal so it compares directly with the *_setting_
            // constants. The size is resolved before bandwidth and frame rate, so those are
            // checked against the newly chosen entry.
            video_params_pref_ = iterator;
            break;
          }
        }
      }
      else
      {
        // Log that you are using the default configurations
        IntercomLog.w(TAG, "update_video_params: Property '" + video_res_prop_name_ + "' is set to an unsupported value '" + videosize_pref_ + "', using default");

        // Reset the change flag
        videosize_pref_ = video_params_pref_.name();
      }
    }

    // Validate the bandwidth if it differs from the current setting
    if (bandwidth_pref_ != video_params_pref_.bandWidth())
    {
      // Validate the bandwidth if it has changed
      if (bandwidth_pref_ > MIN_BANDWIDTH && bandwidth_pref_ < MAX_BANDWIDTH)
      {
        // Bandwidth is accepted only strictly between MIN_BANDWIDTH and MAX_BANDWIDTH, that is 161
        // to 2055; 160 or 2056 keeps the entry's value. This writes into the videoLookup entry
        // itself, so every static field that points at that entry sees the change.
        video_params_pref_.bandWidth(bandwidth_pref_);
      }
      else
      {
        // Log that you are using the default configurations
        IntercomLog.w(TAG, "update_video_params: Property '" + video_bps_prop_name_ + "' is set to an unsupported value '" + bandwidth_pref_ + "', using default");

        // Reset the change flag
        bandwidth_pref_ = video_params_pref_.bandWidth();
      }
    }
    // Frame rate must be strictly between 10.0 and 29.99. Both 10 and 30 are rejected, and the
    // entry's own rate is kept.
    if (framerate_pref_ != video_params_pref_.frameRate())
    {
      // Validate the frame rate if it has changed
      if (framerate_pref_ > MIN_FRAMERATE && framerate_pref_ < MAX_FRAMERATE)
      {
        video_params_pref_.frameRate(framerate_pref_);
      }
      else
      {
        // Log that you are using the default configurations
        IntercomLog.w(TAG, "update_video_params: Property '" + video_fps_prop_name_ + "' is set to an unsupported value '" + framerate_pref_ + "', using default");

        // Reset the change flag
        framerate_pref_ = video_params_pref_.frameRate();
      }
    }

  } // update_video_params

  // This method will accept an incoming call based on a session id
  private void useragent_accept_call(int sessionid, boolean enable_capture_video, boolean enable_display_video, boolean accept_with_video)
  {
    // Obtain the identifier associated with this call (get current call first)
    LinphoneCall call = get_call(sessionid);
    // session comes from sessionid, while the call comes from get_call, which may fall back to the
    // current call or the first paused call.
    Session session = calls_.getSession(sessionid);

    // Verify a call was found
    if (call != null)
    {
      // Set the video for this call (must be before the call is accepted)
      setup_video_size(session.remoteAOR(), session.forkingCall());

      // Adjust the video parameters for the call
      LinphoneCallParams params = call.getCurrentParamsCopy();
      // Both video directions are enabled on the accepted call; whether the camera actually sends
      // is set after acceptance from accept_with_video.
      adjust_video_params(params, true, true);

      // Include the call mode with the accepted call
      params.addCustomHeader(HEADER_C4_ACCEPT_WITH_VIDEO, Boolean.toString(accept_with_video));

      // Get call information
      String remote_aor = null;
      String remote_cid = null;
      String remote_nam = get_remote_name(call);
      String remote_url = call.getRemoteAddress().asStringUriOnly();
      remote_aor = Session.parseURI2AOR(remote_url);
      remote_cid = call.getRemoteContact();
      String local_nam = get_local_name(call);
      String local_url = get_local_address(call).asStringUriOnly();
      String local_aor = Session.parseURI2AOR(local_url);
      String ses_name = get_session_name(call);

      IntercomLog.v(TAG, "callState: Remote Name '" + remote_nam + "' Remote URI '" + remote_url + "' Remote Contact '" + remote_cid + "'");
      IntercomLog.v(TAG, "callState: Local Name '" + local_nam + "' Local URI '" + local_url + "' Session Name = '" + ses_name + "'");

      // Check for early media with video for a MCEM call
      boolean chk_remote_name = local_nam != null;
      // BROADCASTING on either side turns multicast reception on in the params and the core before
      // accepting.
      if (chk_remote_name && local_nam.equals(BROADCASTING) || chk_remote_name && remote_nam.equals(BROADCASTING))
      {
        enable_multicast_rtp(params, true);
        lc_.acceptCallWithParams(call, params);
      }
      else if (chk_remote_name && local_nam.equals(MONITORING) || chk_remote_name && remote_nam.equals(MONITORING))
      {
        lc_.acceptCallWithParams(call, params);
      }
      else if (chk_remote_name && local_nam.equals(FORKING) || chk_remote_name && remote_nam.equals(FORKING))
      {
        // Early-Media is only valid for call groups that are associated with a Doorstation
        if (is_mcast_emedia_device(remote_aor))
        {
          // Accept only if the device is a doorstation
          if (is_doorstation_device(remote_aor))
          {
            lc_.acceptCallWithParams(call, params);
          }
          else
          {
            String message = "useragent_accept_call: Status = Accept Call Unsuccessful";

            IntercomLog.d(TAG, message);
            IntercomLog.w(TAG, "useragent_accept_call: Attempted to accept a multi-cast forking call when calling device is not a doorstation; sessionId(" + sessionid + ")");
            String log_string;
            log_string = "useragent_accept_call: Remote Name '" + remote_nam + "' Remote AOR '" + remote_aor + "' Remote Contact '" + remote_cid + "'";
            IntercomLog.v(TAG, log_string);
            log_string = "useragent_accept_call: Local Name '" + local_nam + "' Local AOR '" + local_aor + "' Session Name = '" + ses_name + "'";
            IntercomLog.v(TAG, log_string);

            // This returns without accepting: a forking call from a multicast early-media device
            // is accepted only when that device is a doorstation.
            return;
          }
        }
        else
        {
          lc_.acceptCallWithParams(call, params);
        }
      }
      else
      {
        lc_.acceptCallWithParams(call, params);
      }

      // Enable/Disable the videochat for the call
      call.enableCamera(accept_with_video);

      // Build the message
      String message = "useragent_accept_call: Status = Accept Call Successful";

      // Log the data
      IntercomLog.d(TAG, message);
      String log_string;
      log_string = "useragent_accept_call: Remote Name '" + remote_nam + "' Remote AOR '" + remote_aor + "' Remote Contact '" + remote_cid + "'";
      IntercomLog.v(TAG, log_string);
      log_string = "useragent_accept_call: Local Name '" + local_nam + "' Local AOR '" + local_aor + "' Session Name = '" + ses_name + "'";
      IntercomLog.v(TAG, log_string);
      log_string = "useragent_accept_call: sessionId(" + sessionid + ") callId(" + call.toString() + ") callType(" + session.callType() + ")";
      IntercomLog.d(TAG, log_string);
      log_string = "useragent_accept_call: audioMode(" + session.audioMode() + ") videoMode(" + session.videoMode() + ") captureVideo(" + enable_capture_video + ") displayVideo(" + enable_display_video + ")";
      IntercomLog.d(TAG, log_string);
    }
    else
    {
      // Log an error if the call wasn't found
      String message = "useragent_accept_call: Error = Call with that sessionId not found; sessionId(" + sessionid + ")";
      IntercomLog.w(TAG, message);
    }

  } // useragent_accept_call

  // This method will end the current session
  private void useragent_end_call(int sessionid)
  {
    // Obtain the identifier associated with this call (get current call first)
    LinphoneCall call = get_call(sessionid);

    // Verify a call was found
    if (call != null)
    {
      Session session = calls_.getSession(sessionid);

      lc_.terminateCall(call);

      // Log that this was successful
      String message = "useragent_end_call: Status = End Call Successful; sessionId(" + session.sessionId() + ")";
      IntercomLog.d(TAG, message);
    }
    else
    {
      // Log an error if the call wasn't found
      String message = "useragent_end_call: Error = Call with that sessionId not found; sessionId(" + sessionid + ")";
      IntercomLog.w(TAG, message);
    }

  } // useragent_end_call

  // Initialize the user agent
  private void useragent_initialize()
  {
    // Setup linphone
    lc_.setContext(service_context_);

    // Configure the cpu count to match the cpu count on the system
    int cpu_count = Runtime.getRuntime().availableProcessors();
    lc_.setCpuCount(cpu_count);
    IntercomLog.v(TAG, "useragent_initialize: CPU Count setup - CPUs(" + cpu_count + ")");

    // Clear all the call/error sfx
    LinphoneUtils.setup_audio_sfx(lc_, null);
    IntercomLog.v(TAG, "useragent_initialize: Audio SFX setup - All call/error sfx set to null");

    // Setup the video size for the video session
    LinphoneUtils.setup_video_size(lc_, video_params_pref_);
    IntercomLog.v(TAG, "useragent_initialize: Video size setup - Resolution(" + video_params_pref_.toString() + ")");

    // Setup the multicast address and ttl
    LinphoneUtils.setup_multicast(lc_, multicast_ip_, multicast_ttl_);
    IntercomLog.v(TAG, "useragent_initialize: Multicast setup - Address(" + multicast_ip_ + ") TTL(" + multicast_ttl_ + ")");

    // Setup the incall and ringer timeout
    LinphoneUtils.setup_timeouts(lc_, default_incall_timeout_, default_ringer_timeout_);
    IntercomLog.v(TAG, "useragent_initialize: Timeout setup - InCall(" + default_incall_timeout_ + ") Ringer(" + default_ringer_timeout_ + ")");

    // Setup the dynamic transport (tcp, udp, tls)
    LinphoneUtils.setup_transport(lc_, default_tcp_port_, default_udp_port_, default_tls_port_);
    IntercomLog.v(TAG, "useragent_initialize: Transport setup - UDP(" + default_udp_port_ + ") TCP(" + default_tcp_port_ + ") TLS(" + default_tls_port_ + ")");

  } // useragent_initialize

  // Initialize the camera once the Linphone Core is ready
  private void useragent_initialize_camera()
  {
    // Both the platform's video capability and the core's own video support must hold. Otherwise
    // video stays as configured and only a warning is logged.
    if (Version.isVideoCapable() && lc_.isVideoSupported())
    {
      // Log that video is supported
      IntercomLog.d(TAG, "useragent_initialize_camera: Video Supported = true");

      // Use the front camera as the video device
      lc_.setVideoDevice(LinphoneUtils.get_front_camera());

      // Enable video capture and display
      lc_.enableVideo(true, true);

      // Information only (ex. 1280x720@15fps)
      float fps = lc_.getPreferredFramerate();
      // These are read only for the log line; the preferred size is reapplied from
      // video_params_pref_ below.
      VideoSize config = lc_.getPreferredVideoSize();
      IntercomLog.w(TAG, "useragent_initialize_camera: Default Video Size(" + config.toString() + ") & Default Frame Rate(" + fps + ")");

      // Report the adaptive rate control settings
      boolean avpf_enable = lc_.isAdaptiveRateControlEnabled();
      // This holds the adaptive rate control state and is only logged.
      LinphoneCore.AdaptiveRateAlgorithm arc_setting = lc_.getAdaptiveRateAlgorithm();
      IntercomLog.w(TAG, "useragent_initialize_camera: Adaptive Rate Control is " + (avpf_enable ? "enabled" : "disabled") + ", Algorithm is set to " + arc_setting.toString());

      // Setup default resolution
      LinphoneUtils.setup_video_size(lc_, video_params_pref_);
    }
    else
    {
      // Log that video is not supported
      IntercomLog.w(TAG, "useragent_initialize_camera: Video Supported = false");
    }

  } // useragent_initialize_camera

  // This method is used to initiate an outgoing call (regular, monitor, forking, external)
  private int useragent_invite(Session session, boolean enable_capture_video, boolean enable_display_video, boolean start_with_video)
      throws LinphoneCoreException
  {
    // Set the video for this outgoing call (must be before the call setup)
    setup_video_avpf(session.remoteAOR(), session.forkingCall());
    // AVPF and video size are set on the core before createDefaultCallParameters, so the new
    // params and the invite use them.
    setup_video_size(session.remoteAOR(), session.forkingCall());

    // Create LinphoneCallParams data structure
    LinphoneCallParams params = lc_.createDefaultCallParameters();

    // Adjust the video parameters for the outgoing call
    adjust_video_params(params, true, true);

    // Include the call mode with the outbound call
    params.addCustomHeader(HEADER_C4_START_WITH_VIDEO, Boolean.toString(start_with_video));

    // Setup the session name
    params.setSessionName(SESSION_NAME);

    // Initialize a monitor session
    if (session.monitorCall())
    {
      // Obtain the linphone address from the session context
      LinphoneAddress lp_address = lc_.interpretUrl(session.remoteURI());

      // Fix the transport type
      setup_transport_type(lp_address);

      // Display monitor mode
      lp_address.setDisplayName(MONITORING);

      // Create an outgoing call to remote address with remote params
      LinphoneCall call = lc_.inviteAddressWithParams(lp_address, params);

      // Enable/Disable the videochat for the call
      call.enableCamera(start_with_video);

      // Initialize the session context with the call identifier
      String callid_str = call.toString();
      // The MONITORING display name set above is what the callee's callState checks to treat this
      // as a monitor call. In every branch, the call's toString() becomes its id in calls_.
      session.callId(callid_str);

      // Store the session and get a unique session identifier
      int sessionid = allocate_session_id();
      session.sessionId(sessionid);
      // The new session id is returned even when addEntry refuses it; only a warning is logged.
      // The other branches behave the same way.
      if (!calls_.addEntry(sessionid, callid_str, session))
      {
        String warn_str = "useragent_invite: sessionId(" + sessionid + ") or callId(" + callid_str + ") already exists and was not added";
        IntercomLog.w(TAG, warn_str);
      }

      // Log the conditions associated with this call invite
      String message = "useragent_invite: Status = Make Call Successful";
      IntercomLog.d(TAG, message);
      String log_string = "useragent_invite: sessionId(" + sessionid + ") callId(" + callid_str + ") callType(" + MONITORING + ")";
      IntercomLog.d(TAG, log_string);
      log_string = "useragent_invite: audioMode(" + session.audioMode() + ") videoMode(" + session.videoMode() + ") captureVideo(" + enable_capture_video + ") displayVideo(" + enable_display_video + ")";
      IntercomLog.d(TAG, log_string);

      // Return the unique session identifier
      return sessionid;
    }

    // Initialize a forking call
    if (session.forkingCall())
    {
      // Speed up the call setup by swapping audio codecs during a forking call
      lc_.setAudioPort(IE_AUDIO_PORT); // must be called before initiating the call
      // The audio port and codec order must be set before the invite to apply to it. The codec
      // swap is undone at CallEnd or CallReleased unless a multicall accept is pending.
      swap_audio_codecs(true, use_g722_); // must be called before initiating the call

      // Obtain the linphone address from the session context
      LinphoneAddress lp_address = lc_.interpretUrl(session.remoteURI());

      // Fix the transport type
      setup_transport_type(lp_address);

      // Enable/Disable multicast audio/video reception
      enable_multicast_rtp(params, is_group(session.remoteAOR()));

      // Create an outgoing call to remote address with remote params
      LinphoneCall call = lc_.inviteAddressWithParams(lp_address, params);

      // Enable/Disable the videochat for the call
      call.enableCamera(start_with_video);

      // Status log of new call
      IntercomLog.d(TAG, "useragent_invite: Status = Setup Call Successfull");
      // Multicast reception was enabled above only when the remote AOR names a group, and it was
      // turned on in both the params and the core.
      IntercomLog.d(TAG, "useragent_invite: Call Audio MultiCast Status '" + params.audioMulticastEnabled() + "' Call Video MultiCast Status '" + params.videoMulticastEnabled() + "'");
      IntercomLog.d(TAG, "useragent_invite: LPUA Audio MultiCast Status '" + lc_.audioMulticastEnabled() + "' @ '" + lc_.getAudioMulticastAddr() + "," + lc_.getAudioMulticastTtl() + "'");
      IntercomLog.d(TAG, "useragent_invite: LPUA Video MultiCast Status '" + lc_.videoMulticastEnabled() + "' @ '" + lc_.getVideoMulticastAddr() + "," + lc_.getVideoMulticastTtl() + "'");

      // Initialize the session context with the call identifier
      String callid_str = call.toString();
      session.callId(callid_str);

      // Store the session and get a unique session identifier
      int sessionid = allocate_session_id();
      session.sessionId(sessionid);
      if (!calls_.addEntry(sessionid, callid_str, session))
      {
        String warn_str = "useragent_invite: sessionId(" + sessionid + ") or callId(" + callid_str + ") already exists and was not added";
        IntercomLog.w(TAG, warn_str);
      }

      // Log the conditions associated with this call invite
      String message = "useragent_invite: Status = Make Call Successful";
      IntercomLog.d(TAG, message);
      String log_string = "useragent_invite: sessionId(" + sessionid + ") callId(" + callid_str + ") callType(" + FORKING + ")";
      IntercomLog.d(TAG, log_string);
      log_string = "useragent_invite: audioMode(" + session.audioMode() + ") videoMode(" + session.videoMode() + ") captureVideo(" + enable_capture_video + ") displayVideo(" + enable_display_video + ")";
      IntercomLog.d(TAG, log_string);

      // Return the unique session identifier
      return sessionid;
    }

    if (session.externalCall())
    {
      // Obtain the linphone address from the session context
      LinphoneAddress lp_address = lc_.interpretUrl(session.remoteURI());

      // Fix the transport type
      setup_transport_type(lp_address);

      // Create an outgoing call to remote address with remote params
      LinphoneCall call = lc_.inviteAddressWithParams(lp_address, params);

      // Enable/Disable the videochat for the call
      call.enableCamera(start_with_video);

      // Initialize the session context with the call identifier
      String callid_str = call.toString();
      session.callId(callid_str);

      // Store the session and get a unique session identifier
      int sessionid = allocate_session_id();
      session.sessionId(sessionid);
      if (!calls_.addEntry(sessionid, callid_str, session))
      {
        String warn_str = "useragent_invite: sessionId(" + sessionid + ") or callId(" + callid_str + ") already exists and was not added";
        IntercomLog.w(TAG, warn_str);
      }

      // Log the conditions associated with this call invite
      String message = "useragent_invite: Status = Make Call Successful";
      IntercomLog.d(TAG, message);
      String log_string = "useragent_invite: sessionId(" + sessionid + ") callId(" + callid_str + ") callType(" + EXTERNAL + ")";
      IntercomLog.d(TAG, log_string);
      log_string = "useragent_invite: audioMode(" + session.audioMode() + ") videoMode(" + session.videoMode() + ") captureVideo(" + enable_capture_video + ") displayVideo(" + enable_display_video + ")";
      IntercomLog.d(TAG, log_string);

      // Return the unique session identifier
      return sessionid;
    }

    // Initialize a regular call
    LinphoneAddress lp_address = lc_.interpretUrl(session.remoteURI());

    // Fix the transport type
    setup_transport_type(lp_address);

    // !!! An empty params structure does not include audio/video soundcard capabilities !!!
    LinphoneCall call = lc_.inviteAddressWithParams(lp_address, params);

    // Enable/Disable the videochat for the call
    call.enableCamera(start_with_video);

    // Initialize the session context with the call identifier
    String callid_str = call.toString();
    session.callId(callid_str);

    // Store the session and get a unique session identifier
    int sessionid = allocate_session_id();
    session.sessionId(sessionid);
    if (!calls_.addEntry(sessionid, callid_str, session))
    {
      String warn_str = "useragent_invite: sessionId(" + sessionid + ") or callId(" + callid_str + ") already exists and was not added";
      IntercomLog.w(TAG, warn_str);
    }

    // Build the message
    String message = "useragent_invite: Status = Make Call Successful";

    // Log the data
    IntercomLog.d(TAG, message);
    String log_string;
    log_string = "useragent_invite: sessionId(" + sessionid + ") callId(" + callid_str + ") callType(" + REGULAR + ")";
    IntercomLog.d(TAG, log_string);
    log_string = "useragent_invite: audioMode(" + session.audioMode() + ") videoMode(" + session.videoMode() + ") captureVideo(" + enable_capture_video + ") displayVideo(" + enable_display_video + ")";
    IntercomLog.d(TAG, log_string);

    // Return the unique session identifier
    return sessionid;

  } // useragent_invite

  // This method will pause the call based on the session id
  private void useragent_pause_call(int sessionid, boolean pause)
  {
    // Obtain the identifier associated with this call (get current call first)
    LinphoneCall call = get_call(sessionid);

    // Verify a call was found (pause a null or undefined call could cause a crash)
    if (call != null)
    {
      // The id is resolved again from the call, because get_call may have substituted the current
      // or a paused call.
      sessionid = calls_.getSessionId(call.toString());
      Session session = calls_.getSession(sessionid);

      // Determine the state
      LinphoneCall.State state = call.getState();

      // Set the video for this call
      setup_video_size(session.remoteAOR(), session.forkingCall());

      // When we're not paused, pause the call
      if (state != LinphoneCall.State.Paused)
      {
        // Only an unpaused call is paused and only a paused call is resumed. Other combinations
        // change nothing on the core, but callPaused still records the request.
        if (pause)
        {
          lc_.pauseCall(call);
        }
      }
      else
      {
        // Only resume the call if it was previously paused
        if (!pause)
        {
          lc_.resumeCall(call);
        }
      }

      // Store the current paused state
      session.callPaused(pause);

      // Log that this was successful
      String message = "useragent_pause_call: Status = Call paused/resumed successful; sessionId(" + sessionid + ") State '" + call.getState() + "'";
      IntercomLog.d(TAG, message);
    }
    else
    {
      // Log an error if the call wasn't found
      String message = "useragent_pause_call: Error = Call with that sessionId not found; sessionId(" + sessionid + ")";
      IntercomLog.w(TAG, message);
    }

  } // useragent_pause_call

  // Register the user agent with the proxy
  private void useragent_register(int expires)
      throws LinphoneCoreException
  {
    // Call this method every time registration is desired
    lc_.setNetworkReachable(true);

    // Create the proxy config
    if (factory_ != null)
    {
      // Create the linphone address from this factory
      LinphoneAddress linphone_address = factory_.createLinphoneAddress(sip_address_);

      // Setup the display name from the linphone address
      linphone_address.setDisplayName(display_name_);

      // Fix the transport type
      setup_transport_type(linphone_address);

      // AVPF for registration (ability to disable via sysd)
      boolean avpf_enable = avpf_enabled_pref_;

      // Set the proxy
      String proxy = linphone_address.getDomain();
      // Values are derived from sip_address_. For "sip:u@d" the proxy is "d", and the identity is
      // the full address including the display name. proxy_uri is "sip:d" and is passed as both
      // proxy and route.
      String identity = linphone_address.asString();
      String username = linphone_address.getUserName();
      String displayname = linphone_address.getDisplayName();

      // Prefix sip on the proxy domain
      String proxy_uri = "sip:" + proxy;

      // Log the proxy configuration
      IntercomLog.d(TAG, "useragent_register: Creating proxy config for '" + identity + "' at '" + proxy_uri + "' for '" + displayname + "'");

      // Create new proxy configuration
      LinphoneProxyConfig linphone_proxy_config = lc_.createProxyConfig(identity, proxy_uri, proxy_uri, true);

      // Log the authentication information
      IntercomLog.d(TAG, "useragent_register: Creating auth info for '" + username + "' at '" + proxy + "'");

      // Generate the authentication information for this credential
      LinphoneAuthInfo auth_info = factory_.createAuthInfo(username, password_, null, proxy);

      // Add the proxy configuration to the Linphone Core
      linphone_proxy_config.setExpires(expires); // registration expiration time
      // The expiry is REGISTRATION_EXPIRES, 300 seconds, when called from execute_to_register.
      // setProxy then replaces the "sip:" form with the bare domain.
      linphone_proxy_config.setIdentity(identity);
      linphone_proxy_config.setProxy(proxy);
      linphone_proxy_config.enableAvpf(avpf_enable);
      linphone_proxy_config.enableRegister(true);
      lc_.addProxyConfig(linphone_proxy_config);

      // Add the authentication information to the Linphone Core
      lc_.addAuthInfo(auth_info);
      // The config becomes the default after its auth info is added. setRegister, setAVPF and
      // useragent_unregister all act on the default proxy config.
      lc_.setDefaultProxyConfig(linphone_proxy_config);

      // Log successful registration
      IntercomLog.d(TAG, "useragent_register: LinphoneUserAgent proxy configuration completed");
    }
    else
    {
      // Log that an error occurred
      IntercomLog.e(TAG, "useragent_register: Unable to get an instance of the Linphone factory");
    }

  } // useragent_register

  // This method will reject an incoming call based on a session id
  private void useragent_reject_call(int sessionid)
  {
    // Obtain the identifier associated with this call (get current call first)
    LinphoneCall call = get_call(sessionid);

    // Verify a call was found
    if (call != null)
    {
      // Reject the call
      lc_.declineCall(call, Reason.TemporarilyUnavailable);

      // Log that this was successful
      String message = "useragent_reject_call: Status = Call Rejected Successful; sessionId(" + sessionid + ")";
      IntercomLog.d(TAG, message);
    }
    else
    {
      // Log an error if the call wasn't found
      String message = "useragent_reject_call: Error = Call with that sessionId not found; sessionId(" + sessionid + ")";
      IntercomLog.w(TAG, message);
    }

  } // useragent_reject_call

  // Restart the user agent (assuming it is already registered)
  private void useragent_restart()
  {
    IntercomLog.d(TAG, "useragent_restart: Restart is not needed");

  } // useragent_restart

  // Set the user agent name
  private void useragent_set_name(String name)
  {
    // Set the Linphone Core name
    lc_.setUserAgent(name, USERAGENT_VERSION);
    IntercomLog.d(TAG, "useragent_set_name: Name = " + name + "; Version = " + USERAGENT_VERSION);

  } // useragent_set_name

  // Unregister the registered user agent
  private void useragent_unregister()
  {
    // Order matters: registration is disabled on the default proxy config before the default is
    // set to null, because setRegister finds its config through getDefaultProxyConfig. Auth infos
    // and proxy configs are then cleared only when some exist.
    if (factory_ != null)
    {
      // Disable the current proxy configuration
      setRegister(false);

      // Set the default proxy config to null so we're not auto registered
      lc_.setDefaultProxyConfig(null);

      // Clear the list of all auth info
      if (lc_.getAuthInfosList().length > 0)
      {
        lc_.clearAuthInfos();
      }

      // Clear the list of all proxy configurations
      if (lc_.getProxyConfigList().length > 0)
      {
        lc_.clearProxyConfigs();
      }

      // Log successful de-registration
      IntercomLog.d(TAG, "useragent_unregister: LinphoneUserAgent de-registration completed");
    }
    else
    {
      // Log that an error occurred
      IntercomLog.w(TAG, "useragent_unregister: Error = Unable to get an instance of the Linphone Factory");
    }

  } // useragent_unregister

  // Linphone Core Call State Callback
  @Override
  public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State st, final String msg)
  {
    // Log the call message
    String remote_nam = get_remote_name(call);
    String remote_url = call.getRemoteAddress().asStringUriOnly();
    String remote_aor = Session.parseURI2AOR(remote_url);
    String remote_cid = call.getRemoteContact();
    String local_nam = get_local_name(call);
    String local_url = get_local_address(call).asStringUriOnly();
    String local_aor = Session.parseURI2AOR(local_url);
    String ses_name = get_session_name(call);

    IntercomLog.v(TAG, "callState: Processing State(" + st.toString() + ") = " + msg + " for callId(" + call.toString() + ")");
    String log_string = "callState: Remote Name '" + remote_nam + "' Remote URI '" + remote_url + "' Remote Contact '" + remote_cid + "'";
    IntercomLog.v(TAG, log_string);
    log_string = "callState: Local Name '" + local_nam + "' Local URI '" + local_url + "' Session Name = '" + ses_name + "'";
    IntercomLog.v(TAG, log_string);

    // Incoming call pending connection
    if (st == LinphoneCall.State.IncomingReceived)
    {
      // Retrieve headers from call to determine if sending of audio data is allowed (3 = no audio)
      int audio_mode = 0;
      // Only the presence of the AUDIO_OFF header matters, not its value. Mode 3 is the no-audio
      // mode, which the monitor and forking branches below leave untouched.
      if (call.getRemoteParams().getCustomHeader("AUDIO_OFF") != null)
      {
        audio_mode = 3;
      }

      // Retrieve headers from call to determine if send/receive video data is allowed
      String startWithVideoCustomHeader = call.getRemoteParams().getCustomHeader(HEADER_C4_START_WITH_VIDEO);
      // A missing start-with-video header counts as true. The value lives on the instance, not in
      // the session, and is read and reset to true when an incoming call reaches Connected. A
      // second IncomingReceived before that overwrites it.
      startedWithVideo = (startWithVideoCustomHeader == null || startWithVideoCustomHeader.equalsIgnoreCase(Boolean.toString(true)));

      // Video modes are read later by has_capture_video, which is true for 0, 1 and 2, and by
      // has_display_video, which is true for 0 and 2; 3 means neither.
      int video_mode;
      if (call.getRemoteParams().getVideoEnabled())
      {
        if (can_use_camera())
        {
          // Remote party sends video and camera is allowed
          video_mode = startedWithVideo ? 0 : 1;
        }
        else
        {
          // Remote party sends video but camera is not allowed
          video_mode = 2;
        }
      }
      else
      {
        if (can_use_camera())
        {
          // Remote party sends no video but camera is allowed
          video_mode = 1;
        }
        else
        {
          // No video at all
          video_mode = 3;
        }
      }

      // Determine the call type (0 = regular, 2 = monitor, 3 = forking)
      int call_type;
      // Call types stored in the session are 0 regular, 2 monitor and 3 forking. A match on either
      // the local or the remote name is enough; useragent_invite puts the MONITORING display name
      // on outgoing monitor calls.
      if (local_nam.equals(MONITORING) || remote_nam.equals(MONITORING))
      {
        // If we have allowed audio/video, make it half-active for monitor calls
        if (audio_mode != 3)
        {
          // Monitor calls lower any permitted audio or video mode to 1, while a mode already at 3
          // stays disabled.
          audio_mode = 1;
        }

        if (video_mode != 3)
        {
          video_mode = 1;
        }

        // Mark this a monitor call
        call_type = 2;
      }
      // Check for early media with video for a MCEM call
      else if (local_nam.equals(FORKING) || remote_nam.equals(FORKING))
      {
        // Early-Media is only valid for call groups that are associated with a Doorstation
        if (is_mcast_emedia_device(remote_aor))
        {
          // accept_early_media runs before add_call stores this call, so its calls_.size() == 0
          // test counts only the sessions that already existed. With none, early media is accepted
          // at once. Otherwise a multicast early-media device gets a staged accept, which
          // accept_multicall_earlymedia carries out when a call is released.
          if (is_doorstation_device(remote_aor))
          {
            // For a forking call from a multicast early-media device, a doorstation gets audio 0
            // and video 2, and any other device gets audio 2 and no video.
            audio_mode = 0;
            video_mode = 2;
          }
          else
          {
            audio_mode = 2;
            video_mode = 3;
          }

          // Attempt to accept early media with video for this connection
          accept_early_media(call, remote_aor);

          // Mark this a forking call
          call_type = 3;
        }
        else
        {
          // For a forking call from a device without multicast early media, any mode that is not
          // disabled is raised to 0.
          if (audio_mode != 3)
          {
            audio_mode = 0;
          }

          if (video_mode != 3)
          {
            video_mode = 0;
          }

          // Mark this a forking call
          call_type = 3;
        }
      }
      else
      {
        // Mark this a regular call
        call_type = 0;
      }

      // Log the incoming call parameters
      IntercomLog.d(TAG, "callState: Incoming call - remoteName '" + remote_nam + "' remoteAOR '" + remote_aor + "'");
      IntercomLog.d(TAG, "callState: Incoming call - callType(" + call_type + "), audioMode(" + audio_mode + "), videoMode(" + video_mode + ")" + ", localRing" + "(" + false + ")");

      // Initialize the session from incoming call context
      Session session = new Session(local_nam, local_aor, remote_nam, remote_aor, call_type, audio_mode, video_mode, false);

      // Initialize the session context with the call identifier
      int sessionid = add_call(call, session);

      // Verify a valid session and notify using the observer
      if (is_valid_session_id(sessionid))
      {
        if (observer_ != null)
        {
          // Notify the observer an incoming call has been received
          observer_.notify_incoming_call(sessionid);
        }
      }
      else
      {
        // add_call returned INVALID_SESSIONID because this call id is already listed, so the
        // observer is not told about the call.
        IntercomLog.w(TAG, "callState: Incoming call - Call not processed; appears that you are already in a session with this AOR '" + remote_aor + "'");
      }
    }

    // Call connected and active
    if (st == LinphoneCall.State.Connected)
    {
      // Initialize the session from incoming call context
      String callid_str = call.toString();
      int sessionid = calls_.getSessionId(callid_str);

      // Retrieve the session context from the session id
      if (sessionid != INVALID_SESSIONID)
      {
        // Retrieve the session associated with this call if it was found
        Session session = calls_.getSession(sessionid);
        // The callee sends this header from useragent_accept_call. A missing header, or missing
        // remote params, counts as accepted with video (mode 0); only a value other than "true"
        // gives mode 1.
        String accept_with_video = (call.getRemoteParams() != null) ? call.getRemoteParams().getCustomHeader(HEADER_C4_ACCEPT_WITH_VIDEO) : null;

        if (call.getDirection() == CallDirection.Outgoing)
        {
          int video_mode = (accept_with_video == null || accept_with_video.equalsIgnoreCase(Boolean.toString(true))) ? 0 : 1;
          session.videoMode(video_mode);
        }
        else
        {
          int video_mode = startedWithVideo ? 0 : 1;
          session.videoMode(video_mode);
          // Reset so the next incoming call starts from true unless its own header says otherwise.
          startedWithVideo = true;
        }

        // Log the call metadata
        IntercomLog.d(TAG, "callState: Connected call - remoteName '" + session.remoteName() + "' remoteAOR '" + session.remoteAOR() + "'");
        IntercomLog.d(TAG, "callState: Connected call - callType(" + session.callType() + "), audioMode(" + session.audioMode() + "), videoMode(" + session.videoMode() + ")");

        // Notify the observer
        if (observer_ != null)
        {
          observer_.notify_call_state(CallState.STATUS_CALL_CONNECTED, sessionid, callid_str);
        }
      }
      else
      {
        IntercomLog.w(TAG, "callState: Connected call - No session information found for this call");
      }
    }

    // State when remote party ends the call
    if (st == LinphoneCall.State.CallEnd)
    {
      // Initialize the session from incoming call context
      String callid_str = call.toString();
      int sessionid = calls_.getSessionId(callid_str);

      // Retrieve the session context from the session id
      if (sessionid != INVALID_SESSIONID)
      {
        Session session = calls_.getSession(sessionid);
        // -1 means no hangup type came through execute_call_hangup or execute_call_reject, so 1 is
        // recorded as the default. Setting it there before ending keeps the caller's value.
        if (session.hangupType() == -1)
        {
          // No hangup type was set, so use the default
          session.hangupType(1);
        }

        // Log the call metadata
        IntercomLog.d(TAG, "callState: End call - remoteName '" + session.remoteName() + "' remoteAOR '" + session.remoteAOR() + "'");
        IntercomLog.d(TAG, "callState: End call - callType(" + session.callType() + "), audioMode(" + session.audioMode() + "), videoMode(" + session.videoMode() + "), hangupType(" + session.hangupType() + ")");

        // Notify the observer
        if (observer_ != null)
        {
          // With an observer, this method leaves the session in calls_. Without one, the session
          // is removed here so ended calls do not linger in the list.
          observer_.notify_call_state(CallState.STATUS_CALL_ENDED, sessionid, callid_str);
        }
        else
        {
          // Remove the call if no observer exists
          remove_call(call);
        }

        // AVPF must be enabled at this point to process unicast calls
        reset_video_avpf();

        // Reset any multicast earlymedia flag
        enable_multicast_rtp(null, false);

        // Swap audio codecs to default pcmu/pcma if needed
        if (!mcem_accept_pending)
        {
          // By this point reset_video_avpf has re-enabled AVPF if the preference asks for it, and
          // multicast reception is off. Codecs are restored only when no multicall early-media
          // accept is staged, so a staged accept keeps the swapped order.
          swap_audio_codecs(false, use_g722_);
        }
      }
      else
      {
        IntercomLog.w(TAG, "callState: End call - No session information found for this call");
      }
    }

    // State when call has been released
    if (st == LinphoneCall.State.CallReleased)
    {
      // Initialize the session from incoming call context
      String callid_str = call.toString();
      int sessionid = calls_.getSessionId(callid_str);

      // Retrieve the session context from the session id
      if (sessionid != INVALID_SESSIONID)
      {
        Session session = calls_.getSession(sessionid);
        if (session.hangupType() == -1)
        {
          // No hangup type was set, so use the default
          session.hangupType(1);
        }

        // Log the call metadata
        IntercomLog.d(TAG, "callState: Release call - remoteName '" + session.remoteName() + "' remoteAOR '" + session.remoteAOR() + "'");
        IntercomLog.d(TAG, "callState: Release call - callType(" + session.callType() + "), audioMode(" + session.audioMode() + "), videoMode(" + session.videoMode() + "), hangupType(" + session.hangupType() + ")");

        // Notify the observer
        if (observer_ != null)
        {
          observer_.notify_call_state(CallState.STATUS_CALL_RELEASED, sessionid, callid_str);
        }
        else
        {
          // Remove the call if no observer exists
          remove_call(call);
        }

        // Reset any multicast earlymedia flag
        enable_multicast_rtp(null, false);

        // Swap audio codecs to default pcmu/pcma if needed
        if (!mcem_accept_pending)
        {
          swap_audio_codecs(false, use_g722_);
        }
      }
      else
      {
        IntercomLog.w(TAG, "callState: Release call - No session information found for this call");
      }

      // Accept a staged multi-call early media or restore the video setup
      IntercomLog.d(TAG, "callState: Release call - Checking if call needs video setup for multi-cast early media");
      // This runs whether or not a session was found. A staged accept is carried out now that a
      // call has been released. Otherwise video is restored with capture allowed only when
      // can_use_camera() passes, undoing the capture-off setting that early media applied to the
      // whole core.
      if (mcem_accept_pending)
      {
        accept_multicall_earlymedia();
      }
      else
      {
        lc_.enableVideo(can_use_camera(), true);
      }
    }

    // State when call is idle
    if (st == LinphoneCall.State.Idle)
    {
      IntercomLog.v(TAG, "callState: Call Idle");
    }

    // State when call has been redirected to a new domain/address
    if (st == LinphoneCall.State.Refered)
    {
      IntercomLog.v(TAG, "callState: Call Refered");
    }

    // State when call was in error
    if (st == LinphoneCall.State.Error)
    {
      IntercomLog.w(TAG, "callState: ========== Call Error Begin ==========");
      IntercomLog.w(TAG, "callState: Reason - " + call.getErrorInfo().getReason().toString());
      IntercomLog.w(TAG, "callState: Protocol - " + call.getErrorInfo().getProtocolCode());
      IntercomLog.w(TAG, "callState: Phrase - " + call.getErrorInfo().getPhrase());
      IntercomLog.w(TAG, "callState: Details - " + call.getErrorInfo().getDetails());
      IntercomLog.w(TAG, "callState: ========== Call Error End ==========");
    }

    // State when call is pausing
    if (st == LinphoneCall.State.Pausing)
    {
      IntercomLog.v(TAG, "callState: Pausing call");
    }

    // State when call is paused
    if (st == LinphoneCall.State.Paused)
    {
      IntercomLog.v(TAG, "callState: Paused call");
    }

    // State when call is being resumed from a paused state
    if (st == LinphoneCall.State.Resuming)
    {
      IntercomLog.v(TAG, "callState: Resuming call");
    }

    // State when remote party paused the call
    if (st == LinphoneCall.State.PausedByRemote)
    {
      IntercomLog.v(TAG, "callState: Call paused by remote");
    }

    // State when the audio/video channels are running
    if (st == LinphoneCall.State.StreamsRunning)
    {
      IntercomLog.d(TAG, "callState: Streams running - Checking if call needs switching from multi-cast to unicast for callId(" + call.toString() + ")");

      // Obtain the call parameters
      LinphoneCallParams params = call.getCurrentParamsCopy();
      // A multicast call from a doorstation with fewer than two listed sessions is moved to
      // unicast. Multicast is turned off in a copy of the current params, and the call is
      // re-invited with that copy.
      IntercomLog.d(TAG, "callState: Streams running - mcast enabled(" + is_multicast_enabled() + ") mcast call(" + is_multicast_call(params) + ") doorstation(" + is_doorstation_device(remote_aor) + ") calls(" + calls_.size() + ")");

      // Disable multi-cast audio if the optimization criteria are met
      if (is_multicast_call(params) && is_doorstation_device(remote_aor) && calls_.size() < 2)
      {
        // Swap audio codecs if needed
        swap_audio_codecs(true, use_g722_);

        // Disable multi-cast for this call
        IntercomLog.d(TAG, "callState: Streams running - Disabling multi-cast; callId(" + call.toString() + ")");
        enable_multicast_rtp(params, false);

        // Update the call now or after the reinvite delay
        IntercomLog.d(TAG, "callState: Streams running - Updating call with new params; callId(" + call.toString() + ")");
        // Legacy devices wait reinvds1_timer_delay_ (1500 ms unless
        // persist.c4.prf.reinvds1.delayms overrides it), and others wait reinvds2_timer_delay_
        // (500 ms by default). Zero or a negative value re-invites at once.
        int reinvite_delay = (is_legacy_device(remote_aor)) ? reinvds1_timer_delay_ : reinvds2_timer_delay_;
        if (reinvite_delay <= 0)
        {
          lc_.updateCall(call, params);
        }
        else
        {
          startReinviteTimer(call, params, reinvite_delay);
        }
      }
    }

    // State when call has incoming early media
    if (st == LinphoneCall.State.CallIncomingEarlyMedia)
    {
      IntercomLog.v(TAG, "callState: Incoming call with early media");
    }

    // State when call is outgoing
    if (st == LinphoneCall.State.OutgoingInit)
    {
      IntercomLog.v(TAG, "callState: Outgoing call initialization");
    }

    // State when call is outgoing and processing
    if (st == LinphoneCall.State.OutgoingProgress)
    {
      IntercomLog.v(TAG, "callState: Outgoing call progress");
    }

    // State when call is outgoing and ringing on the remote handset
    if (st == LinphoneCall.State.OutgoingRinging)
    {
      IntercomLog.v(TAG, "callState: Outgoing call ringing");
    }

    // State when call has outgoing early media
    if (st == LinphoneCall.State.OutgoingEarlyMedia)
    {
      IntercomLog.v(TAG, "callState: Outgoing call with early media");
    }

    // State of the call when it is being updated
    if (st == LinphoneCall.State.CallUpdating)
    {
      IntercomLog.v(TAG, "callState: Call updating");

      // If we have a reinvite timer running cancel it, we are firing off another reinvite
      if (reinvds1_timer_delay_ > 0 || reinvds2_timer_delay_ > 0)
      {
        // Any update, including the one the timer task itself sends, cancels a pending reinvite,
        // so a scheduled reinvite never fires after another update has begun. The check is skipped
        // when both delays are non-positive, because no timer is started then.
        cancelReinviteTimer();
      }
    }

    // State of the call when it is being updated while early media
    if (st == LinphoneCall.State.CallEarlyUpdating)
    {
      IntercomLog.v(TAG, "callState: Call early updating");
    }

    // State of the call when it is updated by the remote party
    if (st == LinphoneCall.State.CallUpdatedByRemote)
    {
      IntercomLog.v(TAG, "callState: Call updated by remote");
    }

    // State of the call when it is updated by the remote party while early media
    if (st == LinphoneCall.State.CallEarlyUpdatedByRemote)
    {
      IntercomLog.v(TAG, "callState: Call early updated by remote");
    }

  } // callState

  // Linphone Core message/log level methods
  @Override
  public void displayMessage(LinphoneCore lc, String message)
  {
    IntercomLog.v(TAG, "displayMessage: " + message);

  } // displayMessage

  @Override
  public void displayStatus(LinphoneCore lc, String message)
  {
    IntercomLog.v(TAG, "displayStatus: " + message);

  } // displayStatus

  @Override
  public void displayWarning(LinphoneCore lc, String message)
  {
    IntercomLog.w(TAG, "displayWarning: " + message);

  } // displayWarning

  // Linphone Core Echo Calibration Status Callback
  @Override
  public void ecCalibrationStatus(LinphoneCore lc,
                                  final LinphoneCore.EcCalibratorStatus status,
                                  final int delay,
                                  Object data)
  {
    IntercomLog.w(TAG, "---------------------------------------------------------------------");
    IntercomLog.w(TAG, "ecCalibrationStatus: Status = '" + status.toString() + "'");
    IntercomLog.w(TAG, "ecCalibrationStatus: Echo Delay = '" + delay + " ms'");
    IntercomLog.w(TAG, "---------------------------------------------------------------------");

  } // ecCalibrationStatus

  // Handlers for actions received from the dialog intent
  @Override
  public void execute_call_accepted(int sessionid,
                                    int accept_mode,
                                    int video_mode)
  {
    try
    {
      // Lets the compiler accept the LinphoneCoreException handler
      if (false)
      {
        throw (LinphoneCoreException) null;
      }

      // Determine if we accept the call with video
      boolean accept_with_video = true;
      // accept_with_video stays true when the id is invalid or the intercom session is unknown;
      // otherwise it follows sendVideo.
      if (sessionid != INVALID_SESSIONID)
      {
        IntercomSession session = IntercomSessionProvider.getSession(sessionid);
        if (session != null)
        {
          // Get the state of send_video intercom setting and apply
          boolean send_video = session.sendVideo();
          accept_with_video = (send_video) ? true : false;
        }
      }

      // Use the helper function to accept the call
      useragent_accept_call(sessionid, has_capture_video(video_mode), has_display_video(video_mode), accept_with_video);
    }
    catch (LinphoneCoreException exception)
    {
      IntercomLog.e(TAG, "execute_call_accepted: Accept Linphone Core Exception '" + exception.getMessage() + "'");
    }

  } // execute_call_accepted

  @Override
  public void execute_call_hangup(int sessionid,
                                  int hangup_type)
  {
    // With no known session, the core's current call is hung up instead, whichever call that is.
    // The hangup type is recorded before ending, so CallEnd keeps it rather than the default 1.
    Session session = calls_.getSession(sessionid);
    if (session != null)
    {
      session.hangupType(hangup_type);
      // Hang up the call with the helper function
      useragent_end_call(sessionid);
    }
    else
    {
      // Hang up the current session when no session is known
      hangup_current_call();
      IntercomLog.w(TAG, "execute_call_hangup: No session was found for session id = " + Integer.toString(sessionid));
    }

  } // execute_call_hangup

  @Override
  public void execute_call_pause(int sessionid,
                                 boolean pause)
  {
    // Pause or resume the call
    useragent_pause_call(sessionid, pause);

  } // execute_call_pause

  @Override
  public void execute_call_reject(int sessionid,
                                  int hangup_type)
  {
    // With no known session, nothing is declined.
    Session session = calls_.getSession(sessionid);
    if (session != null)
    {
      session.hangupType(hangup_type);
      // Reject the call with the helper function
      useragent_reject_call(sessionid);
    }
    else
    {
      IntercomLog.w(TAG, "execute_call_reject: No session was found for session id = " + Integer.toString(sessionid));
    }

  } // execute_call_reject

  @Override
  public void execute_device_name(String display_name)
  {
    // Set the user agent name
    useragent_set_name(display_name);

  } // execute_device_name

  @Override
  public void execute_echo_calibration(boolean enable)
  {
    echo_calibration(enable);

  } // execute_echo_calibration

  // Hide or show video for the current call
  @Override
  public void execute_hide_video(boolean enable)
  {
    hide_video(lc_.getCurrentCall(), enable);

  } // execute_hide_video

  // Enables HD mode
  @Override
  public void execute_high_definition(boolean enable)
  {
    high_definition(enable);

  } // execute_high_definition

  // Execute the make call
  @Override
  public int execute_make_call(Session session)
  {
    int sessionid = INVALID_SESSIONID;
    try
    {
      // Only video mode 0 starts the call with the camera on. INVALID_SESSIONID is returned when
      // the invite throws.
      int video_mode = session.videoMode();
      sessionid = useragent_invite(session, has_capture_video(video_mode), has_display_video(video_mode), video_mode == 0);
    }
    catch (LinphoneCoreException exception)
    {
      IntercomLog.e(TAG, "execute_make_call: Invite Linphone Core Exception '" + exception.getMessage() + "'");
    }

    return sessionid;

  } // execute_make_call

  // Setup the audio volume level
  @Override
  public void execute_microphone_level(int microphone_level)
  {
    adjust_microphone_level(microphone_level);

  } // execute_microphone_level

  // Sets the multicast IP address
  @Override
  public void execute_multicast_ip(String mcast_address)
  {
    multicast_ip(mcast_address);

  } // execute_multicast_ip

  // Toggle the microphone
  @Override
  public void execute_mute_audio(boolean enable)
  {
    mute_audio(lc_.getCurrentCall(), enable);

  } // execute_mute_audio

  // Setup the ringer volume level
  @Override
  public void execute_ringer_level(int ringer_level)
  {
    adjust_ringer_level(ringer_level);

  } // execute_ringer_level

  // Disable UDP only
  @Override
  public void execute_sip_udp(boolean disable_udp, boolean reregister)
  {
    sip_udp(disable_udp, reregister);

  } // execute_sip_udp

  // Setup the speaker volume level
  @Override
  public void execute_speaker_level(int speaker_level)
  {
    adjust_speaker_level(speaker_level);

  } // execute_speaker_level

  @Override
  public void execute_to_register(String user, String domain, String name)
  {
    // Unregistering happens whenever a non-empty domain is already set, so registering again
    // replaces the existing proxy config instead of adding another one.
    if (sip_domain_ != null && !sip_domain_.isEmpty())
    {
      // Log that we are unregistering the current device
      IntercomLog.d(TAG, "execute_to_register: Unregistering '" + display_name_ + " <" + sip_address_ + ">'");

      try
      {
        // Lets the compiler accept the LinphoneCoreException handler
        if (false)
        {
          throw (LinphoneCoreException) null;
        }

        // Unregister the current device, leave device active and wait for re-register
        useragent_unregister();
      }
      catch (LinphoneCoreException exception)
      {
        IntercomLog.e(TAG, "execute_to_register: Unregistration Linphone Core Exception '" + exception.getMessage() + "'");
      }
    }

    // Set the new domain we register with
    sip_domain_ = domain;

    // Set the display name and SIP address of the device
    display_name_ = name;
    // For example, user "101" with domain "d" gives "sip:101@d", which useragent_register parses
    // through the factory.
    sip_address_ = "sip:" + user + "@" + sip_domain_;
    IntercomLog.d(TAG, "execute_to_register: Registering '" + display_name_ + " <" + sip_address_ + ">'");

    try
    {
      // Register the new device
      useragent_register(REGISTRATION_EXPIRES);
    }
    catch (LinphoneCoreException exception)
    {
      IntercomLog.e(TAG, "execute_to_register: Registration Linphone Core Exception '" + exception.getMessage() + "'");
    }

  } // execute_to_register

  @Override
  public void execute_use_camera(boolean enable)
  {
    // Enable/Disable the camera for the current session
    enable_camera(lc_.getCurrentCall(), enable);

  } // execute_use_camera

  // Accessor to the LinphoneCore instance
  public LinphoneCore get_lc()
  {
    return lc_;

  } // get_lc

  // Linphone Core Global State Callback
  @Override
  public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, final String message)
  {
    // Log the state message
    IntercomLog.d(TAG, "globalState: State = " + message);

    // Initialize the camera if the Linphone Core is ready
    if (state == LinphoneCore.GlobalState.GlobalOn)
    {
      // GlobalOn arrives during iterate on the timer thread, so camera setup is posted to
      // handler_, which is the looper of the thread that constructed the agent.
      handler_.post(new Runnable()
      {
        @Override
        public void run()
        {
          // synchronized (this) locks the Runnable object, so it does not exclude the agent's
          // synchronized window setters.
          synchronized (this)
          {
            useragent_initialize_camera();
          }
        }
      });
    }

  } // globalState

  // Determines if the multicast early media accept is needed
  public boolean is_mcem_accept_pending()
  {
    return mcem_accept_pending;
  }

  // Verifies if the video resolution type is supported
  public boolean is_video_size_supported(String video_value)
  {
    // Get a list of all supported video sizes
    String[] supported_sizes = lc_.getSupportedVideoSizes();
    // Matching is exact and case-sensitive against the core's list, and lc_ must already exist.
    // update_video_params calls this only when the size property differs from the default.
    for (String size : supported_sizes)
    {
      // Check for a match in the list of supported sizes
      if (size.equals(video_value))
      {
        // This is a valid configuration
        return true;
      }
    }

    // Else, return failed
    return false;

  } // is_video_size_supported

  // Linphone Core Registration State Callback
  @Override
  public void registrationState(LinphoneCore lc,
                                LinphoneProxyConfig cfg,
                                LinphoneCore.RegistrationState state,
                                final String message)
  {
    // Log the registration state from the LC state
    IntercomLog.d(TAG, "registrationState: State = " + message);

    // Save the registration state
    registration_state_ = state;

    // Determine how you should proceed based on registration state
    boolean registration_ok = false;
    CallState call_state = CallState.STATUS_UNREGISTERED;

    // No registration processing is underway
    if (registration_state_ == LinphoneCore.RegistrationState.RegistrationNone)
    {
      IntercomLog.v(TAG, "registrationState: No Registration");
    }

    // Registration process is underway
    if (registration_state_ == LinphoneCore.RegistrationState.RegistrationProgress)
    {
      IntercomLog.v(TAG, "registrationState: Registration Progress");
      // Progress returns before any notification. None, Cleared and Failed all report
      // STATUS_UNREGISTERED with registration_ok false; only Ok reports STATUS_REGISTERED.
      return;
    }

    // Registration was successful
    if (registration_state_ == LinphoneCore.RegistrationState.RegistrationOk)
    {
      call_state = CallState.STATUS_REGISTERED;
      IntercomLog.v(TAG, "registrationState: Registration OK");
      registration_ok = true;
    }

    // Registration has been cleared
    if (registration_state_ == LinphoneCore.RegistrationState.RegistrationCleared)
    {
      IntercomLog.v(TAG, "registrationState: Registration Cleared");
    }

    // Registration failed
    if (registration_state_ == LinphoneCore.RegistrationState.RegistrationFailed)
    {
      IntercomLog.v(TAG, "registrationState: Registration Failed");
    }

    // Notify the observer of the registration status
    if (observer_ != null)
    {
      // Notify the observer the new status
      observer_.notify_registration_state(call_state, message, registration_ok);
    }

  } // registrationState

  public SessionList session_list()
  {
    return calls_;
  }

  // Set the status associated with the camera settings
  public void set_camera_disabled()
  {
    // Set the value in the observer
    if (observer_ != null)
    {
      // Update the value to the observer which pushes it up the line
      observer_.set_camera_disabled(camera_disabled_);
    }
  }

  // Internally synchronized view setup for the preview
  public synchronized void set_preview_window(SurfaceView preview)
  {
    // Set the surface view used for video capture display
    lc_.setPreviewWindow(preview);

    // Store the reference to the surface view passed to the Linphone Core
    preview_reference = (preview == null) ? false : true;
    // preview_reference records whether a surface is attached; null detaches it.
    IntercomLog.d(TAG, "set_preview_window: SurfaceView Reference is set = " + preview_reference.toString());

  } // set_preview_window

  // Setup the observer that will be notified of incoming call session events
  public void set_useragent_observer(UserAgentObserver observer)
  {
    observer_ = observer;

  } // set_useragent_observer

  // Internally synchronized view setup for playback
  public synchronized void set_video_window(AndroidVideoWindowImpl video)
  {
    // Set the video window used for video display
    lc_.setVideoWindow(video);

    // Store the reference to the video window passed to the Linphone Core
    video_reference = (video == null) ? false : true;
    IntercomLog.d(TAG, "set_video_window: Video Window Reference is set = " + video_reference.toString());

  } // set_video_window

  // Notify the user agent multi call early media is to be processed
  public void stage_mcem_accept()
  {
    mcem_accept_pending = true;
  }

  // Destroy the LinphoneUserAgent
  public void useragent_destroy()
  {
    try
    {
      // Stop the Linphone Core from iterating and make a final call to destroy
      if (timer_ != null)
      {
        // Iteration is stopped before lc_.destroy so the timer task does not keep calling iterate
        // on a destroyed core.
        timer_.cancel();
      }
      if (lc_ != null)
      {
        lc_.destroy();
      }
    } // try
    catch (RuntimeException exception)
    {
      // Log the exception
      IntercomLog.e(TAG, "useragent_destroy: Destroy Runtime Exception '" + exception.getMessage() + "'");
    } // catch
    finally
    {
      lc_ = null;
      // Clearing instance_ lets create be called again. It is done in finally so it also happens
      // when destroy throws.
      instance_ = null;

      IntercomLog.w(TAG, "********************************************************************************************");
    } // finally

  } // useragent_destroy

  // Re-invite an existing call with a new video option
  public void useragent_reinvite_call(boolean enable_video)
  {
    // Determine if the call exists
    LinphoneCall call = lc_.getCurrentCall();
    if (call != null)
    {
      LinphoneCallParams params = call.getCurrentParamsCopy();
      // The call is re-invited only when its video state differs, so no needless update is sent.
      boolean video_enabled = params.getVideoEnabled();
      if (video_enabled != enable_video)
      {
        // Set the new video status
        params.setVideoEnabled(enable_video);
        lc_.updateCall(call, params);
      }
    }

  } // useragent_reinvite_call

  // Start the Linphone Core Service
  public void useragent_start(int iterate_interval)
  {
    // Background task that iterates the Linphone Core
    TimerTask ltimerTask = new TimerTask()
    {
      @Override
      public void run()
      {
        lc_.iterate();
      } // run
    }; // TimerTask ltimerTask

    // Rebuild the timer
    timer_ = new Timer("LinphoneUserAgent Scheduler");
    // First iterate runs at once and then every iterate_interval milliseconds. Timer.schedule
    // throws IllegalArgumentException if the interval is zero or negative. Listener callbacks
    // raised from iterate run on this timer's thread.
    timer_.schedule(ltimerTask, 0, iterate_interval);

    // Log that we started the useragent
    IntercomLog.d(TAG, "useragent_start: LinphoneUserAgent was started");

  } // useragent_start

  // Query to determine if video capture is enabled for the video mode
  private boolean has_capture_video(int video_mode)
  {
    // Modes 0, 1 and 2 capture video; mode 3 does not.
    return (video_mode == 0 || video_mode == 1 || video_mode == 2);
  }

  // Query to determine if video display is enabled for the video mode
  private boolean has_display_video(int video_mode)
  {
    // Modes 0 and 2 display video; modes 1 and 3 do not.
    return (video_mode == 0 || video_mode == 2);
  }

  // Determine if this is a valid session identifier
  public static boolean is_valid_session_id(int sessionid)
  {
    // Ids 0 and above are valid.
    return sessionid > INVALID_SESSIONID;
  }

  // ------------------------->__Unused Linphone Core Listener Callbacks__<-------------------------

  @Override
  public void authInfoRequested(LinphoneCore lc,
                                String realm,
                                String username,
                                String domain)
  {
  } // authInfoRequested

  @Override
  public void callEncryptionChanged(LinphoneCore lc,
                                    LinphoneCall call,
                                    boolean encrypt,
                                    String auth_token)
  {
  } // callEncryptionChanged

  @Override
  public void callStatsUpdated(LinphoneCore lc,
                               LinphoneCall call,
                               LinphoneCallStats stats)
  {
  } // callStatsUpdated

  // Method called when a request of remote provisioning update has state information to report
  @Override
  public void configuringStatus(LinphoneCore lc,
                                LinphoneCore.RemoteProvisioningState state,
                                String message)
  {
  } // configuringStatus

  // This method is called when this device receives DTMF
  @Override
  public void dtmfReceived(LinphoneCore lc,
                           LinphoneCall call,
                           int dtmf)
  {
  } // dtmfReceived

  @Override
  public void fileTransferProgressIndication(LinphoneCore lc,
                                             LinphoneChatMessage message,
                                             LinphoneContent content,
                                             int progress)
  {
  } // fileTransferProgressIndication

  @Override
  public void fileTransferRecv(LinphoneCore lc,
                               LinphoneChatMessage message,
                               LinphoneContent content,
                               byte[] buffer,
                               int size)
  {
  } // fileTransferRecv

  // Method used to supply the content to send to the server
  @Override
  public int fileTransferSend(LinphoneCore lc,
                              LinphoneChatMessage message,
                              LinphoneContent content,
                              ByteBuffer buffer,
                              int size)
  {
    return 0;
  } // fileTransferSend

  @Override
  public void infoReceived(LinphoneCore lc,
                           LinphoneCall call,
                           LinphoneInfoMessage message)
  {
  } // infoReceived

  // Method used to receive composing status
  @Override
  public void isComposingReceived(LinphoneCore lc,
                                  LinphoneChatRoom cr)
  {
  } // isComposingReceived

  @Override
  public void messageReceived(LinphoneCore lc,
                              LinphoneChatRoom cr,
                              LinphoneChatMessage message)
  {
  } // messageReceived

  @Override
  public void newSubscriptionRequest(LinphoneCore lc,
                                     LinphoneFriend lf,
                                     String url)
  {
  } // newSubscriptionRequest

  @Override
  public void notifyPresenceReceived(LinphoneCore lc,
                                     LinphoneFriend lf)
  {
  }

  @Override
  public void notifyReceived(LinphoneCore lc,
                             LinphoneCall call,
                             LinphoneAddress from,
                             byte[] event)
  {
  } // notifyReceived

  @Override
  public void notifyReceived(LinphoneCore lc,
                             LinphoneEvent linphoneEvent,
                             String s,
                             LinphoneContent linphoneContent)
  {
  }

  @Override
  public void publishStateChanged(LinphoneCore lc,
                                  LinphoneEvent ev,
                                  PublishState st)
  {
  } // publishStateChanged

  @Override
  public void show(LinphoneCore lc)
  {
  } // show

  @Override
  public void subscriptionStateChanged(LinphoneCore lc,
                                       LinphoneEvent ev,
                                       SubscriptionState state)
  {
  } // subscriptionStateChanged

  @Override
  public void textReceived(LinphoneCore lc,
                           LinphoneChatRoom cr,
                           LinphoneAddress from,
                           String message)
  {
  } // textReceived

  // Method called when refer request state information to report
  @Override
  public void transferState(LinphoneCore lc,
                            LinphoneCall call,
                            LinphoneCall.State new_call_state)
  {
  } // transferState

  // Method called when upload progress information to report
  @Override
  public void uploadProgressIndication(LinphoneCore lc,
                                       int progress,
                                       int total)
  {
  } // uploadProgressIndication

  // Method used to supply the status of the log upload
  @Override
  public void uploadStateChanged(LinphoneCore lc,
                                 LinphoneCore.LogCollectionUploadState state,
                                 String info)
  {
  } // uploadStateChanged

  // Enum used to determine the call status for notifications
  public enum CallState
  {
    STATUS_NONE, STATUS_REGISTERED, STATUS_UNREGISTERED, STATUS_CALL_CONNECTED, STATUS_CALL_RELEASED, STATUS_CALL_ENDED
  }

  // Paremeters used to define the video resolution settings
  public enum VideoType
  {
    /**
     * Ordinals index videoLookup, so a new type must be inserted there at the same position.
     */
    VR_720P, VR_480P, VR_360P, VR_240P, VR_180P, VR_VGA, VR_TVGA, VR_QVGA, VR_MAX_TYPES
  }

  // VideoParams setup
  public static final VideoParams[] videoLookup = {new VideoParams("720p", VideoType.VR_720P, VideoSize.VIDEO_SIZE_720P, 1536, 15.0f),
                                                   new VideoParams("480p", VideoType.VR_480P, VideoSize.VIDEO_SIZE_480P, 1024, 15.0f),
                                                   new VideoParams("360p", VideoType.VR_360P, VideoSize.VIDEO_SIZE_360P, 768, 12.0f),
                                                   new VideoParams("240p", VideoType.VR_240P, VideoSize.VIDEO_SIZE_240P, 384, 12.0f),
                                                   new VideoParams("180p", VideoType.VR_180P, VideoSize.VIDEO_SIZE_180P, 176, 12.0f),
                                                   new VideoParams("vga", VideoType.VR_VGA, VideoSize.VIDEO_SIZE_VGA, 768, 15.0f),
                                                   new VideoParams("tvga", VideoType.VR_TVGA, VideoSize.VIDEO_SIZE_TVGA, 512, 15.0f),
                                                   new VideoParams("qvga", VideoType.VR_QVGA, VideoSize.VIDEO_SIZE_QVGA, 192, 12.0f)};

  // Video parameters for each device category
  public static VideoParams hidef_video_params_ = videoLookup[hidef_setting_];
  public static VideoParams legacy_video_params_ = videoLookup[legacy_setting_];
  /**
   * mobile_setting_ and stddef_setting_ are both VR_360P (index 2), so this field and
   * stddef_video_params_ hold the same object. The constructor also installs that object as
   * video_params_pref_, so a bandwidth or frame rate written through video_params_pref_ changes
   * the mobile parameters too.
   */
  public static VideoParams mobile_video_params_ = videoLookup[mobile_setting_];
  public static VideoParams stddef_video_params_ = videoLookup[stddef_setting_];

} // class LinphoneUserAgent

/*
 * Runs a TCP server on port 6700 that trades line-based MIB messages with one connected client and
 * passes them to a Signaling object and the Linphone user agent. A thread calls run(), which loops
 * process(). Each pass, the selector accepts a connection (closing any previous one), reads
 * CRLF-terminated text, parses each line into an IntercomMib, and dispatches it by name through
 * handle_c4mib to a handler. Handlers check the parameter count and the hex values, act on
 * signaling_, and then either reply themselves or return a MIBResult that read_from_client turns
 * into a response, trap or error. All outgoing text, from handlers and from user-agent callbacks,
 * goes into write_queue and is written when the client key is writable; call set_signaling before
 * traffic arrives and stop() before shutdown().
 */
package com.galdetix.intercom.service.signaling;

import com.galdetix.intercom.service.IntercomClient;
import com.galdetix.intercom.service.IntercomLog;
import com.galdetix.intercom.service.useragent.IntercomObserver;
import com.galdetix.intercom.service.useragent.LinphoneUserAgent;
import com.galdetix.intercom.service.useragent.Session;
import com.galdetix.intercom.service.useragent.SessionList;
import com.galdetix.intercom.service.useragent.UserAgentObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Implements UserAgentObserver so call and registration events from the user agent become MIB
 * invokes and traps, sent to the same client that issues commands.
 */
public class IntercomMibServer implements UserAgentObserver, Runnable {
   
   private static final String TAG = "IntercomMibServer";
   /**
    * Bound on all local addresses by the constructor; if the port is already bound, get_instance
    * fails with an IOException.
    */
   public final static int INTERCOM_PORT = 6700;
   public static final int INVALID_SESSION_ID = -1;
   public static final int MINIMUM_GAIN = 0;
   public static final int MAXIMUM_GAIN = 100;
   /**
    * A URI is accepted only when it is shorter than this, because the checks use >=: a
    * 63-character AOR passes and a 64-character one is rejected.
    */
   public static final int MAX_URI_LENGTH = 64;

   /**
    * Static, so it outlives shutdown() and is shared by every instance. handle_sipproxy_mib
    * replaces it with the device name, and every Session the call handlers create uses it as the
    * local name.
    */
   private static String localName_="room`name";
   /**
    * Also static. handle_sipproxy_mib sets it to the user name plus '@' plus the proxy address,
    * and it becomes the local AOR of every outgoing Session.
    */
   private static String localAOR_="device@domain";
   /**
    * Queue of fully formatted messages. write_to_client(String) appends to it from any thread, and
    * the selector thread removes one entry per client per writable key. Messages queued while no
    * client is connected wait here and go to the next client that connects.
    */
   private Queue<String> write_queue = new LinkedList<String>();
   /**
    * Listening channel, bound in the constructor and closed only by shutdown().
    */
   private ServerSocketChannel server_channel_ = null;
   // selector for detecting read/write on sockets
   private Selector selector_ = null;
   /**
    * Cleared by stop() from another thread; it is volatile so the run() loop sees the change on
    * its next pass.
    */
   private volatile boolean is_running_ = false;
   /**
    * Starts true, so shutdown() does not wait when run() was never started. run() clears it on
    * entry and sets it again after its loop exits.
    */
   private volatile boolean is_stopped_ = true;
   
   /**
    * One-based position of the offending parameter. A handler writes it just before returning
    * BAD_VALUE, and read_from_client reads it to build the v-code; it has no meaning at any other
    * time.
    */
   private int badArg = 0;
   
   // unterminated text left over from the previous read
   private String read_pending_ = "";
   
   /**
    * Holds at most one channel after accept_connection runs, because that method closes every
    * existing client before adding the new one.
    */
   private ArrayList<SocketChannel> clients_;
   
   /**
    * Must be set through set_signaling before requests or observer callbacks arrive. Most handlers
    * answer V1_ERROR while it is null, but the observer methods dereference it directly.
    */
   Signaling signaling_ = null;
   /**
    * Created lazily by get_instance and cleared by shutdown(), so a later get_instance opens and
    * binds a new server.
    */
   private static IntercomMibServer instance_ = null;
   IntercomObserver observer_ = null;
   
   /**
    * Tells read_from_client what to send after a handler returns. SUCCESS gets an empty response;
    * SUCCESS_W_TRAP gets an empty response plus a trap echoing the request parameters;
    * SUCCESS_NO_RESPONSE gets nothing, because the handler already replied; BAD_VALUE gets a
    * response with the v-code from badArg; V1_ERROR and WRONG_TYPE get a standalone e01 or e02
    * error; UNHANDLED_MIB gets only a log line.
    */
   enum MIBResult {
      SUCCESS,
      SUCCESS_W_TRAP,
      SUCCESS_NO_RESPONSE,
      V1_ERROR,
      BAD_VALUE,
      WRONG_TYPE,
      UNHANDLED_MIB
   };
   private IntercomMibServer() {
      server_channel_ = null;
      selector_ = null;
      clients_ = new ArrayList<SocketChannel>();
   }
   
   /**
    * Binds the port and registers the server for OP_ACCEPT only; accept_connection later registers
    * client channels on the same selector. Non-blocking mode must be set before register, which
    * otherwise throws IllegalBlockingModeException.
    */
   private IntercomMibServer(ServerSocketChannel server_channel) throws IOException {
      server_channel_ = server_channel;
      server_channel_.socket().bind(new InetSocketAddress(INTERCOM_PORT));
      server_channel_.configureBlocking(false);

      selector_ = Selector.open();
      server_channel_.register(selector_, SelectionKey.OP_ACCEPT);
      
      clients_ = new ArrayList<SocketChannel>();
   }
   
   /**
    * Replaces the current client with the new one, so only the latest connection receives
    * responses, traps and invokes. Closing an old channel also cancels its selector key.
    * read_pending_ is reset because any leftover partial text belonged to the old connection.
    */
   private void accept_connection(SelectionKey selkey) throws IOException {
      if (clients_.size() > 0) {
         IntercomLog.v(TAG, "--------------------------------------------------------------------------------------------");
         // iterate over a copy, the list is modified inside the loop
         for (SocketChannel channel : new ArrayList<SocketChannel>(clients_)) {
            int i = clients_.indexOf(channel);
            IntercomLog.d(TAG, "accept_connection: Closing existing client channel from '" + channel.socket().getInetAddress().toString() + "'");
            channel.socket().close();
            channel.close();
            clients_.remove(i);
         }
      }
      
      ServerSocketChannel server = (ServerSocketChannel)selkey.channel();
      SocketChannel channel = server.accept();
      
      IntercomLog.v(TAG, "--------------------------------------------------------------------------------------------");
      IntercomLog.d(TAG, "accept_connection: From director on client channel '" + channel.socket().getInetAddress().toString() + "'");
      
      // The client must be non-blocking before it is registered. Reads then return only what is
      // available, and writes may be partial, which write_to_client handles by looping.
      channel.configureBlocking(false);
      // Registering for both read and write means select() reports this key whenever the socket's
      // send buffer has room. That is how queued messages get flushed without an explicit selector
      // wakeup.
      channel.register(selector_,
                       SelectionKey.OP_READ | SelectionKey.OP_WRITE)
                       .attach(ByteBuffer.allocate(256));
      clients_.add(channel);
      read_pending_ = "";
   }
   
   /**
    * Derives the display name from localName_ on every call, so it follows the latest sipproxy
    * update.
    */
   private static String displayName() {
      return Session.parseRDN2Name(localName_);
   }
   
   /**
    * Creates the singleton on the first call, opening and binding the server channel; later calls
    * log a warning and return the existing instance. If binding throws, instance_ stays null and a
    * later call tries again.
    */
   public static IntercomMibServer get_instance() throws IOException {
      if (instance_ == null) {
         ServerSocketChannel server_channel = ServerSocketChannel.open();
         instance_ = new IntercomMibServer(server_channel);
      } else {
         IntercomLog.w(TAG, "get_instance: Instance not null, instance not created");
      }
      return instance_;
   }
   
   /**
    * Handles an accept invoke whose parameters are the remote AOR, a hex session id, a hex audio
    * mode and a hex video mode. It requires registration, forwards the accept to signaling_ before
    * replying, and sends its own response echoing the id, both modes and the quoted AOR, so it
    * returns SUCCESS_NO_RESPONSE.
    */
   private MIBResult handle_accept_call(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_accept_call: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      if (!invoke.is_equal_mib("i")) {
         return MIBResult.WRONG_TYPE;
      }
      
      // Is the number correct?
      if (numParams != 4) {
         // A count error points one past the last valid position. With 4 expected, 2 given yields
         // badArg 3 (sent as v03), and 6 given yields 5 (v05).
         badArg = (numParams < 4) ? (numParams + 1) : 5;
         return MIBResult.BAD_VALUE;
      }
      
      // Get the parameters from the invoke.
      String remoteAOR = param_list.get(0);
      if (remoteAOR.length() >= MAX_URI_LENGTH) {
         badArg = 1;
         return MIBResult.BAD_VALUE;
      }
      
      // Parsed as hex: 'fe' gives 254 and is accepted, while 'ff' gives 255 and is rejected with
      // badArg 2. Text that is not hex throws NumberFormatException, which read_from_client maps
      // to V1_ERROR.
      int sessionId = Integer.parseInt(param_list.get(1),16);
      if ( sessionId < 0 || sessionId > 254) {
         badArg = 2;
         return MIBResult.BAD_VALUE;
      }
      
      int audioMode = Integer.parseInt(param_list.get(2), 16);
      if (audioMode < 0 || audioMode > 3) {
         badArg = 3;
         return MIBResult.BAD_VALUE;
      }
      
      int videoMode = Integer.parseInt(param_list.get(3), 16);
      if (videoMode < 0 || videoMode > 3) {
         badArg = 4;
         return MIBResult.BAD_VALUE;
      }
      
      // Overriding requested video settings?
      // If the CAMERA is disabled or not usable, then override the requested VIDEO mode
      if ( is_camera_disabled() || !is_camera_usable() ) {
         IntercomLog.d(TAG, "handle_accept_call: Overriding requested video settings");
         if (videoMode == 1) {
            videoMode = 3;
         } else if (videoMode == 0) {
            videoMode = 2;
         }
      }
      
      if (sessionId == INVALID_SESSION_ID) {
         return MIBResult.V1_ERROR;
      }

      // All params seem OK, so send to Phone
      signaling_.accept_call(sessionId, audioMode, videoMode);
      
      // Build response
      IntercomMib response = new IntercomMib("r", invoke.get_seqn(), invoke.get_mib());
      response.add_param(sessionId);
      response.add_param(audioMode);
      response.add_param(videoMode);
      response.add_param(IntercomMib.add_quotes(remoteAOR));
      
      // Send response
      sendMibResponse(response);
      
      // Let's Log the action
      IntercomLog.d(TAG, "handle_accept_call: Status = Accept Call Successful");
      IntercomLog.d(TAG, "handle_accept_call: remoteAOR '" + remoteAOR + "' sessionId("+ sessionId + ") audioMode(" + audioMode + ") videoMode(" + videoMode + ")");
      
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Stores the user and device names sent in a set, then returns SUCCESS so read_from_client
    * sends an empty response. handle_sipproxy_mib later builds localName_ and localAOR_ from these
    * names, so this set must come first for calls to use the new identity.
    */
   private MIBResult handle_devname_mib(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_devname_mib: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!invoke.is_equal_mib("s")) {
         return MIBResult.WRONG_TYPE;
      }
      
      // Is the number correct?
      if (numParams != 2) {
         badArg = (numParams < 2) ? (numParams + 1) : 3;
         return MIBResult.BAD_VALUE;
      }
      
      // Do we need to change the values?
      String new_user_name = param_list.get(0);
      String cur_user_name = signaling_.user_name();
      String new_device_name = param_list.get(1);
      String cur_device_name = signaling_.device_name();
      if ( (new_user_name == cur_user_name) && (new_device_name == cur_device_name) ) {
         // already set; do nothing
         return MIBResult.SUCCESS;
      }
      
      // Set the new values
      signaling_.user_name(new_user_name);
      signaling_.device_name(new_device_name);

      // Let's LOG the change
      IntercomLog.d(TAG, "handle_devname_mib: Status = Get Device Name Successful");
      IntercomLog.d(TAG, "handle_devname_mib: userName '" + new_user_name + "' deviceName '" + new_device_name + "'");
      
      return MIBResult.SUCCESS;
   }
   
   /**
    * Set or get of the echo calibration flag. Both branches reply themselves with the flag value,
    * and a wrong count or out-of-range value is reported through badArg. Unlike the call handlers,
    * it does not require registration.
    */
   private MIBResult handle_echo_calibration(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_echo_calibration: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET ECHO CALIBRATION MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            // Zero parameters gives badArg 1; more than one gives badArg 2.
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         // Is value in range?
         int value = Integer.parseInt(param_list.get(0), 16);
         // Accepts only 0 or 1: hex '1' passes, and '2' is rejected with badArg 1.
         if ( value < 0 || value > 1 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }

         // All looks good so do it
         signaling_.echo_calibration(value);

         // Build response
         IntercomMib response = new IntercomMib("r",
               mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);

         sendMibResponse(response);

         // Let's Log it
         IntercomLog.d(
               TAG,
               "handle_echo_calibration: Status = Set Echo Calibration Successful; Enabled("
                     + value + ")");

      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            // A get takes no parameters, so any parameter at all is reported as badArg 1.
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.echo_calibration();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(),
               mibset.get_mib());
         response.add_param(value, 4);

         sendMibResponse(response);

         // Let's Log it
         IntercomLog.d(
               TAG,
               "handle_echo_calibration: Status = Get Echo Calibration Successful; Enabled("
                     + value + ")");
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Shared by hangup and reject requests. The parameters are the remote AOR, a hex session id and
    * a hex hangup type from 0 to 6. The response is sent before signaling_ is told to end the
    * call, and the MIB name decides between hangup_call and reject_call.
    */
   private MIBResult handle_end_call(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_end_call: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }

      // is the phone registered?
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      
      // is the MIB correct type?
      if (!invoke.is_equal_mib("i")) {
         return MIBResult.WRONG_TYPE;
      }
      
      // Is the number correct?
      if (numParams != 3) {
         badArg = (numParams < 3) ? (numParams + 1) : 4;
         return MIBResult.BAD_VALUE;
      }
      
      // Get the parameters from the invoke.
      String remoteAOR = param_list.get(0);
      if (remoteAOR.length() >= MAX_URI_LENGTH) {
         badArg = 1;
         return MIBResult.BAD_VALUE;
      }
      
      int sessionId = Integer.parseInt(param_list.get(1),16);
      if (sessionId < 0 || sessionId > 254) {
         badArg = 2;
         return MIBResult.BAD_VALUE;
      }
      
      int hangupType = Integer.parseInt(param_list.get(2), 16);
      // '6' is accepted; '7' is rejected with badArg 3.
      if (hangupType < 0 || hangupType > 6) {
         badArg = 3;
         return MIBResult.BAD_VALUE;
      }
      
      // All params seem OK, so send to Phone
      IntercomMib response = new IntercomMib("r", invoke.get_seqn(), invoke.get_mib());
      response.add_param(sessionId);
      response.add_param(hangupType);
      response.add_quoted_param(remoteAOR);
      
      // Send response
      sendMibResponse(response);
      
      // Any name other than the hangup one is treated as a reject; handle_c4mib routes only those
      // two names here.
      if (invoke.get_mib().equals("c4.ic.sip.hangup")) {
         signaling_.hangup_call(sessionId, hangupType);
      } else {
         signaling_.reject_call(sessionId, hangupType);
      }
      
      // Let's Log the action
      IntercomLog.d(TAG, "handle_end_call: Status = End Call Successful");
      IntercomLog.d(TAG, "handle_end_call: remoteAOR '" + remoteAOR + "' sessionId("+ sessionId + ") hangupType(" + hangupType + ")");

      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Places an outgoing call with call type 3, from the remote name, remote AOR, audio mode and
    * video mode. The Session pairs localName_ and localAOR_ with the remote side, and
    * signaling_.make_call returns the new session id or -1. The response echoes the id, both
    * modes, the call type and the quoted name and AOR.
    */
   private MIBResult handle_forking_call(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_forking_call: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();
      // Fixed call type for this request; regular calls use 0 and monitor calls use 2.
      int callType = 3;

      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      
      if (!invoke.is_equal_mib("i")) {
         return MIBResult.WRONG_TYPE;
      }

      // Is the number correct?
      if (numParams != 4) {
         badArg = (numParams < 4) ? (numParams + 1) : 5;
         return MIBResult.BAD_VALUE;
      }
      
      // Get the parameters from the invoke.
      String remoteName = param_list.get(0);
      String remoteAOR = param_list.get(1);
      remoteAOR.replace(" ", "%20");
      // The AOR is the second parameter here, so its length error is reported as badArg 2.
      if (remoteAOR.length() >= MAX_URI_LENGTH) {
         badArg = 2;
         return MIBResult.BAD_VALUE;
      }
      
      int audioMode = Integer.parseInt(param_list.get(2), 16);
      if (audioMode < 0 || audioMode > 3) {
         badArg = 3;
         return MIBResult.BAD_VALUE;
      }
      
      int videoMode = Integer.parseInt(param_list.get(3), 16);
      if ( videoMode < 0 || videoMode > 3) {
         badArg = 4;
         return MIBResult.BAD_VALUE;
      }
      
      // If the CAMERA is disabled or not usable, then override the requested VIDEO mode
      if ( is_camera_disabled() || !is_camera_usable() ) {
         IntercomLog.d(TAG, "handle_forking_call: Overriding requested video settings");
         if (videoMode == 1) {
            videoMode = 3;
         } else if (videoMode == 0) {
            videoMode = 2;
         }
      }
      
      // All params seem OK + local info, so send to Phone
      Session session = new Session(localName(), localAOR(), remoteName, remoteAOR, callType, audioMode, videoMode, false);
      // A result of -1 means no session was created. Nothing has been sent to the client yet, so
      // the V1 error is the only reply.
      int sessionId = signaling_.make_call(session);
      if (sessionId == -1) {
         return MIBResult.V1_ERROR;
      }
            
      // Build response
      IntercomMib response = new IntercomMib("r", invoke.get_seqn(), invoke.get_mib());
      response.add_param(sessionId);
      response.add_param(audioMode);
      response.add_param(videoMode);
      response.add_param(callType);
      response.add_param(IntercomMib.add_quotes(remoteName));
      response.add_param(IntercomMib.add_quotes(remoteAOR));
      
      // Send response
      sendMibResponse(response);
      
      // Let's Log the action
      IntercomLog.d(TAG, "handle_forking_call: Status = Make Call Successful");
      IntercomLog.d(TAG, "handle_forking_call: remoteName '" + remoteName + "' remoteAOR '" + remoteAOR + "'");
      IntercomLog.d(TAG, "handle_forking_call: sessionId("+ sessionId + ") audioMode(" + audioMode + ") videoMode(" + videoMode + ") callType(" + callType + ")");
      
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Set or get of the hide-video flag. Even a get requires registration; the handler then replies
    * itself with the 0/1 value.
    */
   private MIBResult handle_hide_video(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_hide_video: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
      
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      
      // SET HIDE VIDEO MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         
         // Is value within range?
         int value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 1 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.hide_video(value);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         // Send response
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_hide_video: Status = Set Hide Video Successful; Enabled(" + value + ")");
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.hide_video();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         // Send response
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_hide_video: Status = Get Hide Video Successful; Enabled(" + value + ")");
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }

   /**
    * Set or get of the high-definition flag. It has the same shape as the echo calibration handler
    * and also works before registration.
    */
   private MIBResult handle_high_definition(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_high_definition: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
      int value;
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET HIGH DEFINITION MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         // Is value in range?
         value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 1 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }

         // All looks good so do it
         signaling_.high_definition(value);

         // Build response
         IntercomMib response = new IntercomMib("r",
               mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);

         sendMibResponse(response);

         // Let's Log it
         IntercomLog.d(
               TAG,
               "handle_high_definition: Status = Set High Definition Successful; Enabled("
                     + value + ")");

      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         value = signaling_.high_definition();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(),
               mibset.get_mib());
         response.add_param(value, 4);

         sendMibResponse(response);

         // Let's Log it
         IntercomLog.d(
               TAG,
               "handle_high_definition: Status = Get High Definition Successful; Enabled("
                     + value + ")");
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Holds or resumes a call from the remote AOR and a hex session id. The MIB name chooses
    * pause_call(id, true) for hold and pause_call(id, false) for resume, and each branch replies
    * with the id and the quoted AOR.
    */
   private MIBResult handle_holdresume_call(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_holdresume_call: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();

      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      if (!invoke.is_equal_mib("i")) {
         return MIBResult.WRONG_TYPE;
      }

      // Is the number correct?
      if (numParams != 2) {
         badArg = (numParams < 2) ? (numParams + 1) : 3;
         return MIBResult.BAD_VALUE;
      }
      
      // Get the parameters from the invoke.
      String remoteAOR = param_list.get(0);
      if (remoteAOR.length() >= MAX_URI_LENGTH) {
         badArg = 1;
         return MIBResult.BAD_VALUE;
      }
      
      int sessionId = Integer.parseInt(param_list.get(1),16);
      if (sessionId < 0 || sessionId > 254) {
         badArg = 2;
         return MIBResult.BAD_VALUE;
      }
      
      // Let's Hold or Resume the call
      if (invoke.get_mib().equals("c4.ic.sip.hold")) { // HOLD
      
      	// All params seem OK, so send to Phone
      	signaling_.pause_call(sessionId, true);
      	
      	// Build response
      	IntercomMib response = new IntercomMib("r", invoke.get_seqn(), invoke.get_mib());
      	response.add_param(sessionId);
      	response.add_quoted_param(remoteAOR);
      	
      	sendMibResponse(response);
      	
      	// Let's Log the action
      	IntercomLog.d(TAG, "handle_holdresume_call: Status = Pause Call Successful");
      	IntercomLog.d(TAG, "handle_holdresume_call: remoteAOR '" + remoteAOR + "' sessionId("+ sessionId + ")");
      } else if (invoke.get_mib().equals("c4.ic.sip.resume")) { // RESUME
         
         // All params seem OK, so send to Phone
         signaling_.pause_call(sessionId, false);
         
         // Build response
         IntercomMib response = new IntercomMib("r", invoke.get_seqn(), invoke.get_mib());
         response.add_param(sessionId);
         response.add_quoted_param(remoteAOR);
         
         // Send response
         sendMibResponse(response);
         
         // Let's Log the action
         IntercomLog.d(TAG, "handle_holdresume_call: Status = Resume Call Successful");
         IntercomLog.d(TAG, "handle_holdresume_call: remoteAOR '" + remoteAOR + "' sessionId("+ sessionId + ")");
      }
      
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Set or get of the kill-camera flag. A set to 1 while the user agent has any session first
    * turns camera use off and sends a c4.ic.usecamera trap with 0, so the client sees that change
    * before this one.
    */
   private MIBResult handle_kill_camera(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_kill_camera: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
          
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET KILL CAMERA MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         // Is value in range?
         int value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 1 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // The user agent singleton is queried on every set, even a set to 0, for which the list
         // is not consulted further.
         SessionList sess = LinphoneUserAgent.get_instance().session_list();
         // Kill the camera if we are in a call
         if ((value == 1)&&(sess.size()!=0)) {
            signaling_.use_camera(0);
            
            // Build Trap to send to director
            IntercomMib invoke = new IntercomMib("t","c4.ic.usecamera");
            invoke.add_param(0,4);
            sendMibTrap(invoke);       
         }
         
         // All looks good so do it
         signaling_.kill_camera(value);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_kill_camera: Status = Set Kill Camera Successful; Enabled(" + value + ")");
         
         // No response is sent here. read_from_client sends the empty response and then a
         // killcamera trap carrying the request's parameter, so a set during an active call
         // produces two traps.
         return MIBResult.SUCCESS_W_TRAP;
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.kill_camera();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_kill_camera: Status = Get Kill Camera Successful; Enabled(" + value + ")");
         
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Set or get of microphone gain, 0 to 100 in hex: '64' is 100 and accepted, while '65' is 101
    * and rejected with badArg 1.
    */
   private MIBResult handle_microphone_gain(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_microphone_gain: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
          
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET AUDIO MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         // Is volume in range?
         int value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 100 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.microphone_level(value);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_microphone_gain: Status = Set Microphone Gain Successful; Level(" + value + ")");
         
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         int value = signaling_.microphone_level();
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_microphone_gain: Status = Get Microphone Gain Successful; Level(" + value + ")");
         
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }

   /**
    * Works like handle_forking_call, but with call type 2 and the Session's local ring flag always
    * false.
    */
   private MIBResult handle_monitor_call(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_monitor_call: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();
      int callType = 2;
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      
      if (!invoke.is_equal_mib("i")) {
         return MIBResult.WRONG_TYPE;
      }

      // Is the number correct?
      if (numParams != 4) {
         badArg = (numParams < 4) ? (numParams + 1) : 5;
         return MIBResult.BAD_VALUE;
      }
      
      // Get the parameters from the invoke.
      String remoteName = param_list.get(0);
      String remoteAOR = param_list.get(1);
      if (remoteAOR.length() >= MAX_URI_LENGTH) {
         badArg = 2;
         return MIBResult.BAD_VALUE;
      }

      int audioMode = Integer.parseInt(param_list.get(2), 16);
      if (audioMode < 0 || audioMode > 3) {
         badArg = 3;
         return MIBResult.BAD_VALUE;
      }
            
      int videoMode = Integer.parseInt(param_list.get(3), 16);
      if (videoMode < 0 || videoMode > 3) {
         badArg = 4;
         return MIBResult.BAD_VALUE;
      }
      
      // If the CAMERA is disabled or not usable, then override the requested VIDEO mode
      if ( is_camera_disabled() || !is_camera_usable() ) {
         IntercomLog.d(TAG, "handle_monitor_call: Overriding requested video settings");
         if (videoMode == 1) {
            videoMode = 3;
         } else if (videoMode == 0) {
            videoMode = 2;
         }
      }
      
      // All params seem OK + local info, so send to Phone
      Session session = new Session(localName(), localAOR(), remoteName, remoteAOR, callType, audioMode, videoMode, false);
      int sessionId = signaling_.make_call(session);
      if (sessionId == -1) {
         return MIBResult.V1_ERROR;
      }
            
      // Build response
      IntercomMib response = new IntercomMib("r", invoke.get_seqn(), invoke.get_mib());
      response.add_param(sessionId);
      response.add_param(audioMode);
      response.add_param(videoMode);
      response.add_param(callType);
      response.add_param(IntercomMib.add_quotes(remoteName));
      response.add_param(IntercomMib.add_quotes(remoteAOR));

      // Send response
      sendMibResponse(response);
      
      // Let's Log the action
      IntercomLog.d(TAG, "handle_monitor_call: Status = Make Call Successful");
      IntercomLog.d(TAG, "handle_monitor_call: remoteName '" + remoteName + "' remoteAOR '" + remoteAOR + "'");
      IntercomLog.d(TAG, "handle_monitor_call: sessionId("+ sessionId + ") audioMode(" + audioMode + ") videoMode(" + videoMode + ") callType(" + callType + ") localRing(0)");
      
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Set or get of the multicast address. A set must pass IntercomMib.is_ipaddr, and both branches
    * reply with the address in quotes.
    */
   private MIBResult handle_multicast_ip(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_multicast_ip: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
          
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET MULTICAST IP MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         // Is it an IP address?
         String str = param_list.get(0);
         if ( !IntercomMib.is_ipaddr(str) ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.multicast_ip(str);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_quoted_param(str);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_multicast_ip: Status = Set Multicast IP Successful; Address(" + str + ")");
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         String value = signaling_.multicast_ip();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_quoted_param(value);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_multicast_ip: Status = Get Multicast IP Successful; Address(" + value + ")");
         
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Set or get of the mute flag; it requires registration and then replies itself with the 0/1
    * value.
    */
   private MIBResult handle_mute_audio(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_mute_audio: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
      
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      
      // SET MUTE AUDIO MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         
         // Is value within range?
         int value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 1 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.mute_audio(value);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_mute_audio: Status = Set Mute Audio Successful; Enabled(" + value + ")");
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.mute_audio();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         // Send response
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_mute_audio: Status = Get Mute Audio Successful; Enabled(" + value + ")");
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }

   /**
    * Liveness check: an invoke with no parameters returns SUCCESS, so read_from_client sends an
    * empty response. It does not touch signaling_, so it works before set_signaling.
    */
   private MIBResult handle_ping_mib(IntercomMib mib) {
      IntercomLog.d(TAG, "handle_ping_mib: MIB '" + mib.toPrint() + "'");
      int numParams = mib.get_params().size();
      
      if (!mib.is_equal_mib("i")) { // type must be invoke
         return MIBResult.WRONG_TYPE;
      }
      
      // Is the number correct?
      if (numParams != 0) {
         badArg = 1;
         return MIBResult.BAD_VALUE;
      }
      
      IntercomLog.d(TAG, "handle_ping_mib: Status = Ping Successful");
    
      return MIBResult.SUCCESS;

   }

   /**
    * Takes five parameters: remote name, remote AOR, audio mode, video mode and local ring, the
    * last three in hex. Local ring may be 0, 1 or 2, but only 1 turns the Session's ring flag on,
    * so 0 and 2 behave alike here.
    */
   private MIBResult handle_regular_call(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_regular_call: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();
      int callType = 0;
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      
      if (!invoke.is_equal_mib("i")) {
         return MIBResult.WRONG_TYPE;
      }

      // Is the number correct?
      if (numParams != 5) {
         // With five expected, four given yields badArg 5, and seven given yields 6.
         badArg = (numParams < 5) ? (numParams + 1) : 6;
         return MIBResult.BAD_VALUE;
      }
      
      // Get the parameters from the invoke, check validity as done
      String remoteName = param_list.get(0);
      String remoteAOR = param_list.get(1);
      if (remoteAOR.length() >= MAX_URI_LENGTH) {
         badArg = 2;
         return MIBResult.BAD_VALUE;
      }
      
      int audioMode = Integer.parseInt(param_list.get(2), 16);
      if (audioMode < 0 || audioMode > 3) {
         badArg = 3;
         return MIBResult.BAD_VALUE;
      }
            
      int videoMode = Integer.parseInt(param_list.get(3), 16);
      if ( videoMode < 0 || videoMode > 3) {
         badArg = 4;
         return MIBResult.BAD_VALUE;
      }
      
      int localRing = Integer.parseInt(param_list.get(4), 16);
      if (localRing < 0 || localRing > 2) {
         badArg = 5;
         return MIBResult.BAD_VALUE;
      }
      
      // If the CAMERA is disabled or not usable, then override the requested VIDEO mode
      if ( is_camera_disabled() || !is_camera_usable() ) {
         IntercomLog.d(TAG, "handle_regular_call: Overriding requested video settings");
         if (videoMode == 1) {
            videoMode = 3;
         } else if (videoMode == 0) {
            videoMode = 2;
         }
      }
      
      // All params seem OK + local info, so send to Phone
      Session session = new Session(localName(), localAOR(), remoteName, remoteAOR, callType, audioMode, videoMode, (localRing == 1));
      int sessionId = signaling_.make_call(session);
      if (sessionId == -1) {
         return MIBResult.V1_ERROR;
      }
            
      // Build response
      IntercomMib response = new IntercomMib("r", invoke.get_seqn(), invoke.get_mib());
      response.add_param(sessionId);
      response.add_param(audioMode);
      response.add_param(videoMode);
      response.add_param(callType);
      response.add_param(IntercomMib.add_quotes(remoteName));
      response.add_param(IntercomMib.add_quotes(remoteAOR));
      
      // Send response
      sendMibResponse(response);
      
      // Let's Log the action
      IntercomLog.d(TAG, "handle_regular_call: Status = Make Call Successful");
      IntercomLog.d(TAG, "handle_regular_call: remoteName '" + remoteName + "' remoteAOR '" + remoteAOR + "'");
      IntercomLog.d(TAG, "handle_regular_call: sessionId("+ sessionId + ") audioMode(" + audioMode + ") videoMode(" + videoMode + ") callType(" + callType + ") localRing(" + localRing + ")");
      
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Set or get of ringer gain, with the same validation and reply shape as microphone gain.
    */
   private MIBResult handle_ringer_gain(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_ringer_gain: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
          
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET AUDIO MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         // Is volume in range?
         int value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 100 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.ringer_level(value);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_ringer_gain: Status = Set Ringer Gain Successful; Level(" + value + ")");
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.ringer_level();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_ringer_gain: Status = Get Ringer Gain Successful; Level(" + value + ")");
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }

   /**
    * Get-only report of active sessions. The response holds the count followed by each session id;
    * for example, two sessions with ids 3 and 7 give parameters 2, 3, 7.
    */
   private MIBResult handle_session_mib(IntercomMib mib) {
      IntercomLog.d(TAG, "handle_session_mib: MIB '" + mib.toPrint() + "'");
      int numParams = mib.get_params().size();
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // is the MIB correct type?
      if (!mib.is_equal_mib("g")) {
         return MIBResult.WRONG_TYPE;
      }
      
      // Is the number correct?
      if (numParams != 0) {
         badArg = 1;
         return MIBResult.BAD_VALUE;
      }

      // Build response
      IntercomMib response = new IntercomMib("r", mib.get_seqn(), mib.get_mib());
      
      // Get the SessionList
      int numSessions;
      // Stays empty, giving a count of 0, unless IntercomClient has an instance; in that case the
      // user agent's list is used.
      SessionList sessList = new SessionList();
      
      if (IntercomClient.get_instance() != null) {
         sessList = LinphoneUserAgent.get_instance().session_list();
      }

      // Get the number of activeSessions
      numSessions = sessList.size();
      response.add_param(numSessions);

      // Add all the sessionIds
      for (int i = 0; i < sessList.size(); i++) {
         int sessionId = sessList.getSessionId(i);
         response.add_param(sessionId);
      }
      
      // Send response
      sendMibResponse(response);
           
      // Let's Log the action
      IntercomLog.d(TAG, "handle_session_mib: Status = Get Sessions Successful; numSessions(" + numSessions + ")");

      return MIBResult.SUCCESS_NO_RESPONSE;

   }
   
   /**
    * A set takes two 0/1 hex values, disabled and protocol, passes both to signaling_, but echoes
    * only disabled. A get returns signaling_.sip_udp().
    */
   private MIBResult handle_sip_udp(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_sip_udp: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
          
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET SIP UDP MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 2) {
            badArg = (numParams < 2) ? (numParams + 1) : 3;
            return MIBResult.BAD_VALUE;
         }
         // Is disabled in range?
         int disabled = Integer.parseInt(param_list.get(0), 16);
         if ( disabled < 0 || disabled > 1 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // Is protocol in range?
         int protocol = Integer.parseInt(param_list.get(1), 16);
         if ( protocol < 0 || protocol > 1 ) {
            badArg = 2;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.sip_udp(disabled,protocol);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(disabled, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_sip_udp: Status = Set Sip UDP Successful; Disabled(" + disabled + ")");
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.sip_udp();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_sip_udp: Status = Get Sip UDP Successful; Disabled(" + value + ")");
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   private MIBResult handle_sipproxy_mib(IntercomMib invoke) {
      IntercomLog.d(TAG, "handle_sipproxy_mib: MIB '" + invoke.toPrint() + "'");
      int numParams = invoke.get_params().size();
      ArrayList<String> param_list = invoke.get_params();
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!invoke.is_equal_mib("s")) {
         return MIBResult.WRONG_TYPE;
      }
      
      // Is the number correct?
      if (numParams != 1) {
         badArg = (numParams < 1) ? (numParams + 1) : 2;
         return MIBResult.BAD_VALUE;
      }
      
      // Set the address
      String ipAddress = param_list.get(0);
      if (!IntercomMib.is_ipaddr(ipAddress)) {
         badArg = 1;
         return MIBResult.BAD_VALUE;
      }
      signaling_.sip_server_address(ipAddress);
      
      // Set local name and AOR
      localName(signaling_.device_name());
      localAOR(signaling_.user_name() + "@" + ipAddress);
      // Let's Log it
      IntercomLog.d(TAG, "handle_sipproxy_mib: Status = Get SipProxy IP Successful");
      IntercomLog.d(TAG, "handle_sipproxy_mib: ipAddress '" + ipAddress + "' displayName '" + localName() + "' deviceAOR '" + localAOR()+ "'");
      
      return MIBResult.SUCCESS;
   }
   
   /**
    * Set or get of speaker gain, with the same validation and reply shape as microphone gain.
    */
   private MIBResult handle_speaker_gain(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_speaker_gain: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
          
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      // SET AUDIO MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         // Is volume in range?
         int value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 100 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.speaker_level(value);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_speaker_gain: Status = Set Speaker Gain Successful; Level(" + value + ")");
         
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.speaker_level();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_speaker_gain: Status = Get Speaker Gain Successful; Level(" + value + ")");
         
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * Set or get of camera use; it requires registration. is_camera_usable reads this flag, so a 0
    * here makes later call handlers downgrade video modes 0 and 1.
    */
   private MIBResult handle_use_camera(IntercomMib mibset) {
      IntercomLog.d(TAG, "handle_use_camera: MIB '" + mibset.toPrint() + "'");
      int numParams = mibset.get_params().size();
      ArrayList<String> param_list = mibset.get_params();
      
      if (signaling_ == null) {
         return MIBResult.V1_ERROR;
      }
      
      if (!signaling_.registered()) {
         return MIBResult.V1_ERROR;
      }
      
      // SET USE CAMERA MIB
      if (mibset.is_equal_mib("s")) {
         // Is the number correct?
         if (numParams != 1) {
            badArg = (numParams < 1) ? (numParams + 1) : 2;
            return MIBResult.BAD_VALUE;
         }
         
         // Is value within range?
         int value = Integer.parseInt(param_list.get(0), 16);
         if ( value < 0 || value > 1 ) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         
         // All looks good so do it
         signaling_.use_camera(value);
         
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_use_camera: Status = Set Use Camera Successful; Enabled(" + value + ")");
      } else if (mibset.is_equal_mib("g")) {
         // Is the number correct?
         if (numParams != 0) {
            badArg = 1;
            return MIBResult.BAD_VALUE;
         }
         int value = signaling_.use_camera();
         // Build response
         IntercomMib response = new IntercomMib("r", mibset.get_seqn(), mibset.get_mib());
         response.add_param(value, 4);
         
         sendMibResponse(response);
         
         // Let's Log it
         IntercomLog.d(TAG, "handle_use_camera: Status = Get Use Camera Successful; Enabled(" + value + ")");
      } else {
         return MIBResult.WRONG_TYPE;
      }
      return MIBResult.SUCCESS_NO_RESPONSE;
   }
   
   /**
    * handle_sipproxy_mib is the only caller in this class of this setter and the one below.
    */
   private static void localAOR(String localEndpoint) {
      localAOR_ = localEndpoint;
   }

   private static void localName(String localName) {
      localName_ = localName;
   }
   
   /**
    * Reads up to 256 bytes, joins them to the text kept from the previous read, and processes
    * every complete CRLF-terminated line while keeping the unterminated tail. For example, empty
    * pending text plus input 'a\r\nb\r\nc' gives lines 'a' and 'b', with 'c' kept. A read
    * returning zero or less leaves read_pending_ as it was.
    */
   private void read_from_client(SocketChannel channel) throws IOException {
      if (channel == null) {
         return;
      }
      
      MIBResult result;
      // prepare to read the channel
      ByteBuffer bufin = ByteBuffer.allocate(256);
      
      // read if there is something in the channel
      int numread = channel.read(bufin);
      if (numread > 0) {
         // Bytes are decoded with the platform default charset on each read, so a multi-byte
         // character split across two reads is decoded in two pieces.
         String strin = read_pending_ + new String(bufin.array(), 0, numread);
         int end = strin.lastIndexOf("\r\n");
         // With no CRLF in the text, everything is kept and nothing is dispatched; the pending
         // text grows until a line end arrives.
         read_pending_ = (end < 0) ? strin : strin.substring(end + 2);
         String[] strarr = (end < 0) ? new String[0] : strin.substring(0, end).split("\r\n");
         for (int i = 0; i < strarr.length; ) {
            // Lines that IntercomMib.parse rejects with null are skipped without any reply.
            IntercomMib request = IntercomMib.parse(strarr[i++]);
            if (request == null) {
               continue;
            }
            // The trap and response are built before the handler runs, so they carry the request's
            // name and sequence number whatever the handler does.
            IntercomMib trap = new IntercomMib("t", request.get_mib());
            IntercomMib response = new IntercomMib("r", request.get_seqn(), request.get_mib());
            try {
               // Every handler parses numbers with Integer.parseInt in hex. A
               // NumberFormatException from any of them becomes V1_ERROR instead of escaping the
               // selector loop.
               result = handle_c4mib(request);
            } catch (NumberFormatException e) {
               IntercomLog.w(TAG, "read_from_client: MIB '" + request.get_mib() + "' has a non-numeric parameter");
               result = MIBResult.V1_ERROR;
            }
            switch (result) {
            case SUCCESS:
               sendMibResponse(response);
               break;
            case SUCCESS_W_TRAP:
               // The trap echoes the request's parameters in their original order.
               for (int iparam=0; iparam < request.get_params().size(); iparam++) {
                  trap.add_param(request.params_.get(iparam));
               }
               sendMibResponse(response);
               sendMibTrap(trap);
               break;
            case SUCCESS_NO_RESPONSE:
              break;
            case UNHANDLED_MIB:
               IntercomLog.w(TAG, "read_from_client: MIB '" + request.get_mib() + "' has no handler and was not processed");
               break;
            case BAD_VALUE:
               // Codes are always two digits: badArg 3 becomes v03, and 12 would become v12.
               if (badArg < 10) {
                  response.set_error("v0" + badArg);
               } else {
                  response.set_error("v" + badArg);
               }
               sendMibResponse(response);
               break;
            case V1_ERROR:
               // Error replies use sendMibError's fixed message rather than the request's sequence
               // number.
               sendMibError("e01");
               break;
            case WRONG_TYPE:
               sendMibError("e02");
               break;
            default:
               break;
            }
         }
      }
   }
   
   /**
    * Parsed from localName_ each time it is called.
    */
   private static String roomName() {
      return Session.parseRDN2Room(localName_);
   }

   /**
    * Builds a standalone response named c4.ic.err with a constant sequence number; an empty code
    * falls back to e00.
    */
   private void sendMibError(String error_code) {
      IntercomMib errmib = new IntercomMib("r", 0x1234, "c4.ic.err");
      if (error_code.isEmpty()) {
         errmib.set_error("e00");
      } else {
         errmib.set_error(error_code);
      }
      write_to_client(errmib.toString());
      IntercomLog.e(TAG, "sendMibError: Sending error response mib '" + errmib.toPrint() + "'");
   }
   
   /**
    * Queues only 'i' messages; anything else is logged and discarded.
    */
   private void sendMibInvoke(IntercomMib invoke) {
      if (invoke.is_equal_mib("i")) {
         write_to_client(invoke.toString());
         IntercomLog.d(TAG, "sendMibInvoke: Sending invoke mib '" + invoke.toPrint() + "'");
      } else {
         IntercomLog.w(TAG, "sendMibInvoke: Error MIB type was not an invoke");
      }
   }
   
   /**
    * Sends only 'r' messages. An empty error field is filled with 000 before formatting, which is
    * how plain success replies are marked.
    */
   private void sendMibResponse(IntercomMib resp) {
      if (resp.is_equal_mib("r")) {
         if (resp.get_error().isEmpty()) {
            resp.set_error("000");
         }
         write_to_client(resp.toString());
         IntercomLog.d(TAG, "sendMibResponse: Sending response mib '" + resp.toPrint() + "'");
      } else {
         IntercomLog.w(TAG, "sendMibResponse: Error MIB type was not a response");
      }
   }
   
   /**
    * Queues only 't' messages; anything else is logged and discarded.
    */
   private void sendMibTrap(IntercomMib trap) {
      if (trap.is_equal_mib("t")) {
         write_to_client(trap.toString());
         IntercomLog.d(TAG, "sendMibTrap: Sending trap mib '" + trap.toPrint() + "'");
      } else {
         IntercomLog.w(TAG, "sendMibTrap: Error MIB type was not a trap");
      }
   }
   
   /**
    * Parsed from localAOR_ each time it is called, as is userName below.
    */
   private static String sipDomain() {
      return Session.parseAOR2IP(localAOR_);
   }
   
   private static String userName() {
      return Session.parseAOR2Name(localAOR_);
   }

   /**
    * Sends at most one queued message per call, to the given channel. The loop repeats write()
    * because a non-blocking channel may accept only part of the buffer. If the channel is null,
    * the message has already been removed and is lost.
    */
   private synchronized void write_to_client(SocketChannel channel) throws IOException {
      if (write_queue.isEmpty()) {
         return;
      }
      String strout = write_queue.remove();
      if (channel != null) {
         // Sized to the whole encoded message with a 256-byte minimum, so a long message is never
         // truncated.
         ByteBuffer bufout = ByteBuffer.allocate(Math.max(256, strout.getBytes().length));
         bufout.clear();
         bufout.put(strout.getBytes());
         bufout.flip();
         while (bufout.hasRemaining()) {
            channel.write(bufout);
         }
      } else {
         IntercomLog.w(TAG, "write_to_client: Warning - No client for endpoint.  Message lost.");
      }
   }
   
   public IntercomObserver get_intercom_observer() {
      return observer_;
   }
   
   /**
    * Returns the live queue itself, so changes made through it are seen by the selector thread.
    */
   public Queue<String> get_write_queue() {
      return write_queue;
   }
   
   /**
    * Dispatches by exact MIB name; hangup and reject share one handler, as do hold and resume.
    * Unknown names return UNHANDLED_MIB, for which read_from_client sends nothing.
    */
   public MIBResult handle_c4mib(IntercomMib mib) {
      MIBResult result = MIBResult.UNHANDLED_MIB;
      
      if (mib.get_mib().equals("c4.ic.ping")) {
         result = handle_ping_mib(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.session")) {
         result = handle_session_mib(mib);
      } else if (mib.get_mib().equals("c4.ic.devname")) {
         result = handle_devname_mib(mib);
      } else if (mib.get_mib().equals("c4.ic.sipproxy")) {
         result = handle_sipproxy_mib(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.call")) {
         result = handle_regular_call(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.fork")) {
         result = handle_forking_call(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.monitor")) {
         result = handle_monitor_call(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.accept")) {
         result = handle_accept_call(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.hangup")) {
         result = handle_end_call(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.reject")) {
         result = handle_end_call(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.hold")) {
     	 result = handle_holdresume_call(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.resume")) {
    	  result = handle_holdresume_call(mib);
      } else if (mib.get_mib().equals("c4.ic.micrgain")) {
         result = handle_microphone_gain(mib);
      } else if (mib.get_mib().equals("c4.ic.spkrgain")) {
         result = handle_speaker_gain(mib);
      } else if (mib.get_mib().equals("c4.ic.rngrgain")) {
         result = handle_ringer_gain(mib);
      } else if (mib.get_mib().equals("c4.ic.usecamera")) {
         result = handle_use_camera(mib);
      } else if (mib.get_mib().equals("c4.ic.killcamera")) {
         result = handle_kill_camera(mib);
      } else if (mib.get_mib().equals("c4.ic.muteaudio")) {
         result = handle_mute_audio(mib);
      } else if (mib.get_mib().equals("c4.ic.hideui")) {
         result = handle_hide_video(mib);
      } else if (mib.get_mib().equals("c4.ic.echocalibration")) {
         result = handle_echo_calibration(mib);
      } else if (mib.get_mib().equals("c4.ic.highdefinition")) {
         result = handle_high_definition(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.udp")) {
         result = handle_sip_udp(mib);
      } else if (mib.get_mib().equals("c4.ic.sip.multicast")) {
         result = handle_multicast_ip(mib);
      } else {
         IntercomLog.w(TAG, "handle_c4mib: MIB '" + mib.toPrint() + "' has no handler");
      }
      return result;
   }
   
   /**
    * These four methods read signaling_ flags and treat only 1 as true; they need set_signaling to
    * have run first.
    */
   @Override
   public boolean is_audio_muted() {
      return (signaling_.mute_audio() == 1);
   }
   
   @Override
   public boolean is_camera_disabled() {
      return (signaling_.kill_camera() == 1);
   }
   
   @Override
   public boolean is_camera_usable() {
      return (signaling_.use_camera() == 1);
   }
   
   @Override
   public boolean is_video_hidden() {
      return (signaling_.hide_video() == 1);
   }
   
   /**
    * Synchronized, so call-state events are handled one at a time. An ended or released call
    * produces a hangup invoke and removes the session from the user agent's list. A connected call
    * produces an accept invoke with the session's modes, and other states are ignored.
    */
   @Override
   public synchronized void notify_call_state(LinphoneUserAgent.CallState call_state, int sessionId, String call_state_str) {
      IntercomLog.d(TAG, "notify_call_state: Call State '" + call_state.toString() + "', sessionId("+ sessionId + ")");
      Session session = LinphoneUserAgent.get_instance().session_list().getSession(sessionId);
      if (session != SessionList.INVALID_SESSION) {
         switch (call_state) {
         case STATUS_CALL_RELEASED:
         case STATUS_CALL_ENDED:
            IntercomMib invoke = new IntercomMib("i", "c4.ic.sip.hangup");
            invoke.add_param(session.sessionId());
            invoke.add_param(session.hangupType());
            invoke.add_quoted_param(session.remoteAOR());
            sendMibInvoke(invoke);
            // The containsKey check keeps a missing entry from being logged as a failed delete.
            if (LinphoneUserAgent.get_instance().session_list().containsKey(sessionId)) {
               if (!LinphoneUserAgent.get_instance().session_list().delEntry(sessionId)) {
                  IntercomLog.w(TAG, "notify_call_state: Unable to remove Session from SessionList");
               }
            }
            break;
         case STATUS_CALL_CONNECTED:
            IntercomMib invoke2 = new IntercomMib("i", "c4.ic.sip.accept");
            invoke2.add_param(session.sessionId());
            invoke2.add_param(session.audioMode());
            invoke2.add_param(session.videoMode());
            invoke2.add_quoted_param(session.remoteAOR());
            sendMibInvoke(invoke2);
            break;
         default:
            break;
         }
      } else {
         IntercomLog.w(TAG, "notify_call_state: Session for sessionId(" + sessionId + ") is NULL");
      }
   }
   
   /**
    * Tells the client about an incoming call with a c4.ic.sip.invite invoke carrying the id, call
    * type, both modes and the quoted name and AOR. A missing session, or a missing name or AOR,
    * only produces a log line.
    */
   @Override
   public void notify_incoming_call(int sessionId) {
      IntercomLog.d(TAG, "notify_incoming_call: Incoming call with sessionId("+ sessionId + ")");
      Session session = LinphoneUserAgent.get_instance().session_list().getSession(sessionId);
      if (session != null) {
         // Incoming Call: Notify director that we have received incoming call
         if ((session.remoteName() != null) && (session.remoteAOR() != null) ) {
            IntercomLog.w(TAG, "notify_incoming_call: Incoming call received from '" + session.remoteName() + "' with AOR of '" + session.remoteAOR() + "'");
            IntercomMib invoke = new IntercomMib("i", "c4.ic.sip.invite");
            invoke.add_param(session.sessionId());
            invoke.add_param(session.callType());
            invoke.add_param(session.audioMode());
            invoke.add_param(session.videoMode());
            invoke.add_quoted_param(session.remoteName());
            invoke.add_quoted_param(session.remoteAOR());
            sendMibInvoke(invoke);   
         } else {
            IntercomLog.w(TAG, "notify_incoming_call: remoteName '" + session.remoteName() + "' and/or remoteAOR '" + session.remoteAOR() + "' are NULL");
         }
      } else {
         IntercomLog.w(TAG, "notify_incoming_call: Session for sessionId(" + sessionId + ") is NULL");
      }
   }


   /**
    * Records registration in signaling_, which opens or closes the call handlers' registered()
    * check, and sends a c4.ic.ready trap with the new state.
    */
   @Override
   public void notify_registration_state(LinphoneUserAgent.CallState call_state, String call_state_str, boolean is_registered) {
      IntercomLog.d(TAG, "notify_registration_state: Call State '" + call_state + "', Reason '" + call_state_str + "'");
      signaling_.registered(is_registered);
      
      IntercomMib invoke = new IntercomMib("t", "c4.ic.ready");
      invoke.add_param(is_registered);
      sendMibTrap(invoke);
   }
   
   
   /**
    * Makes one selector pass: sleep 25 ms, block in select() until a key is ready or stop() wakes
    * it, then handle each selected key. An interrupt, a closed selector or a select failure just
    * returns, and run() calls this again while is_running_ holds.
    */
   public void process() {
      if (selector_.isOpen()) {
      try {
         // pause for 25ms, then wait until a channel is ready
            Thread.sleep(25);
            // Checked again after the sleep, since the selector can be closed during the 25 ms
            // pause.
            if (selector_.isOpen()) {
                  selector_.select();
            }
       } catch (InterruptedException e) {
           IntercomLog.e(TAG, "process: Thread Interrupted Exception '" + e.getMessage() + "'");
           return;
       } catch (ClosedSelectorException e) {
           IntercomLog.e(TAG, "process: Selector Closed Exception = " + e.getMessage());
           return;
       } catch (IOException e) {
           IntercomLog.e(TAG, "process: Selector IO Exception '" + e.getMessage() + "'");
           return;
       }
       
       // get the selection keys
       Set<SelectionKey> selected_keys = null;
       try {
            if (selector_.isOpen()) {
                selected_keys = selector_.selectedKeys();
            }
       } catch (ClosedSelectorException e) {
           IntercomLog.e(TAG, "process: Closed Selector Exception = " + e.getMessage());
           return;
       }
       
       if (selected_keys != null) {
           // process all selected keys
           Iterator<SelectionKey> keyIterator = selected_keys.iterator();
           while (keyIterator.hasNext()) {
               SelectionKey key = keyIterator.next();
               int i = -1;
               // read or write on the channel
               try {
                   // Accept runs first, so a new client replaces the old one before any read or
                   // write on this key.
                   if (key.isAcceptable()) {
                       accept_connection(key);
                   }
                   if (key.isWritable()) {
                       // Writable and readable keys act on every client in clients_, not only on
                       // key.channel(); with at most one client, these are the same channel.
                       for (SocketChannel client : clients_) {
                          i = clients_.indexOf(client); // only works because each client can only be  in this list once
                          this.write_to_client(client); 
                       }
                   }
                   if (key.isReadable()) {
                       for (SocketChannel client : clients_) {
                          i = clients_.indexOf(client); // only works because each client can only be  in this list once
                          this.read_from_client(client);
                       }
                    }
               } catch (IOException e) {
                   IntercomLog.e(TAG, "process: Key Selection IO Exception = " + e.getMessage());
                   // i holds the index of the client being served when the exception was thrown,
                   // so only that entry is removed from clients_.
                   if (i >= 0) {
                      clients_.remove(i);
                   }
               }

               // remove processed key from selected key list
               keyIterator.remove();
           } // while
       } else {
        IntercomLog.w(TAG, "process: Selection key is uninitialized");
       }
      } else {
         IntercomLog.w(TAG, "process: Attempting to access closed selector");
      }
   }
   
   /**
    * Loops process() until stop() clears is_running_, then sets is_stopped_ so a waiting
    * shutdown() can close the channels.
    */
   @Override
   public void run() {
      // Both flags are set on entry, so is_stopped_ reads false for as long as the loop may touch
      // the selector.
      is_running_ = true;
      is_stopped_ = false;
      while (is_running_) {
         this.process();
      }
      is_stopped_ = true;
      IntercomLog.d(TAG, "run: Process thread is finished");
   }
   
   /**
    * Writes the kill-camera flag directly; no trap or response is sent to the client.
    */
   @Override
   public void set_camera_disabled(int disabled) {
      signaling_.kill_camera(disabled);
   }
   
   public void set_intercom_observer(IntercomObserver observer) {
      observer_ = observer;
   }
   
   /**
    * Must run before the first request; until then, handlers that check signaling_ answer
    * V1_ERROR.
    */
   public void set_signaling(Signaling signaling) {
      signaling_ = signaling;
   }
   
   /**
    * Blocks until run() has left its loop, so closing the selector and channels cannot overlap
    * with process(). Call stop() first, or this waits forever while run() is active. Clearing
    * instance_ lets get_instance build a fresh server.
    */
   public void shutdown() throws IOException {
      // wait for run to finish
      while (!is_stopped_) {
         try {
            Thread.sleep(15);
         } catch (InterruptedException e) {
             IntercomLog.e(TAG, "shutdown: Thread Interrupted Exception '" + e.getMessage() + "'");
         }
      }
      
      for (SocketChannel clientchan : clients_) {
         clientchan.close();
      }
      selector_.close();
      server_channel_.socket().close();
      server_channel_.close();
      
      instance_ = null;
   }
   
   /**
    * Only asks the loop to end; the channels stay open until shutdown().
    */
   public void stop() {
      is_running_ = false;
      // Without a wakeup the loop stays in select() until the next packet, and shutdown() waits for it.
      selector_.wakeup();
   }

   private static String localAOR() {
      return localAOR_;
   }
   
   private static String localName() {
      return localName_;
   }
   
   /**
    * Queues a formatted message for the selector thread. It is sent on the next pass in which a
    * client key is writable, and it waits in the queue while no client is connected.
    */
   public synchronized void write_to_client(String strout) {
      write_queue.add(strout);
   }
}

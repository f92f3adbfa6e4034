/*
 * Static helpers that act on a Linphone LinphoneCore: copying raw resources into private app
 * files, switching multicast on or off, picking the front camera, logging call parameters and
 * video sizes, muting tones, and applying multicast, timeout, transport and video-size settings.
 * The class has no state of its own. get_lc and the video-size overloads read from
 * LinphoneUserAgent, through its singleton and its static videoLookup table. The three
 * setup_video_size overloads all converge on the VideoParams version, which pushes the size name,
 * frame rate and bandwidth into the core.
 */
package com.galdetix.intercom.service.useragent;

import android.content.Context;

import com.galdetix.intercom.service.IntercomLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.core.ToneID;
import org.linphone.core.VideoSize;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

public class LinphoneUtils 
{
    private static final String TAG = "LinphoneUtilities";

    /**
     * Copies a raw resource into the application's files directory
     * when the local file is missing or overwrite is requested.
     */
    public static void copy_apk_file(Context context, int id, String filename, boolean overwrite) throws IOException 
    {
        // The existence check uses the full path, but only the base name is passed on, so the copy
        // is written into the app files directory under that name whatever directory filename
        // names. For example, "/some/dir/linphonerc" is written as "linphonerc".
        File lFile = new File(filename);
        if (!lFile.exists() || overwrite) 
           copy_from_package(context, id, lFile.getName());

        // The message depends only on the overwrite flag. A missing file copied with overwrite
        // false still logs "was not replaced".
        if( overwrite == true )
           IntercomLog.d(TAG, "copy_apk_file: Local File '" + filename + "' was replaced by it's package default");
        else
           IntercomLog.d(TAG, "copy_apk_file: Local File '" + filename + "' was not replaced by it's package default");
    }
    
    public static void copy_from_package(Context context, int id, String filename) throws IOException 
    {
        // MODE_PRIVATE creates the file, or replaces its contents, as private to the app. Any
        // IOException from here on is passed to the caller.
        FileOutputStream lOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        InputStream lInputStream = context.getResources().openRawResource(id);
        int readByte;
        byte[] buff = new byte[8048];
        // read returns the number of bytes filled, or -1 at end of stream. Writing only readByte
        // bytes keeps stale bytes from a previous, fuller read out of the last partial chunk.
        while ((readByte = lInputStream.read(buff)) != -1) 
        {
           lOutputStream.write(buff, 0, readByte);
        }
        // Output is flushed and closed before the input is closed. These lines are reached only
        // when the copy loop finishes without an exception.
        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }
    
    /* Will enable RTP multicast when the audio and video parameters indicate it */
    public static void enable_multicast_rtp(LinphoneCore lc, boolean enable_audio, boolean enable_video)
    {       
         // Each flag is compared with the core's current state, so enable or disable is called
         // only when the state actually changes. Audio and video are handled independently.
         if( enable_audio )
         {
              if( lc.audioMulticastEnabled() == false )
              {
                   lc.enableAudioMulticast(true);
              }
         }
         else
         {
              if( lc.audioMulticastEnabled() )
                 lc.enableAudioMulticast(false);
         }

         if( enable_video )
         {
              if( lc.videoMulticastEnabled() == false )
              {
                   lc.enableVideoMulticast(true);
              }
         }
         else
         {
              if( lc.videoMulticastEnabled() )
                lc.enableVideoMulticast(false);
         }
    }
    
    
    public static int get_front_camera()
    {
         // Cameras are scanned in the order retrieveCameras returns them, and the first
         // front-facing one wins. Its camera.id is returned, not its position in the array.
         final AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
         for (AndroidCameraConfiguration.AndroidCamera camera : cameras) 
         {
              {
                   IntercomLog.d(TAG, "get_front_camera: Camera found '" + camera.toString() + "'");
              
                   if( camera.frontFacing )
                   {
                        int idx = camera.id;
                        IntercomLog.d(TAG, "get_front_camera: Front facing camera found = " + idx);
                        return idx;
                   }
              }
         }
         IntercomLog.w(TAG, "get_front_camera: Front facing camera not found");
         // Reached when no camera is front facing, including when the array is empty.
         return 0; // no front camera, use the first
    }
    
    public static LinphoneCore get_lc()
    {
         // Returns the core held by the LinphoneUserAgent singleton.
         LinphoneUserAgent ua = LinphoneUserAgent.get_instance();
         return ua.get_lc();
    }

    public static void log_call_params(LinphoneCore lc, String msg, LinphoneCall call_)
    {
         // A single copy of the call's current parameters supplies the local video flag, the used
         // codecs and the two multicast flags labelled "Remote" below.
         LinphoneCallParams lcp = call_.getCurrentParamsCopy();
         String enableCamera = String.valueOf(lcp.getVideoEnabled());

         // The resolution logged is the core's preferred size, not the size negotiated for this
         // call.
         VideoSize lvzs = lc.getPreferredVideoSize();
         IntercomLog.v(TAG, "log_call_params: ========== " + msg + " Begin ========== ");

         // Remote Call parameters
         String sessionName = call_.getRemoteParams().getSessionName();
         String domainName = call_.getRemoteAddress().getDomain();
         String userName = call_.getRemoteAddress().getUserName();
         String displayName = call_.getRemoteAddress().getDisplayName();
         String port = String.valueOf(call_.getRemoteAddress().getPort());
         String remoteName = call_.getRemoteContact();
         String transport = call_.getRemoteAddress().getTransport().toString();
         String enableRemoteCamera = String.valueOf(call_.getRemoteParams().getVideoEnabled());
         String enableMcastRemoteAudio = String.valueOf(lcp.audioMulticastEnabled());
         String enableMcastRemoteVideo = String.valueOf(lcp.videoMulticastEnabled());

         IntercomLog.v(TAG, "log_call_params: Remote - Session Name '" + sessionName + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - Domain Name '" + domainName + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - Port Id '" + port + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - User Name '" + userName + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - Display Name '" + displayName + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - Remote Name '" + remoteName + "'");

         IntercomLog.v(TAG, "log_call_params: Remote - Transport '" + transport + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - Video Enabled '" + enableRemoteCamera + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - Audio MCast Enabled '" + enableMcastRemoteAudio + "'");
         IntercomLog.v(TAG, "log_call_params: Remote - Video MCast Enabled '" + enableMcastRemoteVideo + "'");

         PayloadType pt = lcp.getUsedAudioCodec();
         // The audio section is skipped when the parameters report no used audio codec; the video
         // section below is skipped the same way.
         if( pt != null )
         {
              String mime = pt.getMime();
              String rate = String.valueOf(pt.getRate());
              String recvFmtp = pt.getRecvFmtp();
              String sendFmtp = pt.getSendFmtp();
              // The multicast flag and address here are the core-wide settings, not per-call
              // values.
              String enableMcast = String.valueOf(lc.audioMulticastEnabled());
              String mcastAddr = lc.getAudioMulticastAddr();
              
              IntercomLog.v(TAG, "log_call_params: Audio - Mime Type '" + mime + "'");
              IntercomLog.v(TAG, "log_call_params: Audio - Rate '" + rate + "'");
              IntercomLog.v(TAG, "log_call_params: Audio - Receive FMTP '" + recvFmtp + "'");
              IntercomLog.v(TAG, "log_call_params: Audio - Send FMTP '" + sendFmtp + "'");
              IntercomLog.v(TAG, "log_call_params: Audio - MCast Enabled '" + enableMcast + "'");
              IntercomLog.v(TAG, "log_call_params: Audio - MCast Address '" + mcastAddr + "'");
         }
         
         IntercomLog.v(TAG, "log_call_params: Video - Video Enabled = " + enableCamera + " with Resolution = " + lvzs.toDisplayableString());
         pt = lcp.getUsedVideoCodec();
         if( pt != null )
         {
              String mime = pt.getMime();
              String rate = String.valueOf(pt.getRate());
              String recvFmtp = pt.getRecvFmtp();
              String sendFmtp = pt.getSendFmtp();
              String isCameraEnabled = String.valueOf(call_.cameraEnabled());
              String enableMcast = String.valueOf(lc.videoMulticastEnabled());
              String mcastAddr = lc.getVideoMulticastAddr();
              
              IntercomLog.v(TAG, "log_call_params: Video - Camera Enabled '" + isCameraEnabled + "'");
              IntercomLog.v(TAG, "log_call_params: Video - Mime Type '" + mime + "'");
              IntercomLog.v(TAG, "log_call_params: Video - Rate '" + rate + "'");
              IntercomLog.v(TAG, "log_call_params: Video - Receive FMTP '" + recvFmtp + "'");
              IntercomLog.v(TAG, "log_call_params: Video - Send FMTP '" + sendFmtp + "'");
              IntercomLog.v(TAG, "log_call_params: Video - MCast Enabled '" + enableMcast + "'");
              IntercomLog.v(TAG, "log_call_params: Video - MCast Address '" + mcastAddr + "'");
         }
         IntercomLog.v(TAG, "log_call_params: ========== " + msg + " End ========== ");
    }

    public static void log_video_sizes(LinphoneCore lc, VideoParams[] sizes)
    { 
         // Prints the size names the core supports, then the names of the given VideoParams, with
         // rule lines between them so the two lists can be compared in the log.
         String[] apiVideoSizes = lc.getSupportedVideoSizes();
         IntercomLog.v(TAG, "---------------------------------------------------------------------");
         for( String name : apiVideoSizes )
           IntercomLog.v(TAG, "log_video_sizes: API Size(" + name + ")");
         IntercomLog.v(TAG, "---------------------------------------------------------------------");
         
         for( VideoParams vc : sizes )
            IntercomLog.v(TAG, "log_video_sizes: LUA Size(" + vc.name() + ")");
         IntercomLog.v(TAG, "---------------------------------------------------------------------");
    }

  
    public static void setup_audio_sfx(LinphoneCore lc, String[] sfxs)
    {
         /* Let's just not have sound effects */
         lc.setRing(null);
         lc.setRingback(null);
         lc.setRemoteRingbackTone(null);
         
         lc.setTone(ToneID.Busy, null);
         lc.setTone(ToneID.CallLost, null);
         lc.setTone(ToneID.CallOnHold, null);
         lc.setTone(ToneID.CallWaiting, null);
         lc.setTone(ToneID.Undefined, null);
         
         lc.setCallErrorTone(Reason.None, null);
         lc.setCallErrorTone(Reason.NoResponse, null);
         lc.setCallErrorTone(Reason.BadCredentials, null);
         lc.setCallErrorTone(Reason.Declined, null);
         lc.setCallErrorTone(Reason.NotFound, null);
         lc.setCallErrorTone(Reason.NotAnswered, null);
         lc.setCallErrorTone(Reason.Busy, null);
         lc.setCallErrorTone(Reason.Media, null);
         lc.setCallErrorTone(Reason.IOError, null);
         lc.setCallErrorTone(Reason.DoNotDisturb, null);
         lc.setCallErrorTone(Reason.Unauthorized, null);
         lc.setCallErrorTone(Reason.NotAcceptable, null);
         lc.setCallErrorTone(Reason.NoMatch, null);
         lc.setCallErrorTone(Reason.MovedPermanently, null);
         lc.setCallErrorTone(Reason.Gone, null);
         lc.setCallErrorTone(Reason.TemporarilyUnavailable, null);
         lc.setCallErrorTone(Reason.AddressIncomplete, null);
         lc.setCallErrorTone(Reason.NotImplemented, null);
         lc.setCallErrorTone(Reason.BadGateway, null);
         lc.setCallErrorTone(Reason.ServerTimeout, null);
         lc.setCallErrorTone(Reason.Unknown, null);
    }
    
    public static void setup_multicast(LinphoneCore lc, String mcast, int ttl)
    {
         try 
         {
              // Audio and video share the same address and TTL. If one setter throws
              // LinphoneCoreException, the message is logged and the setters after it are skipped.
              // For example, a failing setAudioMulticastAddr leaves both TTLs and the video
              // address unchanged.
              lc.setAudioMulticastAddr(mcast);
              lc.setAudioMulticastTtl(ttl);
              lc.setVideoMulticastAddr(mcast);
              lc.setVideoMulticastTtl(ttl);          
         } 
         catch (LinphoneCoreException e) 
         {
              IntercomLog.e(TAG, e.getMessage());
         }
    }
    
    public static void setup_timeouts(LinphoneCore lc, int    in_call_timeout, int incoming_timeout) 
    {
         // Both values are passed to the core unchanged.
         lc.setInCallTimeout(in_call_timeout);
         lc.setIncomingTimeout(incoming_timeout);         
    }
    
    public static void setup_transport(LinphoneCore lc, int udp, int tcp, int tls)
    {
         // The core's current port set is read, all three ports are overwritten, and the set is
         // written back in one call.
         LinphoneCore.Transports tp = lc.getSignalingTransportPorts();
         tp.udp = udp;
         tp.tcp = tcp;
         tp.tls = tls;
         lc.setSignalingTransportPorts(tp);
    }
    
    public static void setup_video_size(LinphoneCore lc, int typ)
    {
         // typ is used directly as an index into videoLookup, so a value outside the table's range
         // throws ArrayIndexOutOfBoundsException.
         VideoParams vcp = LinphoneUserAgent.videoLookup[typ];
         setup_video_size(lc, vcp);
    }
    
    public static void setup_video_size(LinphoneCore lc, String video_profile)
    {
         // The default index is the ordinal of VR_VGA, which assumes the VideoType order matches
         // the videoLookup order. An unknown profile name keeps that index and so falls back to
         // the VR_VGA entry.
         int vidParamsIdx = LinphoneUserAgent.VideoType.VR_VGA.ordinal();
         // The loop does not stop at a match, so if two entries share a name, the last one wins.
         for( int i=0; i < LinphoneUserAgent.videoLookup.length; i++ )
              if( LinphoneUserAgent.videoLookup[i].name().equals(video_profile) )
                   vidParamsIdx = i;
         
         setup_video_size(lc, LinphoneUserAgent.videoLookup[vidParamsIdx]);
    }
    
    public static void setup_video_size(LinphoneCore lc, VideoParams vcp)
    {
           IntercomLog.v(TAG, "setup_video_size: Setting video resolution(" + vcp.name() + "), bandwidth(" + vcp.bandWidth() + "), " +
         		   "framerate(" + vcp.frameRate() + ")");
               
           // The size is chosen by name. The same bandwidth value caps both upload and download.
           lc.setPreferredVideoSizeByName(vcp.name());
           lc.setPreferredFramerate(vcp.frameRate());
           lc.setUploadBandwidth(vcp.bandWidth());
           lc.setDownloadBandwidth(vcp.bandWidth());
    }
   
}

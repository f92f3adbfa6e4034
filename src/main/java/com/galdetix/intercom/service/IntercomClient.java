/*
 * Android service that runs the intercom client. On creation it sets up logging and the Linphone
 * user agent and publishes itself as a static instance. On first start it links the user agent and
 * the signaling server as each other's observers, runs the server and then starts the user agent.
 * client_running_ blocks repeated starts and skips teardown of a client that never started;
 * ClientReceiver reads it through get_instance and is_running to decide whether to start or stop
 * the service. The window setters pass video surfaces to the user agent for a call.
 */
package com.galdetix.intercom.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.SurfaceView;

import intercom.logging.IntercomLogFormat;

import com.galdetix.intercom.service.signaling.IntercomSignaling;
import com.galdetix.intercom.service.useragent.LinphoneUserAgent;

import java.io.IOException;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * The Intercom Client Service performs the following
 * <p>
 *     <ul>
 *         <li>Creates a User Agent object to manage calls with the Signaling service</li>
 *         <li>Links the User Agent and the Signaling server so that each observes the
 *             other</li>
 *     </ul>
 * </p>
 */
public final class IntercomClient extends Service {
    private static final String TAG = "IntercomClientSvc";
    /**
     * Set in onCreate and not cleared in this class, so callers also check is_running before
     * trusting it.
     */
    private static IntercomClient instance_ = null;
    private boolean client_running_ = false;

    /**
     * Passed to useragent_start as its delay argument; its unit is defined by the user agent.
     */
    private static final int SERVICE_DELAY = 25;

    public static IntercomClient get_instance() {
        return instance_;
    }

    public boolean is_running() {
        return client_running_;
    }

    /**
     * @brief {@inheritDoc}
     *
     * Android Service Initialization
     */
    @Override
    public void onCreate() {
        // Runs first so the log calls below already use the flags and logger chosen by initialize.
        IntercomLog.initialize(); //First call to Intercom Log will initialize the object parameters
        IntercomLog.d(TAG, "onCreate: Intercom Client Service created");
        IntercomLog.d(TAG, "onCreate: Code Path = " + getApplicationInfo().sourceDir +
                ", Lib Path = " + getApplicationInfo().nativeLibraryDir);
        LinphoneUserAgent.create(this);
        instance_ = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @brief {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android calls this on every startService; returning early keeps the observers linked
        // once and the server started once.
        if (client_running_) {
            return START_STICKY;
        }
        IntercomLog.d(TAG, "onStartCommand: Intercom Client Service starting");

        IntercomSignaling signaling = null;
        try {
            signaling = IntercomSignaling.get_instance();
        } catch (IOException e) {
            IntercomLog.e(TAG, IntercomLogFormat.newBuilder("onStartCommand: Signaling instance not created '").append(e.getMessage()).append("'").toString());
            // If the process is killed, this return code makes the system restart the service and
            // redeliver the same intent, so startup is tried again.
            return START_REDELIVER_INTENT;
        }

        LinphoneUserAgent useragent = LinphoneUserAgent.get_instance();
        if (useragent != null) {
            //Link up the User Agent and Signal Server so that they are both observing each other to pass data/signaling information
            useragent.set_useragent_observer(signaling.get_intercom_observer());
            signaling.set_intercom_observer(useragent);

            useragent.set_camera_disabled();

            // The server runs before the user agent starts, and client_running_ is set only after
            // both calls return.
            signaling.run_server();
            useragent.useragent_start(SERVICE_DELAY);
            IntercomLog.d(TAG, "onStartCommand: Intercom Client Service started");
            client_running_ = true;
            return START_STICKY;
        } else {
            //Something went wrong with user agent
            IntercomLog.w(TAG, "Null instance of the user agent");
            return START_REDELIVER_INTENT;
        }
    }

    @Override
    public void onDestroy() {
        // Nothing was set up if startup never completed, so teardown is skipped.
        if (!client_running_)
            return;
        IntercomLog.d(TAG, "onDestroy: Intercom Client Service stopping");
        LinphoneUserAgent.get_instance().useragent_destroy();

        IntercomSignaling signaling = null;
        try {
            signaling = IntercomSignaling.get_instance();
        } catch (IOException e) {
            IntercomLog.e(TAG, IntercomLogFormat.newBuilder("onDestroy: Signaling instance not created '").append(e.getMessage()).append("'").toString());
            // Returning here skips super.onDestroy and leaves client_running_ true.
            return;
        }
        signaling.stop_server();
        IntercomLog.d(TAG, "onDestroy: Intercom Client Service destroyed");
        super.onDestroy();
        // Cleared last, after the user agent is destroyed and the server stopped.
        client_running_ = false;
    }

    public void set_preview_window(SurfaceView surface) {
        IntercomLog.d(TAG, "set_preview_window: Setting up preview window for call");
        LinphoneUserAgent.get_instance().set_preview_window(surface);
    }

    public void set_video_window(AndroidVideoWindowImpl video) {
        IntercomLog.d(TAG, "set_video_window: Setting up video window for call");
        LinphoneUserAgent.get_instance().set_video_window(video);
    }

}

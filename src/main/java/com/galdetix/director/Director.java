package com.galdetix.director;

import android.database.sqlite.SQLiteDatabase;

import com.galdetix.connection.ConnectionException;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.director.command.Command;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.net.data.C4Error;
import com.galdetix.util.SystemVersion;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contract for a controller connection. It covers connecting to a Control4System, sending
 * commands, access to the project and media databases, and notifying registered listeners.
 */
public interface Director {

    /**
     * A listener for Director data updates
     */
    interface DirectorListener {
        /**
         * Called when the director has retrieved items
         */
        void onItemsRetrieved();

        /**
         * Called when the director has been disconnected
         */
        void onDisconnected(boolean wasRequested, C4Error error);

        /**
         * Called when the director has been disconnected from its events.
         */
        void onDisconnectDirectorEvents();

        /**
         * This will be called when the Director is disabled.
         */
        void onDirectorDisabled();

        /**
         * This will be called when the Director is enabled.
         */
        void onDirectorEnabled();

        /**
         * This will be called when the director is connected.
         */
        void onConnected();

        /**
         * Reports the outcome of authentication. On failure, the listener receives the error
         * message.
         */
        void onAuthenticateSuccess();

        void onAuthenticateFailure(String errorMessage);
    }

    /**
     * A listener to determine if a device id has been retrieved
     */
    public interface OnDeviceIdUpdateListener {
        /**
         * Called when the device id is retrieved
         */
        public void onDeviceIdRetrieved(Director director);
    }

    /**
     * A listener to determine if version info has been retrieved
     */
    public interface OnVersionInfoUpdateListener {
        /**
         * Called when the version info is retrieved
         */
        public void onVersionInfoRetrieved(Director director);
    }

    /**
     * Interface to provide progress into a screen
     */
    public interface OnProgressUpdateListener {
        /**
         * Called when a progress completes
         */
        public void onProgressCompleted();

        /**
         * Called when a progress fails
         */
        public void onProgressFailed();

        /**
         * Called when a progress updates
         *
         * @param progressMessage key for the progress
         */
        public void onProgressUpdate(String progressMessage);

    }

    /**
     * Interface to receive status of device identification
     */
    public interface OnIdentifyDeviceStatusListener {
        /**
         * Called when contacting the device to identify it has failed.
         */
        public void onFailure(String deviceAddress);

        /**
         * Called when contacting the device to identify it has succeeded.
         */
        public void onSuccess();

    }

    /**
     * Interface to receive status of device authentication
     */
    public interface OnAuthenticateDeviceStatusListener {

        /**
         * Called when authenticating the device has failed.
         */
        public void onFailure(String deviceAddress);

        /**
         * Called when authenticated to the device.
         */
        public void onSuccess();

    }

    /**
     * Result of connect and connectToPrevious. Only CONNECTED reports as connected, so
     * UNSUPPORTED_VERSION counts the same as DISCONNECTED for isConnected().
     */
    enum ConnectStatusCode {
        CONNECTED,
        DISCONNECTED,
        UNSUPPORTED_VERSION;

        public boolean isConnected() {
            return this == CONNECTED;
        }
    }

    /**
     * Same value as Control4System.DEFAULT_PORT, while Control4System.getDefaultPort returns the
     * secure port 5021.
     */
    int DEFAULT_PORT = 5020;

    /**
     * Interface fields are implicitly static and final, so this one mutable flag is shared by
     * every user in the process. It starts false.
     */
    AtomicBoolean SHOW_INTERCOM_AGENT = new AtomicBoolean();

    /**
     * Intent action strings used to request a connect or a disconnect.
     */
    String ACTION_CONNECT = "com.galdetix.director.action.CONNECT";
    String ACTION_DISCONNECT = "com.galdetix.director.action.DISCONNECT";

    /**
     * Register a director status listener to be notified upon a variety of director status changes
     */
    void addDirectorListener(DirectorListener listener);

    /**
     * Whether this system is already connected or connecting to provided system
     *
     * @param system the system to connect to
     * @return true if already connected or connecting to this system
     */
    boolean alreadyConnectedOrConnectingToSystem(Control4System system);

    /**
     * Clear a runnable with the shared handler
     */
    void clearDelayedRunnable(Runnable runnable);

    /**
     * Handles connecting to the given system
     *
     * @throws ConnectionException
     */
    ConnectStatusCode connect(Control4System system) throws ConnectionException, InterruptedException;

    /**
     * Connects to the previously used system. Check isPreviousToConnectTo first to see whether one
     * exists.
     */
    ConnectStatusCode connectToPrevious() throws ConnectionException, InterruptedException;

    /**
     * Allow the Director controller to cleanup any connections that have been deleted
     *
     * @param connection the connection that was deleted
     */
    void deletedConnection(DirectorConnection connection);

    /**
     * Handles disconnecting with the given error.
     */
    void disconnect(C4Error errors);

    /**
     * Execute a disconnect action
     */
    void disconnect();

    void executeInBackground(Runnable runnable);

    String getBuildInfo();

    /**
     * Fetch the common name that uniquely identifies this controller.
     *
     * @return the commonName
     */
    String getCommonName();

    /**
     * Gets the device id.
     */
    boolean getDeviceId(OnDeviceIdUpdateListener listener);

    String getIPAddress();

    /**
     * Whether the Director is currently enabled/focused and active
     */
    boolean getIsEnabled();

    /**
     * Fetch the address of the controller on the local network.
     */
    String getLocalAddress();

    /**
     * Fetch the current major version.
     *
     * @return The MajorVersion value.
     */
    SystemVersion getMajorVersion();

    String getMediaBuildInfo();

    /**
     * Returns media database
     */
    SQLiteDatabase getMediaDatabase();

    String getMediaVersion();

    boolean getNetworkBindings();

    /**
     * Returns the onProgressUpdateListener
     *
     * @return OnProgressUpdateListener
     */
    OnProgressUpdateListener getOnProgressUpdateListener();

    /**
     * Get the open system
     */
    Control4System getOpenSystem();

    /**
     * Get the Director port
     */
    int getPort();

    DirectorProject getProject();

    /**
     * Returns project database
     */
    SQLiteDatabase getProjectDatabase();

    boolean getShouldAutoReconnect();

    String getUUID();

    /**
     * Fetch the version of the Director.
     *
     * @return the current version of the controller code.
     */
    String getVersion();

    /**
     * Gets the version info which includes various strings
     */
    boolean getVersionInfo(OnVersionInfoUpdateListener listener);

    ZoneManager getZoneManager();

    /**
     * Pairs with getOpenSystem, which returns the system currently open.
     */
    boolean hasOpenSystem();

    boolean identifyDevice(OnIdentifyDeviceStatusListener listener);

    boolean isAuthenticated();

    /**
     * Whether the Director is connected.
     */
    boolean isConnected();

    /**
     * Whether the Director is connecting.
     */
    boolean isConnecting();

    boolean isDirectorConnectionLocal();

    /**
     * Whether there is a previous system to connect to.
     */
    boolean isPreviousToConnectTo();

    boolean isRASConnection();

    boolean isUpdatingProject();

    boolean isZoneManagerSupported();

    /**
     * Post call to Runnable via a shared Handler
     */
    void postDelayed(Runnable runnable, long delay);

    void projectVersionIncrementCheck(int oldVersion, boolean force);

    /**
     * Remove a director status listener
     */
    void removeDirectorListener(DirectorListener listener);

    void resetDatabase();

    /**
     * Dispatch a command using the Director.
     *
     * @param command the command to send.
     */
    boolean sendCommand(Command command);

    /**
     * The value set here is read back through getIsEnabled.
     */
    void setEnabled(boolean isEnabled);

    /**
     * Set a Progress Update Listener for any progress update to be reported to the activity
     *
     * @param listener onProgressUpdateListener
     */
    void setOnProgressUpdateListener(OnProgressUpdateListener listener);

    void setProjectVersion(int projectVersion);

    /**
     * The value set here is read back through getShouldAutoReconnect.
     */
    void setShouldAutoReconnect(boolean autoReconnect);

    /**
     * @return true if the project update was started, false if it wasn't
     */
    boolean updateProject(Command.NotificationListener notificationListener);

}

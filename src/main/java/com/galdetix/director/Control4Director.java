/*
 * Keeps one connection to a director server and runs the command and response traffic over it.
 * connect() tries the secure port 5021 and then 5020, and sends the password. It then asks for
 * version, common name, device id and local address, and waits until listener callbacks or setters
 * flag each one as retrieved. Only then does it open the project and media databases and publish
 * the system as open. Every request goes through sendCommand into a blocking priority queue, and a
 * send thread numbers and writes each one. A response thread parses the c4soap replies, a ping
 * timer watches for dead or idle sockets, and disconnectInternal tears down threads, timer, pool,
 * socket and databases.
 */
package com.galdetix.director;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Xml;

import com.galdetix.connection.Connection;
import com.galdetix.connection.ConnectionBroker;
import com.galdetix.connection.ConnectionErrorCause;
import com.galdetix.connection.ConnectionException;
import com.galdetix.connection.ControlChannel;
import com.galdetix.connection.ControllerCommonNameVerifier;
import com.galdetix.director.audio.DirectorAlbum;
import com.galdetix.director.audio.DirectorArtist;
import com.galdetix.director.audio.DirectorGenre;
import com.galdetix.director.audio.DirectorPlaylist;
import com.galdetix.director.audio.DirectorSong;
import com.galdetix.director.audio.DirectorZoneManager;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.director.command.AuthenticatedPasswordCommand;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.EnableEventsCommand;
import com.galdetix.director.command.GetItemsCommand;
import com.galdetix.director.command.IdentifyDeviceCommand;
import com.galdetix.director.command.RegisterEventListenerCommand;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.command.StartChangingVolumeCommand;
import com.galdetix.director.command.StopChangingVolumeCommand;
import com.galdetix.director.command.UnregisterEventListenerCommand;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.DirectorResult;
import com.galdetix.director.data.MediaDatabaseHelper;
import com.galdetix.director.data.ProjectDatabaseHelper;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.net.auth.AuthUtils;
import com.galdetix.net.data.C4Error;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.AppUtil;
import com.galdetix.util.BlockingPriorityCommandQueue;
import com.galdetix.util.BuildFlags;
import com.galdetix.util.FileService;
import com.galdetix.util.Installation;
import com.galdetix.util.Ln;
import com.galdetix.corelib.net.NetUtils;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Connects to and interacts with a Director server.
 *
 * <p>
 * Communication happens over a TCP socket connection to the Director port (5020 or 5021). Requests are sent
 * as command strings and responses come back as c4soap elements.
 * </p>
 */
@Singleton
public class Control4Director implements Director {

    private static final String TAG = "Control4Director";
    
    /**
     * Element and attribute names the response thread reads from each reply. seq pairs the reply
     * with the command kept in _commandTable, name selects the response type, and result becomes
     * the parser's result code; a missing attribute keeps its default of -1, empty string or 0.
     */
    public static final String TAG_SOAP = "c4soap";
    public static final String ATTR_SEQ = "seq";	//The sequence number of the command from the request (if command is specified).
    public static final String ATTR_NAME = "name";  //Response name (string that identifies the response name).
    public static final String ATTR_RESULT = "result"; //Result code of the request.

    public static final String PROJECT_VERSION_INCREMENT_PREFIX = "projectVersion_";
    /**
     * Intent extras put on the config-activity launch: EXTRA_VERSION_INCREMENT carries the
     * director's new project version number, and EXTRA_FORCE_UPDATE is set to true wherever this
     * class sets it.
     */
    public static final String EXTRA_VERSION_INCREMENT = "com.galdetix.extras.VERSION_INCREMENT";
    public static final String EXTRA_FORCE_UPDATE = "com.galdetix.extras.FORCE_UPDATE";
    /**
     * Broadcast action sent by projectVersionIncrementCheck when a version change is reported
     * while a project update is already running.
     */
    public static final String CANCEL_PROJECT_VERSION_INCREMENT_DIALOG_FILTER = "com.galdetix.CANCEL_PROJECT_VERSION_DIALOG";

    public static final int DEFAULT_ROOM_LAST_VISITED_ID = 999999999;

    /**
     * Maximum number of connection attempts made before giving up.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 5;

    /**
     * Connect timeout used for the first attempt to connect to the director port.
     */
    private static final int INITIAL_CONNECTION_TIMEOUT = 1500;
    /**
     * Added to the connect timeout after each failed attempt. The five attempts therefore use
     * 1500, 3000, 4500, 6000 and 7500 ms. On remote connections the same per-attempt value also
     * bounds the wait for the SSL handshake to complete.
     */
    private static final int CONNECTION_TIMEOUT_INCREMENT = 1500;

    /**
     * SO_TIMEOUT value used for a socket after it has been connected to the director port.
     */
    private static final int SOCKET_READ_TIMEOUT = 120 * 1000;


    /**
     * Upper bound on each of connect()'s two polling loops: the wait for the password reply and
     * the wait for version, common name, device id and local address. Each loop checks the clock
     * after every 10 ms wait.
     */
    private static final long COMMAND_WAIT_PERIOD = 10 * 1000;
    
    /**
     *  The time to wait before sending the first ping.
     */
    private static final long PING_TIMER_START_DELAY = 10 * 1000;
    /**
     * The ping task first runs 10 s after the timer starts and then every 15 s. A silent socket is
     * therefore noticed up to about 15 s after it crosses the 120 s idle limit, and an idle
     * connection is pinged up to 15 s after the one-minute mark.
     */
    private static final long PING_TIMER_PERIOD = 15 * 1000;

    /**
     * If no command has been sent in this amount of time (in milliseconds), then ping (get version) must be sent.
     */
    protected static final long MAX_MILLISECONDS_UNTIL_PING_REQUIRED = 60 * 1000; // 1 minute    

    @Inject
    Control4Director(PreferenceService preferences) {
        _preferences = preferences;
    }

    /**
     * The preference service used to persist director preferences (like connection history).
     */
    private final PreferenceService          _preferences;

    /**
     * Service for performing file I/O operations.
     */
    @Inject private Provider<FileService>    _fileServiceProvider;
    @Inject private DirectorZoneManager      _zoneManager;
    @Inject private Application              _applicationContext;
    @Inject private ConnectionBroker         mBroker;

    /**
     * Taken from _fileServiceProvider by getFileService on first use and reused afterwards.
     */
    private FileService                      _fileService;
    @Inject public Provider<DirectorAlbum>    _albumProvider;
    @Inject public Provider<DirectorArtist>   _artistProvider;
    @Inject public Provider<DirectorGenre>    _genreProvider;
    @Inject public Provider<DirectorPlaylist> _playlistProvider;
    @Inject public Provider<DirectorResult>   _resultProvider;
    @Inject public Provider<DirectorSong>     _songProvider;
    /**
     * Socket factory for local connections to port 5021. It is created on the first such
     * connection and then reused by every later one.
     */
    private SSLSocketFactory				 _factory;

    /**
     * Database used to persist the project model
     */
    private SQLiteDatabase                   _database;

    /**
     * Database used to persist the media model
     */
    private SQLiteDatabase                   _mediaDatabase;

    /**
     * The project retrieved from the director server.
     */
    @Inject private Provider<DirectorProject> _projectProvider;
    /**
     * Replaced by a fresh provider instance on every connect() that reaches the database step, or
     * created by resetDatabase if still null. It is loaded from the project database after connect
     * and again in didParseProjectItems, and notifyProgressCompleted expects it to be non-null.
     */
    private DirectorProject                  _project;

    /**
     * Indicates whether the director functionality is enabled or not.
     */
    private boolean                          _enabled = true;

    /**
     * Retrieved during the connection process.
     */
    private boolean _versionRetrieved;
    /**
     * Retrieval flags that connect() polls, together with _versionRetrieved. setCommonName and
     * setLocalAddress set two of them, and the device-id and version listeners set the others.
     * getDeviceId also sets the device-id flag when the director is disabled, so the wait does not
     * stall on a request that was never sent.
     */
    private boolean _commonNameRetrieved;
    private boolean _deviceIdRetrieved;
    private boolean _localAddressRetrieved;

    private String                           _uuid;

    /**
     * The current version of the director.
     */
    private String                           _version;
    
    /**
     * Parsed from the version string by setVersion, and VERSION_2_0 until a version arrives. It
     * drives the media URL path, the 2.6 threshold in projectVersionIncrementCheck and the
     * compatibility check in connect().
     */
    private SystemVersion					 _majorVersionInfo= SystemVersion.VERSION_2_0;

    /**
     * The build info of the director.
     */
    private String                           _buildInfo;

    /**
     * The current version of the media database.
     */
    private String                           _mediaVersion;

    /**
     * The build info of the media database
     */
    private String                           _mediaBuildInfo;

    /**
     * _commonName comes from setCommonName and is compared case-insensitively with the system's
     * stored common name in connect(). _localAddress comes from setLocalAddress and is written
     * back to the system record unless the user entered that address.
     */
    private String                           _commonName;
    private String                           _localAddress;

    /**
     * Cache for isZoneManagerSupported. connect() clears the determined flag, so each new
     * director's version string is evaluated again.
     */
    private boolean                          _zoneManagerSupportDetermined;
    private boolean                          _supportsZoneManager;

    /**
     * The base socket used for communication with the Director server.
     */
    private Socket                           _socket;

    /**
     * The threads that read responses from and send commands to the director server
     */
    private Thread 		                   _responseThread;
    /**
     * Both threads are created by every successful connectInternal. disconnectInternal interrupts
     * them and sets the fields to null.
     */
    private Thread 		                   _sendThread;

    /**
     * The listener notified about the progress of a project update.
     */
    private Director.OnProgressUpdateListener        _onProgressUpdateListener;

    /**
     * Four-thread pool created per connection in connectInternal. executeInBackground drops work
     * while it is null, and disconnectInternal ends it with shutdownNow.
     */
    private ExecutorService _threadPool;

    /**
     * _openSystem is set only after connect() has passed every check. _connectingToSystem holds
     * the target only while connect() runs and is cleared in its finally block. Both feed the
     * duplicate-connection check in alreadyConnectedOrConnectingToSystem.
     */
    private boolean _updatingProject;
    private Control4System _openSystem;
    private Control4System _connectingToSystem;

    /**
     * Interrupted by disconnectInternal whenever it is non-null.
     */
    protected Thread _uploadDeviceDataThread;

    /**
     * Cancels and drops both the task and the timer, so the next startPingTimer builds fresh ones.
     * Null checks make a second call, or a call with nothing scheduled, do nothing. Any exception
     * from cancel is logged at verbose level and swallowed.
     */
    private void cancelPingTimer() {
        try {
	        if ( _pingTimerTask != null ) {
	        	_pingTimerTask.cancel(); 
	        	_pingTimerTask = null; 
	        }
	        
	        if ( _pingTimer != null ) {
	        	_pingTimer.cancel(); 
	        	_pingTimer = null;
	        }
        }
        catch(Exception e) {
        	Ln.v(TAG, e);
        }
	}

	@Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();    
    }

    /**
     * Opens _socket to the system on one port, retrying up to MAX_CONNECTION_ATTEMPTS times with a
     * growing connect timeout. On success it writes the connection's link key and starts the
     * response and send threads plus the thread pool, then returns true; after five failed
     * attempts it returns false. Failures inside an attempt, including the common-name check, are
     * logged and lead to the next attempt. Only an address lookup failure escapes, as
     * ConnectionException, and an interrupt escapes as InterruptedException.
     */
    private boolean connectInternal( Control4System system, int port, boolean clearAddressCache ) throws ConnectionException, InterruptedException {	
        int connectionAttempt = 0;
        int soTimeout = INITIAL_CONNECTION_TIMEOUT;
		// Double check that the socket is closed so that a second socket will not conflict with it.
        if ( _socket != null && _socket.isConnected() ) {
            Ln.i( TAG, "Disconnecting from previous socket connection: " + _socket.getPort() );
			// force=false keeps listeners from hearing about this replacement of the old socket.
			disconnectInternal( false, false );
        }
        // Marks the connection as one to restore automatically; disconnect() and
        // disconnect(C4Error) clear it again.
        setShouldAutoReconnect( true );
        // The connection task supplies host, port, link key and whether the director is on the
        // local network; clearAddressCache=true makes it drop any cached address first.
        GetDirectorConnectionTask getter = Control4GetDirectorConnectionTask.getInstance( mBroker );
        Connection connection;
        try {
	        connection = getter.getConnection( system, port, clearAddressCache );
        }
        catch(ConnectionException e) {
        	Ln.e(TAG, "Unable to retrieve address", e);
        	throw e;
        }
        // Recorded before any socket opens. isRASConnection and the control-channel decision at
        // the end of connect() read it, and so does the NOT_AUTHORIZED retry in connect()'s catch
        // block.
        _isDirectorConnectionLocal = connection.isLocal();

        Ln.w(TAG, "Preparing to open socket" );
        // Each pass builds a new socket. Success is judged after the try block, by the socket
        // being connected and not closed, so an exception swallowed inside the attempt simply
        // leads to another pass with a longer timeout.
        while ( connectionAttempt < MAX_CONNECTION_ATTEMPTS ) {
            try {
	        	
	        	int dstPort;
	        	// Local connections use the requested port; remote connections use the port
	        	// that the connection provides.
            	if ( connection.isLocal() ) {
            		dstPort = port;
            	}
            	else {
            		dstPort = connection.getPort();
            	}
            	
            	if( connection.isLocal() ) {
            		SSLSocket bypassSocket = null;
            		// Local port 5020 gets a plain TCP socket. Local port 5021 gets an SSL socket
            		// from the bypass factory, and its handshake is started right after connect;
            		// no common-name check follows on this path.
            		if ( dstPort == 5020 ) {
            			this._socket = new Socket();
            		}
            		else if( dstPort == 5021 ) {
            	        if (this._factory == null) {
            	        	this._factory = ConnectionBroker.getBypassSslSocketFactory();	            		
            	        }
            	        this._socket = (bypassSocket = (SSLSocket) this._factory.createSocket());            				
            		}

	                try {
		                //Enable TCP Keep alive on this socket.
		                this._socket.setKeepAlive(true);
	                } catch (SocketException e) {
	                	Ln.w(TAG, e, "Device may not support setKeepAlive");
	                }

	                // Keep a 2 minute timeout on all further IO.
	                try {
	                	this._socket.setSoTimeout( SOCKET_READ_TIMEOUT );
	                } catch (Exception e) {
	                	Ln.e(TAG, e);
	                }

	                if ( dstPort == 5021 ) {
	                	Ln.i( TAG, "Attempting to connect over secure port (5021)" );
	                }
	                else if ( dstPort == 5020 ) {
	                	Ln.i( TAG, "Attempting to connect over nonsecure port (5020)" );
	                }
	                else {
	                	Ln.i( TAG, "Attempting to connect over port (" + dstPort + ")" );
	                }

	                // soTimeout is the connect timeout for this attempt only; the read timeout for
	                // later I/O was set to SOCKET_READ_TIMEOUT just above.
	                this._socket.connect( new InetSocketAddress( connection.getHost(), dstPort ), soTimeout );

	                if ( bypassSocket != null ) {
		                bypassSocket.startHandshake();
	                }
            	}
	            else {
	                // Remote connections always use SSL on the port the connection reports, built
	                // from the application-context socket factory. The handshake result is then
	                // awaited and the peer is checked against the system's common name.
	                SSLSocket secureSocket = (SSLSocket) ConnectionBroker.getSslSocketFactory(this._applicationContext).createSocket();
	                this._socket = secureSocket;

	                try {
		                //Enable TCP Keep alive on this socket.
		                this._socket.setKeepAlive(true);
	                } catch (SocketException e) {
	                	Ln.w(TAG, e, "Device may not support setKeepAlive");
	                }

	                // Keep a 2 minute timeout on all further IO.
	                try {
	                	this._socket.setSoTimeout( SOCKET_READ_TIMEOUT );
	                } catch (Exception e) {
	                	Ln.e(TAG, e);
	                }
	                Ln.i( TAG, "Attempting to connect over port (" + dstPort + ")" );

	                this._socket.connect( new InetSocketAddress( connection.getHost(), dstPort ), soTimeout );

                    final ConnectionBroker.ConnectionHandshakeCompletedListener handshakeCompletedListener = new ConnectionBroker.ConnectionHandshakeCompletedListener();
                    secureSocket.addHandshakeCompletedListener( handshakeCompletedListener );
                    secureSocket.startHandshake();
                    // The completion check happens under the listener's monitor before waiting, so
                    // a handshake that already finished skips the wait. The wait is bounded by
                    // this attempt's timeout, and an unfinished handshake then closes the socket
                    // and fails the attempt.
                    synchronized ( handshakeCompletedListener ) {
                        if ( handshakeCompletedListener.isComplete() == false ) {
                            // Do not wait forever for the handshake to complete.
                            handshakeCompletedListener.wait( soTimeout );
                        }
                    }
                    if ( !handshakeCompletedListener.isComplete() ) {
                        this._socket.close();
                        throw new Exception("Controller SSL handshake timeout.");
                    }
                    final SSLSession session = secureSocket.getSession();
                    // The peer host and certificate in the session must match the common name
                    // stored for the system. On a mismatch the socket is closed, so this attempt
                    // counts as failed and the loop tries again.
                    final ControllerCommonNameVerifier verifier = new ControllerCommonNameVerifier( system.getCommonName() );
                    if ( !verifier.verify( session.getPeerHost(), session ) ) {
                        this._socket.close();
                        throw new ConnectionException( ConnectionErrorCause.SSL_EXCEPTION );
                    }
                }
            }
            catch (SocketTimeoutException e) {
                Ln.w(TAG, e, "Connection timed out");
            }
            catch (Exception e) {
                Ln.w(TAG, e, "Connection failed: " + e.getLocalizedMessage());
            }
            
            // Checked after every attempt; Thread.interrupted() also clears the flag. An interrupt
            // closes the socket if it is connected, clears _socket and aborts all remaining
            // attempts with InterruptedException.
            if ( Thread.interrupted() ) {
            	Ln.w(TAG, "Director socket connection interrupted. Cancelling." );
            	// Close the socket.
            	if ( this._socket.isConnected() ) {
            		try {
            			this._socket.close();
            		}
            		catch(IOException e) {
            		}
            	}
            	this._socket = null;
            	throw new InterruptedException();
            }

            if ( this._socket != null && this._socket.isConnected() && !this._socket.isClosed() ) {
                break;
            }

            connectionAttempt++;
            Ln.d(TAG, "Connection attempt " + connectionAttempt + " failed. Unable to connect to: " + system);
            
            // increase socket connection timeout for next attempt
            soTimeout += CONNECTION_TIMEOUT_INCREMENT;
        }

        // determine success or failure
        if ( this._socket != null && this._socket.isConnected() && !this._socket.isClosed() ) {
            // Calling Thread.interrupted() inside this log message also clears any pending
            // interrupt flag.
            Ln.w(TAG, "Socket connection completed. Interrupted: " + Thread.interrupted() );

            // Written before the send thread starts, so the link key precedes every command that
            // thread writes to this socket.
            AuthUtils.writeLinkKeyToSocket(this._socket, connection.getLinkKey());
            
            // Both threads bind to the current _socket when they start. Each later successful call
            // makes new threads, and disconnectInternal interrupts the current pair.
            this._responseThread = new Thread(new ResponseRunnable(), "Director-Response");
            this._responseThread.start();
            this._sendThread = new Thread(new SendRunnable(), "Director-Send");
            this._sendThread.start();
            
            // Until this pool exists, executeInBackground drops whatever it is given.
            this._threadPool = Executors.newFixedThreadPool( 4 );
            return true;
        } else {
            Ln.w(TAG, "Failed to connect to director socket after multiple timeout periods.");

            // Did not successfully establish a connection.
            return false;
        }
    }

	/**
     * Creates a writable media database on disk.
     */
    private void createWritableMediaDatabase() {
    	// Does nothing without an open system. The database is keyed by the open system's common
    	// name, and a failure to open it is logged and leaves _mediaDatabase unchanged, possibly
    	// null.
    	try {
            if( _openSystem == null ) {
                return;
            }
    		this._mediaDatabase = new MediaDatabaseHelper( this._applicationContext, _openSystem.getCommonName() ).getWritableDatabase();
		} 
    	catch (FileNotFoundException e) {
			Ln.e(TAG, e, "Media Database file wasn't found");
		}
		catch (IOException e) {
			Ln.e( TAG, e, "Failed to open media database" );
		}
    }

    /**
     * Creates a writeable project database on disk for the open system.
     */
    private void createWritableProjectDatabase() {
        // Same rules as the media database: there must be an open system, the file is keyed by its
        // common name, and failures are logged and leave _database unchanged.
        try {
            if( _openSystem == null ) {
                return;
            }
        	this._database = new ProjectDatabaseHelper( this._applicationContext, _openSystem.getCommonName() ).getWritableDatabase();
        } catch (FileNotFoundException e) {
            Ln.e(TAG, e, "Database file wasn't found");
        }
        catch (IOException e) {
            Ln.e(TAG, e, "Failed to open database");
        }            
    }

    /**
     * Shorthand that always notifies listeners (force=true), with no error attached.
     */
    private void disconnectInternal( boolean connectionFailed ) {
	    disconnectInternal(connectionFailed, true);
    }

    //----------------------------------------------------------------------
    // Director Commands
    //----------------------------------------------------------------------

    private boolean isConnectedToSystem( Control4System system ) {
        // A system counts as the connected one only while _connected is set and both its id and
        // its local address equal the open system's. The same system with a changed address
        // therefore does not match and gets a new connection.
        if( (!_connected) ||
                (_openSystem == null) ||
                (_openSystem.getId() != system.getId()) ||
                (!_openSystem.getLocalAddress().equals(system.getLocalAddress())) ) {
            return false;
        }

        return true;
    }

    /**
     * Same comparison as isConnectedToSystem, but against the system that connect() is working on
     * right now.
     */
    private boolean isConnectingToSystem( Control4System system ) {
        if( (!_isConnecting) ||
                (_connectingToSystem == null) ||
                (_connectingToSystem.getId() != system.getId()) ||
                (!_connectingToSystem.getLocalAddress().equals(system.getLocalAddress())) ) {
            return false;
        }
        return true;
    }

    /**
     * Calls onDisconnected on every registered listener in order while holding the list's lock;
     * with no listener list it does nothing.
     */
    private void notifyDisconnected( boolean connectionFailed, C4Error error ) {
        if( this._directorListeners == null ) {
            return;
        }
        synchronized (this._directorListeners) {
            for( int i = 0; i < this._directorListeners.size(); i++ ) {
                this._directorListeners.get(i).onDisconnected( connectionFailed, error );
            }
        }
    }

    /**
     * Created lazily by addDirectorListener; every reader checks it for null first.
     */
    private Vector<Director.DirectorListener> _directorListeners;

    @Override
    public void addDirectorListener( Director.DirectorListener listener ) {
        if( this._directorListeners == null ) {
            this._directorListeners = new Vector<Director.DirectorListener>();
        }

        // Duplicates are ignored, so a listener added twice still gets one callback per event.
        synchronized (this._directorListeners) {
            if( !this._directorListeners.contains(listener) ) {
                this._directorListeners.add(listener);
            }
        }
    }

    @Override
    public boolean alreadyConnectedOrConnectingToSystem( Control4System system ) {
        //Filter repeated connection if we are already connecting or connected to system.
        if( system != null ) {
            // Lets callers drop a repeated connect request for a system that is already open or
            // being connected; a null system never matches.
            return isConnectedToSystem( system ) || isConnectingToSystem( system );
        }
        return false;
    }

    /**
     * Only queues the password command; the result comes back later. connect() polls
     * _hasAuthenticatedPassword and _isAuthenticated for it. Before authentication, the send
     * thread lets through only commands whose isForAuthentication() is true.
     */
    public boolean authenticatePassword( String password ) {
        if( !this._enabled ) {
            return false;
        }
        AuthenticatedPasswordCommand command = CommandFactory.AuthenticatedPasswordProvider.get();
        command.setPassword( password );
        return this.sendCommand( command );
    }

    @Override
    public void clearDelayedRunnable( Runnable r ) {
        // _handler is created on the thread that constructs this singleton, so runnables posted
        // here run on that thread's looper.
        this._handler.removeCallbacks( r );
    }

    @Override
    public ConnectStatusCode connect( Control4System system ) throws ConnectionException, InterruptedException {
    	// Keeps any cached director address instead of forcing a fresh lookup.
    	return connect(system,false);
    }

    @Override
    public ConnectStatusCode connectToPrevious() throws ConnectionException, InterruptedException {
        // A persisted app-disabled preference switches the director off first. That also writes
        // the preference again and notifies listeners, after which the enabled check returns
        // DISCONNECTED.
        if ( this._preferences.getIsAppDisabled() && this.getIsEnabled() ) {
            this.setEnabled( false );
        }

	    if ( this.getIsEnabled() == false ) {
		    return ConnectStatusCode.DISCONNECTED;
		}
		
		if( this._preferences == null ) {
	        return ConnectStatusCode.DISCONNECTED;
		}

        // The last connected system is read from preferences through the content resolver. If none
        // comes back, connect() receives null and returns DISCONNECTED.
        final Control4System lastConnectedSystem = _preferences.getLastSystemConnection( this._applicationContext.getContentResolver() );
	    return this.connect( lastConnectedSystem );
    }

    @Override
    public void deletedConnection( DirectorConnection connection ) {
        // Both database files are keyed by host and port joined with an underscore; host h with
        // port 5021 gives h_5021.
        ProjectDatabaseHelper.deletedConnection( this._applicationContext, connection.getHost() + "_" + connection.getPort() );
        MediaDatabaseHelper.deletedConnection( this._applicationContext, connection.getHost() + "_" + connection.getPort() );
    }

    /**
     * Finishes a project update. It re-registers for events, loads the freshly filled database
     * into the project, clears the updating flag and reports completion, and only then sends
     * onItemsRetrieved. Listeners are called over a copy of the list, and each one's exception is
     * logged so the rest still run.
     */
    public void didParseProjectItems() {
    	this.registerForEvents();
    	
    	this._project.load( _database );
    	this._project.registerAgentsForEvents();
    	this._project.setNavigatorId(_project.getNavigatorId());
	    this._updatingProject = false;
        
	    this.notifyProgressCompleted();

	    if( this._directorListeners != null ) {
	    	synchronized (_directorListeners) {
	    		for (Director.DirectorListener directorListener : new Vector<Director.DirectorListener>(this._directorListeners)) {
	    			try {
	    				directorListener.onItemsRetrieved();
	    			}
	    			catch(Exception e) {
	    				Ln.e(TAG, e, "Exception occurred calling director listener onItemsRetrieved");
	    			}
	    		}
			}
	    }
    }

    @Override
    public void disconnect() {
        // Auto-reconnect is cleared before the connected check, so the request sticks even when
        // there is nothing to disconnect.
        this._shouldAutoReconnect = false; //Do not auto-reconnect on intentional disconnects;
        if( !_connected ) return;
        disconnectInternal( false );
    }

    private void disconnectInternal( boolean connectionFailed, boolean force ) {
    	disconnectInternal( connectionFailed, force, null );
    }
    
    /**
     * Disconnects from the currently connected system, if any.
     */
    private void disconnectInternal( final boolean connectionFailed, boolean force, C4Error error ) {
        Ln.w( TAG, "Disconnecting from " + (_openSystem == null ? "" : _openSystem) + ". Due to failure? " + connectionFailed );

    	// The instance lock serializes teardown with connect(), which holds the same lock for its
    	// whole sequence. Its wait() calls release that lock, so a failure seen by the reader
    	// threads can still get in.
    	synchronized ( this ) {
	        // Interrupt these threads.
	        if( this._responseThread != null ) {
		    	// The interrupt ends both loops. Each thread treats an interrupt as a normal
		    	// disconnect and does not call disconnectInternal again.
		    	this._responseThread.interrupt();
		    	this._responseThread = null;
	        }

	        if( this._sendThread != null ) {
		    	this._sendThread.interrupt();
		    	this._sendThread = null;
	        }

	        //close socket in background
	        executeInBackground( new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    if (Control4Director.this._socket != null) {
	                        Control4Director.this._socket.close();
	                        Control4Director.this._socket = null;
	                    }
	                } catch (IOException e) {
	                    Ln.e(TAG, e, "Failed to close socket");
	                }

	                if( Control4Director.this._database != null ) {
	                    synchronized(_database) {
	                        Ln.i(TAG, "Closing project database");
	                        Control4Director.this._database.close();
	                        Control4Director.this._database = null;
	                    }
	                }

	                if( Control4Director.this._mediaDatabase != null ) {
	                    synchronized(_mediaDatabase) {
	    		            Control4Director.this._mediaDatabase.close();
	    		            Control4Director.this._mediaDatabase = null;
	                    }
	                }
	            }
	        });

            executeInBackground( new Runnable() {
                @Override
                public void run() {
                    mBroker.closeControlChannel();
                }
            });

        	if ( this._threadPool != null ) {
	        	this._threadPool.shutdownNow();
	        	this._threadPool = null;
        	}

        	this.cancelPingTimer();

            // Drops commands still queued, so nothing meant for this connection is written on the
            // next socket.
            _commandQueue.clear();

            _updatingProject = false;

    		// Clears the persisted connected state through the content resolver; connect() sets it
    		// again on the new open system once every check passes.
    		Control4System.clearIsConnected( this._applicationContext.getContentResolver() );

		    this._connectingToSystem = null;
		    this._openSystem = null;

	    	try {
		    	if ( this._uploadDeviceDataThread != null ) {
		    		this._uploadDeviceDataThread.interrupt();
		    	}
	    	}
	    	catch(Exception e) {
	    		Ln.e(TAG, e);
	    	}

            this._isConnecting = false;
            this._isAuthenticated = false;
	        _connected = false;

	        // Only forced disconnects reach listeners. Internal cleanup before a new connection or
	        // a port fallback passes force=false.
	        if ( force ) {
	        	this.notifyDisconnected( connectionFailed, error );
	        }
    	}
    }

    @Override
    public void disconnect( C4Error error ) {
    	// Unlike disconnect(), this reports the disconnect as a failure and passes the given error
    	// on to listeners.
    	this._shouldAutoReconnect = false; //Do not auto-reconnect on intentional disconnects;
    	if( !this._connected ) return;
		this.disconnectInternal( true, true, error );
    }
    
    @Override
    public void executeInBackground( Runnable runnable ) {
    	// Drops the runnable without notice when no pool exists, which is the case before the
    	// first connection and after a disconnect.
    	if( this._threadPool == null ) {
            return;
        }
    	this._threadPool.execute( runnable );
    }

    public String getBaseDirectorURL() {
        // Built from the open system's trimmed local address; without an open system the address
        // part is the string "null".
        return "http://" + this.getIPAddress();
    }

    /**
     * Creates the base URL used to download files from the director.
     *
     * @return Composed URL to the media path directory of this director (including the trailing slash).
     */
    public String getBaseMediaDownloadURL() {
        String path = "media";

        try {
	        // The media path depends on the director version.
	        if ( this.getVersion() != null ) {
	        	final SystemVersion version = this.getMajorVersion();
	            if ( version.compareTo( new SystemVersion( 1, 9 ) ) > 0 ) {
	                path = "";
	            }
	            else {
	            	if ( version.compareTo( new SystemVersion( 1, 79 ) ) > 0 ) {
	                    path = "packages/media";
	                }
	            }
	        }
	
	        StringBuilder sb = new StringBuilder( "http://" );
	        sb.append(this.getIPAddress());
	        if ( path.length() > 0 ) {
	            sb.append("/");
	            sb.append(path);
	        }
	        sb.append("/images/");
	        return sb.toString();
        } catch ( Exception e ) {
            Ln.e( TAG, e );
        }

        return null;
    }

    @Override
    public String getBuildInfo() {
        return this._buildInfo;
    }

    @Override
    public String getCommonName() {
        return this._commonName;
    }

    @Override
    public boolean getDeviceId( final OnDeviceIdUpdateListener deviceIdUpdateListener ) {
        // When disabled, it still marks the device id as retrieved so connect()'s wait can finish,
        // and returns false. Otherwise the listener travels on the command as metadata under the
        // key "listener".
        if( !this._enabled ) {
            this._deviceIdRetrieved = true;
            return false;
        }

        Command command = CommandFactory.GetDeviceIdProvider.get();
        if ( deviceIdUpdateListener != null ) {
            command.addMetaData("listener", deviceIdUpdateListener);
        }
        return this.sendCommand(command);
    }

    public FileService getFileService() {
        // Lazily fetched once from the provider and then reused.
        if (this._fileService == null) {
            this._fileService = _fileServiceProvider.get();
        }
        return this._fileService;
    }

    @Override
    public String getIPAddress() {
        String ipAddress = null;

        // Returns null without an open system. An empty address is returned as is, and any other
        // address is trimmed of surrounding spaces.
        if( this._openSystem != null ) {
            ipAddress = this._openSystem.getLocalAddress();

            if( ipAddress != null ) {
                if( (ipAddress.length() > 0) ) {
                    ipAddress = ipAddress.trim();
                }
            }
        }

        return ipAddress;
    }

    @Override
    public boolean getIsEnabled() {
        return this._enabled;
    }

    @Override
    public String getLocalAddress() {
        return this._localAddress;
    }

	@Override
	public SystemVersion getMajorVersion() {
		return _majorVersionInfo;
	}
    
    @Override
    public String getMediaBuildInfo() {
        return this._mediaBuildInfo;
    }

    @Override
    public SQLiteDatabase getMediaDatabase() {
        if (!this._enabled) {
            return null;
        }

        // Reopens the media database on demand when it is missing or closed. Unlike
        // getProjectDatabase it does not require a connection, but it still returns null with no
        // open system or when opening fails.
        if( this._mediaDatabase == null || !this._mediaDatabase.isOpen() ) {
            Ln.e(TAG, "Media Database is null or not open.  Creating a new one.");
            this.createWritableMediaDatabase();
        }
        return this._mediaDatabase;
    }

    @Override
    public String getMediaVersion() {
        return this._mediaVersion;
    }

    @Override
    public boolean getNetworkBindings() {
        if ( !this._enabled ) {
            return false;
        }
        return this.sendCommand( CommandFactory.GetNetworkBindingsProvider.get() );
    }

    @Override
    public Director.OnProgressUpdateListener getOnProgressUpdateListener() {
        return this._onProgressUpdateListener;
    }

    @Override
    public Control4System getOpenSystem() {
        return this._openSystem;
    }

    @Override
    public int getPort() {
        // -1 means no system is open.
        if ( this._openSystem != null ) {
            return this._openSystem.getDefaultPort();
        }
        return -1;
    }

    @Override
    public DirectorProject getProject() {
        if ( !this._enabled ) {
            return null;
        }
        return this._project;
    }

    @Override
    public SQLiteDatabase getProjectDatabase() {
        // Refuses while disabled or not connected. connect() sets _connected only after its
        // checks, so this stays null during the connection sequence.
        if (!this._enabled || !this._connected) {
        	Ln.w(TAG, "Trying to get a database when the socket is closed");
            return null;
        }
        
        if( this._database == null || !this._database.isOpen() ) {
            Ln.e(TAG, "Project Database is null or not open.  Creating a new one.");
            this.createWritableProjectDatabase();
        }
        return _database;
    }

    @Override
    public boolean getShouldAutoReconnect() {
        return this._shouldAutoReconnect;
    }

    @Override
    public String getUUID() {
        return this._uuid;
    }

    @Override
    public String getVersion() {
        return this._version;
    }

    @Override
    public boolean getVersionInfo( Director.OnVersionInfoUpdateListener versionInfoUpdateListener ) {
        // Also serves as the ping: the timer calls it with a null listener, and any c4soap reply
        // refreshes _lastDataReceived.
        if( !this._enabled ) {
            return false;
        }

        Command command = CommandFactory.GetVersionInfoProvider.get();
        if ( versionInfoUpdateListener != null ) {
            command.addMetaData("listener", versionInfoUpdateListener);
        }
        return this.sendCommand(command);
    }

    @Override
    public ZoneManager getZoneManager() {
        return this._zoneManager;
    }

    @Override
    public boolean hasOpenSystem() {
        return this._openSystem != null;
    }

    @Override
    public boolean identifyDevice( Director.OnIdentifyDeviceStatusListener listener ) {
        if (!this._enabled) {
            return false;
        }
        
        final IdentifyDeviceCommand identifyDeviceCommand = CommandFactory.IdentifyDeviceProvider.get();
        // The installation id identifies this app installation to the director; the optional
        // listener rides along as "listener" metadata.
        identifyDeviceCommand.setInstallationID( Installation.id( this._applicationContext ) );
        if( listener != null ) {
        	identifyDeviceCommand.addMetaData( "listener", listener );
        }
        
        return this.sendCommand( identifyDeviceCommand );
    }

    @Override
    public boolean isAuthenticated() {
        return this._isAuthenticated;
    }

    @Override
    public boolean isConnected() {
        // Uses the socket's state while a socket exists and the _connected flag otherwise.
        // Socket.isConnected stays true once a socket has connected, even after it is closed.
        return this._socket == null ? _connected : this._socket.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return this._isConnecting;
    }

    @Override
    public boolean isDirectorConnectionLocal() {
        return _isDirectorConnectionLocal;
    }

    @Override
    public boolean isPreviousToConnectTo() {
        try {
            if ( this._preferences.getIsAppDisabled() && this.getIsEnabled() ) {
                this.setEnabled( false );
            }

            if ( this.getIsEnabled() == false ) {
                return false;
            }

            if( this._preferences == null ) {
                return false;
            }

            // A stored id of -1 is read as "no system connected before". Any exception, such as a
            // failing preference read, is logged and yields false.
            final long mostRecentlyConnectedSystemId = this._preferences.getLastSystemConnectionId();
            return mostRecentlyConnectedSystemId != -1L;
        } catch ( Exception e ) {
            Ln.e(TAG, e);
        }

        return false;
    }

    @Override
    public boolean isRASConnection() {
        // Starts from whether the device's active network is mobile. While connected, a remote
        // director connection forces true, and a local one keeps the mobile-network answer.
        boolean isRas = NetUtils.isNetworkMobile(this._applicationContext);
        if ( this.isConnected() ) {
            isRas = !this.isDirectorConnectionLocal() ? true : isRas;
        }
        return isRas;
    }

    @Override
    public boolean isUpdatingProject() {
        return this._updatingProject;
    }

    @Override
    public boolean isZoneManagerSupported() {
        try {
            //Get major version of Director software. It comes in this format:
            // 1.4.0.0 ...or... 2.6.0.0 the major is the first digit.
            int major = -1;
            //Check to see if we have already determined the version for this director object.
            if( this._zoneManagerSupportDetermined ) {
                return this._supportsZoneManager;
            }

            if( (this._version == null) || (this._version.length() == 0) ) {
                return false;
            }

            this._supportsZoneManager = false;
            //First string split by periods.
            String[] versionNumbers = this._version.split( "\\." );
            if( versionNumbers.length > 0 ) {
                //First digit of first set.
                String majorStr = versionNumbers[0];
                if( (majorStr != null) && (majorStr.length() > 0) ) {

                    major = Integer.parseInt( majorStr );

                    //If we are 2.x+ then we support ZoneManager.
                    if( major >= 2 ) {
                        this._supportsZoneManager = true;
                        this._zoneManagerSupportDetermined = true;
                    } else {
                        this._supportsZoneManager = false;
                        this._zoneManagerSupportDetermined = true;
                    }

                }
            }

            return this._supportsZoneManager;
        } catch ( Exception e ) {
        	Ln.e(TAG, e);
        }

        return this._supportsZoneManager;
    }

    public void notifyProgress( String message ) {
        Ln.d(TAG, "Director config update progress: " + message );

        // A listener exception is logged and swallowed so parsing is not interrupted by UI code.
        try {
            if( this._onProgressUpdateListener != null ) {
                this._onProgressUpdateListener.onProgressUpdate( message );
            }
        } catch ( Exception e ) {
        	Ln.e(TAG, e, "Exception calling progress update listener onProgressUpdate");
        }
    }

    public void notifyProgressCompleted() {
        Ln.d(TAG, "Director config update completed" );

        try {
            // Marks the zone list dirty and reapplies the project's own intercom id before calling
            // the listener. If _project is null, the exception is logged and onProgressCompleted
            // is not called.
            if( this._zoneManager != null ) {
                this._zoneManager.setZoneListDirty();
            }

    		this._project.setIntercomId( this._project.getIntercomId() );

            if( this._onProgressUpdateListener != null ) {
            	this._onProgressUpdateListener.onProgressCompleted();
            }
        } catch ( Exception e ) {
        	Ln.e(TAG, e, "Exception calling progress update listener onProgressCompleted");
        }
    }

    /**
     * Runs for the life of one socket. For each c4soap start tag it reads seq, name and result,
     * and pairs the reply with its sent command by seq. It handles device results and
     * project-refresh requests specially, then lets a parser consume the element. It stops on
     * interrupt or when the director is disabled. An I/O or parser-setup failure ends it with a
     * failed disconnect, unless the thread was interrupted.
     */
    private class ResponseRunnable implements Runnable {

		@Override
        public void run() {
            XmlPullParser p;
            try {
				if( (Control4Director.this._socket == null) || Control4Director.this._socket.isClosed() ) {
	                throw new IOException("Socket is null/closed");
				}
				
                final XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                p = f.newPullParser();
                // Relaxed mode lets the Android parser accept input that is not strictly
                // well-formed XML.
                p.setFeature( Xml.FEATURE_RELAXED, true );
                
                // A null encoding lets the pull parser detect the stream encoding itself.
                p.setInput( Control4Director.this._socket.getInputStream(), null );
                try {
                	Control4Director.this._socket.setSoTimeout(SOCKET_READ_TIMEOUT);  //Set socket timeout
                }
                catch(Exception e) {
                	Ln.e(TAG,e);
                }
                int eventType = p.getEventType();
                while( Thread.interrupted() == false && Control4Director.this._enabled ) {
                    try {
                        if( eventType == XmlPullParser.START_TAG && p.getName().equals(TAG_SOAP) ) {
                        	// Every c4soap element counts as a sign of life for the ping timer's
                        	// dead-socket check.
                        	Control4Director.this._lastDataReceived = System.currentTimeMillis();

                            String response = "";
                            // -1 stands for a reply without seq, such as an event. It never
                            // matches the command table, because the send thread numbers commands
                            // from 1.
                            long commandId = -1;
                            int resultCode = 0;
                            for( int i=0; i < p.getAttributeCount(); i++ ) {
                                String name = p.getAttributeName( i );
                                if( name.equals(ATTR_SEQ) ) {
                                    commandId = Long.parseLong( p.getAttributeValue(i) );
                                } else if ( name.equals(ATTR_NAME) ) {
                                    response = p.getAttributeValue( i );
                                } else if ( name.equals(ATTR_RESULT) ) {
                                    resultCode = Integer.parseInt( p.getAttributeValue(i) );
                                }
                            }

                            int responseType = ResponseParser.responseTypeFromName( response );

                            Command command = null;
                            ResponseParser responseParser = null;
                            
        					// If this response corresponds to a command we previously sent,
        					// remove it from the command table so we don't do anything with 
        					// it again.
        					if( (commandId != -1) && Control4Director.this._commandTable.containsKey(commandId) ) {
                                // Use the parser created by the command (if available)
        						command = Control4Director.this._commandTable.remove(commandId);
        						if( command != null ) {
        							responseParser = command.getParser();
        						}
        						else {
        							responseParser = null;
        						}
        					}
        					
                            // Result of a command sent to a device.
                            if ( responseType == Control4.SendToDeviceResponseType ) {
                            	// The DirectorDevice that issued the command is stored as "device"
                            	// metadata. It reads its own result from the parser's current
                            	// position.
                            	if( command != null ) {
	                            	DirectorDevice device = (DirectorDevice)command.getMetaData("device");
	                            	if( device != null ) {
	                                    device.onDeviceCommandResult( p, command );
	                            	}
                            	}
                            }

                            // Notification that a system update is starting.
                            if ( responseType == Control4.OnSystemUpdateStartedType ) {
                                Ln.v(TAG, "Response was a notification of system update starting.");
                            }

                            // Request from the director to update the navigator.
                            if ( responseType == Control4.GetOnPipResponseType ) {
                                Ln.v(TAG, "Response was a request from Director to update the navigator");
                                try {
                                    // Acts only while the app is in the foreground or a module
                                    // activity exists. It resets the stored project version to 1
                                    // and launches the config activity with a forced update; a
                                    // missing activity is only logged.
                                    if( AppUtil.hasApplicationBackgrounded(Control4Director.this._applicationContext) == false ||
                                            AppUtil.hasModuleActivity(Control4Director.this._applicationContext)== true ) {
                                        Ln.i( TAG, "Director requesting a project refresh - version number will reset" );
                                        Control4Director.this.setProjectVersion(1);
                                        
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction("com.galdetix.app.activity.CONFIG_ACTIVITY");
                                        intent.setComponent(new ComponentName("com.galdetix.app", "com.galdetix.app.activity.ConfigActivity"));
                                        intent.putExtra(Control4Director.EXTRA_FORCE_UPDATE, true);
                                        Control4Director.this._applicationContext.startActivity( intent );
                                    }
                                }
                                catch( ActivityNotFoundException e ) {
                                    Ln.e( TAG, "OnPip Intent failed to trigger "+ e);
                                }                               
                            }

                            // Events, and commands that bring no parser of their own, get a parser
                            // chosen by response type; the factory may return null, which is
                            // handled below.
                            if( responseParser == null ) {
                                // Responses without a parser supplied by a command get one from the factory.
                                responseParser = ParserFactory.createParserForResponse( responseType );
                            }

                            if( responseParser != null ) {
                                responseParser.setCommand( command );
                            }
                            
                            // The command's notification listener is handed to the parser, which
                            // is how updateProject's onStart timeout gets cancelled.
                            if( command != null && command.getNotificationListener() != null && responseParser != null ) {
                                responseParser.setNotificationListener( command.getNotificationListener() );
                            }

                            // The ignore window is only logged for now: replies below the stored
                            // sequence are still parsed. The first reply at or past it, or one
                            // without seq, resets the window to -1.
                            if( Control4Director.this._ignoreResponsesUntilSequence > -1 ) {
                                if( commandId > 0 && commandId < Control4Director.this._ignoreResponsesUntilSequence ) {
                                    Ln.v(TAG, "Asked to ignore response for sequence " + commandId + " but parsing anyway for now.");
                                } else {
                                    Control4Director.this._ignoreResponsesUntilSequence = -1;
                                }
                            }

                            if( responseParser != null ) {
	                            // The name is set before updateResponseTypeFromName so the parser
	                            // can derive its type from it.
	                            responseParser.setResponseName( response );
	                            responseParser.setSequence( commandId );
	                            responseParser.setResultCode( resultCode );
	                            responseParser.updateResponseTypeFromName();
                                responseParser.parse( p );
                            } else {
                                // No parser for this response: skip to the end of the c4soap element.
                                while (true) {
                                    int event = p.getEventType();
                                    if (event == XmlPullParser.END_DOCUMENT || 
                                    		(event == XmlPullParser.END_TAG && p.getName().equals(TAG_SOAP)) ) {
                                        break;
                                    }
                                    else {
                                    	p.next();
                                    }
                                }
                            }
                        }

                        eventType = p.next();
                        // The stream ended: the director closed the connection.
                        if( eventType == XmlPullParser.END_DOCUMENT ) {
                            throw new IOException("Connection closed by the director");
                        }
                    }
                    catch(IOException e) {
	                	// I/O errors leave the loop and reach the outer handler, which decides
	                	// between a failed disconnect and a normal stop.
	                	throw e;
	                }
	                catch(XmlPullParserException e) {
	                	Ln.e( TAG, e, "Problem with pull parser");
	                	// Go on past it; a stream cut in the middle of a message fails again here and ends the connection.
	                	eventType = p.next();
	                }    
	                catch(Exception e) {
	                	// Any other failure from a parser or listener is logged, and the loop
	                	// keeps reading the stream.
	                	Ln.e( TAG, e, "Problem message parser");
	                }
                }
            } catch ( IOException e ) {
            	// An interrupted thread means a normal disconnect.
            	if ( Thread.interrupted() == false) {
            		//this indicates that the connection went down
            		Control4Director.this.disconnectInternal( true );
            	}
            } catch ( XmlPullParserException e ) {
                Ln.e( TAG, e );            	
            	// A parser-setup failure also ends the connection as failed, unless the thread was
            	// interrupted.
            	if ( Thread.interrupted() == false) {
	                Control4Director.this.disconnectInternal( true );
            	}
            } catch ( Exception e ) {
            	Ln.e( TAG, "ResponseRunnable caught general exception and will shutdown. " + e );
            }
        	Ln.w( TAG, "ResponseRunnable has completed" );
        }
    }

	@Override
	public void removeDirectorListener( Director.DirectorListener listener ) {
        if( this._directorListeners != null ) {
        	synchronized (this._directorListeners) {
	            this._directorListeners.remove( listener );
        	}
        }
    }

    @Override
    public void resetDatabase() {
    	// Runs only while connected and only when ProjectDatabaseHelper reports no pending
    	// database update. It creates a project if none exists and clears both databases through
    	// it. Failures are logged and swallowed, so updateProject carries on either way.
    	try {
    		if (!this._connected) {
    			return;
    		}

            //make sure the director updater service isn't updating the DB
            if( !ProjectDatabaseHelper.needsDatabaseUpdate() ) {
                if(this._project == null) {
            	    this._project = _projectProvider.get();
                }

        		Ln.v(TAG, "Clearing Project Database.");
        		this._project.clearProjectDatabase( this._database );
        		Ln.v(TAG, "Cleared Project Database.");

        		Ln.v(TAG, "Clearing Media Database.");
        		this._project.clearMediaDatabase( this._mediaDatabase );
        		Ln.v(TAG, "Cleared Media Database.");
            }
        } catch ( Exception e ) {
        	Ln.e( TAG, e );
        }
    }

    public boolean retrieveCommonName() {
        if ( !this._enabled ) {
            return false;
        }
        // connect() waits for _commonNameRetrieved, which setCommonName sets together with the
        // name.
        return this.sendCommand( CommandFactory.GetCommonNameProvider.get() );
    }

    public boolean retrieveLocalAddress() {
    	Ln.d( TAG, "retrieveLocalAddress" );
        if ( !this._enabled ) {
            return false;
        }
        
        Ln.d( TAG, "retrieveLocalAddress enabled: " + CommandFactory.GetLocalAddressProvider.get() );
        
        // connect() waits for _localAddressRetrieved, which setLocalAddress sets together with the
        // address.
        return this.sendCommand( CommandFactory.GetLocalAddressProvider.get() );
    }

    /**
     * Single writer for the socket. It takes commands from the priority queue, numbers each from
     * 1, records it in _commandTable when a reply is expected, and writes its string followed by a
     * NUL. It starts the ping timer once the writer exists. An I/O error ends it with a failed
     * disconnect unless it was interrupted. An interrupt cancels the ping timer and ends the
     * thread.
     */
    private class SendRunnable implements Runnable {
        @Override
        public void run() {
            // The sequence counter is local to this thread, so numbering restarts at 1 on every
            // connection.
            long commandSeq = 0;

            try {
                final BufferedWriter w = new BufferedWriter(new OutputStreamWriter(Control4Director.this._socket.getOutputStream()));

                Control4Director.this.startPingTimer();
                
                boolean threadInterrupted = false;
                while (Thread.interrupted() == false && Control4Director.this._enabled) {
	                // Get command to send. This is actually a blocking wait; not looping continually.
                    Command command = Control4Director.this._commandQueue.take();
                    
                    // If we're not authenticated yet and this
					// isn't an authentication command, put
					// it back and wait for a bit. This will in effect
					// make all of the requests wait until the
					// connection is authenticated.
					while( Control4Director.this._isAuthenticated == false && command.isForAuthentication() == false ) {
                        // Until _isAuthenticated turns true, non-authentication commands go back
                        // into the queue and the thread naps 200 ms before taking the next one. An
                        // authentication command taken in between still gets through.
                        Control4Director.this._commandQueue.add( command );
                        Thread.sleep(200);

                        // An interrupt during sleep throws InterruptedException to the outer
                        // handler; this check catches one that arrives after the sleep.
                        if ( Thread.interrupted() == true ) {
	                        Ln.d( TAG, "Send thread interrupted" );
	                        threadInterrupted = true;
	                        break;
	                    }
                        command = Control4Director.this._commandQueue.take();
                    }

                	if( threadInterrupted ) {
                		break;
					}

                    // A sequence number is used even by commands that expect no reply, so gaps in
                    // _commandTable are normal.
                    commandSeq ++;

                    if( command.requiresResponse() ) {
						// Keep the command so it's available when the response comes back.
						Control4Director.this._commandTable.put(commandSeq, command);	
					}

                    // serializes and appends the seq variable
                    String commandStr = command.getCommandString(commandSeq);
                    
                    if( commandStr != null ) {
	                    if( command instanceof StartChangingVolumeCommand
	                    	|| command instanceof StopChangingVolumeCommand ) {
	                    	Ln.v( TAG, "* Sending Volume Command: " + commandStr );
	                    }
	                    else if( command instanceof GetItemsCommand ) {
	                    	Ln.v( TAG, "* Sending GetItems Command: " + commandStr );
	                    }
	                    
                        w.write( commandStr );
                        // write(0) puts a single NUL character after each command string, so every
                        // command is terminated before flush sends it.
                        w.write(0);
                        w.flush();
                        // Feeds the ping timer's idle check; volatile because the timer thread
                        // reads it.
                        Control4Director.this._lastCommandSent = System.currentTimeMillis();
                        
                		// Go ahead and set the last data received as well since
                		// the socket was just started.
                        if ( Control4Director.this._lastDataReceived == 0 ) {
                            Control4Director.this._lastDataReceived = Control4Director.this._lastCommandSent;
                        }
                    }
                    else {
                    	Ln.e( TAG, "SendRunnable null command string" );
                    }
                }
            }
            catch ( IOException e ) {
                if ( Thread.interrupted() == false) {
                	Control4Director.this.disconnectInternal( true );
                }
            }
            catch ( InterruptedException e ) {
            	// Called for normal disconnect.
                Ln.w( TAG, "Send thread interrupted." );
                Control4Director.this.cancelPingTimer();
            }
            catch ( Exception e ) {
                Ln.e( TAG, "SendRunnable caught general exception and will shutdown. " + e );
            }
            
            Ln.w( TAG, "SendRunnable has completed" );
        }
    }

	// Ping Timer
    private Timer 		 _pingTimer;
    private TimerTask 	 _pingTimerTask;

    /**
     * Builds a new timer and task each time the send thread starts. The task keeps two clocks. No
     * data for over SOCKET_READ_TIMEOUT (120 s) forces a failed disconnect, and no command for
     * over a minute queues a version request. With the last command at timer start, ticks fall at
     * 10, 25, 40, 55 and 70 s, so the first ping goes out at 70 s.
     */
    private void startPingTimer() {
    	try {
		    this._pingTimer = new Timer();
		    this._pingTimerTask = new TimerTask() {
			    @Override
			    public void run() {
			    	try {
                    	long currentTime = System.currentTimeMillis();
	                	
		                // Test the last data received on the socket.
		                if ( currentTime - Control4Director.this._lastDataReceived > SOCKET_READ_TIMEOUT ) {
		                    Ln.w( TAG, "No data incoming on socket.  Presumed dead. Need to reconnect." );
		                    // Runs on the timer thread; disconnectInternal cancels this same timer
		                    // and interrupts both socket threads.
		                    Control4Director.this.disconnectInternal( true );
		                }

		                // Ping the director if no command has gone out recently.
	                	long diff = (currentTime - Control4Director.this._lastCommandSent);
			            if ( diff > MAX_MILLISECONDS_UNTIL_PING_REQUIRED ) {
			                Ln.v( TAG, "* Pinging Director by Getting the version.  Diff: " + diff );
			                Control4Director.this.getVersionInfo( null );
			            }
	                }
                    catch(Exception e) {
                    	Ln.e( TAG,e );
                    }
			    }
		    };

		    // The task is first run after PING_TIMER_START_DELAY and then every PING_TIMER_PERIOD,
		    // on the timer's own background thread.
		    this._pingTimer.schedule( this._pingTimerTask, PING_TIMER_START_DELAY, PING_TIMER_PERIOD );
		    
    	}
	    catch(Exception e) {
	    	Ln.e(TAG, e);
    	}
    }
 	
    @Override
	public void postDelayed( Runnable runnable, long delay ) {
        // Posts onto the handler of the thread that created this singleton.
        this._handler.postDelayed( runnable, delay );
    }

    /**
     * Checks whether the project version reported by the director differs from the stored one.
     * If so, shows the new version dialog, or cancels it while the project is being updated.
     *
     * @param newversion new version retrieved from Director
     */
    @Override
    public void projectVersionIncrementCheck( int newversion, boolean shouldUpgrade ) {
        Ln.i(TAG, "Checking version for update. Version found: " + newversion );
        Ln.i(TAG, "Should update if Version != Stored Version: " + shouldUpgrade);

    	// The stored version is kept per common name, and directors below 2.6 skip the check
    	// entirely. With stored 4, new 5, shouldUpgrade true and no update running, the dialog
    	// activity opens. A stored value of -1 or less never opens it. A running update instead
    	// broadcasts the cancel action, whatever shouldUpgrade says.
    	int storedversion = this._preferences.getProjectVersionStoredNum(this.getCommonName());
		if ( (newversion != storedversion) && (this.getMajorVersion().compareTo( SystemVersion.VERSION_2_6 ) >= 0 ) ) {
        	Ln.i(TAG, "Comparing new version. (Old version: " + storedversion + ") - (New version: " + newversion + ")");        	

            if (shouldUpgrade && !this.isUpdatingProject() && storedversion > -1 ) {
                // Project has been updated. Show notification to user to refresh.
        		Ln.i(TAG, "Showing new version available dialog");
                Intent i = new Intent("com.galdetix.app.activity.CONFIG_ACTIVITY");
                i.putExtra(EXTRA_FORCE_UPDATE, true);
                i.putExtra(EXTRA_VERSION_INCREMENT, newversion);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this._applicationContext.startActivity(i);
            }
        	else if( this.isUpdatingProject() ) {
               	Intent i = new Intent(CANCEL_PROJECT_VERSION_INCREMENT_DIALOG_FILTER);
               	this._applicationContext.sendBroadcast(i);
        	}
    	}
    }

    @Override
    public boolean sendCommand( Command command ) {
        // Queues the command even when not connected, logging an error. It then waits for the next
        // connection's send thread, unless disconnectInternal clears the queue first. Returns the
        // queue's add result, or false when disabled or when adding throws.
        try {
        	if( !this._enabled ) {
	            return false;
	        }        	

            if ( !this.isConnected() ) {
                Ln.e(TAG, "** Director unable to send command: " + command + ".  Not connected." );
            } 
            
        	return this._commandQueue.add( command );
        }
        catch(Exception e) {
        	Ln.e( TAG, e );
        }
        
        return false;
    }

	public void setBuildInfo( String buildInfo ) {
        this._buildInfo = buildInfo;
    }

	/**
	 * Synchronized with notifyAll, so a thread waiting on this instance wakes at once instead of
	 * after its 10 ms slice.
	 */
	public synchronized void setCommonName(String commonName) {
        this._commonNameRetrieved = true;
        this._commonName = commonName;
        this.notifyAll();
    }

    @Override
    public void setEnabled( boolean enabled ) {
        // The preference is written first, so the disabled state persists even if the rest fails.
        // The events command is queued before _enabled changes, because sendCommand refuses while
        // disabled. When disabling, the command carries events=false, the listeners are
        // unregistered, and a live connection is closed. Listeners hear onDirectorEnabled or
        // onDirectorDisabled in either case.
        this._preferences.setAppDisabled( !enabled );

        try {
            final EnableEventsCommand enableEventsCommand = CommandFactory.EnableEventsProvider.get();

            if ( !enabled ) {
                enableEventsCommand.setEnableEvents( false );
            }

            this.sendCommand( enableEventsCommand );

            if ( !enabled ) {
                this.unregisterEventListeners();
            }

            this._enabled = enabled;

            if ( !enabled && this.isConnected() ) {
                this.disconnect();
            }
        } catch ( Exception e ) {
        	Ln.e( TAG, e );
        }

        try {
        	// Broadcast to anyone who is interested that the state of the director has changed.
        	if ( this._directorListeners != null ) {
        		synchronized ( this._directorListeners ) {
			        for ( Director.DirectorListener listener : this._directorListeners ) {
			            if (enabled) {
				            listener.onDirectorEnabled();
			            }
			            else {
				            listener.onDirectorDisabled();
			            }
			        }
		        }
        	}
        }
        catch( Exception e ) {
        	Ln.e( TAG, e );
        }
    }

    public void setHasAuthenticatedPassword( boolean hasAuthenticatedPassword ) {
        // connect() reads this together with _isAuthenticated to tell a wrong password from a
        // missing reply.
        this._hasAuthenticatedPassword = hasAuthenticatedPassword;
    }

    public void setIsAuthenticated( boolean isAuthenticated ) {
        // Setting this true opens the send thread's gate for commands that are not for
        // authentication.
        this._isAuthenticated = isAuthenticated;
    }

	public void setLocalAddress( String localAddress ) {
        // No notifyAll here; connect()'s 10 ms polling picks up the flag.
        this._localAddressRetrieved = true;
        this._localAddress = localAddress;
    }

    public void setMajorVersion( SystemVersion majorVersion ) {
    	this._majorVersionInfo = majorVersion;
	}

	public void setMediaBuildInfo( String mediaBuildInfo ) {
        this._mediaBuildInfo = mediaBuildInfo;
    }

	public void setMediaVersion( String mediaVersion ) {
        this._mediaVersion = mediaVersion;
    }

    @Override
    public void setOnProgressUpdateListener( Director.OnProgressUpdateListener onProgressUpdateListener ) {
        this._onProgressUpdateListener = onProgressUpdateListener;
    }

	public void setProject( DirectorProject project ) {
        this._project = project;
    }

    @Override
    public void setProjectVersion( int version ) {
        Ln.i(TAG, "Storing new project version: " + version );
        // Stored per common name, the same key projectVersionIncrementCheck reads back.
        this._preferences.setProjectVersionNum( version, this.getCommonName() );
    }

    @Override
    public void setShouldAutoReconnect( boolean value ) {
        this._shouldAutoReconnect = value;
    }

	public void setUUID( String uuid ) {
        this._uuid = uuid;
    }

	public void setVersion( String version ) {
        // Also derives the major version used by the compatibility checks; _versionRetrieved is
        // set separately by the version listener.
        this._version = version;
        this.setMajorVersion( SystemVersion.getParsedVersion(version) );
    }

    @Override
    public boolean updateProject( final Command.NotificationListener notificationListener ) {
        if (!this._enabled) {
            return false;
        }
        
        if ( this.isAuthenticated() && this.isConnected() && !this.isUpdatingProject() ) {
            final Timer timer = new Timer();
        	try {
                final EnableEventsCommand enableEventsCommand;
                boolean buttonsSent, commandSent, itemsSent;

				// notify Director listeners that we are about to stop getting events.
				if( this._directorListeners != null ) {
					synchronized (this._directorListeners) {
						for (Director.DirectorListener directorListener : this._directorListeners) {
							directorListener.onDisconnectDirectorEvents();
						}
					}
				}
				Ln.i( TAG, "Unregistering for Director events prior to project update" );

                // Stop the events coming from the director.
                enableEventsCommand = CommandFactory.EnableEventsProvider.get();
                enableEventsCommand.setEnableEvents( false );
                this.sendCommand( enableEventsCommand );

                this.unregisterEventListeners();

                // Clear out the database.
        		Ln.v( TAG, "* Resetting the database to prepare for updating the project." );
                this.resetDatabase();
        		Ln.v( TAG, "* Reset the database to prepare for updating the project." );

                if( this._project != null ) {
            		// Reset the project model
            		Ln.v( TAG, "* Flushing the project to prepare for updating the project." );
					this._project.flush();
            		Ln.v( TAG, "* Flushed the project to prepare for updating the project." );
				}

                this.setIsUpdatingProject( true );

                if( this._preferences != null ) {
	                this._preferences.setWeatherDefaultScale("");
	                this._preferences.setWeatherDefaultCity("");
                }

                // Reuses the connect-time device id listener, which only sets the retrieved flag
                // and wakes waiters.
                this.getDeviceId( this._deviceIdUpdateListener );

                //add custom buttons
                final SendToDeviceCommand buttonCommand = CommandFactory.GetCustomButtonsProvider.get();
                buttonCommand.setDeviceOrRoomID( Control4.CustomButtons_ID );
                buttonCommand.setAsync( false );
                buttonsSent = this.sendCommand( buttonCommand );
                if ( !buttonsSent ) {
                    this.setIsUpdatingProject( false );
                    return buttonsSent;
                }

                //add items
                final GetItemsCommand getItemsCommand = CommandFactory.GetItemsProvider.get();
                getItemsCommand.setIsLastGetItemsCommand(false);
                
                final TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                    	Ln.e( TAG, "Timed out waiting for the project update to start." );

                    	Control4Director.this.setIsUpdatingProject( false );
                    	Control4Director.this.disconnectInternal( true );
                    	Control4Director.this.notifyProgressFailed();
                    }
                };

                getItemsCommand.setNotificationListener( new Command.NotificationListener() {
					@Override
					public void onUpdate( String notification ) {
					}
					
					@Override
					public void onStart() {
						Ln.w( TAG, "Project Updating command started." );
						task.cancel();
						timer.cancel();
					}
					
					@Override
					public void onComplete() {
					}
				});
				 
				// Gives the first GetItems command 60 s to report onStart. The timer is cancelled
				// on that callback, or in the catch block when an exception aborts the update.
				timer.schedule( task, 60000 );

                commandSent = this.sendCommand( getItemsCommand );
                // The non-short-circuit & keeps the combined result; buttonsSent is already known
                // to be true at this point.
                itemsSent = buttonsSent & commandSent;
                if ( !itemsSent ) {
                    this.setIsUpdatingProject( false );
                    return itemsSent;
                }

                // The last get items command carries the caller's notification listener.
                final GetItemsCommand getLastItemsCommand = CommandFactory.GetItemsProvider.get();
                getLastItemsCommand.setIsLastGetItemsCommand(true);
                getLastItemsCommand.setFilter(1);
                getLastItemsCommand.setNotificationListener( notificationListener );
                boolean lastCommandSent = this.sendCommand( getLastItemsCommand );
                itemsSent = itemsSent & lastCommandSent;
                if ( !itemsSent ) {
                    this.setIsUpdatingProject( false );
                }

                return itemsSent;
        	}
        	catch(Exception e) {
				Ln.e( TAG, e );
        	    this.setIsUpdatingProject( false );
            	timer.cancel();
        	}
        }

        return false;
    }

	private void setIsUpdatingProject( boolean updatingProject ) {
		this._updatingProject = updatingProject;
	}
    
    /**
     * Full connection sequence, run under the instance lock. It tears down any old connection and
     * opens a socket on 5021, or else 5020, then authenticates. It opens both databases, requests
     * the identity values and waits for them, and validates common name and version before
     * publishing the system and notifying listeners. Returns CONNECTED, DISCONNECTED or
     * UNSUPPORTED_VERSION. A wrong password and other ConnectionExceptions are thrown after a
     * failed disconnect. The exception is NOT_AUTHORIZED on a local connection, which reconnects
     * with the address cache cleared.
     */
    public ConnectStatusCode connect( Control4System system, boolean clearAddressCache ) throws ConnectionException, InterruptedException {
        long t1 = System.currentTimeMillis();
        
        if( !this._enabled ) {
        	Ln.e( TAG, "Not connecting to disabled director." );
            return ConnectStatusCode.DISCONNECTED;
        }

        long passwordStartTime = 0;
        if( system == null ) {
        	return ConnectStatusCode.DISCONNECTED;
        }

        try {
            // Reset before locking so values from an earlier connection are not taken as this
            // connection's answers.
            this._ignoreResponsesUntilSequence = -1;
            this._versionRetrieved = false;
            this._isAuthenticated = false;
            this._commonNameRetrieved = false;
            this._localAddressRetrieved = false;

            Ln.d( TAG, "Beginning connect1ng to " + system );

            synchronized ( this ) {
        	
            	Ln.d( TAG, "Inside synchronized connection" );

                // shut down any current connections
                this.disconnectInternal( false );

                // Set together with the target system so isConnectingToSystem can filter duplicate
                // requests meanwhile.
                this._isConnecting = true;
                this._connectingToSystem = system;
                
                // attempt to connect to the secure port, if that's not successful,
			    // try the nonsecure port
                if ( !this.connectInternal( system, 5021, clearAddressCache ) &&
                       !this.connectInternal( system, 5020, clearAddressCache ) ) {
                	return ConnectStatusCode.DISCONNECTED;
                }
                    
                // authenticate the socket
                this._hasAuthenticatedPassword = false;
                // A password saved in preferences takes precedence over the one stored on the
                // system record.
                this.authenticatePassword( TextUtils.isEmpty(this._preferences.getSystemPassword()) ? 
                		system.getSystemPassword() : this._preferences.getSystemPassword() );
                passwordStartTime = System.currentTimeMillis();
                long now = passwordStartTime;
			    // Waits up to COMMAND_WAIT_PERIOD (10 s) in 10 ms slices. wait() releases the
			    // instance lock, so the reader threads and the synchronized setters can run
			    // meanwhile. A closed socket ends the wait early.
			    while ( !this._hasAuthenticatedPassword && 
	            		(this._socket != null) && 
	            		this._socket.isConnected() && 
	            		(now - passwordStartTime) < COMMAND_WAIT_PERIOD ) {
	        		try	{
			            this.wait( 10 );
	        		}
	        		catch(final InterruptedException e)	{
	                    Ln.e( TAG, "Interrupted while authenticating password" );
	                    this.disconnectInternal( false );
	                    return ConnectStatusCode.DISCONNECTED;
	        		}
			        now = System.currentTimeMillis();
	            }
                
                // A password response that did not authenticate means the password was wrong.
                // Without any password response, retry the connection over the nonsecure port.
				if ( this._hasAuthenticatedPassword && !this._isAuthenticated ) {
					this.disconnectInternal( false, true );
					throw new ConnectionException( ConnectionErrorCause.INVALID_SYSTEM_PASSWORD );
	        	}
	        	else if( !this._isAuthenticated ) {
        			// With no password reply at all, the connection is rebuilt on 5020 and
        			// accepted without a password exchange. Setting _isAuthenticated directly
        			// stops the send thread from holding commands back.
        			if( this.connectInternal(system, 5020, false) == false ) {
	                    this.disconnectInternal( false );
	                    return ConnectStatusCode.DISCONNECTED;
	                }
	        		this._isAuthenticated = true;
	            }

                Ln.d( TAG, "Finished connecting in: " + ((System.currentTimeMillis() - t1) / 1000.0f) );
                ProjectDatabaseHelper projectDatabaseHelper;
                try {
                    // The helpers are built before anything is opened, so a missing file aborts
                    // the connect with a failed disconnect before any request is queued.
                    projectDatabaseHelper = new ProjectDatabaseHelper(this._applicationContext, system.getCommonName());
                } catch (FileNotFoundException e) {
                    Ln.e(TAG, e, "Database file wasn't found");
                    this.disconnectInternal(true);
                    return ConnectStatusCode.DISCONNECTED;
                } catch (IOException e) {
                    Ln.e(TAG, e, "Failed to open database");
                    this.disconnectInternal(true);
                    return ConnectStatusCode.DISCONNECTED;
                }

                MediaDatabaseHelper mediaDatabaseHelper;
                try {
                    mediaDatabaseHelper = new MediaDatabaseHelper(this._applicationContext, system.getCommonName());
                } catch (FileNotFoundException e) {
                    Ln.e(TAG, e, "Media Database file wasn't found");
                    this.disconnectInternal(true);
                    return ConnectStatusCode.DISCONNECTED;
                } catch (IOException e) {
                    Ln.e(TAG, e, "Failed to open media database");
                    this.disconnectInternal(true);
                    return ConnectStatusCode.DISCONNECTED;
                }

                // These requests are queued before the databases open. Their answers arrive on the
                // response thread while this thread carries on.
                this.retrieveCommonName();
                this.getNetworkBindings();
                this.retrieveLocalAddress();
                this.getVersionInfo( this._versionInfoUpdateListener );

                // A database left open from before is only logged and then replaced by the new
                // handle.
                if ( this._database != null ) {
                    Ln.e(TAG, "Database did not close properly!!!");
                }
                this._database = projectDatabaseHelper.getWritableDatabase();
                if ( this._database == null ) {
                    throw new RuntimeException( "Could not get a writeable director database." );
                }

                this._mediaDatabase = mediaDatabaseHelper.getWritableDatabase();
                if( this._mediaDatabase == null ) {
                    throw new RuntimeException( "Could not get a writeable media database." );
                }

                this._project = _projectProvider.get();

                this.getDeviceId( this._deviceIdUpdateListener );

                // Forces isZoneManagerSupported to read the new director's version again.
                this._zoneManagerSupportDetermined = false;

                if( this._zoneManager != null ) {
                    this._zoneManager.setZoneListDirty();
                }

                this.registerForEvents();

                // Wait until the values arrive, the socket goes down or the wait period ends.
                //------------------------------------------------------------------------
                if ( !this._versionRetrieved || !this._commonNameRetrieved || !this._deviceIdRetrieved || !this._localAddressRetrieved ) {
                	synchronized (this) {
	                	long startTime = System.currentTimeMillis();
	                	this._versionRetrieved = false;
	
	                    long currentTime = startTime;
	                    while ( !(this._versionRetrieved && this._commonNameRetrieved && this._deviceIdRetrieved && this._localAddressRetrieved)
	                    		&& this._socket != null && this._socket.isConnected()
	                    		&& (currentTime - startTime) < COMMAND_WAIT_PERIOD ) {
	                		try	{
			                    this.wait(10);
	                		}
	                		catch(final Exception e) {
			                    Ln.e( TAG, "Interrupted while getting director version" );
			                    this.disconnectInternal( false );
			                    return ConnectStatusCode.DISCONNECTED;
	                		}

			                currentTime = System.currentTimeMillis();
	                    }
	                }
                }
                
            	// Done waiting for the version or timeout
            	//------------------------------------------------------------
            	if( !this._versionRetrieved ) {
                    Ln.e(TAG, "Failed to get director version");
                    this.disconnectInternal(true);
                    return ConnectStatusCode.DISCONNECTED;
            	} else if( !this._localAddressRetrieved ) {
                    Ln.e(TAG, "Failed to get local address");
                    this.disconnectInternal(true);
                    return ConnectStatusCode.DISCONNECTED;
            	} else if( !this._commonNameRetrieved ) {
                    Ln.e(TAG, "Failed to get common name");
                    this.disconnectInternal(true);
                    return ConnectStatusCode.DISCONNECTED;
                } else if ( !this._commonName.equalsIgnoreCase(system.getCommonName()) ) {
                    this.disconnectInternal( true );
        	        throw new ConnectionException( ConnectionErrorCause.NOT_AUTHORIZED );
				}
                else if ( BuildFlags.doVersionCheck() ) {
                    // Rejects directors below BuildFlags.MIN_VERSION_ALLOWED or at or above
                    // NEXT_VERSION_NOT_ALLOWED. It opens the systems list with a dialog flag, adds
                    // version30 when the director is too new, and returns UNSUPPORTED_VERSION.
                    if ( (BuildFlags.MIN_VERSION_ALLOWED.compareTo(this._majorVersionInfo) > 0) || (BuildFlags.NEXT_VERSION_NOT_ALLOWED.compareTo( this._majorVersionInfo ) <= 0) ) {
                        Ln.e(TAG, "Incompatible version: " + _majorVersionInfo + ". Version required is 2.6+" );
                        this.disconnectInternal(true);
                        
                        Intent incompatibleIntent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
                        incompatibleIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        incompatibleIntent.putExtra("showDialog", true );
                        if( BuildFlags.NEXT_VERSION_NOT_ALLOWED.compareTo( this._majorVersionInfo ) <= 0 ) {
                            incompatibleIntent.putExtra( "version30", true );
                        }
                        this._applicationContext.startActivity(incompatibleIntent);
                        return ConnectStatusCode.UNSUPPORTED_VERSION;
                    }
                }

                // The system becomes the open one only here, after every check has passed.
                this._openSystem = system;
                this._openSystem.setIsConnected( true );

                Time lastConnected = new Time();
                lastConnected.setToNow();
                this._openSystem.setLastConnected( lastConnected );
                this._openSystem.setDirectorVersion( this._version );

                ContentResolver cr = this._applicationContext.getContentResolver();

				Ln.d( TAG, "Local address: " + this.getLocalAddress() );

                // The address the director reports replaces the stored one unless the user typed
                // the address in.
                if ( !this._openSystem.isUserEnteredAddress() && !TextUtils.isEmpty(this._localAddress) ) {
                    this._openSystem.setLocalAddress( this._localAddress );
                }

                this._openSystem.save( cr ); //Save updates to public system database for observers.

                // From here on getProjectDatabase returns the database instead of null.
                this._connected = true;
                
                this._project.load( this._database );
                this._project.registerAgentsForEvents();
                
                if ( this._directorListeners != null ) {
                	synchronized (_directorListeners) {
                		for ( Director.DirectorListener listener : this._directorListeners ) {
			                listener.onConnected();
		                }
	                }
                }
                            
	            Ln.w( TAG, "Connecting finished in: " + ((System.currentTimeMillis() - t1) / 1000.0f) );
	            //------------------------------------------------------------------
            
                this._preferences.setLastSystemConnection( system );

                // The control channel is opened only for remote connections to directors at or
                // above ControlChannel.MINIMUM_CONTROLLER_VERSION, using the version just saved on
                // the system.
                if ( SystemVersion.getParsedVersion(system.getDirectorVersion())
                        .compareTo( ControlChannel.MINIMUM_CONTROLLER_VERSION ) >= 0 ) {
                    if ( isDirectorConnectionLocal() == false ) {
                        //Open control channel if not local
                        mBroker.openControlChannel( system );
                    }
                }
            }
        } catch ( ConnectionException e ) {
            // A local NOT_AUTHORIZED restarts connect with the address cache cleared; only a
            // DISCONNECTED result is returned from here, any other status falls through to the
            // success broadcast.
            if ( e.getConnectionErrorCause() == ConnectionErrorCause.NOT_AUTHORIZED && this._isDirectorConnectionLocal ) {
                this.disconnectInternal( false );
                final ConnectStatusCode statusCode = this.connect( system, true );
                if ( statusCode == ConnectStatusCode.DISCONNECTED ) {
                    return ConnectStatusCode.DISCONNECTED;
                }
            } else {
                this.disconnectInternal( true );
                throw e;
            }
        } finally {
            // Clears the connecting state on every path, including early returns and thrown
            // exceptions.
            this._isConnecting = false;
            this._connectingToSystem = null;
        }

        Ln.w(TAG, "Successfully completed director connection process" );
        // The success broadcast carries the common name and version, and a project version request
        // is queued once the lock has been released.
        Bundle data = new Bundle();
        data.putString( "director_common_name", getCommonName() );
        data.putString( "director_version", getVersion() );
        BroadcastFactory.getInstance().broadcast( _applicationContext, "com.galdetix.event.DIRECTOR_CONNECTION_COMPLETED",
                -1, data, null );
        sendCommand( CommandFactory.GetProjectVersionProvider.get() );
        return ConnectStatusCode.CONNECTED;
    }

	private void notifyProgressFailed() {
		// A listener exception is logged and swallowed, like in the other notify methods.
		Ln.d(TAG, "Director config update failed." );
	    try {
	        if( this._onProgressUpdateListener != null ) {
	            this._onProgressUpdateListener.onProgressFailed();
	        }
	    } catch ( Exception e ) {
	    	Ln.e(TAG, e, "Exception calling progress update listener onProgressFailed");
	    }
	}

    /**
     * Maps sequence numbers to commands awaiting a reply. The send thread adds, the response
     * thread removes, and Hashtable's own locking covers both.
     */
    private final Hashtable<Long, Command>    _commandTable = new Hashtable<Long, Command>();
    /**
     * Commands wait here until the send thread takes them; disconnectInternal clears it.
     */
    private final BlockingPriorityCommandQueue _commandQueue = new BlockingPriorityCommandQueue();
    private final Handler                   _handler = new Handler();

    /**
     * Whether the current director connection is local rather than remote.
     */
    private boolean _isDirectorConnectionLocal = true;

    /**
     * Whether the client has asked to disconnect or the previous socket disconnected
     */
    private boolean _shouldAutoReconnect = true;
        
    // Last time that a command was sent and data was received on the socket.
    private volatile long _lastCommandSent = 0L;
    /**
     * Volatile because the send, response and timer threads all touch these timestamps; 0 means
     * nothing sent or received yet.
     */
    private volatile long _lastDataReceived = 0L;
    
    /**
     * -1 means no ignore window; the response thread resets it to -1 once a reply reaches or
     * passes the stored sequence.
     */
    private long _ignoreResponsesUntilSequence = -1;
    private boolean _isConnecting = false;
    private boolean _hasAuthenticatedPassword = false;
    private boolean _isAuthenticated = false;
    private boolean _connected;

    /**
     * Passed with connect()'s version request. It sets the flag and wakes connect()'s wait under
     * the instance lock.
     */
    private final Director.OnVersionInfoUpdateListener _versionInfoUpdateListener = new Director.OnVersionInfoUpdateListener() {

        @Override
        public void onVersionInfoRetrieved( Director director ) {
        	Ln.v( TAG, "Retrieved director version" );

        	synchronized(Control4Director.this) {
        		Control4Director.this._versionRetrieved = true;
        		Control4Director.this.notifyAll();
        	}
        }

    };

    /**
     * Passed with the device id requests in connect() and updateProject; it sets the flag and
     * wakes waiters on the instance lock.
     */
    private final Director.OnDeviceIdUpdateListener _deviceIdUpdateListener = new Director.OnDeviceIdUpdateListener() {
        @Override
        public void onDeviceIdRetrieved(Director director) {
        	Ln.v( TAG, "Retrieved deviceId" );
        	synchronized(Control4Director.this) {
        		Control4Director.this._deviceIdRetrieved = true;
        		Control4Director.this.notifyAll();
        	}
        }
    };

	/**
	 * Called before new registrations in registerForEvents and whenever events are stopped, in
	 * setEnabled and updateProject.
	 */
	private void unregisterEventListeners() {
		UnregisterEventListenerCommand command = CommandFactory.UnregisterEventListenerProvider.get();
		this.sendCommand( command );
        command.setVariableID( 1 );
		this.sendCommand( command );
	}
    
    /**
     * Enables events, clears previous event listeners and registers for the events of interest.
     */
    private void registerForEvents() {
        // Events are enabled and old listeners cleared before the media, PIP and
        // system-update-started listeners are registered again. Runs at connect and after every
        // project update.
        Ln.i(TAG, "Registering for Director events" );
        
        //Send an enable event command to ensure we are enabled for events.
        this.sendCommand( CommandFactory.EnableEventsProvider.get() );

        unregisterEventListeners();
        
        registerForMediaUpdates();
        registerForPip();
        registerForSystemUpdatedStarted();
    }

	/**
	 * Returns true if at least one registration was queued, since the results are OR-ed. The
	 * non-short-circuit | still queues every command.
	 */
	private boolean registerForMediaUpdates() {
		RegisterEventListenerCommand command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onMediaInfoAdded_ID );
		boolean success = this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onMediaInfoModified_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onMediaInfoRemovedFrom_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onMediaDataRemoved_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onSongAddedToPlaylist_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onSongRemovedFromPlaylist_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onMediaDeviceAdded_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onMediaDeviceRemoved_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onMediaDeviceChanged_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onZoneAdded_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onZoneChanged_ID );
		success = success | this.sendCommand( command );
		
		command = CommandFactory.RegisterEventListenerProvider.get();
		command.setVariableID( Control4.onZoneRemoved_ID );
		success = success | this.sendCommand( command );
		
		return success;
	}
	
	/**
     * Registers for the PIP variable.
     *
     * @return whether the command was queued
     */
    private boolean registerForPip(){
        // Replies to this registration are what the response thread handles as
        // GetOnPipResponseType, triggering the forced refresh.
        RegisterEventListenerCommand command = CommandFactory.RegisterEventListenerProvider.get();
        command.setVariableID( Control4.onPipEvent_ID );
        return this.sendCommand( command );
    }
    
    /**
     * Registers for the event sent when a system update starts.
     *
     * @return whether the command was queued
     */
    private boolean registerForSystemUpdatedStarted() {
        // Registered by event name rather than variable id; the response thread only logs
        // OnSystemUpdateStartedType replies.
        RegisterEventListenerCommand command = CommandFactory.RegisterEventListenerProvider.get();
        command.setEventName( "OnSystemUpdateStarted" );
        return this.sendCommand( command );
    }
}

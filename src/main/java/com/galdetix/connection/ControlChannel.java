/*
 * Keeps one TLS connection to a controller and exchanges JSON messages over it, each sent and read
 * as text followed by a zero byte, one request and then one reply. connect opens the socket, waits
 * for the handshake, checks the peer certificate against the director's common name and writes the
 * link key. It then sends a version request and starts a timer that repeats that request whenever
 * nothing has been sent for over 30 seconds. getServiceConnection and getVersion share the same
 * send and read steps, and any I/O failure in them calls disconnect, which clears the socket,
 * streams, timer and flag together. The public methods are synchronized, so a ping from the timer
 * thread cannot interleave with another request.
 */
package com.galdetix.connection;

import android.content.Context;

import com.galdetix.director.Control4System;
import com.galdetix.net.auth.AuthUtils;
import com.galdetix.net.converter.NestedObjectTypeAdapterFactory;
import com.galdetix.net.converter.SingleObjectAsArrayTypeAdapterFactory;
import com.galdetix.net.data.controlchannel.ChannelFailed;
import com.galdetix.net.data.controlchannel.ServiceFailed;
import com.galdetix.net.data.controlchannel.ServiceRequest;
import com.galdetix.net.data.controlchannel.ServiceResponse;
import com.galdetix.net.data.controlchannel.VersionRequest;
import com.galdetix.net.data.controlchannel.VersionResponse;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ControlChannel {

	private static final String TAG = "ControlChannel";

	private static final int DEFAULT_TIMEOUT = 5000;
    /**
     * 45000 ms limit on a single blocking read; a read that waits longer throws
     * SocketTimeoutException, which readResponse turns into a disconnect.
     */
    private static final int SOCKET_READ_TIMEOUT = DEFAULT_TIMEOUT * 9;
    /**
     * Time budget for one whole reply, 10000 ms, which readResponse checks only before each read.
     */
    private static final long RESPONSE_WAIT_PERIOD =  DEFAULT_TIMEOUT * 2;
    public final static SystemVersion MINIMUM_CONTROLLER_VERSION = SystemVersion.VERSION_2_7;

    private static final long PING_TIMER_START_DELAY = 10000L;
    private static final long PING_TIMER_PERIOD = 15000L;
    // send a ping if it has been longer than MAX_MILLISECONDS_UNTIL_PING_REQUIRED since the last command was sent
    private static final long MAX_MILLISECONDS_UNTIL_PING_REQUIRED = 30000L; 
    
    private Socket _socket = null;
    private volatile boolean _isConnected = false;
    // timer used for sending ping in order to keep the control channel connection live.
    private Timer _pingTimer = null;
    private TimerTask _pingTimerTask = null;
    // save time that the last command was sent
    private volatile long _lastCommandSent = 0;
    
    final private Gson _gson;
    
    private BufferedWriter _writer = null;
    private InputStream _inStream = null;
    
    private static final int BUFFER_SIZE = 2048;
    /**
     * One reply, including its terminator, must fit in these 2048 bytes. The buffer is reused for
     * every reply, and the synchronized callers keep two reads from filling it at once.
     */
    private final byte[] _buffer = new byte[BUFFER_SIZE];
    
    ControlChannel() {
    	NestedObjectTypeAdapterFactory factory = new NestedObjectTypeAdapterFactory();
        factory.registerType(ServiceRequest.class, "ServiceRequest")
                .registerType(ServiceResponse.class, "ServiceResponse")
                .registerType(VersionRequest.class, "VersionRequest")
                .registerType(VersionResponse.class, "VersionResponse")
                .registerType(ServiceFailed.class, "ServiceFailed")
                .registerType(ChannelFailed.class, "ChannelFailed");

        // Both factories are added before create(), because a built Gson instance cannot take more
        // adapters.
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapterFactory(factory);
        gsonBuilder.registerTypeAdapterFactory(new SingleObjectAsArrayTypeAdapterFactory());

        _gson = gsonBuilder.create();
    }
    
    /**
     * Stops the ping task and its timer thread and drops both references, so a later
     * startPingTimer builds new ones; failures are only logged.
     */
    private void cancelPingTimer() {
        try {
            if (_pingTimerTask != null) {
                _pingTimerTask.cancel();
                _pingTimerTask = null;
            }
            if (_pingTimer != null) {
                _pingTimer.cancel();
                _pingTimer = null;
            }
        } catch (Exception e) {
            Ln.v(TAG, e);
        }
    }
    
    private String readResponse() throws IOException {
    	final long intialTime = System.currentTimeMillis();
    	try {
	    	if (_inStream != null) {
				boolean responseComplete = false;
				int nextRead = 0;
					// The loop ends on a terminator, when RESPONSE_WAIT_PERIOD has passed, or when
					// the buffer is full. Elapsed time is checked only before a read, so a single
					// read can still block for up to SOCKET_READ_TIMEOUT.
					while (!responseComplete && (System.currentTimeMillis() - intialTime) < RESPONSE_WAIT_PERIOD && nextRead < BUFFER_SIZE) {
						// Each read appends after the bytes already held, so a reply split across
						// several reads is joined in place.
						int length = _inStream.read(_buffer, nextRead, BUFFER_SIZE - nextRead);
						// -1 means the peer closed the stream; the exception goes to the catch
						// below, which disconnects.
						if (length == -1) {
							throw new IOException("End of stream");
						}
						// look for 0 terminating the json
						int firstNullLocation = nextRead;
						// Only the bytes from this read are scanned, because earlier reads were
						// already checked and held no zero.
						while (firstNullLocation < nextRead + length && 
								_buffer[firstNullLocation] != 0) {
							firstNullLocation++;
						}
						// Example: with nextRead 0 and a read of 11 bytes whose zero sits at index
						// 10, the scan stops at 10 rather than 11, so the reply is complete.
						if (firstNullLocation != nextRead + length) {
							// found terminator
							responseComplete = true;
						}
						nextRead += length;
					} 
				
				if (responseComplete) {
					// the last byte read is the terminator
					String response = new String(_buffer, 0, nextRead - 1);
					Ln.v(TAG, "RECEIVED: " + response.length() + " characters");
					return response;
				} else {
					// Reached when time ran out or when 2048 bytes arrived without a zero byte.
					throw new IOException("Timeout.");
				}
			} else  {
				throw new IOException("Not connected");
			}
    	} catch (IOException e) {
    		// Any read failure, including "Not connected" and a socket read timeout, tears down
    		// the whole channel before the exception is rethrown.
    		disconnect();
    		throw e;
    	}
    }
    
    private void sendRequest(String command) throws IOException {
    	try {
    	    Ln.v(TAG, "SENT: " + command);
    		if (_writer != null) {
    			_writer.write(command);
    			// write(int) sends the single character 0, the same terminator readResponse looks
    			// for.
    			_writer.write(0);
    			_writer.flush();
    			// Stamped only after a successful flush; the ping timer measures idle time from
    			// this value.
    			_lastCommandSent = System.currentTimeMillis();
    		} else {
    			throw new IOException("Not connected");
    		}
    	} catch (IOException e) {
    		// After a failed write the writer is null, so the next call fails at once with "Not
    		// connected".
    		disconnect();
    		throw e;
    	}
    }
    
    private void startPingTimer() {
        try {
            // send a ping at specified interval
            _pingTimer = new Timer();
            _pingTimerTask = new TimerTask() {

                @Override
                public void run() {
                    try {
                        // send a ping if the time since commands were last sent is greater than MAX_MILLISECONDS_UNTIL_PING_REQUIRED
                        long timeDiffInMillis = System.currentTimeMillis() - _lastCommandSent;
                        // Example: with connect's version request at time 0, ticks fall at 10, 25
                        // and 40 seconds, and only at 40 is the gap over 30, so a ping is sent.
                        // The next ping then comes at 85, which gives one every 45 seconds while
                        // the channel is idle.
                        if (timeDiffInMillis > MAX_MILLISECONDS_UNTIL_PING_REQUIRED) {
                            Ln.v(TAG, "* Sending Ping by getting the Control Channel version.  Diff: " + timeDiffInMillis);
                            // getVersion is synchronized, so this waits for any request already in
                            // progress. A failed ping has already disconnected, which also cancels
                            // this timer.
                            getVersion();
                        }
                    } catch (IOException e) {
                        Ln.e(TAG, e);
                    }
                }
            };
            // First run after 10 seconds, then every 15 seconds, on the timer's own thread.
            _pingTimer.schedule(_pingTimerTask, PING_TIMER_START_DELAY, PING_TIMER_PERIOD);
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    public synchronized void connect(final Control4System director, final Context context, final Connection connection) {
    	// Reconnecting always starts from a cleared state, including a fresh ping timer.
    	if (isConnected()) {
    		Ln.i(TAG, "Disconnecting from previous socket connection: " + _socket.getPort());
			disconnect();
    	}
    	try {
    		// The socket is created unconnected, so its options can be set before connecting.
    		SSLSocket sslSocket = (SSLSocket) ConnectionBroker.getSslSocketFactory(context).createSocket();
    		_socket = sslSocket;

            try {
                // A failure here only logs a warning, and the connection continues.
                _socket.setKeepAlive(true);
            } catch (SocketException e) {
                Ln.w(TAG, e, "Device may not support setKeepAlive");
            }
    		
            try {
            	_socket.setSoTimeout(SOCKET_READ_TIMEOUT);
            } catch (Exception e) {
            	Ln.e(TAG, e);
            }
    		
    		Ln.i(TAG, "Attempting to connect to (" + connection.toString() + ")");
    		// The connect attempt is limited to 5000 ms; a timeout lands in the
    		// SocketTimeoutException branch below.
    		_socket.connect(new InetSocketAddress(connection.getHost(), connection.getPort()), DEFAULT_TIMEOUT);

    		ConnectionBroker.ConnectionHandshakeCompletedListener handshakeListener = new ConnectionBroker.ConnectionHandshakeCompletedListener();
    		// The listener is registered before startHandshake, so the completion cannot be
    		// missed.
    		sslSocket.addHandshakeCompletedListener(handshakeListener);
    		sslSocket.startHandshake();

        	// The check and the wait happen under the listener's lock, so a completion already
        	// recorded skips the wait; otherwise the wait lasts at most 5000 ms.
        	synchronized(handshakeListener) {
    			if (!handshakeListener.isComplete()) {
    				handshakeListener.wait(DEFAULT_TIMEOUT);
    			}
    		}

    		// Checked again because wait also returns when it times out.
    		if (!handshakeListener.isComplete()) {
    			_socket.close();
    			throw new Exception("Controller SSL handshake timeout.");
    		}

    		SSLSession session = sslSocket.getSession();
            // The certificate is matched against the director's common name, not the address
            // dialed, because ControllerCommonNameVerifier ignores its host argument.
            ControllerCommonNameVerifier verifier = new ControllerCommonNameVerifier(director.getCommonName());
			boolean verified = verifier.verify(session.getPeerHost(), session);
    		
			if (!verified) {
    			_socket.close();
    			throw new Exception("Peer verification failed.");
    		}

    		Ln.d(TAG, "Socket connection completed.");
    		
    		// The link key goes out before the writer and input stream are set up, so it precedes
    		// any JSON request on this connection.
    		AuthUtils.writeLinkKeyToSocket(_socket, connection.getLinkKey());

    		_writer = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
    		_inStream = _socket.getInputStream();

	        // Some devices may not honor setKeepAlive.  Therefore we also do some pinging to make sure the connection
	        // stays alive.
    		this.getVersion();
            this.startPingTimer();
	        
	    	// Set only after the link key, the first version reply and the timer setup all
	    	// succeed. connect throws nothing, so callers learn of a failure only through
	    	// isConnected.
	    	_isConnected = true;
    	} catch (SocketTimeoutException e) {
    		Ln.i(TAG, e, "Connection timed out");
    		disconnect();
		} catch (Exception e) {
			// A handshake timeout, a failed peer check, a version error and any other failure all
			// end here; disconnect closes the socket and cancels the timer if one was started.
			Ln.i(TAG, e, "Connection failed: " + e.getLocalizedMessage());
			disconnect();
		}
    }
    
    public synchronized void disconnect() {
    	// The flag is cleared first, and each step below allows for a missing socket or timer, so
    	// this can run more than once, as it does from readResponse, sendRequest and connect.
    	_isConnected = false;
    	cancelPingTimer();
    	try {
    		if (_socket != null) {
    			_socket.close();
    			_socket = null;
    		}
    	} catch (IOException e) {
    		Ln.e(TAG, e, "Failed to close socket");
    	}
    	// With the streams nulled, later sendRequest and readResponse calls fail with "Not
    	// connected".
    	_writer = null;
    	_inStream = null;
    }
    
    /**
     * Sends one ServiceRequest and turns the reply into a Connection holding the service address,
     * port and link key, tagged with the director's common name.
     */
    public synchronized Connection getServiceConnection(final Control4System director, final Context context, ConnectionRequest request) throws ConnectionException {
	    ServiceRequest serviceRequest = ServiceRequest.newRequest(request, 0, context).build();
	    
	    String responseData = null;
	    try {
	    	sendRequest(_gson.toJson(serviceRequest));
	    	responseData = readResponse();
	    } catch (IOException e) {
	    	Ln.e(TAG, "Unable to connect to " + director + " because of network error!");
	    	// sendRequest or readResponse has already disconnected the channel.
	    	throw new ConnectionException(ConnectionErrorCause.NETWORK);
	    }

    	try {
		    // The reply is tried as ServiceResponse, then ServiceFailed, then ChannelFailed. This
		    // relies on fromJson throwing JsonParseException when the text is not the requested
		    // type.
		    ServiceResponse s = _gson.fromJson(responseData, ServiceResponse.class);
		    Connection connection = new Connection(s.getServiceIP(), s.getServicePort(), s.getServiceLinkKey(), false, director.getCommonName());
		    Ln.i(TAG, "Retrieved remote address(" + connection.toString() + ") for " + director);
		    return connection;
		} catch (JsonParseException e) {
			try {
				ServiceFailed f = _gson.fromJson(responseData, ServiceFailed.class);
				Ln.e(TAG, "Unable to connect to " + director + " because of control channel error: " + f.getErrorMessage());
				// A ServiceFailed reply leaves the channel connected. This ConnectionException is
				// not a JsonParseException, so the inner catch lets it pass and it leaves the
				// method.
				throw new ConnectionException();
			} catch (JsonParseException e1) {
				try {
					ChannelFailed f = _gson.fromJson(responseData, ChannelFailed.class);
					Ln.e(TAG, "Unable to connect to " + director + " because of control channel error: " + f.getErrorMessage());
					// A ChannelFailed reply, or a reply that matches none of the types, closes the
					// channel.
					disconnect();
					throw new ConnectionException();
				} catch (JsonParseException e2) {
					Ln.e(TAG, "Unable to connect to " + director + " because of control channel error: " + e2.getLocalizedMessage());
					disconnect();
					throw new ConnectionException();
				}
			}
		}
    }
    
    /**
     * Serves both as a direct query and as the keep-alive ping. A ChannelFailed or unreadable
     * reply disconnects the channel and surfaces as an IOException carrying its message.
     */
    public synchronized int getVersion() throws IOException {
    	VersionRequest vrequest = new VersionRequest(0, 1);
		sendRequest(_gson.toJson(vrequest));

		String responseData = readResponse();
    	
    	try {
    		VersionResponse v = _gson.fromJson(responseData, VersionResponse.class);
    		return v.getVersion();
    	} catch (JsonParseException e) {
    		try {
				ChannelFailed f = _gson.fromJson(responseData, ChannelFailed.class);
				Ln.e(TAG, "Unable to get control channel version. Error: " + f.getErrorMessage());
				disconnect();
				throw new IOException(f.getErrorMessage());
			} catch (JsonParseException e2) {
				Ln.e(TAG, "Unable to get control channel version. Error: " + e2.getLocalizedMessage());
				disconnect();
				throw new IOException(e2.getMessage());
			}
    	}
    }

    /**
     * Reports only the flag: it is true from a completed connect until the next disconnect, and
     * the socket itself is not probed.
     */
    public synchronized boolean isConnected() {
    	return _isConnected;
    }
}

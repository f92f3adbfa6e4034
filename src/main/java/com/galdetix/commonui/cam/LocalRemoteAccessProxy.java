/*
 * Runs a server on an ephemeral loopback port and relays each accepted client to the configured
 * remote host over TLS, after checking the peer against the controller common name. For each
 * client, the accept loop opens and verifies a remote socket, then starts a thread that copies
 * client bytes to the remote. The loop itself copies remote bytes back until that stream ends, so
 * clients are served one at a time. stop sets the shutdown flag and closes the server socket to
 * end the loop.
 */
package com.galdetix.commonui.cam;

import com.galdetix.connection.Connection;
import com.galdetix.connection.ControllerCommonNameVerifier;
import com.galdetix.util.Ln;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Listens on localhost and proxies each connection it receives to the actual Remote connection over TLS.
 */
class LocalRemoteAccessProxy
{
	private static final String TAG = "LocalRemoteAccessProxy";

	/**
	 * Used both for the TCP connect and as the read timeout, so a remote read idle for 15 seconds
	 * throws and ends that relay.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int RESPONSE_BUFFER_SZ = 4096;
	private static final int REQUEST_BUFFER_SZ = 1024;

	private final SSLSocketFactory sslSocketFactory;
	private final Connection remoteConnectionInfo;
	private final ControllerCommonNameVerifier hostnameVerifier;

	private ServerSocket serverSocket;
	private boolean shouldShutdown;
	private Thread serverThread;

	LocalRemoteAccessProxy(SSLSocketFactory sslSocketFactory, Connection remoteConnectionInfo)
	{
		this.sslSocketFactory = sslSocketFactory;
		this.remoteConnectionInfo = remoteConnectionInfo;
		hostnameVerifier = new ControllerCommonNameVerifier(this.remoteConnectionInfo.getControllerCommonName());
	}

	private void closeQuietly(Closeable... closeables)
	{
		try
		{
			for (Closeable closeable : closeables)
			{
				if (closeable != null)
				{
					closeable.close();
				}
			}
		}
		catch (IOException e)
		{
			// Nothing much to do here but ignore.
			Ln.d(TAG, "Error closing a socket");
		}
	}

	private Socket openRemoteConnection() throws IOException
	{
		Ln.d(TAG, "Opening RAS connection.");

		SSLSocket socket = openSslConnectionToRemote();
		// On failure verifyHostname closes the socket itself, because the caller never receives it
		// to close.
		verifyHostname(socket);

		Ln.d(TAG, "RAS connection open.");
		return socket;
	}

	private SSLSocket openSslConnectionToRemote() throws IOException
	{
		SSLSocket socket = (SSLSocket)sslSocketFactory.createSocket();
		socket.setKeepAlive(true);
		socket.setSoTimeout(CONNECT_TIMEOUT);
		socket.connect(new InetSocketAddress(remoteConnectionInfo.getHost(), remoteConnectionInfo.getPort()),
				CONNECT_TIMEOUT);
		socket.startHandshake();
		return socket;
	}

	private void proxyClientRequestsToServer(Socket clientSocket, Socket remoteSocket) throws IOException
	{
		final byte[] buffer = new byte[REQUEST_BUFFER_SZ];
		final InputStream clientInputStream = clientSocket.getInputStream();
		final OutputStream serverOutputStream = remoteSocket.getOutputStream();
		// This direction needs its own thread because the accept thread is pumping the other one.
		// Closing the remote output stream also closes the remote socket, which ends the response
		// pump.
		new Thread()
		{
			@Override
			public void run()
			{
				Ln.d(TAG, "Client thread starting");
				try
				{
					int n;
					while ((n = clientInputStream.read(buffer)) != -1)
					{
						serverOutputStream.write(buffer, 0, n);
						serverOutputStream.flush();
					}
				} catch (IOException e)
				{
					// Probably just a client socket disconnect
					Ln.d(TAG, "Client closed connection");
				}
				closeQuietly(serverOutputStream);
				Ln.d(TAG, "Client thread finished");
			}
		}.start();
	}

	/**
	 * Blocks the accept thread until the remote stream ends, fails or times out; closing the
	 * client output stream then closes the client socket.
	 */
	private void proxyServerResponsesToClient(Socket clientSocket, Socket remoteSocket) throws IOException
	{
		InputStream inputStream = remoteSocket.getInputStream();
		OutputStream outputStream = clientSocket.getOutputStream();
		byte[] buffer = new byte[RESPONSE_BUFFER_SZ];
		try
		{
			int n;
			while ((n = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, n);
				outputStream.flush();
			}
		}
		catch (IOException e)
		{
			Ln.d(TAG, "Server closed connection");
		}
		outputStream.close();
	}

	private void verifyHostname(SSLSocket socket) throws IOException
	{
		SSLSession session = socket.getSession();
		String remoteHost = session.getPeerHost();
		if (!hostnameVerifier.verify(remoteHost, session))
		{
			socket.close();
			throw new SSLPeerUnverifiedException("Hostname verification failed.");
		}
	}

	/**
	 * Starts the proxy server in a separate thread
	 *
	 * @return the local port that the proxy is using
	 */
	public int start() throws IOException
	{
		// Create a server socket listening on a random port on the loopback device, with a backlog of 50.
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));

		serverThread = new Thread()
		{
			@Override
			public void run()
			{
				Ln.d(TAG, "Server thread starting");

				while (!shouldShutdown)
				{
					Socket clientSocket = null;
					Socket remoteSocket = null;

					try
					{
						// When stop closes the server socket, accept throws; the error is logged
						// and the loop then sees the shutdown flag.
						clientSocket = serverSocket.accept();

						// Open up the remote connection for the client
						remoteSocket = openRemoteConnection();

						// Setup the client request handler
						proxyClientRequestsToServer(clientSocket, remoteSocket);

						// Pump the responses from the server back to the client
						proxyServerResponsesToClient(clientSocket, remoteSocket);
					}
					catch (IOException e)
					{
						Ln.e(TAG, "Failed to setup proxy", e);
					}
					finally
					{
						// Runs whether the relay ended normally or failed, so both sockets are
						// closed before the next accept.
						closeQuietly(remoteSocket, clientSocket);
					}
				}

				Ln.d(TAG, "Server thread finished");
			}
		};
		serverThread.start();
		// The port is fixed once the socket is bound, so it can be returned while the accept
		// thread is still starting.
		return serverSocket.getLocalPort();
	}

	public void stop()
	{
		Ln.d(TAG, "Stopping proxy");

		shouldShutdown = true;
		closeQuietly(serverSocket);
		serverThread.interrupt();
	}
}

/*
 * Obtains the public address a STUN server sees for this host by sending one UDP Binding request
 * to a host and port taken from a URL. discover parses the reply and returns it with the NAT type
 * fixed to OPEN_INTERNET. Socket and I/O failures come back wrapped in StunException.
 */
package org.valnolia.client;

import android.net.Uri;

import org.valnolia.message.StunMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class StunClient {

    private final String serverHost;
    private final int serverPort;

    public static final class StunException extends IOException {

        public StunException(String message, Throwable cause) {
            super(message);
            initCause(cause);
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Appends the cause after the message when there is one, so the underlying socket
            // error stays visible in logs.
            return getCause() != null ? (getLocalizedMessage() + ": " + getCause()) : getLocalizedMessage();
        }
    }

    public StunClient(String url) {
        Uri uri = Uri.parse(url);
        serverHost = uri.getHost();
        // Uri.getPort returns -1 when the URL has no port, so such URLs fall back to 3478.
        serverPort = uri.getPort() != -1 ? uri.getPort() : 3478;
    }

    public DiscoveryResult discover() throws StunException {
        final StunMessage binding = new StunMessage();
        binding.setMessageType(StunMessage.BINDING_REQUEST);

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // A receive that waits longer than 5000 ms throws SocketTimeoutException, which
            // reaches the read-error catch.
            socket.setSoTimeout(5000);
            socket.connect(new InetSocketAddress(serverHost, serverPort));
            byte[] message = binding.toBytes();

            socket.send(new DatagramPacket(message, message.length));
            final StunMessage response = new StunMessage();
            // Replies over 200 bytes are cut off, and parse is given the whole buffer rather than
            // only getLength bytes.
            final DatagramPacket responsePacket = new DatagramPacket(new byte[200], 200);
            socket.receive(responsePacket);
            response.parse(responsePacket.getData());

            return new DiscoveryResult(NatType.OPEN_INTERNET, response.getMappedAddress());

        } catch (UnknownHostException e) {
            throw new StunException("Problem connecting to the specified STUN server", e);
        } catch (SocketException e) {
            throw new StunException("Problem connecting to the specified STUN server", e);
        } catch (IOException e) {
            // UnknownHostException and SocketException are IOException subclasses, so they must be
            // caught above this branch.
            throw new StunException("Problem reading response from the specified STUN server", e);
        } finally {
            // socket stays null if the DatagramSocket constructor threw.
            if (socket != null) {
                socket.close();
            }
        }

    }
}

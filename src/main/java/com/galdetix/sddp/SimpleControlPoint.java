package com.galdetix.sddp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Sends an SSDP M-SEARCH for c4:director and listens for replies on the same multicast port.
 */
class SimpleControlPoint {
  // Runs and tests point discovery at a stand-in with the system properties, e.g. 127.0.0.1.
  private static final int DISCOVER_PORT = Integer.getInteger("galdetix.sddp.port", 1900);
  private static final String DISCOVER_ADDRESS = System.getProperty("galdetix.sddp.address", "239.255.255.250");
  private static final String DISCOVER_MESSAGE =
      "M-SEARCH * HTTP/1.1\r\n" +
      "HOST: 239.255.255.250:1900\r\n" +
      "MAN: \"ssdp:discover\"\r\n" +
      "MX: 5\r\n" +
      "ST: c4:director\r\n" +
      "\r\n";

  private MulticastSocket socket;
  private NetworkInterface networkInterface;
  private SocketAddress group;
  private DatagramPacket discoveryPacket;

  static class Reply {
    String address;
    String message;

    Reply(String address, String message) {
      this.address = address;
      this.message = message;
    }
  }

  MulticastSocket createSocket(boolean multicast) throws IOException {
    // Replies to a plain (unicast) address come back to the port the search was sent from.
    SocketAddress address = new InetSocketAddress(multicast ? DISCOVER_PORT : 0);
    // Created unbound so that address reuse can be set before bind. Reuse lets other listeners
    // share port 1900.
    MulticastSocket sock = new MulticastSocket(null);
    sock.setReuseAddress(true);
    sock.bind(address);

    return sock;
  }

  Observable<Reply> readReplies() {
    ObservableOnSubscribe<Reply> source = new ObservableOnSubscribe<Reply>() {
      @Override
      public void subscribe(ObservableEmitter<Reply> emitter) {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
        try {
          while (true) {
            // receive shrinks the packet length to the last datagram, so it must be reset before
            // each read. Datagrams over 1024 bytes are cut off.
            packet.setLength(buffer.length);
            try {
              socket.receive(packet);
            } catch (SocketTimeoutException e) {
              // No reply within the time set in start: the search goes again.
              socket.send(discoveryPacket);
              continue;
            }
            emitter.onNext(new Reply(packet.getAddress().getHostAddress(),
                new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8")));
          }
        } catch (IOException e) {
          // Any IOException ends the stream normally, including the one caused by stop closing the
          // socket.
          emitter.onComplete();
        }
      }
    };
    return Observable.create(source);
  }

  void start() throws IOException {
    InetAddress address = InetAddress.getByName(DISCOVER_ADDRESS);
    // The message is ASCII, so its character count equals its byte count.
    discoveryPacket = new DatagramPacket(
        DISCOVER_MESSAGE.getBytes(), DISCOVER_MESSAGE.length(), address, DISCOVER_PORT);

    socket = createSocket(address.isMulticastAddress());

    // Joins the group on the interface that owns the socket's local address.
    if (address.isMulticastAddress()) {
      networkInterface = NetworkInterface.getByInetAddress(socket.getLocalAddress());
      group = new InetSocketAddress(address, DISCOVER_PORT);
      socket.joinGroup(group, networkInterface);
    } else {
      // On a plain address only answers to the search come back, so a controller that is back
      // while the search runs is found only when it is asked again: each second without a reply.
      socket.setSoTimeout(1000);
    }

    socket.send(discoveryPacket);
  }

  void stop() throws IOException {
    // Nothing to undo if start never ran.
    if (socket == null) return;

    if (group != null) socket.leaveGroup(group, networkInterface);
    socket.close();
  }
}

package com.galdetix.sddp;

import c.a.b_2;
import c.a.c_2;
import c.a.d_2;
import c.a.p.a_2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

/**
 * Sends an SSDP M-SEARCH for c4:director and listens for replies on the same multicast port.
 */
class SimpleControlPoint {
  private static final int DISCOVER_PORT = 1900;
  private static final String DISCOVER_ADDRESS = "239.255.255.250";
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

  static class Reply {
    String address;
    String message;

    Reply(String address, String message) {
      this.address = address;
      this.message = message;
    }
  }

  MulticastSocket createSocket() throws IOException {
    SocketAddress address = new InetSocketAddress(DISCOVER_PORT);
    // Created unbound so that address reuse can be set before bind. Reuse lets other listeners
    // share port 1900.
    MulticastSocket sock = new MulticastSocket(null);
    sock.setReuseAddress(true);
    sock.bind(address);

    return sock;
  }

  b_2<Reply> readReplies() {
    d_2<Reply> source = new d_2<Reply>() {
      @Override
      public void subscribe(c_2<Reply> emitter) {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
        try {
          while (true) {
            // receive shrinks the packet length to the last datagram, so it must be reset before
            // each read. Datagrams over 1024 bytes are cut off.
            packet.setLength(buffer.length);
            socket.receive(packet);
            emitter.b(new Reply(packet.getAddress().getHostAddress(),
                new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8")));
          }
        } catch (IOException e) {
          // Any IOException ends the stream normally, including the one caused by stop closing the
          // socket.
          emitter.onComplete();
        }
      }
    };
    c.a.n.b.b_2.a(source, "source is null");
    return a_2.a(new c.a.n.e.a.b_2(source));
  }

  void start() throws IOException {
    InetAddress address = InetAddress.getByName(DISCOVER_ADDRESS);
    // The message is ASCII, so its character count equals its byte count.
    DatagramPacket discoveryPacket = new DatagramPacket(
        DISCOVER_MESSAGE.getBytes(), DISCOVER_MESSAGE.length(), address, DISCOVER_PORT);

    socket = createSocket();

    // Joins the group on the interface that owns the socket's local address.
    networkInterface = NetworkInterface.getByInetAddress(socket.getLocalAddress());
    group = new InetSocketAddress(address, DISCOVER_PORT);
    socket.joinGroup(group, networkInterface);

    socket.send(discoveryPacket);
  }

  void stop() throws IOException {
    // Nothing to undo if start never ran.
    if (socket == null) return;

    socket.leaveGroup(group, networkInterface);
    socket.close();
  }
}

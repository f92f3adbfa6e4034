/*
 * Tests StunClient.discover against a loopback or given-host DatagramSocket that plays the STUN
 * server for one request. A thread receives the binding request and sends back a hand-built
 * binding response, and the test expects that response's MAPPED-ADDRESS as the public address. The
 * responses copy bytes 4 to 19 of the request, which in STUN are the magic cookie and transaction
 * ID, so the client can match the answer to its request. Other tests put a SOFTWARE attribute
 * before the address, leave the port out of the URL, or keep the server silent to get a
 * StunException.
 */
package org.valnolia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StunClientTest {
    @Test
    public void discoverReadsTheMappedAddressOfTheBindingResponse() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The responder answers one request only. Any exception in it is dropped, so a failure
            // shows up as the client's own failure.
            Thread responder = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[200], 200);
                    server.receive(request);
                    // 32 bytes: the 20-byte header plus one 12-byte attribute.
                    byte[] r = new byte[32];
                    r[0] = 0x01; r[1] = 0x01; r[3] = 12;           // binding response, 12 bytes of attributes
                    System.arraycopy(request.getData(), 4, r, 4, 16);
                    r[21] = 0x01; r[23] = 8; r[25] = 0x01;         // MAPPED-ADDRESS, IPv4
                    r[26] = (byte) 0xC3; r[27] = 0x50;             // port 50000
                    r[28] = (byte) 203; r[29] = 0; r[30] = 113; r[31] = 7;
                    server.send(new DatagramPacket(r, r.length, request.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            responder.start();

            DiscoveryResult result = new StunClient("stun://127.0.0.1:" + server.getLocalPort()).discover();

            assertEquals(new InetSocketAddress(InetAddress.getByName("203.0.113.7"), 50000), result.getPublicAddress());
        }
    }

    @Test
    public void discoverSkipsThePaddingOfAnAttributeBeforeTheMappedAddress() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // STUN pads attribute values to multiples of 4, so the client must step over
            // SOFTWARE's 2 padding bytes to find the address at 32.
            answer(server, true);
            DiscoveryResult result = new StunClient("stun://127.0.0.1:" + server.getLocalPort()).discover();
            assertEquals(new InetSocketAddress(InetAddress.getByName("203.0.113.7"), 50000), result.getPublicAddress());
        }
    }

    @Test
    public void discoverUsesTheStunPortWhenTheUrlNamesNone() throws Exception {
        String host = System.getProperty("standin.address", "127.0.0.1");
        try (DatagramSocket server = new DatagramSocket(3478, InetAddress.getByName(host))) {
            answer(server, false);
            // The URL names no port, so discover must fall back to 3478 to reach this socket.
            DiscoveryResult result = new StunClient("stun://" + host).discover();
            assertEquals(new InetSocketAddress(InetAddress.getByName("203.0.113.7"), 50000), result.getPublicAddress());
        }
    }

    @Test
    public void discoverFailsWhenTheServerDoesNotAnswer() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Runs discover in a FutureTask on a daemon thread, so the test can bound its wait at
            // 30 seconds and a hung discover does not keep the JVM alive.
            FutureTask<DiscoveryResult> discover = new FutureTask<>(
                    new StunClient("stun://" + server.getLocalAddress().getHostAddress() + ":" + server.getLocalPort())::discover);
            Thread thread = new Thread(discover);
            thread.setDaemon(true);
            thread.start();
            // Nothing answers, so the client must give up on its own within 30 seconds. Its
            // StunException arrives wrapped in ExecutionException.
            ExecutionException e = assertThrows(ExecutionException.class, () -> discover.get(30, TimeUnit.SECONDS));
            assertTrue(e.getCause() instanceof StunClient.StunException);
        }
    }

    /** Answers one binding request with the MAPPED-ADDRESS, after a SOFTWARE attribute of 6 bytes (padded to 8) if asked. */
    private static void answer(DatagramSocket server, boolean software) {
        new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[200], 200);
                server.receive(request);
                // With SOFTWARE, the address starts at 20 + 4 + 8 = 32: the header, the
                // attribute's header and its 6-byte value padded to 8.
                int at = software ? 32 : 20;                   // where the MAPPED-ADDRESS starts
                byte[] r = new byte[at + 12];
                // at - 8 is the attributes' length: the reply's at + 12 bytes minus the 20-byte
                // header, so 12 without SOFTWARE and 24 with it.
                r[0] = 0x01; r[1] = 0x01; r[3] = (byte) (at - 8); // binding response, length of its attributes
                System.arraycopy(request.getData(), 4, r, 4, 16);
                if (software) {
                    r[20] = (byte) 0x80; r[21] = 0x22; r[23] = 6;  // SOFTWARE, 6 bytes and 2 of padding
                    // Writes the 6-byte value right after SOFTWARE's 4-byte header at 20. Bytes 30
                    // and 31 stay zero as padding.
                    System.arraycopy("stun 1".getBytes("US-ASCII"), 0, r, 24, 6);
                }
                // The MAPPED-ADDRESS is written relative to at, so both layouts carry the same
                // address and port.
                r[at + 1] = 0x01; r[at + 3] = 8; r[at + 5] = 0x01; // MAPPED-ADDRESS, IPv4
                r[at + 6] = (byte) 0xC3; r[at + 7] = 0x50;     // port 50000
                r[at + 8] = (byte) 203; r[at + 9] = 0; r[at + 10] = 113; r[at + 11] = 7;
                server.send(new DatagramPacket(r, r.length, request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
    }
}

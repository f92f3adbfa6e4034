package org.valnolia.client;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class StunClientTest {
    @Test
    public void discoverReadsTheMappedAddressOfTheBindingResponse() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[200], 200);
                    server.receive(request);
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
}

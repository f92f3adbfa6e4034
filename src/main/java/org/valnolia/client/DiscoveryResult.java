/*
 * Carries the public address found by a STUN discovery back to the caller, who reads it through
 * getPublicAddress.
 */
package org.valnolia.client;

import java.net.InetSocketAddress;

public class DiscoveryResult {

    private NatType natType = NatType.OPEN_INTERNET;
    private InetSocketAddress publicAddress = null;

    public DiscoveryResult(NatType _natType, InetSocketAddress _publicAddress) {
        publicAddress = _publicAddress;
    }

    public InetSocketAddress getPublicAddress() {
        return publicAddress;
    }
}

/*
 * Names the kinds of NAT or firewall a discovery can report.
 */
package org.valnolia.client;

public enum NatType {
    UPD_BLOCKED,
    OPEN_INTERNET,
    SYMMETRIC_UDP_FIREWALL,
    FULL_CONE,
    RESTRICTED_CONE,
    PORT_RESTRICTED_CONE,
    SYMMETRIC
}

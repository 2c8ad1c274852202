package de.blinkt.openvpn.core;

/** Stand-in for the OpenVPN library: its service. */
public class OpenVPNService {

    /** The status is the tunnel's own here, so there is nothing to reset. */
    public static void setDefaultStatus() {
    }
}

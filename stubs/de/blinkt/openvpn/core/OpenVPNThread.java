package de.blinkt.openvpn.core;

import engine.Tunnel;

/**
 * Stand-in for the OpenVPN library (not served by any registry): the thread that runs the
 * tunnel, here engine.Tunnel.
 */
public class OpenVPNThread {

    private static final Tunnel TUNNEL = new Tunnel();

    public static void start(String host, int port, Tunnel.Listener listener) {
        TUNNEL.start(host, port, listener);
    }

    public static void stop() {
        TUNNEL.stop();
    }
}

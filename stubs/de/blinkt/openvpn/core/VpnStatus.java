package de.blinkt.openvpn.core;

import java.io.File;

/** Stand-in for the OpenVPN library: its status, which keeps no log here. */
public class VpnStatus {

    public static void initLogCache(File cacheDir) {
        // No log is written, so there is no cache to set up.
    }
}

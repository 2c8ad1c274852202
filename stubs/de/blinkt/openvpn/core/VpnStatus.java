package de.blinkt.openvpn.core;

import java.io.File;

/** Stand-in for the OpenVPN library: its status and the folder of its log. */
public class VpnStatus {

    public static String status = "NOPROCESS";
    public static File logCacheDir;

    public static void initLogCache(File cacheDir) {
        logCacheDir = cacheDir;
    }
}

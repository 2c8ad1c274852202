package de.blinkt.openvpn.core;

/** Stand-in for the OpenVPN library: its service. */
public class OpenVPNService {

    /** Sets the status that the app shows to "no process", as long as no tunnel runs. */
    public static void setDefaultStatus() {
        if (!OpenVPNThread.TUNNEL.isRunning()) {
            VpnStatus.status = "NOPROCESS";
        }
    }
}

package vpn;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pritelin.bean.CountryIPBean;

import de.blinkt.openvpn.core.OpenVPNThread;

import engine.Tunnel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OpenVPN, alone (protocol 4) or through Xray (protocol 3). A node's xray list holds its OpenVPN
 * profile, then its Xray config. OpenVPN's states go out as the local broadcast connectionState,
 * with state TCP_CONNECT, CONNECTED or DISCONNECTED.
 */
public class XrayConnector {

    public static final String ACTION = "connectionState";
    private static final XrayConnector INSTANCE = new XrayConnector();
    /** "remote HOST PORT" of an OpenVPN profile, or "...@HOST:PORT" of an Xray config. */
    private static final Pattern ENDPOINT = Pattern.compile("(?:remote\\s+|@)([\\w.\\-]+)[\\s:]+(\\d+)");

    public static XrayConnector getInstance() {
        return INSTANCE;
    }

    /** Host and port that a profile or config names. */
    public static String[] endpoint(String config) {
        Matcher matcher = ENDPOINT.matcher(config);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No server in " + config);
        }
        return new String[]{matcher.group(1), matcher.group(2)};
    }

    /** Through Xray, OpenVPN's traffic goes to the Xray server; alone, to the profile's remote. */
    public void connect(Context context, boolean isXray, CountryIPBean server) {
        // Index 0 is the OpenVPN profile and index 1 the Xray config, so protocol 3 needs both
        // entries.
        String[] remote = endpoint(server.getXray().get(isXray ? 1 : 0));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // The regex admits digits only, but a port beyond int range still throws
        // NumberFormatException.
        OpenVPNThread.start(remote[0], Integer.parseInt(remote[1]), (state, msg) -> {
            // Every other state, FAILED included, is reported as DISCONNECTED.
            String openVpnState = state == Tunnel.State.CONNECTING ? "TCP_CONNECT"
                    : state == Tunnel.State.CONNECTED ? "CONNECTED" : "DISCONNECTED";
            // A local broadcast reaches only receivers registered with LocalBroadcastManager,
            // unlike the other managers' sendBroadcast.
            broadcasts.sendBroadcast(new Intent(ACTION).putExtra("state", openVpnState));
        });
    }
}

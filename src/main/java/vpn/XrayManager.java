package vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import engine.Tunnel;

/**
 * Xray: runs the Xray engine on the server of an Xray config and broadcasts
 * V2RAY_CONNECTION_INFO with its ConnectionState as STATE.
 */
public class XrayManager {

    public enum ConnectionState { V2RAY_CONNECTING, V2RAY_CONNECTED, V2RAY_DISCONNECTED }

    public static final String ACTION = "V2RAY_CONNECTION_INFO";
    private static final XrayManager INSTANCE = new XrayManager();

    public final Tunnel engine = new Tunnel();

    public static XrayManager getInstance() {
        return INSTANCE;
    }

    /** True when the user has allowed the app's VPN. */
    public boolean checkPermission(Context context) {
        // prepare returns null once the user has allowed the VPN, and otherwise returns an intent
        // that asks for it.
        return VpnService.prepare(context) == null;
    }

    public boolean isIdle() {
        return !engine.isRunning();
    }

    public void start(Context context, String xrayConfig) {
        String[] server = XrayConnector.endpoint(xrayConfig);
        // The callback keeps context for as long as the engine runs.
        engine.start(server[0], Integer.parseInt(server[1]), (state, msg) -> {
            ConnectionState info = state == Tunnel.State.CONNECTING ? ConnectionState.V2RAY_CONNECTING
                    : state == Tunnel.State.CONNECTED ? ConnectionState.V2RAY_CONNECTED : ConnectionState.V2RAY_DISCONNECTED;
            // The enum travels as a Serializable, so read it with getSerializableExtra("STATE").
            context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtra("STATE", info));
        });
    }

    public void stop(Context context) {
        engine.stop();
    }
}

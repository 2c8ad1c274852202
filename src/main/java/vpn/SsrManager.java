/*
 * Runs one Tunnel engine on the node's host and IKEv2 port and turns its connected or failed
 * states into broadcasts limited to this package. init must run before start, since the state
 * callback sends through the stored context.
 */
package vpn;

import android.content.Context;
import android.content.Intent;

import com.pritelin.bean.CountryIPBean;

import engine.Tunnel;

/**
 * IPSec (protocol 2): runs the IPSec engine on the node's IKEv2 port and broadcasts
 * connectionIPSecState with state "connected" or "fail".
 */
public class SsrManager {

    public static final String ACTION = "connectionIPSecState";
    private static final SsrManager INSTANCE = new SsrManager();

    public final Tunnel engine = new Tunnel();
    public Context context;

    public static SsrManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeping the application context means the engine's later callbacks do not hold a screen.
        this.context = context.getApplicationContext();
    }

    public void start(Context context, CountryIPBean server) {
        engine.start(server.getHostIp(), server.getServerPorts().getIkev2(), (state, msg) -> {
            if (state == Tunnel.State.CONNECTED || state == Tunnel.State.FAILED) {
                this.context.sendBroadcast(new Intent(ACTION).setPackage(this.context.getPackageName())
                        .putExtra("state", state == Tunnel.State.CONNECTED ? "connected" : "fail"));
            }
        });
    }

    public void stop() {
        engine.stop();
    }
}

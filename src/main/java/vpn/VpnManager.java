package vpn;

import android.content.Context;

import com.github.shadowsocks.aidl.ShadowsocksConnection;
import com.github.shadowsocks.bg.BaseService;
import com.pritelin.bean.CountryIPBean;

/**
 * Shadowsocks (protocol 1): binds the screen to the Shadowsocks service, whose states reach it
 * through the callback's stateChanged, and starts the service on the node's first SSR port.
 */
public class VpnManager {

    private static final VpnManager INSTANCE = new VpnManager();

    public final ShadowsocksConnection connection = new ShadowsocksConnection();
    /**
     * Changes only through setState, so isRunning is as current as the last stateChanged that
     * reached it.
     */
    public BaseService.State state = BaseService.State.Idle;

    public static VpnManager getInstance() {
        return INSTANCE;
    }

    public void bind(Context context, ShadowsocksConnection.Callback callback) {
        connection.connect(context, callback);
    }

    public void unbind(Context context) {
        connection.disconnect(context);
    }

    /** Starts the service on the node; while it runs, a start (the switch's second tap) stops it. */
    public void start(Context context, CountryIPBean server) {
        if (isRunning()) {
            // While the service is Connecting or Connected, this call ignores server and stops.
            stop();
        } else {
            // Needs bind to have connected. Only the first SSR port is used, and an empty list
            // throws IndexOutOfBoundsException.
            connection.getService().start(server.getHostIp(), server.getServerPorts().getSsr().get(0));
        }
    }

    public void stop() {
        connection.getService().stop();
    }

    /** Connecting or Connected, as the last stateChanged told. */
    public boolean isRunning() {
        return state == BaseService.State.Connecting || state == BaseService.State.Connected;
    }

    public void setState(BaseService.State state) {
        this.state = state;
    }
}

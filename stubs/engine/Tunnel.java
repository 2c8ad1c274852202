package engine;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the VPN engines (Shadowsocks, IPSec, Xray, OpenVPN), which are not rebuilt here.
 * start reports CONNECTING, then CONNECTED when the node's host and port accept a TCP connection,
 * else FAILED with a message; stop reports STOPPED. No tunnel is built. States reach the listener
 * on the main thread; a result that comes after stop or a new start is dropped.
 */
public class Tunnel {

    public enum State { IDLE, CONNECTING, CONNECTED, FAILED, STOPPED }

    public interface Listener {
        void onState(State state, String msg);
    }

    public static final int CONNECT_TIMEOUT = 3000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile State state = State.IDLE;
    private int attempt;
    private Listener listener;

    /** CONNECTING or CONNECTED. */
    public boolean isRunning() {
        return state == State.CONNECTING || state == State.CONNECTED;
    }

    public synchronized void start(final String host, final int port, Listener listener) {
        final int id = ++attempt;
        this.listener = listener;
        report(id, State.CONNECTING, null);
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                report(id, State.CONNECTED, null);
            } catch (IOException | IllegalArgumentException e) {
                report(id, State.FAILED, host + ":" + port + " " + e.getMessage());
            }
        }, "tunnel-" + host + ":" + port).start();
    }

    public synchronized void stop() {
        report(++attempt, State.STOPPED, null);
    }

    private synchronized void report(int id, State newState, String msg) {
        if (id != attempt) {
            return;
        }
        state = newState;
        final Listener target = listener;
        if (target != null) {
            main.post(() -> target.onState(newState, msg));
        }
    }
}

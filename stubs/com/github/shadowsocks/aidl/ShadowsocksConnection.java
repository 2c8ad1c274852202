/*
 * Maps engine.Tunnel states onto BaseService states for the stored callback; the state is static,
 * so every connection shares it, and connect hands the service over at once, where the library
 * binds its service and answers later.
 */
package com.github.shadowsocks.aidl;

import android.content.Context;

import com.github.shadowsocks.bg.BaseService;

import engine.Tunnel;

/**
 * Stand-in for the Shadowsocks library: the connection to its service, which here runs in this
 * process on engine.Tunnel. A failed node is Stopped with a message; a stop is Stopped without one.
 */
public class ShadowsocksConnection {

    public interface Callback {
        void stateChanged(BaseService.State state, String profileName, String msg);

        void trafficUpdated(long profileId, TrafficStats stats);

        void trafficPersisted(long profileId);

        void onServiceConnected(IShadowsocksService service);

        void onServiceDisconnected();

        void onBinderDied();
    }

    private static final Tunnel TUNNEL = new Tunnel();
    private static BaseService.State state = BaseService.State.Idle;

    private Callback callback;

    private final IShadowsocksService service = new IShadowsocksService() {
        @Override
        public int getState() {
            return state.ordinal();
        }

        @Override
        public void start(String host, int port) {
            TUNNEL.start(host, port, (tunnelState, msg) -> {
                switch (tunnelState) {
                    case CONNECTING:
                        changed(BaseService.State.Connecting, null);
                        break;
                    case CONNECTED:
                        changed(BaseService.State.Connected, null);
                        break;
                    default:
                        changed(BaseService.State.Stopped, msg);
                }
            });
        }

        @Override
        public void stop() {
            TUNNEL.stop();
        }
    };

    private void changed(BaseService.State newState, String msg) {
        state = newState;
        if (callback != null) {
            callback.stateChanged(newState, "", msg);
        }
    }

    public IShadowsocksService getService() {
        return service;
    }

    public void connect(Context context, Callback callback) {
        this.callback = callback;
        callback.onServiceConnected(service);
    }

    public void disconnect(Context context) {
        if (callback != null) {
            callback.onServiceDisconnected();
        }
        callback = null;
    }
}

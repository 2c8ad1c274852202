package com.github.shadowsocks.aidl;

/** Stand-in for the Shadowsocks library: the service that runs the tunnel. */
public interface IShadowsocksService {

    /** The ordinal of BaseService.State. */
    int getState();

    void start(String host, int port);

    void stop();
}

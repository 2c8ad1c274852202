package com.github.shadowsocks.aidl;

/** Stand-in for the Shadowsocks library: traffic counters (the stand-in tunnel moves no traffic). */
public class TrafficStats {

    public long txRate;
    public long rxRate;
    public long txTotal;
    public long rxTotal;
}

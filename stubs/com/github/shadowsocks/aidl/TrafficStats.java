package com.github.shadowsocks.aidl;

/** Stand-in for the Shadowsocks library: the traffic counters (the stand-in tunnel moves no traffic). */
public class TrafficStats {
}

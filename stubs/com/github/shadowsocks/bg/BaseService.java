package com.github.shadowsocks.bg;

/** Stand-in for the Shadowsocks library (not served by any registry): the service states. */
public class BaseService {

    public enum State { Idle, Connecting, Connected, Stopping, Stopped }
}

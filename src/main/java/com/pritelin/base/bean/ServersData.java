/*
 * Node data that PingService updates in place. After a run, result is true and pingTime holds the
 * elapsed milliseconds when the TCP connect succeeded; otherwise result is false and pingTime is
 * FAILED_PING.
 */
package com.pritelin.base.bean;

import java.io.Serializable;
import java.util.List;

/** One node: serverType holds 1 (SSR), 2 (IPSec), 3 (OpenVPN); xray holds the OpenVPN profile, then the Xray config. */
public class ServersData implements Serializable {

    private String hostIp;
    private ServerPortsBean serverPorts;
    private int recommand;
    private List<Integer> serverType;
    private List<String> xray;
    private boolean result;
    /**
     * An unpinged node keeps "0", which SelectCountryActivity.fastest parses as a ping of 0 ms.
     */
    private String pingTime = "0";

    public String getHostIp() {
        return hostIp;
    }

    public ServerPortsBean getServerPorts() {
        return serverPorts;
    }

    public int getRecommand() {
        return recommand;
    }

    public List<Integer> getServerType() {
        return serverType;
    }

    public List<String> getXray() {
        return xray;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getPingTime() {
        return pingTime;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }
}

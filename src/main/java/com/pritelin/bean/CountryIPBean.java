/*
 * Flat copy of one node, built field by field in SelectCountryActivity.add from the node, its
 * country and its group. It is Serializable, so it is passed in the result Intent as select_bean;
 * ServerAdapter reads the name, VIP flag, host and ping to draw a row.
 */
package com.pritelin.bean;

import com.pritelin.base.bean.ServerPortsBean;

import java.io.Serializable;
import java.util.List;

/** A node together with its country and group, as the main screen and the VPN managers use it. */
public class CountryIPBean implements Serializable {

    private String countryflag;
    private String countryname;
    private String hostIp;
    /**
     * Set from the group the node came from, not from the node data: true for the VIP group.
     */
    private boolean vip;
    private ServerPortsBean serverPorts;
    private int recommand;
    private List<Integer> serverType;
    private long serverListTimestamp;
    /**
     * add sets it to the same ServerPortsBean object as serverPorts.
     */
    private ServerPortsBean port;
    private List<String> xray;
    /**
     * True when PingService's last connect to this node succeeded before the copy was made.
     */
    private boolean result;
    /**
     * Whole milliseconds as a string, or PingService.FAILED_PING; fastest parses it with
     * Integer.parseInt.
     */
    private String pingTime;

    public String getCountryflag() {
        return countryflag;
    }

    public void setCountryflag(String countryflag) {
        this.countryflag = countryflag;
    }

    public String getCountryname() {
        return countryname;
    }

    public void setCountryname(String countryname) {
        this.countryname = countryname;
    }

    public String getHostIp() {
        return hostIp;
    }

    /**
     * ServerAdapter highlights the row whose host equals its selectedHost.
     */
    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public ServerPortsBean getServerPorts() {
        return serverPorts;
    }

    public void setServerPorts(ServerPortsBean serverPorts) {
        this.serverPorts = serverPorts;
    }

    public int getRecommand() {
        return recommand;
    }

    public void setRecommand(int recommand) {
        this.recommand = recommand;
    }

    public List<Integer> getServerType() {
        return serverType;
    }

    public void setServerType(List<Integer> serverType) {
        this.serverType = serverType;
    }

    public void setServerListTimestamp(long serverListTimestamp) {
        this.serverListTimestamp = serverListTimestamp;
    }

    public void setPort(ServerPortsBean port) {
        this.port = port;
    }

    public List<String> getXray() {
        return xray;
    }

    public void setXray(List<String> xray) {
        this.xray = xray;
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

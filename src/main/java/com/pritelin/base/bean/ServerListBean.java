/*
 * Holds the free and VIP server groups; each group lists its countries, and each country lists its
 * nodes. SelectCountryActivity reads VIP then free, and PingService reads free then VIP.
 */
package com.pritelin.base.bean;

import java.io.Serializable;
import java.util.List;

public class ServerListBean implements Serializable {

    /**
     * PingService skips a null group; SelectCountryActivity always reads free and reads vip only
     * for a VIP user.
     */
    private GroupBean free;
    private GroupBean vip;

    public GroupBean getFree() {
        return free;
    }

    public GroupBean getVip() {
        return vip;
    }

    public static class GroupBean implements Serializable {
        private List<ServersBean> servers;
        /**
         * SelectCountryActivity copies it into every CountryIPBean built from this group.
         */
        private long serverListTimestamp;
        private String groupname;
        private ConfigBean config;

        public List<ServersBean> getServers() {
            return servers;
        }

        public long getServerListTimestamp() {
            return serverListTimestamp;
        }

        public String getGroupname() {
            return groupname;
        }

        public ConfigBean getConfig() {
            return config;
        }
    }

    public static class ConfigBean implements Serializable {
        /** The rank of SSR, IPSec and OpenVPN, in that order. */
        private List<Integer> protPri;

        public List<Integer> getProtPri() {
            return protPri;
        }
    }
}

/*
 * Node ports; PingService times type 1 nodes on the first SSR port and type 2 nodes on ikev2.
 */
package com.pritelin.base.bean;

import java.io.Serializable;
import java.util.List;

public class ServerPortsBean implements Serializable {

    private List<Integer> ssr;
    private int ikev2;

    public List<Integer> getSsr() {
        return ssr;
    }

    public int getIkev2() {
        return ikev2;
    }
}

package com.pritelin.base.bean;

import java.io.Serializable;

/**
 * An EventBus message to the main screen. 0 to 4: protocol mode chosen; 10: signed in; 11: user
 * changed (VIP bought); 12: server list pinged.
 */
public class BaseMessageBean implements Serializable {

    private int code;

    /**
     * The code picks what the main screen does; see the list above.
     */
    public BaseMessageBean(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

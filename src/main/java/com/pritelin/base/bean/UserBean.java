/*
 * The signed-in account, which LoginActivity builds from the login answer's data and keeps in
 * UserStore and in CacheStore under share_data/user.
 */
package com.pritelin.base.bean;

import java.io.Serializable;
import java.util.List;

public class UserBean implements Serializable {

    /**
     * Sent as userid in the /purchase request.
     */
    private long userid;
    private String username;
    private String password;
    /** 0 is VIP. */
    private int identity;
    private VipBean vip;

    public long getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * SelectCountryActivity lists VIP nodes only when this is 0.
     */
    public int getIdentity() {
        return identity;
    }

    public VipBean getVip() {
        return vip;
    }

    public static class VipBean implements Serializable {
        /** End of the VIP time, in ms. */
        private long validtime;
        private List<String> product;

        public long getValidtime() {
            return validtime;
        }

        public List<String> getProduct() {
            return product;
        }
    }
}

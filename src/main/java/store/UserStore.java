/*
 * Holds the current user and server list as two plain fields of one shared instance. Both start
 * null, nothing here persists them, and access is not synchronised.
 */
package store;

import com.pritelin.base.bean.ServerListBean;
import com.pritelin.base.bean.UserBean;

/** The signed-in user and the server list, in memory. */
public class UserStore {

    private static final UserStore INSTANCE = new UserStore();

    /**
     * Null until setUser is first called.
     */
    private UserBean user;
    private ServerListBean serverList;

    public static UserStore getInstance() {
        return INSTANCE;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public ServerListBean getServerList() {
        return serverList;
    }

    public void setServerList(ServerListBean serverList) {
        this.serverList = serverList;
    }
}

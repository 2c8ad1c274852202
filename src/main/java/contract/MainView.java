package contract;

import com.pritelin.base.bean.ServerListBean;
import com.pritelin.base.bean.UserBean;

import mvp.ConnectionCallbacks;

/**
 * The main screen's results beyond ConnectionCallbacks: server list, user and refusals.
 */
public interface MainView extends ConnectionCallbacks {

    void onServerList(ServerListBean serverListBean);

    void onUserInfo(UserBean userBean);

    /** A refusal of the server; iscodeMsg is true when code and msg are to be shown. */
    void onCodeMessage(boolean iscodeMsg, int code, String msg);

    /** The server no longer takes the stored token. */
    void onTokenInvalid();
}

package presentation;

import com.google.gson.JsonObject;
import com.pritelin.base.base.BaseApplication;
import com.pritelin.base.bean.ServerListBean;
import com.pritelin.base.bean.UserBean;

import contract.MainView;
import mvp.PresenterHolder;
import store.CacheStore;

/**
 * The main screen's calls to the API server. A refused token is told with onTokenInvalid, any
 * other refusal with onCodeMessage(true, code, msg).
 */
public class MainPresenter extends PresenterHolder<MainView> {

    /** Runs done with the answer's data when the answer is code 0; else tells the view. */
    private ApiClient.Callback answer(ApiClient.Callback done) {
        return answer -> {
            MainView view = getView();
            int code = answer.get("code").getAsInt();
            // Drops answers that arrive after detach, so done never runs against a screen that is
            // gone.
            if (view == null) {
                return;
            }
            if (code == ApiClient.OK) {
                done.onAnswer(answer);
            } else if (code == ApiClient.TOKEN_INVALID) {
                // A refused token goes to the view without its msg.
                view.onTokenInvalid();
            } else {
                view.onCodeMessage(true, code, answer.get("msg").getAsString());
            }
        };
    }

    private static <T> T data(JsonObject answer, Class<T> type) {
        return ApiClient.GSON.fromJson(answer.get("data"), type);
    }

    /** Signs in again, which renews the token; the user itself is not changed. */
    public void login(String username, String password) {
        // The data is ignored because ApiClient.login has already stored the new token.
        ApiClient.login(username, password, answer(answer -> { }));
    }

    public void loginAsGuest() {
        ApiClient.post("/guest", ApiClient.body(), answer(answer -> {
            // The token is stored before onUserInfo, so any calls the view makes from there carry
            // the guest's token.
            CacheStore.put(BaseApplication.instance, ApiClient.KEY_TOKEN, answer.get("token").getAsString());
            getView().onUserInfo(data(answer, UserBean.class));
        }));
    }

    public void loadUserInfo(long userid) {
        ApiClient.post("/user", ApiClient.body("userid", userid),
                answer(answer -> getView().onUserInfo(data(answer, UserBean.class))));
    }

    public void loadServerList(long userid) {
        ApiClient.post("/servers", ApiClient.body("userid", userid),
                answer(answer -> getView().onServerList(data(answer, ServerListBean.class))));
    }

    /** Deletes the account; the app then goes on as a new guest. */
    public void deleteAccount(long userid) {
        // Only a successful delete leads to loginAsGuest. A refusal goes to the view like any
        // other code.
        ApiClient.post("/delete", ApiClient.body("userid", userid), answer(answer -> loginAsGuest()));
    }

    public void reportConnection(String host, int port, int protocolMode) {
        // The callback is null, so the answer and any failure are dropped.
        ApiClient.post("/connection", ApiClient.body("host", host, "port", port, "protocol", protocolMode), null);
    }
}

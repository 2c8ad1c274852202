/*
 * Reads the two fields and refuses empty input before any request. It then sends the pair through
 * ApiClient.login and handles the answer in the callback, which either saves the user and closes
 * the screen or shows a MessageDialog.
 */
package com.pritelin.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pritelin.R;
import com.pritelin.base.bean.BaseMessageBean;
import com.pritelin.base.bean.UserBean;

import dialog.MessageDialog;

import org.greenrobot.eventbus.EventBus;

import presentation.ApiClient;
import store.CacheStore;
import store.UserStore;

/**
 * Sign-in by username and password. A good pair stores the user and posts BaseMessageBean(10);
 * a refused one shows the server's message.
 */
public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        findViewById(R.id.btn_login).setOnClickListener(view -> login());
    }

    public void login() {
        // The username is trimmed but the password is not, so spaces around a password are sent as
        // typed.
        String username = ((EditText) findViewById(R.id.et_username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.et_password)).getText().toString();
        // No request is made for an empty field, and a username of only spaces counts as empty.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.enter_username_password, Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.login(username, password, answer -> {
            // The answer can arrive after the screen has begun closing; then nothing is stored or
            // shown.
            if (isFinishing()) {
                return;
            }
            if (answer.get("code").getAsInt() == ApiClient.OK) {
                UserBean user = ApiClient.GSON.fromJson(answer.get("data"), UserBean.class);
                UserStore.getInstance().setUser(user);
                CacheStore.putObject(this, user, "share_data", "user");
                // The user is stored in UserStore before code 10 is posted, so a subscriber that
                // reads UserStore on that event gets the new user.
                EventBus.getDefault().post(new BaseMessageBean(10));
                finish();
            } else {
                new MessageDialog(answer.get("code").getAsInt(), answer.get("msg").getAsString())
                        .showDialog(getSupportFragmentManager());
            }
        });
    }
}

/*
 * Runs the account flows end to end under Robolectric: first and later starts, sign-in, logout,
 * account deletion, a stale token and the periodic re-login. Each test drives real activities,
 * then waits on main-screen views, the server object's user and token maps, per-path call counts
 * or stats events, because answers come back from background threads.
 */
package com.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pritelin.activity.LoginActivity;
import com.pritelin.activity.MainActivity;
import com.pritelin.base.bean.UserBean;

import dialog.DeleteAccountDialog;
import dialog.MessageDialog;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import store.CacheStore;
import store.DateFormatter;

public class AccountTest extends AppTestSupport {

    /**
     * Guest state is read from the views: Sign in shown and Logout gone.
     */
    static boolean isGuestShown(MainActivity main) {
        return main.binding.tvSignIn.getVisibility() == View.VISIBLE && main.binding.tvLogout.getVisibility() == View.GONE;
    }

    static LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Only the click happens here; callers wait on their own condition for the answer.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    MainActivity signedIn(String username, String password) {
        MainActivity main = startAsGuest();
        login(username, password);
        // Returns once tvName shows the username, the visible sign that the main screen has taken
        // the signed-in user.
        waitUntil(() -> username.equals(main.binding.tvName.getText().toString()));
        return main;
    }

    @Test
    public void firstStartIsGuestWithListAppliedAndCached() {
        MainActivity main = startAsGuest();
        assertEquals("", main.currentUser.getUsername());
        assertEquals("uid:" + main.currentUser.getUserid(), main.binding.tvUid.getText().toString());
        assertTrue(isGuestShown(main));
        // The serialised objects sit in the same share_data file, under the keys server_list and
        // user.
        assertNotNull(CacheStore.getObject(app(), "share_data", "server_list"));
        assertEquals(main.currentUser.getUserid(), ((UserBean) CacheStore.getObject(app(), "share_data", "user")).getUserid());
        // The counts 3, 2 and 1 must match how the server object's list splits into the SSR, IPSec
        // and OpenVPN lists.
        assertEquals(3, main.ssrServers.size());
        assertEquals(2, main.ipsecServers.size());
        assertEquals(1, main.openVpnServers.size());
        // The user event is sent asynchronously, so it is awaited, and exactly one is expected
        // from the first start.
        waitUntil(() -> stats("user").size() == 1);
        assertEquals(main.currentUser.getUserid(), stats("user").get(0).get("userid").getAsLong());
    }

    @Test
    public void laterStartRestoresCachedUserAndList() {
        long userid = startAsGuest().currentUser.getUserid();
        // Destroys the first main screen, so the next start has only the cached user and list.
        controller.pause().stop().destroy();
        int users = server.users.size();

        MainActivity main = startMain();
        assertEquals("uid:" + userid, main.binding.tvUid.getText().toString());
        assertEquals(3, main.ssrServers.size());
        // The restored start adds one /user call and a second /login to the first start's one,
        // while /guest stays at 1 and no user is added.
        waitUntil(() -> calls("/user") == 1 && calls("/login") == 2);
        assertEquals(users, server.users.size());
        assertEquals(1, calls("/guest"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenShowsUser() {
        MainActivity main = startAsGuest();
        LoginActivity login = login("alice", "");
        assertEquals(login.getString(R.string.enter_username_password), ShadowToast.getTextOfLatestToast());
        // An empty password is refused on the device with a toast, and /login stays at the first
        // start's 1.
        assertEquals(1, calls("/login"));

        LoginActivity refused = login("alice", "wrong");
        waitUntil(() -> refused.getSupportFragmentManager().findFragmentByTag("MessageDialog") != null);
        MessageDialog dialog = (MessageDialog) refused.getSupportFragmentManager().findFragmentByTag("MessageDialog");
        assertEquals("Wrong username or password", dialog.msg);
        // A refused sign-in keeps the login screen open, with the server's message in a dialog.
        assertFalse(refused.isFinishing());

        LoginActivity good = login("alice", "alice-pass");
        waitUntil(() -> "alice".equals(main.binding.tvName.getText().toString()));
        assertTrue(good.isFinishing());
        assertEquals(View.VISIBLE, main.binding.tvLogout.getVisibility());
        assertEquals("alice", ((UserBean) CacheStore.getObject(app(), "share_data", "user")).getUsername());
    }

    @Test
    public void logoutGoesOnAsNewGuest() {
        MainActivity main = signedIn("alice", "alice-pass");
        long alice = main.currentUser.getUserid();
        main.binding.tvLogout.performClick();
        waitUntil(() -> isGuestShown(main));
        assertNotEquals(alice, main.currentUser.getUserid());
    }

    @Test
    public void deleteAsksThenDeletesAndGoesOnAsGuest() {
        MainActivity main = signedIn("alice", "alice-pass");
        long alice = main.currentUser.getUserid();

        main.binding.tvDelete.performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("DeleteAccountDialog") != null);
        DeleteAccountDialog dialog = (DeleteAccountDialog) main.getSupportFragmentManager().findFragmentByTag("DeleteAccountDialog");
        assertEquals(main.getString(R.string.delete_account_cant_recovered), dialog.message);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's pending work so the dialog's dismissal finishes before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls("/delete"));

        main.binding.tvDelete.performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("DeleteAccountDialog") != null);
        dialog = (DeleteAccountDialog) main.getSupportFragmentManager().findFragmentByTag("DeleteAccountDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> isGuestShown(main));
        assertFalse(server.users.containsKey(alice));
        assertNotEquals(alice, main.currentUser.getUserid());
    }

    @Test
    public void staleTokenLeadsToGuest() {
        MainActivity main = signedIn("alice", "alice-pass");
        long alice = main.currentUser.getUserid();
        // Gives the server another token for alice, so the app's stored token no longer matches
        // and the next call takes the token-invalid path to a guest.
        server.tokens.put(alice, "signed-in-elsewhere");
        main.presenter.loadUserInfo(alice);
        waitUntil(() -> isGuestShown(main));
        assertNotEquals(alice, main.currentUser.getUserid());
    }

    @Test
    public void vipUserShowsDaysEndDateAndProduct() {
        MainActivity main = signedIn("vera", "vera-pass");
        assertEquals(View.VISIBLE, main.binding.viewVip.getVisibility());
        assertEquals("30", main.binding.tvVipDays.getText().toString());
        // Valid-until is the server's start time plus 30 days, formatted with pattern 11 as
        // yyyy-MM-dd.
        assertEquals(DateFormatter.format(11, new Date(server.startTime + 30 * server.DAY)), main.binding.tvValidTime.getText().toString());
        // The product text joins its parts with tabs.
        assertEquals("VIP\t12\tmonths", main.binding.tvProduct.getText().toString());
    }

    @Test
    public void refreshHandlerLogsInAgainAfterThirtyMinutesUntilDestroyed() {
        MainActivity main = startAsGuest();
        // idleFor moves the paused main looper's clock forward; at 29 minutes no refresh has
        // fired, so /login stays at the start's 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertEquals(1, calls("/login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitUntil(() -> calls("/login") == 2);
        controller.pause().stop().destroy();
        controller = null;
        // After destroy, the refresh handler must hold no pending message with what 0, so no
        // further re-login can fire.
        assertFalse(main.refreshHandler.hasMessages(0));
    }
}

/*
 * Opens the screens reached from the main screen and checks what they show and hand back. open()
 * taps a view, confirms which activity was started, and builds that activity from the same intent.
 * returnResult passes the opened screen's result back to MainActivity, as the system does for an
 * activity started for a result. Tests cover picking a node and its effect on a running tunnel,
 * picking the fastest node, going back without a pick, VIP lists, the protocol setting, buying
 * through Billing's test switch, and the help, about and rate entries.
 */
package com.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritelin.activity.AboutActivity;
import com.pritelin.activity.HelpActivity;
import com.pritelin.activity.MainActivity;
import com.pritelin.activity.SelectCountryActivity;
import com.pritelin.activity.SettingActivity;
import com.pritelin.activity.SubscriptionsActivity;
import com.pritelin.base.bean.BaseMessageBean;
import com.pritelin.base.bean.UserBean;
import com.pritelin.bean.CountryIPBean;

import billing.Billing;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import presentation.ApiClient;
import store.CacheStore;
import store.UserStore;

public class ScreensTest extends AppTestSupport {

    @After
    public void unpaid() {
        // The paid flag is set through a static call, so it is reset after every test to keep a
        // paid state from reaching the next one.
        Billing.setPaidForTest(false);
    }

    /** Taps view on the main screen and opens the screen that it starts. */
    <T extends Activity> T open(MainActivity main, View view, Class<T> screen) {
        view.performClick();
        // Runs the click's posted work so the start request is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking leaves the intent queued; helpAboutAndRate drains it with getNextStartedActivity
        // before opening the next screen.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result of the screen that view_select opened back to the main screen. */
    static void returnResult(MainActivity main, Activity screen) {
        // Takes the request queued by the select view, so the result comes back with the request
        // code the main screen expects.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void pickNodeShowsItAndStopsShadowsocks() {
        MainActivity main = startAsGuest();
        main.onEvent(new BaseMessageBean(1));
        main.binding.ivSwitch.performClick();
        waitUntil(() -> main.vpnManager.isRunning());
        SelectCountryActivity select = open(main, main.binding.viewSelect, SelectCountryActivity.class);
        // A guest sees six rows, and row 0, the current node, is highlighted.
        assertEquals(6, select.adapter.getItemCount());
        RecyclerView list = select.findViewById(R.id.rv_servers);
        TextView selected = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_server);
        assertEquals(select.getColor(R.color.c_69C9B1), selected.getCurrentTextColor());
        // Tapping row 5 finishes with RESULT_OK and is_fastest false.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertFalse(shadowOf(select).getResultIntent().getBooleanExtra("is_fastest", true));

        returnResult(main, select);
        // The picked node becomes current, its name shows with the Free suffix, and the running
        // VPN stops.
        assertEquals("127.0.0.22", main.currentServer.getHostIp());
        assertEquals("Germany-Free", main.binding.tvServerName.getText().toString());
        waitUntil(() -> !main.vpnManager.isRunning());
    }

    @Test
    public void pickNodeStopsIpsec() {
        MainActivity main = startAsGuest();
        main.onEvent(new BaseMessageBean(2));
        main.binding.ivSwitch.performClick();
        // Waits for the SSR engine to run; picking a node then stops it and the status returns to
        // not connected.
        waitUntil(() -> main.ssrManager.engine.isRunning() && ConnectTest.shows(main, R.string.connected));
        SelectCountryActivity select = open(main, main.binding.viewSelect, SelectCountryActivity.class);
        RecyclerView list = select.findViewById(R.id.rv_servers);
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        returnResult(main, select);
        assertEquals("127.0.0.22", main.currentServer.getHostIp());
        assertFalse(main.ssrManager.engine.isRunning());
        assertTrue(ConnectTest.shows(main, R.string.not_connected));
    }

    @Test
    public void pickFastestAndBackWithoutPick() {
        MainActivity main = startAsGuest();
        runStartedServices();
        // Waits until pinging has given the third SSR node the value checked here.
        waitUntil(() -> main.ssrServers.get(2).getPingTime().equals("99999"));
        SelectCountryActivity select = open(main, main.binding.viewSelect, SelectCountryActivity.class);
        // The node handed back for fastest must have a ping no higher than any listed node.
        select.findViewById(R.id.tv_fastest).performClick();
        CountryIPBean fastest = (CountryIPBean) shadowOf(select).getResultIntent().getSerializableExtra("select_bean");
        for (CountryIPBean node : select.adapter.getItems()) {
            assertTrue(Integer.parseInt(fastest.getPingTime()) <= Integer.parseInt(node.getPingTime()));
        }
        returnResult(main, select);
        // The fastest pick shows the fastest_server label and hides the flag.
        assertEquals(main.getString(R.string.fastest_server), main.binding.tvServerName.getText().toString());
        assertEquals(View.INVISIBLE, main.binding.ivServerFlag.getVisibility());

        SelectCountryActivity back = open(main, main.binding.viewSelect, SelectCountryActivity.class);
        // Back gives RESULT_CANCELED, and the current node stays the earlier fastest pick.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        returnResult(main, back);
        assertEquals(fastest.getHostIp(), main.currentServer.getHostIp());
    }

    @Test
    public void vipUserAlsoSeesVipNodesAndNoListShowsEmptyRow() {
        startAsGuest();
        // A user parsed with identity 0 sees seven rows, with a VIP node first.
        UserStore.getInstance().setUser(ApiClient.GSON.fromJson("{\"identity\":0}", UserBean.class));
        SelectCountryActivity vip = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        assertEquals(7, vip.adapter.getItemCount());
        assertTrue(vip.adapter.getData(0).isVip());
        assertEquals("127.0.0.31", vip.adapter.getData(0).getHostIp());

        // Without a server list the selector shows only the empty row.
        UserStore.getInstance().setServerList(null);
        SelectCountryActivity none = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        assertEquals(1, none.adapter.getItemCount());
        assertEquals(com.pritelin.base.R.layout.default_empty, none.adapter.getItemViewType(0));
    }

    @Test
    public void settingStoresAndPostsEachMode() {
        MainActivity main = startAsGuest();
        // A stored mode of 3 checks radio id 4, so ids are mode plus one. Each tap below must
        // store its mode and update main's protocolMode, and ending on mode 0 leaves auto mode on.
        CacheStore.put(app(), "sp_protocol", 3);
        SettingActivity setting = open(main, main.binding.itemSetting, SettingActivity.class);
        RadioGroup modes = setting.findViewById(R.id.rg_mode);
        assertEquals(4, modes.getCheckedRadioButtonId());
        for (int mode : new int[]{1, 2, 4, 0}) {
            modes.check(mode + 1);
            assertEquals(mode, (int) CacheStore.get(app(), "sp_protocol", -1));
            assertEquals(mode, main.protocolMode);
        }
        assertTrue(main.autoMode);
    }

    @Test
    public void buyingIsRefusedUnpaidAndMakesVipWhenPaid() {
        MainActivity main = startAsGuest();
        SubscriptionsActivity subscriptions = open(main, main.binding.itemSubscriptions, SubscriptionsActivity.class);
        // While unpaid, buying shows purchase_unpaid and makes no purchase call.
        subscriptions.findViewById(R.id.btn_buy).performClick();
        assertEquals(subscriptions.getString(R.string.purchase_unpaid), subscriptions.purchaseState.getText().toString());
        assertEquals(0, calls("/purchase"));

        Billing.setPaidForTest(true);
        subscriptions.findViewById(R.id.btn_buy).performClick();
        // Once paid, the purchase completes and the main screen shows the VIP view with its
        // product name and 30 days.
        waitUntil(() -> main.binding.viewVip.getVisibility() == View.VISIBLE);
        assertEquals(subscriptions.getString(R.string.purchase_done), subscriptions.purchaseState.getText().toString());
        assertEquals("VIP\t1\tmonth", main.binding.tvProduct.getText().toString());
        assertEquals("30", main.binding.tvVipDays.getText().toString());
    }

    @Test
    public void helpAboutAndRate() {
        MainActivity main = startAsGuest();
        HelpActivity help = open(main, main.binding.itemHelp, HelpActivity.class);
        // The first text shown on the help screen must be the help_text string.
        assertEquals(help.getString(R.string.help_text), StartApp.texts(help.getWindow().getDecorView()).get(0));
        // Drains the peeked start so that the next open reads the about screen's intent.
        shadowOf(main).getNextStartedActivity();
        AboutActivity about = open(main, main.binding.itemAbout, AboutActivity.class);
        assertEquals("Pritelin 1.0.0", StartApp.texts(about.getWindow().getDecorView()).get(0));
        shadowOf(main).getNextStartedActivity();

        // The rate entry opens a sheet; its positive button starts an ACTION_VIEW to the app's
        // store page.
        main.binding.itemRate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sheet = (AlertDialog) main.serverSheet.getDialog();
        assertTrue(sheet.isShowing());
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pritelin", store.getDataString());
    }
}

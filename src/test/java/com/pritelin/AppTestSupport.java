package com.pritelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import com.github.shadowsocks.bg.BaseService;
import com.pritelin.activity.MainActivity;
import com.google.gson.JsonObject;
import com.pritelin.base.base.BaseApplication;
import com.pritelin.service.PingService;

import apiserver.ApiServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import presentation.ApiClient;
import store.CacheStore;
import store.UserStore;
import vpn.VpnManager;

/**
 * Starts the API stand-in on a free port, points the app's api_url setting at it, and opens
 * MainActivity as the launcher does; each test gets a fresh app state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    public ApiServer server;
    public ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the answers are read from stubs/data under the
        // working directory.
        server = new ApiServer(0, Paths.get("stubs", "data"));
        // Set before any activity starts, so the app's first request goes to this server.
        CacheStore.put(RuntimeEnvironment.getApplication(), ApiClient.KEY_API_URL, server.url());
        // These singletons outlive a test within one JVM, so each test resets them.
        UserStore.getInstance().setUser(null);
        UserStore.getInstance().setServerList(null);
        VpnManager.getInstance().setState(BaseService.State.Idle);
        // The user has allowed the app's VPN before; a test of the consent sets a request.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopServer() {
        // Only tests that opened MainActivity have a controller to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Sticky events would otherwise reach the next test's subscribers.
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    public MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Opens MainActivity and waits for the guest, the server list and the token renewal. */
    public MainActivity startAsGuest() {
        MainActivity main = startMain();
        // Exactly one login, and the stored token equals the one the server issued for this user,
        // so the renewal has finished.
        waitUntil(() -> main.currentUser != null && main.serverList != null && calls("/login") == 1
                && CacheStore.get(app(), ApiClient.KEY_TOKEN, "").equals(server.tokens.get(main.currentUser.getUserid())));
        return main;
    }

    public int calls(String path) {
        return Collections.frequency(server.calls, path);
    }

    /** Runs the main looper until condition holds; background calls answer on it. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the paused main looper by 10 ms, then sleeps so background threads can post
            // their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the services that the app started, as the system would. */
    public static void runStartedServices() {
        Intent intent;
        // Drains every started service; each intent is run as a PingService.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Flags 0, start id 1.
            Robolectric.buildService(PingService.class, intent).create().startCommand(0, 1);
        }
    }

    /** The values of each stats event of that name that the stand-in recorded. */
    public List<JsonObject> stats(String event) {
        List<JsonObject> values = new ArrayList<>();
        // Server threads append to stats, so reads hold its lock.
        synchronized (server.stats) {
            for (JsonObject stat : server.stats) {
                if (stat.get("event").getAsString().equals(event)) {
                    values.add(stat.getAsJsonObject("values"));
                }
            }
        }
        return values;
    }

    public static BaseApplication app() {
        return BaseApplication.instance;
    }
}

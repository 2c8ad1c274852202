package com.pritelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.github.shadowsocks.bg.BaseService;
import com.pritelin.activity.MainActivity;
import com.pritelin.base.base.BaseApplication;

import apiserver.ApiServer;

import java.nio.file.Paths;
import java.time.Duration;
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
        server = new ApiServer(0, Paths.get("stubs", "data"));
        CacheStore.put(RuntimeEnvironment.getApplication(), ApiClient.KEY_API_URL, server.url());
        UserStore.getInstance().setUser(null);
        UserStore.getInstance().setServerList(null);
        VpnManager.getInstance().setState(BaseService.State.Idle);
        // The user has allowed the app's VPN before; a test of the consent sets a request.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    public MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper until condition holds; background calls answer on it. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static BaseApplication app() {
        return BaseApplication.instance;
    }
}

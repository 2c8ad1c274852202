/*
 * Tests connecting end to end through MainActivity started as a guest, reading its public fields
 * and binding views. A mode is chosen by passing a BaseMessageBean with a mode number to onEvent.
 * Clicking the switch view connects or disconnects, and waitUntil spins the main looper until the
 * status text, flags or recorded stats settle. Cases cover each mode, falling over to another node
 * or protocol after a failed node, the country dialog when no node of a country works, ping
 * ordering, VPN consent, and how a mode change treats a running tunnel.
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

import com.pritelin.activity.MainActivity;
import com.pritelin.activity.SelectCountryActivity;
import com.pritelin.base.bean.BaseMessageBean;
import com.pritelin.bean.CountryIPBean;
import com.pritelin.service.PingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTestSupport {

    /**
     * Compares the shown status with a string resource; ScreensTest uses it too.
     */
    static boolean shows(MainActivity main, int status) {
        return main.getString(status).equals(main.binding.tvConnectStatus.getText().toString());
    }

    @Test
    public void connectsAndDisconnectsInEachMode() {
        MainActivity main = startAsGuest();
        // Modes 0 to 4, five in all, each connecting once and disconnecting once.
        for (int mode = 0; mode <= 4; mode++) {
            main.onEvent(new BaseMessageBean(mode));
            main.binding.ivSwitch.performClick();
            waitUntil(() -> shows(main, R.string.connected));
            // The connected state shows its colour, connect icon and open-switch drawable.
            assertEquals(main.getColor(R.color.c_69C9B1), main.binding.tvConnectStatus.getCurrentTextColor());
            assertEquals(R.drawable.icon_connect, shadowOf(main.binding.ivConnect.getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.vpn_switch_open, shadowOf(main.binding.ivSwitch.getDrawable()).getCreatedFromResId());
            main.binding.ivSwitch.performClick();
            // Also waits for both tunnels to stop, so the next mode starts from idle.
            waitUntil(() -> shows(main, R.string.not_connected) && !main.vpnManager.isRunning() && !main.openVpnRunning);
            assertEquals(R.drawable.hongshu, shadowOf(main.binding.ivConnectBg.getDrawable()).getCreatedFromResId());
            // Each mode adds one disconnect, so mode 3 waits for at least 4 events. The copy is
            // needed because the lambda can only capture effectively final values.
            int disconnects = mode + 1;
            waitUntil(() -> stats("disconnected").size() >= disconnects);
        }
        // One connection is recorded per mode, and the first of them is to the host given here.
        waitUntil(() -> server.connections.size() == 5);
        assertEquals("127.0.0.11", server.connections.get(0).get("host").getAsString());
        assertEquals(5, stats("connect_result").size());
        assertEquals(5, stats("disconnected").size());
    }

    @Test
    public void failedNodeLeadsToNextNodeOfSameCountry() {
        MainActivity main = startAsGuest();
        main.onEvent(new BaseMessageBean(1));
        // In mode 1, the second SSR node is picked first; the test expects it to fail.
        main.currentServer = main.ssrServers.get(1);
        assertEquals("127.0.0.12", main.currentServer.getHostIp());
        main.binding.ivSwitch.performClick();
        waitUntil(() -> shows(main, R.string.connected));
        // The app moves to the other node of the same country and records the failed host in
        // clickedHosts.
        assertEquals("127.0.0.11", main.currentServer.getHostIp());
        assertTrue(main.clickedHosts.contains("127.0.0.12"));
        waitUntil(() -> stats("node_result").size() == 2);
        // Two node results, the failed one first; a duration of zero or less marks the failure.
        assertTrue(stats("node_result").get(0).get("duration").getAsLong() <= 0);
        assertEquals("127.0.0.12", stats("node_result").get(0).get("host").getAsString());
    }

    @Test
    public void autoModeFallsBackByProtPriAfterIpsecFailure() {
        MainActivity main = startAsGuest();
        // The second IPsec node fails. Passing true lets the fallback follow protocol priority,
        // ending connected on the first SSR node.
        main.currentServer = main.ipsecServers.get(1);
        assertEquals("127.0.0.21", main.currentServer.getHostIp());
        main.startIpsecConnection(true);
        waitUntil(() -> shows(main, R.string.connected));
        assertEquals(main.ssrServers.get(0).getHostIp(), main.currentServer.getHostIp());
        assertTrue(main.vpnManager.isRunning());
    }

    @Test
    public void autoModeEndsTheRoundWhenNoNodeIsLeft() {
        MainActivity main = startAsGuest();
        // With no SSR nodes to fall back to, the round ends with a single failed connect_result
        // and the status not connected.
        main.ssrServers.clear();
        main.currentServer = main.ipsecServers.get(1);
        main.startIpsecConnection(true);
        waitUntil(() -> stats("connect_result").size() == 1);
        assertTrue(stats("connect_result").get(0).get("duration").getAsLong() <= 0);
        assertTrue(shows(main, R.string.not_connected));
    }

    @Test
    public void autoModeRetriesTheNodeThatTryNextServerChoseAndReportsAuto() {
        MainActivity main = startAsGuest();
        // Moves the second SSR node to the front. It fails, the retry lands on the node that
        // tryNextServer picks, and the start is reported with country "auto".
        main.ssrServers.add(0, main.ssrServers.remove(1));
        assertEquals("127.0.0.12", main.ssrServers.get(0).getHostIp());
        main.binding.ivSwitch.performClick();
        waitUntil(() -> shows(main, R.string.connected));
        assertEquals("127.0.0.11", main.currentServer.getHostIp());
        assertEquals("auto", stats("connect_start").get(0).get("country").getAsString());
    }

    @Test
    public void protPriRanksGiveEachProtocolItsNodes() {
        MainActivity main = startAsGuest();
        List<Integer> protPri = main.serverList.getFree().getConfig().getProtPri();
        protPri.clear();
        // Reorders protocol priority to 3, 1, 2 and applies the list again. The expected lists
        // below are how the nodes divide under that order, and the switch then connects over SSR.
        protPri.addAll(Arrays.asList(3, 1, 2));
        main.applyServerList(main.serverList);
        assertEquals(Arrays.asList("127.0.0.11", "127.0.0.13", "127.0.0.21"), hosts(main.ipsecServers));
        assertEquals(Arrays.asList("127.0.0.14"), hosts(main.openVpnServers));
        assertEquals(Arrays.asList("127.0.0.12", "127.0.0.22"), hosts(main.ssrServers));
        main.binding.ivSwitch.performClick();
        waitUntil(() -> shows(main, R.string.connected));
        assertTrue(main.ssrConnected);
    }

    static List<String> hosts(List<CountryIPBean> nodes) {
        List<String> hosts = new ArrayList<>();
        for (CountryIPBean node : nodes) {
            hosts.add(node.getHostIp());
        }
        return hosts;
    }

    @Test
    public void countryDialogWhenNoNodeOfTheCountryConnects() {
        MainActivity main = startAsGuest();
        // In mode 2 the chosen node and the other node of its country both fail, so the country
        // sheet opens while the status stays not connected.
        main.onEvent(new BaseMessageBean(2));
        main.currentServer = main.ipsecServers.get(1);
        main.binding.ivSwitch.performClick();
        waitUntil(() -> main.countrySheet != null && main.countrySheet.getDialog() != null && main.countrySheet.getDialog().isShowing());
        assertTrue(main.clickedHosts.containsAll(Arrays.asList("127.0.0.21", "127.0.0.22")));
        assertTrue(shows(main, R.string.not_connected));
        waitUntil(() -> stats("connect_result").size() == 1);
        assertTrue(stats("connect_result").get(0).get("duration").getAsLong() <= 0);

        ((AlertDialog) main.countrySheet.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectCountryActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_SELECT_COUNTRY, request.requestCode);
        // The selector is asked to open on the last host tried.
        assertEquals("127.0.0.22", request.intent.getStringExtra("ip_host"));
    }

    @Test
    public void pingServiceOrdersNodesByPing() {
        MainActivity main = startAsGuest();
        // Runs the PingService instances the app started. The node that fails to answer gets
        // FAILED_PING and sorts last, and the reachable ones come first in ascending ping order.
        runStartedServices();
        waitUntil(() -> PingService.FAILED_PING.equals(main.ssrServers.get(2).getPingTime()));
        assertEquals("127.0.0.12", main.ssrServers.get(2).getHostIp());
        assertTrue(Integer.parseInt(main.ssrServers.get(0).getPingTime()) <= Integer.parseInt(main.ssrServers.get(1).getPingTime()));
        assertEquals("127.0.0.13", main.ipsecServers.get(0).getHostIp());
        assertEquals(PingService.FAILED_PING, main.ipsecServers.get(1).getPingTime());
        // The ping outcome is also written back into the server list's node data as its result
        // flag.
        assertFalse(main.serverList.getFree().getServers().get(0).getData().get(1).isResult());
        assertTrue(main.serverList.getFree().getServers().get(0).getData().get(0).isResult());
    }

    @Test
    public void vpnConsentIsRequestedAndItsCancelReported() {
        MainActivity main = startAsGuest();
        // A non-null prepare intent means consent is needed, so the switch starts the consent
        // activity instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        main.binding.ivSwitch.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_VPN, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> stats("vpn_permission_canceled").size() == 1);
        // The requested and canceled events must carry the same request value, pairing them.
        assertEquals(stats("vpn_permission_requested").get(0).get("request"), stats("vpn_permission_canceled").get(0).get("request"));
        assertTrue(shows(main, R.string.not_connected));
    }

    @Test
    public void connectingSpinsThenModeChangeStopsTunnelButAutoDoesNot() {
        MainActivity main = startAsGuest();
        main.onEvent(new BaseMessageBean(2));
        main.binding.ivSwitch.performClick();
        // Before the tunnel is up, the status reads connecting, the connecting icon shows and the
        // rotation runs; once connected the rotation pauses.
        assertTrue(shows(main, R.string.connecting));
        assertEquals(R.drawable.icon_connecting, shadowOf(main.binding.ivConnect.getDrawable()).getCreatedFromResId());
        assertTrue(main.rotateAnimator.isRunning());
        waitUntil(() -> shows(main, R.string.connected));
        assertTrue(main.rotateAnimator.isPaused());
        // Switching to mode 0 keeps the running SSR tunnel and turns auto mode on.
        main.onEvent(new BaseMessageBean(0));
        assertTrue(main.ssrConnected);
        assertTrue(main.autoMode);
        // Switching to mode 1 stops the SSR engine and returns the status to not connected.
        main.onEvent(new BaseMessageBean(1));
        waitUntil(() -> shows(main, R.string.not_connected));
        assertFalse(main.ssrConnected);
        assertFalse(main.ssrManager.engine.isRunning());
        assertEquals(1, main.protocolMode);
    }
}

/*
 * Runs the main VPN screen. It restores the cached user and server list, splits the servers into
 * per-protocol lists by the server-side priority, and starts or stops a connection through one of
 * several managers according to protocolMode. Results come back through stateChanged from the
 * Shadowsocks binder and through the ipsecReceiver and stateReceiver broadcasts, which feed
 * updateStatus for the switch UI and the StatsReporter reports. A failed node leads to the next
 * untried host of the same country through tryNextServer, or in auto mode to chooseFallback across
 * ipsecServers and ssrServers. The connection state is kept in shared fields (currentServer,
 * protocolMode, autoMode, session ids and start times), so the start methods set them before the
 * receivers and callbacks read them.
 */
package com.pritelin.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceDataStore;

import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.ShadowsocksConnection;
import com.github.shadowsocks.aidl.TrafficStats;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.preference.DataStore;
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener;
import com.pritelin.R;
import com.pritelin.base.AppUIActivity;
import com.pritelin.base.base.BaseApplication;
import com.pritelin.base.bean.BaseMessageBean;
import com.pritelin.base.bean.ServerListBean;
import com.pritelin.base.bean.ServerPortsBean;
import com.pritelin.base.bean.ServersBean;
import com.pritelin.base.bean.ServersData;
import com.pritelin.base.bean.UserBean;
import com.pritelin.bean.CountryIPBean;
import com.pritelin.service.PingService;

import contract.MainView;

import databinding.MainBinding;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import dialog.CountrySelectDialog;
import dialog.DeleteAccountDialog;
import dialog.MessageDialog;
import dialog.ServerSheet;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import mvp.ActivityStack;
import mvp.ConnectionCallbacks;
import mvp.PresenterHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import presentation.MainPresenter;

import stats.StatsReporter;

import store.CacheStore;
import store.DateFormatter;
import store.UserStore;

import util.ClickUtils;
import util.CountryUtils;

import vpn.SsrManager;
import vpn.VpnManager;
import vpn.XrayConnector;
import vpn.XrayManager;

/**
 * The activity serves as the presenter's view, as the callback for the Shadowsocks service binding
 * that vpnManager sets up, and as a listener on the public DataStore, so all three kinds of events
 * arrive on this one object and share its fields.
 */
public class MainActivity extends AppUIActivity<MainBinding, MainView, MainPresenter> implements MainView, ShadowsocksConnection.Callback,
        OnPreferenceDataStoreChangeListener {


    /**
     * Identity 0 decides three things here: VIP server groups are added to the lists,
     * tryNextServer searches them, and the VIP panel is shown. A null user is handled like a non-0
     * identity.
     */
    public UserBean currentUser;
    /**
     * Request code for the system VPN consent screen that connect opens. Only a cancelled result
     * with this code is handled, by reporting vpnRequestId.
     */
    public static final int REQUEST_VPN = 1;

    /**
     * Kept so that showMessageDialog can reuse the same dialog while the code and text stay the
     * same.
     */
    public MessageDialog messageDialog;
    /**
     * True when protocolMode is 0. stopAll clears it and autoConnect sets it again. It picks
     * "auto" instead of the country flag in every report, and in ipsecReceiver it chooses
     * chooseFallback over tryNextServer.
     */
    public boolean autoMode;
    /**
     * Created in initView. Its message chain runs until onDestroy removes the queued messages.
     */
    public RefreshHandler refreshHandler;


    /**
     * Returns the activity itself, so presenter results such as onServerList and onUserInfo are
     * delivered to the methods below.
     */
    @Override
    public ConnectionCallbacks getViewCallbacks() {
        return this;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    // 每 30 分鐘重新登錄一次
    public static class RefreshHandler extends Handler {
        /**
         * Held weakly, so a queued message does not by itself keep the activity reachable.
         * onDestroy also clears the queue.
         */
        public WeakReference<MainActivity> activityRef;

        public RefreshHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        /**
         * Logs in again with the credentials of the stored user, then posts the next message
         * 30*60*1000 = 1,800,000 ms later. Each message schedules the next one, so the chain
         * started in initView repeats every 30 minutes.
         */
        @Override
        public void handleMessage(Message msg) {
            UserBean userBean = UserStore.getInstance().getUser();
            activityRef.get().presenter.login(userBean.getUsername(), userBean.getPassword());
            sendEmptyMessageDelayed(0, 30*60*1000);
        }
    }

    /**
     * One connect session can span several node attempts. Only calls with isFirst true set these
     * two fields, so retries and fallbacks report under the same id and measure time from the
     * first attempt.
     */
    public long sessionId;
    public long sessionStart;
    /**
     * Unlike sessionId, these are reset on every node attempt by startIpsecConnection and
     * startSsrConnection, so each node result is timed from its own start.
     */
    public long nodeSessionId;
    public long nodeSessionStart;
    /**
     * 1 is set by startSsrConnection, 2 by startIpsecConnection and 3 by startOpenVpn. The value
     * is passed unchanged to reportConnectStart and reportConnectResult.
     */
    public int connectMode;

    /* ---------- 節點列表與當前選中節點 ---------- */
    public ServerListBean serverList;     // 服務器總數據
    /**
     * Set by selectServer, autoConnect, chooseFallback and the country-selection result. The
     * start, report and receiver paths all read it, so one of those must have run first.
     */
    public CountryIPBean currentServer;   // 當前節點
    /**
     * initView restores it from the cached "sp_protocol" value, where a missing value means 0.
     * EventBus codes 0 to 4 change it at run time.
     */
    public int protocolMode;              // 0 自動, 1 SSR, 2 IPSec, 3 SUPER_OPEN_VPN, 4 OPEN_VPN

    /* ---------- 狀態監聽 ---------- */
    public ObjectAnimator rotateAnimator;            // 連接中旋轉動畫
    /**
     * 0 means no live connection. updateStatus stores the Connected time here and uses it on
     * Stopped to report how long the connection lasted.
     */
    public long connectedSince;                      // 計算連接時長

    /* ---------- 枚舉模式 ---------- */
    public static final int PRIORITY_SSR   = 100;   // SSR
    /**
     * Dividing each constant by PRIORITY_SSR gives the serverType code that applyServerList
     * filters by: 100 gives 1, 200 gives 2 and 300 gives 3.
     */
    public static final int PRIORITY_IPSEC = 200;   // IPSec
    public static final int PRIORITY_OPENVPN= 300; // OpenVPN
    /**
     * Used only as an activity request code. It is the same number as PRIORITY_SSR, but the two
     * are never compared.
     */
    public static final int REQUEST_SELECT_COUNTRY = 100; // 選擇國家

    /* ---------- Dialog ---------- */
    public ServerSheet serverSheet;                 // 評分彈窗
    /**
     * Built once, on the first showCountryDialog call, and then reused.
     */
    public CountrySelectDialog countrySheet;      // 國家選擇彈窗

    /* ---------- VPN / SSR ---------- */

    public VpnManager vpnManager;
    /**
     * All three managers, and xrayConnector, are singletons that initView fetches. Nothing here
     * can use them before initView has run.
     */
    public SsrManager ssrManager;
    public XrayManager xrayManager;

    public XrayConnector xrayConnector;
    public OpenVPNService openVpnService = new OpenVPNService();
    public OpenVPNThread openVpnThread = new OpenVPNThread();
    /**
     * startIpsecConnection reads this flag to choose between starting and stopping, so calling it
     * twice in a row stops the ssrManager connection that the first call began.
     */
    public boolean ssrConnected = false;                 // IPSec 連接是否已啟動
    /**
     * Hosts tried in the current round. tryNextServer adds to it, and switchClick empties it when
     * the user begins a new round.
     */
    public HashSet<String> clickedHosts = new HashSet<>();//每次自動循環时不選中上个失败的服务器
    public long lastConnectAttempt = 0L;                 // 點擊連接的時間戳（ms）

    /**
     * Rebuilds the four protocol lists from scratch on every call, so nodes from an earlier list
     * do not stay behind.
     */
    public final void applyServerList(ServerListBean serverListBean) {
        List<CountryIPBean> all = buildServerList(serverListBean);
        ssrServers.clear();
        ipsecServers.clear();
        openVpnServers.clear();
        otherServers.clear();

        // The priority list is always read from the free section, even when VIP nodes were added
        // to the list.
        List<Integer> protList = serverListBean.getFree().getConfig().getProtPri();
        setPriorityOrder(protList);//设置优先级列表

        // priorityOrder maps slot to protocol, and protList maps protocol to rank. For example,
        // protList [2,1,3] gives priorityOrder [IPSEC, SSR, OPENVPN]. Each slot filters by the
        // serverType code of its protocol: 1 SSR, 2 IPSec, 3 OpenVPN.
        for(int index = 0; index< priorityOrder.length; index++) {
            // Protocol constant stored in this slot. Slot 0 holds the highest priority.
            int item = priorityOrder[index];//固定排序
            // For example, 200 / 100 gives type 2, the IPSec code that filterByType looks for in
            // each node's serverType list.
            int type = item / PRIORITY_SSR;//协议类型
            // Only the first pass reads the full list. The later passes read otherServers, which
            // holds the nodes that an earlier pass did not match.
            List<CountryIPBean> from = index == 0 ? all : otherServers;
           // A slot that is still 0, because protList had fewer than three entries, matches no
           // case and fills no list on its pass.
           switch (item){
               case PRIORITY_SSR:
                   filterByType(from, type, ssrServers);
                   break;
               case PRIORITY_IPSEC:
                   filterByType(from,type, ipsecServers);
                   break;
               case PRIORITY_OPENVPN:
                   filterByType(from,type, openVpnServers);
                   break;
           }
        }

        // List.sort exists only from API 24. Below that, each list keeps the order of the server
        // data. Every ping time must parse as a decimal integer. Ascending order puts "45" before
        // "120", so index 0 is the fastest node.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ssrServers.sort((first, second) -> Integer.parseInt(first.getPingTime()) - Integer.parseInt(second.getPingTime()));
            ipsecServers.sort((first, second) -> Integer.parseInt(first.getPingTime()) - Integer.parseInt(second.getPingTime()));
            openVpnServers.sort((first, second) -> Integer.parseInt(first.getPingTime()) - Integer.parseInt(second.getPingTime()));
        }
    }

    /**
     * Every bean that lacks waitedType, or has a null type list, is added to otherServers once, so
     * the passes after it can still use that bean.
     */
    public final void filterByType(List<CountryIPBean> all, int waitedType, List<CountryIPBean> target) {
        for (CountryIPBean bean : all){
            // A node with type list [1,3] matches SSR and OpenVPN. Because the later passes read
            // otherServers, which still holds every node a pass did not match, a node typed [2,3]
            // under the order SSR, IPSec, OpenVPN misses pass one and then lands in both
            // ipsecServers and openVpnServers.
            if(bean.getServerType() != null && bean.getServerType().contains(waitedType)){
                target.add(bean);
            } else if (!otherServers.contains(bean)) {
                otherServers.add(bean);
            }
        }
    }

    /**
     * Flattens every country group into one bean per host and copies the group's flag, name and
     * list timestamp onto each bean. The result holds the VIP nodes first (only for identity 0),
     * then the free nodes, in the server's order.
     */
    public final List<CountryIPBean> buildServerList(ServerListBean serverListBean) {
        List<CountryIPBean> servers = new ArrayList<>();
        if(currentUser != null && currentUser.getIdentity() == 0){
            for (ServersBean s : serverListBean.getVip().getServers()) {
                for (ServersData data : s.getData()) {
                    CountryIPBean country = new CountryIPBean();
                    country.setCountryflag(s.getCountryflag());
                    country.setCountryname(s.getCountryname());
                    country.setHostIp(data.getHostIp());
                    country.setVip(true);
                    country.setServerPorts(data.getServerPorts());
                    country.setRecommand(data.getRecommand());
                    country.setServerType(data.getServerType());
                    // Each bean keeps the timestamp of the section it came from, VIP or free.
                    country.setServerListTimestamp(serverListBean.getVip().getServerListTimestamp());
                    country.setPort(data.getServerPorts());
                    country.setXray(data.getXray());
                    country.setResult(data.isResult());
                    country.setPingTime(data.getPingTime());
                    servers.add(country);
                }
            }
        }

        for (ServersBean s : serverListBean.getFree().getServers()){
            for (ServersData data:s.getData()) {
                CountryIPBean country = new CountryIPBean();
                country.setCountryflag(s.getCountryflag());
                country.setCountryname(s.getCountryname());
                country.setHostIp(data.getHostIp());
                country.setVip(true);
                country.setServerPorts(data.getServerPorts());
                country.setRecommand(data.getRecommand());
                country.setServerType(data.getServerType());
                country.setServerListTimestamp(serverListBean.getFree().getServerListTimestamp());
                country.setXray(data.getXray());
                country.setResult(data.isResult());
                country.setPingTime(data.getPingTime());
                servers.add(country);
            }
        }
        // An empty server section simply adds nothing. The caller then filters this list into the
        // protocol lists.
        return servers;
    }

    /**
     * Entry i of protList is the 1-based slot for protocol i (SSR, IPSec, OpenVPN). For example,
     * [3,1,2] puts IPSec in slot 0, OpenVPN in slot 1 and SSR in slot 2. A value outside 1 to 3
     * throws ArrayIndexOutOfBoundsException. Slots that are not written keep the value from the
     * previous call, or 0 the first time.
     */
    public final void setPriorityOrder(List<Integer> protList) {
        if(protList.size() > 0) {
            priorityOrder[protList.get(0) - 1] = PRIORITY_SSR;
        }
        if(protList.size() > 1) {
            priorityOrder[protList.get(1) - 1] = PRIORITY_IPSEC;
        }
        if(protList.size() > 2) {
            priorityOrder[protList.get(2) - 1] = PRIORITY_OPENVPN;
        }
    }


    /**
     * Three slots holding PRIORITY_* constants in priority order. applyServerList fills them, and
     * autoConnect reads only slot 0.
     */
    public int[] priorityOrder = new int[3];

    /**
     * 轮询同一国家的下一个服务器并立即尝试连接
     */
    public final void tryNextServer() {
        // Marks the failed host as tried, then picks the first untried host whose group has the
        // same country flag. VIP groups are searched first, and only for identity 0. The call to
        // connect(false) keeps the current sessionId.
        clickedHosts.add(currentServer.getHostIp());
        if (currentUser != null && currentUser.getIdentity() == 0) {
            for (ServersBean s : serverList.getVip().getServers()) {
                for (ServersData data : s.getData()) {
                    if (TextUtils.equals(s.getCountryflag(), currentServer.getCountryflag()) && !clickedHosts.contains(data.getHostIp())) {
                        selectServer(data, s.getCountryflag(), s.getCountryname(), serverList.getVip().getServerListTimestamp());
                        connect(false);
                        return;
                    }
                }
            }
        }

        for (ServersBean s : serverList.getFree().getServers()){
            for (ServersData data : s.getData()) {
                if (TextUtils.equals(s.getCountryflag(), currentServer.getCountryflag()) && !clickedHosts.contains(data.getHostIp())) {
                    selectServer(data, s.getCountryflag(), s.getCountryname(), serverList.getFree().getServerListTimestamp());
                    connect(false);
                    return;
                }
            }
        }

        // 同一国家已无可用节点：上报失败并弹出国家选择
        StatsReporter.getInstance().reportConnectResult(protocolMode,autoMode ? "auto" : currentServer.getCountryflag(), sessionId,
                0L-(System.currentTimeMillis()-sessionStart),connectMode);

        // The report above passes the session's elapsed time as a negative number, for example
        // 4,200 ms as -4200. The same sign marks a failure in every result report here. After
        // that, the user is asked to pick another country.
        showCountryDialog();
    }


    /**ipsec-start */
    public final void startIpsecConnection(boolean isFirst) {
        // With no node chosen there is nothing to start or stop, and no session is reported.
        if(this.currentServer==null){
            return;
        }
        connectMode=2;
        // Acts as a toggle: if ssrManager was started earlier, this call only stops it. In both
        // cases the session and node reports below are still sent.
        if (ssrConnected) {
            ssrConnected = false;
            ssrManager.stop();
            updateStatus("Stopped");
        } else {
            ssrConnected = true;
            ssrManager.start(this,currentServer);
            updateStatus("Connecting");
            lastConnectAttempt = System.currentTimeMillis();
        }

        if(isFirst) {
            // nextInt(89999999) gives 0 to 89,999,998, so adding 10,000,000 always gives an
            // eight-digit id between 10,000,000 and 99,999,998.
            sessionId = new Random().nextInt(89999999) + 10000000;
            sessionStart = System.currentTimeMillis();
            StatsReporter.getInstance().reportConnectStart(protocolMode,autoMode ? "auto":currentServer.getCountryflag(), sessionId,connectMode);
        }

        // 上报连接开始
        ServerPortsBean serverPorts = currentServer.getServerPorts();
        // Only protocolMode 1 (the first SSR port) and 2 (the ikev2 port) give a port. Auto mode 0
        // and modes 3 and 4 report port 0.
        int port = 0 ;
        if(protocolMode ==1){
            port=serverPorts.getSsr().get(0);
        }else if(protocolMode==2){
            port=serverPorts.getIkev2();
        }
        nodeSessionId = new Random().nextInt(89999999) + 10000000;
        nodeSessionStart = System.currentTimeMillis();
        // The list timestamp always comes from the free section, even for a VIP node.
        StatsReporter.getInstance().reportNodeStart(currentServer.getHostIp(),port,protocolMode,serverList.getFree().getServerListTimestamp(),
                autoMode ?"auto":currentServer.getCountryflag(),currentServer.getRecommand(),nodeSessionId);
    }

    /**
     * Unlike startIpsecConnection, this always starts vpnManager and never stops it. Stopping goes
     * through stopAll or the country-selection result.
     */
    public final void startSsrConnection(boolean isFirst) {
        vpnManager.start(this,currentServer);
        lastConnectAttempt = System.currentTimeMillis();
        connectMode = 1;
        if(isFirst) {
            sessionId = new Random().nextInt(89999999) + 10000000;
            sessionStart = System.currentTimeMillis();
            StatsReporter.getInstance().reportConnectStart(protocolMode,autoMode ? "auto":currentServer.getCountryflag(), sessionId,connectMode);
        }

        // 上报连接开始
        ServerPortsBean serverPorts = currentServer.getServerPorts();
        int port = 0 ;
        if(protocolMode ==1){
            port=serverPorts.getSsr().get(0);
        }else if(protocolMode==2){
            port=serverPorts.getIkev2();
        }
        nodeSessionId = new Random().nextInt(89999999) + 10000000;
        nodeSessionStart = System.currentTimeMillis();
        StatsReporter.getInstance().reportNodeStart(currentServer.getHostIp(),port,protocolMode,serverList.getFree().getServerListTimestamp(),
                autoMode ?"auto":currentServer.getCountryflag(),currentServer.getRecommand(),nodeSessionId);

    }


    /* ---------- 生命週期 ---------- */


    @Override
    public void onResume() {
        // Registers the receivers only while the activity is in the foreground. stateReceiver
        // listens to in-process local broadcasts only, and the other two are registered as not
        // exported. Status changes sent while the activity is paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                stateReceiver,
                new IntentFilter("connectionState")    // 过滤字段
        );
        IntentFilter filter = new IntentFilter();
        filter.addAction("connectionIPSecState");    // 接收动作
        ContextCompat.registerReceiver(this, ipsecReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 使用context-registered注册动态接收器
        ContextCompat.registerReceiver(this, xrayReceiver, new IntentFilter("V2RAY_CONNECTION_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The receivers are registered before super.onResume, so they are in place before the
        // resumed state is set up.
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregisters what onResume registered. The null checks cover a receiver that was never
        // created.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        // 注销动态接收器
        if (xrayReceiver != null) {
            unregisterReceiver(xrayReceiver);
        }
        if(ipsecReceiver!=null){
            unregisterReceiver(ipsecReceiver);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    /**
     * Creates and registers the receiver once. After that, onResume and onPause register and
     * unregister it.
     */
    public final void registerXrayReceiver() {
        // Builds and registers the receiver once. Later calls return at once.
        if (xrayReceiver != null) return;
        xrayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "STATE" extra must be present. requireNonNull throws a NullPointerException
                // for a broadcast that lacks it. The three states are only logged, and the
                // on-screen status comes from stateReceiver.
                Serializable s = intent.getExtras().getSerializable("STATE");
                Objects.requireNonNull(s);
                String state = s.toString();
                switch (state){
                    case "V2RAY_CONNECTED":
                        Log.e("Xray-MainActivity","Connected: ");
                        break;
                    case "V2RAY_CONNECTING":
                        Log.e("Xray-MainActivity","Connecting: ");
                        break;
                    case "V2RAY_DISCONNECTED":
                        Log.e("Xray-MainActivity","Stopped: ");
                        break;
                }
            }
        };
        ContextCompat.registerReceiver(this, xrayReceiver, new IntentFilter("V2RAY_CONNECTION_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Acts as a toggle: when stateReceiver has marked OpenVPN as running, this call stops the
     * thread and returns. Otherwise it sets connectMode 3 and passes currentServer to
     * xrayConnector. isXray is true when called from startSuperOpenVpn and false for mode 4.
     */
    public final void startOpenVpn(boolean isFirst,boolean isXray){
        if(openVpnRunning){
            openVpnRunning =false;
            OpenVPNThread.stop();
            return;
        }
        connectMode=3;
        xrayConnector.connect(this,isXray, currentServer);
    }

    public BroadcastReceiver xrayReceiver;
    /**
     * Set true by the TCP_CONNECT broadcast and false by DISCONNECTED or a stop in startOpenVpn.
     * It decides whether a call stops or starts.
     */
    public boolean openVpnRunning = false;

    /**
     * Needs the permission that xrayManager checks, and otherwise requests it. When idle, it
     * starts Xray with the second entry of the node's xray list, so that list needs at least two
     * entries, and then starts OpenVPN on top. When not idle, the same call stops both.
     */
    public final void startSuperOpenVpn(boolean isFirst) {
        registerXrayReceiver();
        if (xrayManager.checkPermission(this)) {
            if(xrayManager.isIdle()){
                updateStatus("Connecting");
                xrayManager.start(getApplicationContext(), currentServer.getXray().get(1));
                startOpenVpn(isFirst,true);
            } else {
                xrayManager.stop(getApplicationContext());
                if(openVpnRunning){
                    OpenVPNThread.stop();
                }
            }
        } else {
            requestPermissions();
        }
    }

    /**
     * From API 33 only the notification permission is requested, with code 101. Below that, VPN
     * consent is requested with code 0. onActivityResult has no branch for 0 or 101, so those
     * results reach only super.
     */
    public final void requestPermissions() {
        int requestCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 101 : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            }
        } else{
            // prepare returns null when VPN consent has already been given. The result is then
            // forwarded directly as RESULT_OK.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, requestCode);
            } else {
                // Results are routed through the same callback whether or not the consent screen
                // was shown.
                onActivityResult(requestCode, RESULT_OK, null);
            }
        }
    }

    /**
     * Sets the Stopped status and leaves auto mode first, then stops every manager that is active.
     * It returns true only if something was stopped. Stopping Xray while OpenVPN is not running
     * leaves the result false.
     */
    public final boolean stopAll() {
        updateStatus("Stopped");
        autoMode = false;
        boolean stop = false;
        if (ssrConnected) {
            ssrConnected = false;
            ssrManager.stop();
            stop =true;
        }
        if (vpnManager.isRunning()) {
            vpnManager.stop();
            stop =true;
        }
        if(!xrayManager.isIdle()){
            xrayManager.stop(getApplicationContext());
            if(openVpnRunning){
                OpenVPNThread.stop();
                stop =true;
            }
        }
        if(openVpnRunning){
            OpenVPNThread.stop();
            stop =true;
        }

        return stop;
    }

    /**
     * Acts as a toggle: if stopAll stopped anything, this call ends there, so tapping the switch
     * while connected disconnects. Only when nothing was running does it set autoMode and start
     * the top-priority protocol.
     */
    public final void autoConnect(boolean isFirst) {
        if(stopAll()){
            return;
        }
        autoMode = true;

        // Only the top-priority protocol is tried here. If its list is empty, nothing happens and
        // the status stays as set by stopAll. Fallback to other protocols happens only in
        // ipsecReceiver. A new round starts from the top node; a retry keeps the node that
        // tryNextServer chose.
        int type = priorityOrder[0];
        switch (type){
            case PRIORITY_SSR:
                if(!ssrServers.isEmpty()){
                    if (isFirst) currentServer = ssrServers.get(0);
                    startSsrConnection(isFirst);
                    Log.e("aaa","SSR-AUTO-"+ssrServers.size()+"--"+currentServer.getHostIp());
                }
                break;
            case PRIORITY_IPSEC:
                if(!ipsecServers.isEmpty()){
                    if (isFirst) currentServer = ipsecServers.get(0);
                    startIpsecConnection(isFirst);
                    Log.e("aaa","IPSEC-AUTO-"+currentServer.getHostIp());
                }
                break;
            case PRIORITY_OPENVPN:
                if(!openVpnServers.isEmpty() ){
                    if (isFirst) currentServer = openVpnServers.get(0);
                    startSuperOpenVpn(isFirst);
                    Log.e("aaa","OV-AUTO-"+currentServer.getHostIp());
                }
                break;
        }
    }


    /**
     * A null result from VpnService.prepare means consent is already granted. Otherwise the
     * consent screen is shown under a new eight-digit request id, and the connection starts only
     * on a later call once prepare returns null.
     */
    public final void connect(boolean isFirst) {
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            // With no server list yet, nothing starts and no permission is asked for.
            if (serverList == null) return;

            if(protocolMode == 0) {//自动连接模式
                // Auto mode opens a new session on a new round, and keeps it on a retry.
                autoConnect(isFirst);
            } else if (protocolMode == 2) {
                // In manual modes a missing node falls back to the first host of the first free
                // group.
                if (currentServer == null)selectFirstServer();
                Log.e("connect", "IPSEC-"+currentServer.getHostIp());
                startIpsecConnection(isFirst);
            } else if(protocolMode == 1) {
                if (currentServer == null)selectFirstServer();
                Log.e("connect", "SSR-"+currentServer.getHostIp());
                startSsrConnection(isFirst);
            } else if(protocolMode == 3){
                if (currentServer == null)selectFirstServer();
                Log.e("connect", "SUPER_OPEN_VPN-"+currentServer.getHostIp());
                startSuperOpenVpn(isFirst);
            } else if(protocolMode == 4){
                if (currentServer == null)selectFirstServer();
                Log.e("connect", "OPEN_VPN-"+currentServer.getHostIp());
                startOpenVpn(isFirst,false);
            }
        } else {
            vpnRequestId = new Random().nextInt(89999999) + 10000000;
            StatsReporter.getInstance().reportVpnPermissionRequested(vpnRequestId);
            startActivityForResult(intent, REQUEST_VPN);
        }
    }

    /**
     * The selection listener opens SelectCountryActivity with the current host. The sheet is not
     * shown again while it is already showing.
     */
    public void showCountryDialog() {
        if(countrySheet == null){
            countrySheet = new CountrySelectDialog(new CountrySelectDialog.OnSelectListener() {
                @Override
                public void onSelect() {
                    Intent intent = new Intent(MainActivity.this, SelectCountryActivity.class);
                    intent.putExtra("ip_host",currentServer.getHostIp());
                    startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
                }
            });
        }
        if(countrySheet.getDialog() != null && countrySheet.getDialog().isShowing()){
            return;
        }
        countrySheet.showDialog(getSupportFragmentManager());
    }

    /**
     * Starts a new round: previously tried hosts are forgotten and connect(true) opens a new stats
     * session.
     */
    private void switchClick() {
       if (serverList == null) {
            return;
        }
        clickedHosts.clear();
        connect(true);
    }

    public final void clearPending() {
    }

    /* ---------- 初始化 ---------- */
    @Override
    public void initData() {
        // The cache directory is given to the OpenVPN log cache before any OpenVPN state is
        // touched.
        VpnStatus.initLogCache(this.getCacheDir());
        // 恢复用户信息
        boolean hasUser = CacheStore.contains(this,"user");
        currentUser = (UserBean) CacheStore.getObject(this,"share_data", "user");
        if(currentUser != null){
            // The server list is requested for the user's id, or for id 0 without a cached user.
            // The reply arrives in onServerList.
            presenter.loadServerList(currentUser.getUserid());
        }else{
            presenter.loadServerList(0);
        }


        // Takes the country code from CountryUtils and falls back to the device locale. A
        // lower-case code such as "ca" finds the flag drawable, and "CA" is shown as text.
        String countryCode = CountryUtils.getCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        if (!TextUtils.isEmpty(countryCode)) {
            String lowerCaseCode = countryCode.toLowerCase();
            int resId = CountryUtils.getFlagResId(this, lowerCaseCode);
            if (resId != 0) { // 0 表示无效资源
                binding.ivLocalFlag.setImageResource(resId);
            }
            binding.tvLocalCountry.setText(lowerCaseCode.toUpperCase());
        }

        // 读取并应用 serverList
        serverList = (ServerListBean) CacheStore.getObject(this,"share_data", "server_list");
        // The cached list fills the protocol lists at once, so a connect can work before the fresh
        // list from loadServerList replaces it.
        if (serverList != null) {
            applyServerList(serverList);
        }
        if(hasUser &&  currentUser != null){
            UserStore.getInstance().setUser(currentUser);
            presenter.loadUserInfo(currentUser.getUserid());
            showUser(currentUser);
        } else {
            presenter.loginAsGuest();
        }

        // One full turn per 1000 ms, repeated without end. updateStatus starts it on Connecting
        // and pauses it on Connected and Stopped.
        rotateAnimator = ObjectAnimator.ofFloat(binding.ivConnect, "rotation", 0f,360f);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);

        // The listener reacts only to the "serviceMode" key, by rebinding vpnManager. onDestroy
        // removes it.
        DataStore.INSTANCE.getPublicStore().registerChangeListener(this);
        OpenVPNService.setDefaultStatus();
    }


    @Override
    public PresenterHolder<MainView> createPresenter() {
        return new MainPresenter();
    }

    @Override
    public void initView() {

        // The first re-login is posted 1,800,000 ms (30 minutes) after the view is set up. Each
        // message then schedules the next.
        refreshHandler = new RefreshHandler(this);
        refreshHandler.sendEmptyMessageDelayed(0,30*60*1000);

        // A missing cached value gives 0, which means auto mode.
        protocolMode = (int) CacheStore.get(BaseApplication.instance, "sp_protocol", 0);
        autoMode = protocolMode == 0;
        // The subscriber is marked sticky, so the most recent BaseMessageBean posted as sticky is
        // delivered right after registration, on the main thread.
        EventBus.getDefault().register(this);
        // Every clickable view is sent to onClick, which branches on the view id.
        binding.ivSwitch.setOnClickListener(this::onClick);
        binding.viewSelect.setOnClickListener(this::onClick);
        binding.ivDrawer.setOnClickListener(this::onClick);
        binding.itemAbout.setOnClickListener(this::onClick);
        binding.itemHelp.setOnClickListener(this::onClick);
        binding.itemRate.setOnClickListener(this::onClick);
        binding.itemSetting.setOnClickListener(this::onClick);
        binding.ivCloseDrawer.setOnClickListener(this::onClick);
        binding.itemSubscriptions.setOnClickListener(this::onClick);
        binding.tvSignIn.setOnClickListener(this::onClick);
        binding.tvLogout.setOnClickListener(this::onClick);
        binding.tvDelete.setOnClickListener(this::onClick);

        vpnManager = VpnManager.getInstance();
        ssrManager = SsrManager.getInstance();
        xrayManager = XrayManager.getInstance();
        xrayConnector = XrayConnector.getInstance();
        // The activity is the binder callback, so state changes arrive in stateChanged.
        vpnManager.bind(this,this);
        ssrManager.init(this);
    }

    /**
     * An empty username means a guest: sign-in is shown, and logout, delete and the name are
     * hidden. Identity 0 also fills the VIP panel.
     */
    public final void showUser(UserBean u) {
        binding.tvUid.setText("uid:" + u.getUserid());
        if(TextUtils.isEmpty(u.getUsername())){
            binding.tvSignIn.setVisibility(View.VISIBLE);
            binding.tvLogout.setVisibility(View.GONE);
            binding.tvDelete.setVisibility(View.GONE);
            binding.tvName.setVisibility(View.GONE);
        }else{
            binding.tvName.setVisibility(View.VISIBLE);
            binding.tvName.setText(u.getUsername());
            binding.tvSignIn.setVisibility(View.GONE);
            binding.tvLogout.setVisibility(View.VISIBLE);
            binding.tvDelete.setVisibility(View.VISIBLE);
        }

        if(u.getIdentity()==0){
            showVipInfo(u);
        }else {
            binding.viewVip.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the list in UserStore and in the cache, rebuilds the protocol lists, and then starts
     * PingService.
     */
    @Override
    public void onServerList(ServerListBean serverListBean) {
        this.serverList = serverListBean;
        UserStore.getInstance().setServerList(serverListBean);
        CacheStore.putObject(this,
                serverListBean,
                "share_data", "server_list");
        applyServerList(serverList);
        startService(new Intent(this, PingService.class));
    }

    /**
     * Caches and shows the user, then logs in again with its stored credentials. The user type
     * reported is 0 while the VIP valid time is still in the future, otherwise 1. The group name
     * is empty when no server list is loaded yet.
     */
    @Override
    public void onUserInfo(UserBean userBean) {
        currentUser = userBean;
        UserStore.getInstance().setUser(userBean);
        CacheStore.putObject(this,
                userBean,
                "share_data", "user");
        showUser(userBean);
        presenter.login(userBean.getUsername(),userBean.getPassword());
        int userType = userBean.getVip() != null && userBean.getVip().getValidtime() >= System.currentTimeMillis()?0:1;
        StatsReporter.getInstance().reportUser(userType,serverList==null?"":serverList.getFree().getGroupname(),userBean.getUserid());
    }


    @Override
    public void onCodeMessage(boolean iscodeMsg, int code, String msg) {
        if (iscodeMsg) {
            showMessageDialog(code, msg);
        }
    }

    public void showMessageDialog(int code,String msg) {
        // Created again only when the code or message differs. Later calls reuse that dialog.
        if(messageDialog == null || messageDialog.code != code || !TextUtils.equals(messageDialog.msg, msg)){
            messageDialog = new MessageDialog(code,msg);
        }
        // A dialog that is already showing is not shown a second time.
        if(messageDialog.getDialog() != null && messageDialog.getDialog().isShowing()){
            return;
        }
        messageDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else if (ClickUtils.isOnDoubleClick()) {
            moveTaskToBack(false);
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityStack.getInstance().finishAll();
                    System.exit(0);
                }
            }, 300);
            super.onBackPressed();
        } else {
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    /* ---------- 點擊事件 ---------- */
    @Override
    public void onClick(View v) {
        // Each branch returns after handling its view. An id that matches no branch does nothing.
        int id = v.getId();
        if (id == R.id.iv_switch) {
            switchClick();
            return;
        }
        if (id == R.id.view_select) {
            // Choosing a country requires a stored user. The current host is passed only once a
            // node has been chosen.
            UserBean user = UserStore.getInstance().getUser();
            if (user == null) return;
            Intent intent = new Intent(MainActivity.this, SelectCountryActivity.class);
            if(currentServer != null)
            intent.putExtra("ip_host",currentServer.getHostIp());
            startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
            return;
        }
        if(id==R.id.iv_drawer){
            binding.drawerLayout.openDrawer(GravityCompat.START);
            return;
        }
        if(id==R.id.item_about){
            Intent intent = new Intent(MainActivity.this,AboutActivity.class);
            startActivity(intent);
            return;
        }
        if(id==R.id.item_help){
            Intent intent = new Intent(MainActivity.this,HelpActivity.class);
            startActivity(intent);
            return;
        }
        if(id==R.id.item_rate){
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            showServerDialog();
            return;
        }
        if(id==R.id.iv_close_drawer){
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if(id==R.id.item_subscriptions) {
            Intent intent = new Intent(MainActivity.this,SubscriptionsActivity.class);
            startActivity(intent);
            return;
        }
        if(id==R.id.item_setting){
            Intent intent = new Intent(MainActivity.this,SettingActivity.class);
            startActivity(intent);
            return;
        }
        if(id==R.id.tv_sign_in){
            Intent intent = new Intent(MainActivity.this,LoginActivity.class);
            startActivity(intent);
            return;
        }
        if(id==R.id.tv_logout){
            presenter.loginAsGuest();
            return;
        }
        if(id==R.id.tv_delete){
            // The account is deleted only from the confirm button, using the stored user's id. The
            // cancel button does nothing beyond closing the dialog.
            new DeleteAccountDialog()
                    .setMessage(getString(R.string.delete_account_cant_recovered))
                    .setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            presenter.deleteAccount(UserStore.getInstance().getUser().getUserid());
                        }
                    })
                    .setNegativeListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    })
                    .showDialog(getSupportFragmentManager());
            return;
        }
    }


    /* ---------- VPN 權限回調 ---------- */
    public long vpnRequestId = 0;

    /**
     * Handles only two cases: a successful country selection, and a cancelled VPN consent request,
     * which reports vpnRequestId.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECT_COUNTRY) {      // 選擇節點返回
                // A successful result from SelectCountryActivity must carry an intent.
                boolean isFastest = data.getBooleanExtra("is_fastest",false);
                CountryIPBean s = null;
                // From API 33 the typed getSerializableExtra is used. Older versions cast the
                // result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    s = data.getSerializableExtra("select_bean",CountryIPBean.class);
                }else{
                    s = (CountryIPBean) data.getSerializableExtra("select_bean");
                }
                if (s == null) return;
                // Choosing the host that is already selected changes nothing and keeps any running
                // connection.
                if (currentServer  != null && TextUtils.equals(currentServer.getHostIp(), s.getHostIp()) ) return;//同一ip
                currentServer = s;

                if(isFastest){
                    binding.ivServerFlag.setVisibility(View.INVISIBLE);
                    binding.tvServerName.setText(getString(R.string.fastest_server));
                } else {
                    StringBuffer stringBuffer = new StringBuffer();
                    // For example, a VIP node whose country name is "Canada" is shown as
                    // "Canada-VIP".
                    stringBuffer.append(s.getCountryname()).append("-").append(s.isVip() ? "VIP" :"Free");
                    binding.tvServerName.setText(stringBuffer.toString());
                    int resId = CountryUtils.getFlagResId(this, currentServer.getCountryflag().toLowerCase());
                    if (resId != 0) { // 0 表示无效资源
                        binding.ivServerFlag.setImageResource(resId);
                    }
                }

                // A new node stops a running connection only in modes 1 and 2, and the user then
                // reconnects. Connections in modes 0, 3 and 4 keep running.
                if(protocolMode == 1){
                    vpnManager.stop();
                }else if(protocolMode == 2){
                    ssrConnected=false;
                    ssrManager.stop();
                    updateStatus("Stopped");
                }

            }
        }else if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_VPN) {
                StatsReporter.getInstance().reportVpnPermissionCanceled(vpnRequestId);
            }
        }
    }

    /* ---------- VPNServiceBinder 生命周期 ---------- */
    @Override
    public void onServiceConnected(@NonNull IShadowsocksService service) {
        try {
            BaseService.State state = BaseService.State.values()[service.getState()];
        } catch (Exception e) {
            BaseService.State state = BaseService.State.Idle;
        }
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * When the service process dies, unbinding and binding again restores the callback connection.
     */
    @Override
    public void onBinderDied() {
        vpnManager.unbind(this);
        vpnManager.bind(this,this);
    }


    @Override
    public void stateChanged(@NonNull BaseService.State state,
                             @Nullable String profileName, @Nullable String msg) {
        // Called from the service binder. The retry is posted to the UI thread, even from it, so
        // the node result below is reported for the failed node first; the other steps here run
        // on the calling thread.
        vpnManager.setState(state);
        // The enum name is passed as is. updateStatus acts only on "Connected", "Connecting" and
        // "Stopped", and other states leave the screen unchanged.
        updateStatus(state.name());
        // A Stopped state that comes with a message counts as a failed node. A plain Stopped, such
        // as a disconnect the user asked for, does not trigger a retry.
        if(TextUtils.equals(state.name(),"Stopped") && !TextUtils.isEmpty(msg) ){
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    tryNextServer();
                }
            });
        }
        //获取当前服务器的节点
        ServerPortsBean serverPorts = currentServer.getServerPorts();//获取节点
        // Same port rule as the start methods: 1 gives the first SSR port, 2 gives ikev2, and
        // anything else gives 0.
        int port = 0 ;
        if(protocolMode ==1){
            port=serverPorts.getSsr().get(0);
        }else if(protocolMode==2){
            port=serverPorts.getIkev2();
        }
        // Success reports the node's time to connect as a positive number. Failure reports the
        // same time negated.
        if(TextUtils.equals(state.name(),"Connected")){
            StatsReporter.getInstance().reportNodeResult(currentServer.getHostIp(),port,protocolMode,serverList.getFree().getServerListTimestamp(),
                    autoMode ?"auto":currentServer.getCountryflag(),currentServer.getRecommand(),nodeSessionId,System.currentTimeMillis()-nodeSessionStart);
        }else if(TextUtils.equals(state.name(),"Stopped") && !TextUtils.isEmpty(msg) ){
            StatsReporter.getInstance().reportNodeResult(currentServer.getHostIp(),port,protocolMode,serverList.getFree().getServerListTimestamp(),
                    autoMode ?"auto":currentServer.getCountryflag(),currentServer.getRecommand(),nodeSessionId,0L-(System.currentTimeMillis()-nodeSessionStart));
        }


    }

    @Override
    public void trafficUpdated(long profileId, @NonNull TrafficStats stats) {
    }

    @Override
    public void trafficPersisted(long profileId) {
    }

    @Override
    public void onPreferenceDataStoreChanged(@NonNull PreferenceDataStore store, @NonNull String key) {
        // Only a change of "serviceMode" rebinds vpnManager, so the service is bound again in the
        // newly chosen mode.
        if(key != null && key.equals("serviceMode")){
            vpnManager.unbind(this);
            vpnManager.bind(this,this);
        }
    }

    /* ---------- 更新 UI ---------- */

    public void onRewardShown() {
    }


    /**
     * Any string other than the three handled ones changes nothing. "Connected" also sends the
     * connection report to the presenter and the session result to StatsReporter, timed from
     * sessionStart.
     */
    public final void updateStatus(String s) {
        if (s.equals("Connected")) {
            connectedSince = System.currentTimeMillis();
            binding.ivSwitch.setImageResource(R.drawable.vpn_switch_open);
            binding.tvConnectStatus.setText(getString(R.string.connected));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.tvConnectStatus.setTextColor(getResources().getColor(R.color.c_69C9B1, null));
            } else {
                binding.tvConnectStatus.setTextColor(getResources().getColor(R.color.c_69C9B1));
            }
            binding.ivConnect.setImageResource(R.drawable.icon_connect);
            binding.ivConnect.setRotation(0f);
            binding.ivConnectBg.setImageResource(R.drawable.hongshu_open);
            // Pausing at rotation 0 leaves the icon upright. A later start() runs the animation
            // again from the beginning.
            rotateAnimator.pause();
            // 上报连接成功
            ServerPortsBean serverPorts = currentServer.getServerPorts();
            int port = 0 ;
            if(protocolMode ==1){
                port=serverPorts.getSsr().get(0);
            }else if(protocolMode==2){
                port=serverPorts.getIkev2();
            }
            presenter.reportConnection(currentServer.getHostIp(),port,protocolMode);
            StatsReporter.getInstance().reportConnectResult(protocolMode,autoMode ? "auto":currentServer.getCountryflag(), sessionId,System.currentTimeMillis()-sessionStart,connectMode);

            // Runs only for guests and users whose identity is not 0.
            if(currentUser == null || currentUser.getIdentity() != 0){
                Log.e("showRewarded","showRewarded");
                onRewardShown();
            }
        } else if (s.equals("Connecting")) {
            // Clearing the time here means that a Stopped after an attempt that never connected
            // reports no duration.
            connectedSince = 0;
            binding.tvConnectStatus.setText(getString(R.string.connecting));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.tvConnectStatus.setTextColor(getResources().getColor(R.color.black, null));
            } else {
                binding.tvConnectStatus.setTextColor(getResources().getColor(R.color.black));
            }
            binding.ivConnect.setImageResource(R.drawable.icon_connecting);
            rotateAnimator.start();
        } else if (s.equals("Stopped")) {
            // Durations are reported once, only for connections that actually reached Connected.
            if (connectedSince != 0) {
                // 断开：上报本次连接时长
                ServerPortsBean serverPorts = currentServer.getServerPorts();
                int port = 0 ;
                if(protocolMode ==1){
                    port=serverPorts.getSsr().get(0);
                }else if(protocolMode==2){
                    port=serverPorts.getIkev2();
                }
                StatsReporter.getInstance().reportDisconnected(currentServer.getHostIp(),protocolMode,port,System.currentTimeMillis()-connectedSince);
                connectedSince = 0;
            }

            binding.ivSwitch.setImageResource(R.drawable.vpn_switch_close);
            binding.tvConnectStatus.setText(getString(R.string.not_connected));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.tvConnectStatus.setTextColor(getResources().getColor(R.color.c_949494, null));
            } else {
                binding.tvConnectStatus.setTextColor(getResources().getColor(R.color.c_949494));
            }
            binding.ivConnect.setImageResource(R.drawable.icon_not_connected);
            binding.ivConnect.setRotation(0f);
            binding.ivConnectBg.setImageResource(R.drawable.hongshu);
            // The animator is paused only if it is not paused already.
            if(!rotateAnimator.isPaused()) {
                rotateAnimator.pause();
            }
        }
    }

    public final void showVipInfo(UserBean u) {
          binding.viewVip.setVisibility(View.VISIBLE);
        /* ---------- 会员到期时间 ---------- */
        // getVip() must not be null here. showUser calls this only for identity 0.
        Date vipDate = new Date(u.getVip().getValidtime());
        binding.tvValidTime.setText(DateFormatter.format(11,vipDate));

        /* ---------- 会员剩余天数 +1 ---------- */
        if (System.currentTimeMillis() < u.getVip().getValidtime()) {
            // For example, 2.5 days left is 216,000,000 ms, and dividing by 86,400,000 gives 2.
            // Adding 1 shows 3, so any part of a day counts as a full day.
            long days = (u.getVip().getValidtime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
            days += 1;
            binding.tvVipDays.setText(String.valueOf(days));
        } else {
            binding.tvVipDays.setText("0");
        }

        /* ---------- 会员套餐 ---------- */
        if (u.getVip().getProduct() != null && u.getVip().getProduct().size() > 0 && !TextUtils.isEmpty(u.getVip().getProduct().get(0))){
            String prodName = u.getVip().getProduct().get(0);
            // Spaces in the product name are shown as tabs.
            prodName = prodName.replace(" ", "\t");
            binding.tvProduct.setText(prodName);
        }
    }



    /**
     * Needs at least one free group with at least one host. An empty list throws
     * IndexOutOfBoundsException.
     */
    public final void selectFirstServer() {
        List<ServersBean> free = serverList.getFree().getServers();
        selectServer(free.get(0).getData().get(0),
                free.get(0).getCountryflag(),
                free.get(0).getCountryname(),
                serverList.getFree().getServerListTimestamp());
    }

    /**
     * Builds a new bean rather than changing the old one, so earlier references keep the previous
     * node. The bean is marked non-VIP and carries the timestamp of its group.
     */
    public final void selectServer(ServersData data, String flag, String name, long groupTime) {
        currentServer = new CountryIPBean();
        currentServer.setCountryflag(flag);
        currentServer.setCountryname(name);
        currentServer.setHostIp(data.getHostIp());
        currentServer.setVip(false);
        currentServer.setServerPorts(data.getServerPorts());
        currentServer.setRecommand(data.getRecommand());
        currentServer.setServerType(data.getServerType());
        currentServer.setServerListTimestamp(groupTime);
        currentServer.setPort(data.getServerPorts());
        currentServer.setXray(data.getXray());
        currentServer.setResult(data.isResult());
        currentServer.setPingTime(data.getPingTime());
    }

    /* ---------- 彈窗 ---------- */

    public void showServerDialog() {
        if(serverSheet == null){
            serverSheet = new ServerSheet();
        }
        if(serverSheet.getDialog() != null && serverSheet.getDialog().isShowing()){
            return;
        }
        serverSheet.showDialog(getSupportFragmentManager());
    }


    /* ---------- 其他 ---------- */

    @Override
    public void onTokenInvalid() {
        // An invalid token drops the session back to a guest login.
        presenter.loginAsGuest();
    }
    /**
     * Filled by applyServerList and sorted by ping. otherServers holds every node that some pass
     * did not match, including ones a later pass did match.
     */
    public List<CountryIPBean> ssrServers = new ArrayList<>();
    public List<CountryIPBean> ipsecServers = new ArrayList<>();
    public List<CountryIPBean> openVpnServers = new ArrayList<>();
    public List<CountryIPBean> otherServers = new ArrayList<>();

    // 監聽 IPSec 連接狀態
    public BroadcastReceiver ipsecReceiver = new BroadcastReceiver() {

        // Only the "connected" and "fail" states do anything. The port is computed first because
        // both branches report it.
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerPortsBean serverPorts = currentServer.getServerPorts();//获取节点
            int port = 0 ;
            if(protocolMode ==1){
                port=serverPorts.getSsr().get(0);
            }else if(protocolMode==2){
                port=serverPorts.getIkev2();
            }
            String state = intent.getStringExtra("state");
            if(TextUtils.equals("connected",state)){
                // The status is updated before the node report, so the session's connected report
                // goes out first.
                updateStatus("Connected");
                StatsReporter.getInstance().reportNodeResult(currentServer.getHostIp(),port,protocolMode,serverList.getFree().getServerListTimestamp(),
                        autoMode ?"auto" :currentServer.getCountryflag(),currentServer.getRecommand(),nodeSessionId,System.currentTimeMillis()-nodeSessionStart);
            }else if(TextUtils.equals("fail",state)){
                StatsReporter.getInstance().reportNodeResult(currentServer.getHostIp(),port,protocolMode,serverList.getFree().getServerListTimestamp(),
                        autoMode ?"auto" :currentServer.getCountryflag(),currentServer.getRecommand(),nodeSessionId,0L-(System.currentTimeMillis()-nodeSessionStart));
                updateStatus("Stopped");
                // Resetting the flag makes the next startIpsecConnection call start rather than
                // stop.
                ssrConnected = false;
                if(autoMode){
                    // In auto mode the next node comes from the protocol lists, and currentServer
                    // is switched before the restart with isFirst false, which keeps the session.
                    // When no node is left (-1), the session is reported with a negative duration.
                    int fallback = chooseFallback();
                    Log.e("aaa","AUTO连接失败=="+fallback);
                    if(fallback == 1){//SSR-AUTO
                        Log.e("aaa","SSR-AUTO-"+currentServer.getHostIp());
                        startSsrConnection(false);
                    }else if(fallback == 2){//IPSEC-AUTO
                        Log.e("aaa","IPSEC-AUTO-"+currentServer.getHostIp());
                        startIpsecConnection(false);
                    }else{
                        StatsReporter.getInstance().reportConnectResult(protocolMode,autoMode ? "auto":currentServer.getCountryflag(), sessionId,
                                0L-(System.currentTimeMillis()-sessionStart),connectMode);
                    }
                }else {
                    // In manual modes the next untried host of the same country is tried.
                    tryNextServer();
                }
            }
        }
    };


    // 監聽 OpenVPN 連接狀態
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TCP_CONNECT marks OpenVPN as running, so the next startOpenVpn call stops it. States
            // other than the three handled ones are only logged.
            String state = intent.getStringExtra("state");
            if(TextUtils.equals(state,"TCP_CONNECT")){
                updateStatus("Connecting");
                openVpnRunning=true;
            }
            else if(TextUtils.equals(state,"CONNECTED")){
                updateStatus("Connected");
            }
            else if(TextUtils.equals(state,"DISCONNECTED")){
                updateStatus("Stopped");
                openVpnRunning=false;
            }
            if(!TextUtils.isEmpty(state))
            Log.e("aaaaaaa",state);
        }
    };

    /**
     * Returns the node after the current one, or null when the current node is the last or the
     * list is empty. If the current host is not in the list, it starts over from the first node.
     */
    public final CountryIPBean nextIpsecServer() {
        // For example, with [a,b,c], current b returns c, current c returns null, and a host not
        // in the list returns a.
        for(int i=0;i<ipsecServers.size();i++){
            if (TextUtils.equals(ipsecServers.get(i).getHostIp(), currentServer.getHostIp())){
                if(i==ipsecServers.size()-1){//最后一个
                    return null;
                }
                return ipsecServers.get(i+1);
            }
        }
        return ipsecServers.isEmpty() ? null : ipsecServers.get(0);
    }
    public final CountryIPBean nextSsrServer() {
        // Same rule as nextIpsecServer, applied to ssrServers.
        for(int i=0;i<ssrServers.size();i++){
            if (TextUtils.equals(ssrServers.get(i).getHostIp(), currentServer.getHostIp())){
                if(i==ssrServers.size()-1){//最后一个
                    return null;
                }
                return ssrServers.get(i+1);
            }
        }
        return ssrServers.isEmpty() ? null : ssrServers.get(0);
    }

    // 自動模式失敗後按優先協議選下一個節點：1 SSR，2 IPSec，-1 無可用節點
    public final int chooseFallback() {
        // Only the first entry of the free section's priority list decides. 1 tries the next SSR
        // node before the next IPSec node, and any other value reverses the order. openVpnServers
        // is never tried here. On -1, currentServer is left unchanged.
        int type = serverList.getFree().getConfig().getProtPri().get(0);
        if (type == 1) {
            CountryIPBean next = nextSsrServer();
            if(next != null) {
                currentServer = next;
                return 1;
            }
            next = nextIpsecServer();
            if(next != null) {
                currentServer = next;
                return 2;
            }
        } else {
            CountryIPBean next = nextIpsecServer();
            if(next != null) {
                currentServer = next;
                return 2;
            }
            next = nextSsrServer();
            if(next != null) {
                currentServer = next;
                return 1;
            }
        }
        return -1;
    }

    @Override
    public void onDestroy() {
        // Reverses the registrations made in initView and initData, and removes queued refresh
        // messages so no login runs after the activity is gone.
        EventBus.getDefault().unregister(this);
        DataStore.INSTANCE.getPublicStore().unregisterChangeListener(this);
        vpnManager.unbind(this);
        refreshHandler.removeCallbacksAndMessages(null);
        BackupManager backupManager = new BackupManager(this);
        // Tells the system backup service that data has changed, so a backup can be scheduled.
        backupManager.dataChanged();
        super.onDestroy();
    }


    /**
     * Codes 10 and 11 reload the user's info. Code 0 switches to auto mode without stopping
     * anything. Codes 1 to 4 stop all connections and switch the mode, but only when the mode
     * actually changes. Code 12 rebuilds the protocol lists from the list in UserStore. Other
     * codes are ignored. The new mode is not written back to the cache here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BaseMessageBean event) {
        int code = event.getCode();
        if (code == 10) {
            presenter.loadUserInfo(UserStore.getInstance().getUser().getUserid());
        }else if (code == 11) {
            presenter.loadUserInfo(UserStore.getInstance().getUser().getUserid());
        }else if (code == 0) {//自动
            protocolMode = 0;
            autoMode = true;
        } else if (code == 1) {//ssr
            if (protocolMode != 1) {
                stopAll();
                protocolMode = 1;
            }
        } else if (code == 2) {//ipsec
            if (protocolMode != 2) {
                stopAll();
                protocolMode = 2;
            }
        }else if (code == 3) {
            if (protocolMode != 3) {
                stopAll();
                protocolMode = 3;
            }
        }else if (code == 4) {
            if (protocolMode != 4) {
                stopAll();
                protocolMode = 4;
            }
        } else if (code == 12) {//服务器列表
            serverList = UserStore.getInstance().getServerList();
            applyServerList(serverList);
        }
    }

}

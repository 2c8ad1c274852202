package com.pritelin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pritelin.base.bean.BaseMessageBean;
import com.pritelin.base.bean.ServerListBean;
import com.pritelin.base.bean.ServersBean;
import com.pritelin.base.bean.ServersData;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import store.UserStore;
import vpn.XrayConnector;

/**
 * Times a TCP connection to each node of UserStore's server list, on the port of the node's first
 * protocol, stores pingTime (ms) and result, saves the list and posts BaseMessageBean(12). A node
 * that does not answer gets FAILED_PING, so it sorts last.
 */
public class PingService extends Service {

    /**
     * The connect timeout in ms, so one dead node costs at most 2 s.
     */
    public static final int TIMEOUT = 2000;
    /**
     * Larger than any successful time under TIMEOUT, so an unreachable node never beats a
     * reachable one.
     */
    public static final String FAILED_PING = "99999";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The nodes are changed in place, then the same list is saved.
        final ServerListBean serverList = UserStore.getInstance().getServerList();
        // Sockets may not be opened on the main thread, so pinging runs here.
        new Thread(() -> {
            if (serverList != null) {
                ping(serverList.getFree());
                ping(serverList.getVip());
                UserStore.getInstance().setServerList(serverList);
                EventBus.getDefault().post(new BaseMessageBean(12));
            }
            // This stops the service only if no later start has come in since.
            stopSelf(startId);
        }, "ping").start();
        // The service is not restarted if it is killed mid-ping.
        return START_NOT_STICKY;
    }

    public static void ping(ServerListBean.GroupBean group) {
        if (group == null) {
            return;
        }
        for (ServersBean country : group.getServers()) {
            for (ServersData node : country.getData()) {
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(node.getHostIp(), port(node)), TIMEOUT);
                    // Nanoseconds to ms, e.g. 45300000 ns is 45 ms.
                    node.setPingTime(String.valueOf((System.nanoTime() - start) / 1000000));
                    node.setResult(true);
                } catch (IOException | RuntimeException e) {
                    node.setPingTime(FAILED_PING);
                    node.setResult(false);
                }
            }
        }
    }

    /** 1 SSR: its first port; 2 IPSec: IKEv2; else OpenVPN: the profile's remote port. */
    public static int port(ServersData node) {
        int type = node.getServerType().get(0);
        if (type == 1) {
            return node.getServerPorts().getSsr().get(0);
        } else if (type == 2) {
            return node.getServerPorts().getIkev2();
        }
        return Integer.parseInt(XrayConnector.endpoint(node.getXray().get(0))[1]);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Builds a flat node list from the server list and the user in UserStore, and hands it to
 * ServerAdapter. The screen ends on the first pick, either a tapped row or the node with the
 * lowest ping among the adapter's items. nodes and fastest are static and touch no activity state,
 * and pick is the only place that sets the result and finishes.
 */
package com.pritelin.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritelin.R;
import com.pritelin.adapter.ServerAdapter;
import com.pritelin.base.bean.ServerListBean;
import com.pritelin.base.bean.ServersBean;
import com.pritelin.base.bean.ServersData;
import com.pritelin.base.bean.UserBean;
import com.pritelin.bean.CountryIPBean;

import java.util.ArrayList;
import java.util.List;

import store.UserStore;

/**
 * Lists the nodes of UserStore's server list by country (VIP ones too for a VIP user), with the
 * node of extra ip_host marked, and the fastest server on top. A pick returns RESULT_OK with
 * is_fastest and select_bean.
 */
public class SelectCountryActivity extends FragmentActivity {

    public ServerAdapter adapter = new ServerAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_country);
        // Absent when the caller passes no ip_host; the adapter compares this value with each
        // row's host.
        adapter.selectedHost = getIntent().getStringExtra("ip_host");
        RecyclerView list = findViewById(R.id.rv_servers);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        adapter.submitList(nodes(UserStore.getInstance().getServerList(), UserStore.getInstance().getUser()));
        adapter.setOnItemClickListener((view, position) -> pick(false, adapter.getData(position)));
        findViewById(R.id.tv_fastest).setOnClickListener(view -> pick(true, fastest(adapter.getItems())));
    }

    /**
     * VIP nodes are added first, so they come before free ones. Example: a VIP user with two VIP
     * nodes and three free nodes gets five entries, with the two VIP ones at positions 0 and 1.
     * Any other user, or a null user, gets only the three free ones.
     */
    public static List<CountryIPBean> nodes(ServerListBean serverList, UserBean user) {
        List<CountryIPBean> nodes = new ArrayList<>();
        if (serverList != null) {
            if (user != null && user.getIdentity() == 0) {
                add(nodes, serverList.getVip(), true);
            }
            add(nodes, serverList.getFree(), false);
        }
        return nodes;
    }

    private static void add(List<CountryIPBean> nodes, ServerListBean.GroupBean group, boolean vip) {
        for (ServersBean country : group.getServers()) {
            for (ServersData data : country.getData()) {
                CountryIPBean node = new CountryIPBean();
                node.setCountryflag(country.getCountryflag());
                node.setCountryname(country.getCountryname());
                node.setHostIp(data.getHostIp());
                node.setVip(vip);
                node.setServerPorts(data.getServerPorts());
                // port and serverPorts are set to the same ServerPortsBean object.
                node.setPort(data.getServerPorts());
                node.setRecommand(data.getRecommand());
                node.setServerType(data.getServerType());
                node.setServerListTimestamp(group.getServerListTimestamp());
                node.setXray(data.getXray());
                // result and pingTime are copied as they are now, so a later ping run does not
                // change nodes already built.
                node.setResult(data.isResult());
                node.setPingTime(data.getPingTime());
                nodes.add(node);
            }
        }
    }

    /** The node with the lowest ping, or null for no node. */
    public static CountryIPBean fastest(List<CountryIPBean> nodes) {
        CountryIPBean fastest = null;
        for (CountryIPBean node : nodes) {
            // Ties keep the earlier node, because the comparison is strict. Example: pings 40, 25
            // and 25 pick the second node.
            if (fastest == null || Integer.parseInt(node.getPingTime()) < Integer.parseInt(fastest.getPingTime())) {
                fastest = node;
            }
        }
        return fastest;
    }

    public void pick(boolean isFastest, CountryIPBean node) {
        // fastest returns null for an empty list; then the tap does nothing and the screen stays
        // open.
        if (node == null) {
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("is_fastest", isFastest).putExtra("select_bean", node));
        finish();
    }
}

/*
 * Renders every node as one item_server row. Country, VIP or Free, host and ping fill the
 * server_row string, and the row whose host equals selectedHost gets colour c_69C9B1 instead of
 * black.
 */
package com.pritelin.adapter;

import android.text.TextUtils;
import android.widget.TextView;

import com.pritelin.R;
import com.pritelin.bean.CountryIPBean;

import recycler.adapter.BaseLoadMoreAdapter;
import recycler.adapter.LoadMoreViewHolder;

/** The nodes of SelectCountryActivity; the node of selectedHost is shown in the connected colour. */
public class ServerAdapter extends BaseLoadMoreAdapter<CountryIPBean> {

    public String selectedHost;

    @Override
    public int getItemType(int dataPosition) {
        // One layout for every position, so there is a single item type.
        return R.layout.item_server;
    }

    @Override
    public void bindItemView(LoadMoreViewHolder viewHolder, int itemType) {
    }

    @Override
    public void bindDataView(LoadMoreViewHolder holder, CountryIPBean data, int position) {
        TextView row = holder.itemView.findViewById(R.id.tv_server);
        row.setText(row.getContext().getString(R.string.server_row, data.getCountryname(),
                data.isVip() ? "VIP" : "Free", data.getHostIp(), data.getPingTime()));
        // TextUtils.equals accepts null on either side.
        row.setTextColor(row.getContext().getColor(TextUtils.equals(selectedHost, data.getHostIp()) ? R.color.c_69C9B1 : R.color.black));
    }
}

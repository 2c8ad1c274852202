package com.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pritelin.adapter.ServerAdapter;
import com.pritelin.bean.CountryIPBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recycler.adapter.DiffCallback;
import recycler.adapter.LoadMoreViewHolder;

/** BaseLoadMoreAdapter's rules, through the app's ServerAdapter. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

    final ServerAdapter adapter = new ServerAdapter();
    final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    static CountryIPBean node(String host, String ping) {
        CountryIPBean node = new CountryIPBean();
        node.setHostIp(host);
        node.setCountryname("Germany");
        node.setPingTime(ping);
        return node;
    }

    LoadMoreViewHolder bind(int position) {
        LoadMoreViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void rowsAreHeadersDataFootersOrTheEmptyRow() {
        adapter.addHeader(R.layout.default_error);
        adapter.addFooter(R.layout.default_loadmore);
        assertEquals(1, adapter.getItemCount());
        assertEquals(com.pritelin.base.R.layout.default_empty, adapter.getItemViewType(0));
        adapter.setHeaderEnabled(true);
        adapter.setFooterEnabled(true);
        assertEquals(Arrays.asList(R.layout.default_error, R.layout.default_empty, R.layout.default_loadmore), types());

        adapter.submitList(Arrays.asList(node("127.0.0.1", "12"), node("127.0.0.2", "30")));
        assertEquals(Arrays.asList(R.layout.default_error, R.layout.item_server, R.layout.item_server, R.layout.default_loadmore), types());
        assertEquals("127.0.0.2", adapter.getData(2).getHostIp());
        assertTrue(((TextView) bind(2).itemView).getText().toString().contains("127.0.0.2"));

        adapter.removeHeader(0);
        adapter.setEmptyMode();
        assertEquals(Arrays.asList(R.layout.default_error, R.layout.default_loadmore), types());
    }

    List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    @Test
    public void loadMoreAsksOnceShowsFailureAndRetries() {
        int[] asked = {0};
        adapter.setLoadMoreListener(() -> asked[0]++);
        adapter.setLoadMoreEnabled(true);
        adapter.submitList(Arrays.asList(node("127.0.0.1", "12")));
        assertEquals(2, adapter.getItemCount());
        LoadMoreViewHolder loadMore = bind(1);
        bind(1);
        assertEquals(1, asked[0]);
        assertEquals(View.VISIBLE, loadMore.itemView.findViewById(R.id.progressBar).getVisibility());

        adapter.onLoadFailed();
        adapter.onBindViewHolder(loadMore, 1);
        assertEquals(View.GONE, loadMore.itemView.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, loadMore.itemView.findViewById(R.id.iv_load_tips).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_failed),
                ((TextView) loadMore.itemView.findViewById(R.id.load_tips)).getText().toString());

        loadMore.itemView.performClick();
        adapter.onBindViewHolder(loadMore, 1);
        assertEquals(2, asked[0]);
        adapter.onLoadCompleted();
        adapter.onBindViewHolder(loadMore, 1);
        assertEquals(View.VISIBLE, loadMore.itemView.findViewById(R.id.load_completed).getVisibility());
    }

    @Test
    public void submitListWithDiffCallbackNotifiesShiftedRanges() {
        adapter.addHeader(R.layout.default_error);
        CountryIPBean first = node("127.0.0.1", "12");
        CountryIPBean second = node("127.0.0.2", "30");
        adapter.submitList(Arrays.asList(first, second));
        adapter.setDiffCallbackAsync(new DiffCallback<CountryIPBean>() {
            @Override
            public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull CountryIPBean newItem) {
                return ((CountryIPBean) oldItem).getHostIp().equals(newItem.getHostIp());
            }

            @Override
            public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull CountryIPBean newItem) {
                return ((CountryIPBean) oldItem).getPingTime().equals(newItem.getPingTime());
            }
        }, false);
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                events.add("inserted " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                events.add("changed " + positionStart + "+" + itemCount);
            }

            @Override
            public void onChanged() {
                events.add("all");
            }
        });
        adapter.submitList(Arrays.asList(first, node("127.0.0.3", "5"), node("127.0.0.2", "31")));
        assertEquals(Arrays.asList("changed 2+1", "inserted 2+1"), events);
    }
}

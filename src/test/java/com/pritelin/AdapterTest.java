/*
 * Checks the row layout and notification rules of the load-more list adapter, using ServerAdapter
 * under Robolectric. Each test changes one adapter through headers, footers, data and load-more
 * state, then reads back row view types or bound views. The inner Rows observer replays every
 * notification the adapter sends onto its own copy of the rows. Its check() then proves that the
 * announced inserts, removals, changes and moves add up to the adapter's real rows. Helpers turn
 * the adapter state into plain lists so one equality assertion can compare a whole layout.
 */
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
import java.util.Collections;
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

    /**
     * JUnit builds a new test instance for each test method, so every test starts from an empty
     * adapter.
     */
    final ServerAdapter adapter = new ServerAdapter();
    /**
     * Parent for onCreateViewHolder; inflation needs the Robolectric application context.
     */
    final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    /**
     * The country is the same for every node, so rows differ only by host and ping, which are the
     * two fields the diff callback compares.
     */
    static CountryIPBean node(String host, String ping) {
        CountryIPBean node = new CountryIPBean();
        node.setHostIp(host);
        node.setCountryname("Germany");
        node.setPingTime(ping);
        return node;
    }

    /**
     * Creates a holder for the view type at that position, as RecyclerView would, so header, data,
     * empty and load-more rows each inflate their own layout. Binding the load-more row is what
     * asks the listener for more.
     */
    LoadMoreViewHolder bind(int position) {
        LoadMoreViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void rowsAreHeadersDataFootersOrTheEmptyRow() {
        // Header and footer are registered but not yet enabled, so with no data the only row is
        // the base module's empty row.
        adapter.addHeader(R.layout.default_error);
        adapter.addFooter(R.layout.default_loadmore);
        assertEquals(1, adapter.getItemCount());
        assertEquals(com.pritelin.base.R.layout.default_empty, adapter.getItemViewType(0));
        // Enabling both wraps that empty row, giving header, empty, footer.
        adapter.setHeaderEnabled(true);
        adapter.setFooterEnabled(true);
        assertEquals(Arrays.asList(R.layout.default_error, R.layout.default_empty, R.layout.default_loadmore), types());

        // With data the empty row goes and the nodes sit between header and footer. getData takes
        // an adapter position: position 2 is the second node, because the header holds position 0.
        adapter.submitList(Arrays.asList(node("127.0.0.1", "12"), node("127.0.0.2", "30")));
        assertEquals(Arrays.asList(R.layout.default_error, R.layout.item_server, R.layout.item_server, R.layout.default_loadmore), types());
        assertEquals("127.0.0.2", adapter.getData(2).getHostIp());
        // A bound data row's text must include its node's host.
        assertTrue(((TextView) bind(2).itemView).getText().toString().contains("127.0.0.2"));

        // After these two calls the test expects the header layout and the footer to remain, with
        // neither data rows nor an empty row.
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
        // A one-element array lets the lambda count calls, since it may only capture effectively
        // final locals.
        int[] asked = {0};
        adapter.setLoadMoreListener(() -> asked[0]++);
        // One node plus load-more gives a count of 2: the data row and the load-more row, with no
        // footer added.
        adapter.setLoadMoreEnabled(true);
        adapter.submitList(Arrays.asList(node("127.0.0.1", "12")));
        assertEquals(2, adapter.getItemCount());
        // Binding the load-more row twice must ask the listener only once while a load is pending,
        // and the progress bar shows during it.
        LoadMoreViewHolder loadMore = bind(1);
        bind(1);
        assertEquals(1, asked[0]);
        assertEquals(View.VISIBLE, loadMore.itemView.findViewById(R.id.progressBar).getVisibility());

        // After a failure, rebinding hides the progress bar and shows the tip icon and the
        // load_failed text.
        adapter.onLoadFailed();
        adapter.onBindViewHolder(loadMore, 1);
        assertEquals(View.GONE, loadMore.itemView.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, loadMore.itemView.findViewById(R.id.iv_load_tips).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_failed),
                ((TextView) loadMore.itemView.findViewById(R.id.load_tips)).getText().toString());

        // A click on the failed row retries, so the next bind asks the listener a second time.
        loadMore.itemView.performClick();
        adapter.onBindViewHolder(loadMore, 1);
        assertEquals(2, asked[0]);
        // Once loading is complete, the row switches to its load_completed view.
        adapter.onLoadCompleted();
        adapter.onBindViewHolder(loadMore, 1);
        assertEquals(View.VISIBLE, loadMore.itemView.findViewById(R.id.load_completed).getVisibility());
    }

    /** A row: its node on a data row, else its view type. */
    Object row(int position) {
        // Data rows yield the node itself, so Rows can compare them with equals; other rows yield
        // their layout id.
        return adapter.getItemViewType(position) == R.layout.item_server ? adapter.getData(position) : adapter.getItemViewType(position);
    }

    List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(row(i));
        }
        return rows;
    }

    /**
     * Replays the adapter's notifications on a copy of its rows, as a RecyclerView would, and
     * checks that the copy keeps the adapter's rows; a row inserted or changed may be any row.
     */
    class Rows extends RecyclerView.AdapterDataObserver {
        /**
         * Marks rows announced as inserted or changed. It is compared by identity, and any real
         * row may stand at its place, because a notification does not carry the new content.
         */
        final Object fresh = new Object();
        /**
         * Snapshot taken at construction, so only the calls made after new Rows() are checked.
         */
        List<Object> rows = rows();

        Rows() {
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            // A full refresh carries no ranges, so the copy simply takes the current rows. This
            // accepts any change, which is why the diff test records raw events separately.
            rows = rows();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Inserting at exactly the copy's size appends; a larger start would mean the adapter
            // announced a row past its end.
            assertTrue(positionStart <= rows.size());
            rows.addAll(positionStart, Collections.nCopies(itemCount, fresh));
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // The removed range must lie inside the copy, or a RecyclerView would fall out of step
            // with the adapter.
            assertTrue(positionStart + itemCount <= rows.size());
            rows.subList(positionStart, positionStart + itemCount).clear();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // The changed range must lie inside the copy; its rows become the fresh marker.
            assertTrue(positionStart + itemCount <= rows.size());
            Collections.fill(rows.subList(positionStart, positionStart + itemCount), fresh);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Treats each move as a single row, as notifyItemMoved sends, so itemCount is not
            // used.
            rows.add(toPosition, rows.remove(fromPosition));
        }

        /**
         * Sizes must match, and each row must equal the real one unless it was announced fresh.
         * The copy is then reset to the real rows so markers do not carry into the next step.
         */
        void check() {
            List<Object> actual = rows();
            assertEquals(actual.size(), rows.size());
            for (int i = 0; i < actual.size(); i++) {
                assertTrue("row " + i, rows.get(i) == fresh || rows.get(i).equals(actual.get(i)));
            }
            rows = actual;
        }
    }

    @Test
    public void addingItemsAnnouncesTheirInsertion() {
        // The footer is added without being enabled; load-more is on with a no-op listener.
        adapter.addFooter(R.layout.default_loadmore);
        adapter.setLoadMoreListener(() -> { });
        adapter.setLoadMoreEnabled(true);
        Rows rows = new Rows();
        adapter.addItem(node("127.0.0.1", "12"));
        rows.check();
        adapter.addItem(node("127.0.0.2", "30"));
        rows.check();
        adapter.addItems(Arrays.asList(node("127.0.0.4", "7"), node("127.0.0.5", "9")));
        rows.check();
        // Inserts between the existing nodes; the observer must see the insertion at the matching
        // adapter position.
        adapter.addItem(2, node("127.0.0.3", "5"));
        rows.check();
        // Five nodes plus two non-data rows give 7.
        assertEquals(7, adapter.getItemCount());
    }

    @Test
    public void removalsAnnounceTheRowsThatGo() {
        CountryIPBean[] nodes = {node("127.0.0.1", "1"), node("127.0.0.2", "2"), node("127.0.0.3", "3"), node("127.0.0.4", "4")};
        adapter.addHeader(R.layout.default_error);
        adapter.addFooter(R.layout.default_loadmore);
        adapter.submitList(Arrays.asList(nodes));
        // Created after setup, so only the removals below are replayed.
        Rows rows = new Rows();
        // Removing an empty list must send no notification that breaks the copy; the next check
        // covers both calls.
        adapter.removeItems(new ArrayList<>());
        // The nodes are given out of order, third then first. Two separate ranges must still land
        // right, leaving header, second node, fourth node, footer.
        adapter.removeItems(Arrays.asList(nodes[2], nodes[0]));
        rows.check();
        assertEquals(Arrays.asList(R.layout.default_error, nodes[1], nodes[3], R.layout.default_loadmore), rows.rows);
        // Each removal, the re-add and the header and footer changes below are checked one step at
        // a time, including going from data back to the empty row.
        adapter.removeItemAt(2);
        rows.check();
        adapter.removeItem(nodes[1]);
        rows.check();
        adapter.addItem(nodes[0]);
        rows.check();
        adapter.removeItemAt(1);
        rows.check();
        adapter.removeAllFooters();
        rows.check();
        adapter.addFooter(R.layout.default_loadmore);
        adapter.addFooter(R.layout.default_error);
        adapter.setHeaderEnabled(true);
        adapter.setFooterEnabled(true);
        rows.check();
        adapter.removeFooter(2);
        rows.check();
        adapter.removeAllFooters();
        rows.check();
        // Disabling headers must announce the header row's removal.
        adapter.setHeaderEnabled(false);
        rows.check();
        adapter.removeAllHeaders();
        rows.check();
        // At the end only the empty row is left.
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void submitListWithDiffCallbackNotifiesShiftedRanges() {
        adapter.addHeader(R.layout.default_error);
        adapter.addFooter(R.layout.default_loadmore);
        CountryIPBean first = node("127.0.0.1", "12");
        CountryIPBean second = node("127.0.0.2", "30");
        Rows rows = new Rows();
        // Nodes match by host and contents by ping, so the same host with a new ping counts as a
        // change, not a removal plus an insertion.
        adapter.setDiffCallback(new DiffCallback<CountryIPBean>() {
            @Override
            public boolean areItemsTheSame(@NonNull CountryIPBean oldItem, @NonNull CountryIPBean newItem) {
                return oldItem.getHostIp().equals(newItem.getHostIp());
            }

            @Override
            public boolean areContentsTheSame(@NonNull CountryIPBean oldItem, @NonNull CountryIPBean newItem) {
                return oldItem.getPingTime().equals(newItem.getPingTime());
            }
        }, false);
        adapter.submitList(Arrays.asList(first, second));
        rows.check();
        List<String> events = new ArrayList<>();
        // Records the raw events with their positions, which Rows cannot show because it accepts
        // any change.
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
        // Old rows are header 0, first 1, second 2, footer 3. The new list keeps first, inserts a
        // node after it and changes second's ping from 30 to 31. Both events land at position 2
        // because the header shifts data positions by one. No "all" event means there is no full
        // refresh.
        adapter.submitList(Arrays.asList(first, node("127.0.0.3", "5"), node("127.0.0.2", "31")));
        assertEquals(Arrays.asList("changed 2+1", "inserted 2+1"), events);
        rows.check();
        // A null list clears the data; Rows checks that the notifications still match.
        adapter.submitList(null);
        rows.check();
    }
}

/*
 * A RecyclerView adapter that lays its rows out in one of two shapes. With data, the rows are
 * headers, then data items, then footers, then an optional trailing load-more row. With no data,
 * or in placeholder mode, the rows are a single empty or placeholder row, with headers before it
 * and footers after it only while those are enabled. Every view type is a layout resource id that
 * onCreateViewHolder inflates directly. Binding the load-more row calls the LoadMoreListener once
 * per request, and onLoadCompleted or onLoadFailed re-arms it. All change reports go through the
 * safeNotify helpers, and span sizes are supplied for grid and staggered-grid layout managers.
 */
package recycler.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pritelin.base.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses return a layout id per data index from getItemType, wire a newly created holder in
 * bindItemView, and fill each data row in bindDataView. The other bind, create and show hooks
 * either do nothing or drive the stock load-row views.
 */
public abstract class BaseLoadMoreAdapter<T> extends RecyclerView.Adapter<LoadMoreViewHolder>
        implements LoadMoreController {

    /**
     * The instance fields emptyType, placeholderType and retryType read this when an adapter is
     * constructed, so replacing it affects only adapters created after the call.
     */
    @NonNull
    public static GlobalConfig globalConfig = new DefaultGlobalConfig();

    public static void setGlobalConfig(@NonNull GlobalConfig config) {
        globalConfig = config;
    }

    /**
     * Data rows, in display order. Mutating this list directly reports nothing to the
     * RecyclerView, unlike the add, remove and submit methods below.
     */
    public final List<T> items = new ArrayList<>();
    /**
     * When true, a single placeholder row replaces the data rows, whatever items holds. submitList
     * and the addItem methods clear it.
     */
    private boolean emptyMode;
    /**
     * When null, submitList reports a full data-set change instead of running a diff.
     */
    private DiffCallback<T> diffCallback;
    public RecyclerView recyclerView;
    // Each header/footer takes three slots: layout id, full-span flag (1/0) and span size.
    private int[] headerInfo = new int[0];
    /**
     * Same three-slot layout as headerInfo. A layout id of 0 in a slot marks the end of the used
     * footers.
     */
    private int[] footerInfo = new int[0];
    /**
     * Consulted only in the empty and placeholder layouts. When there is data, headers are shown
     * whether or not this is set.
     */
    private boolean headerEnabled = false;
    /**
     * Like headerEnabled, this only gates footers in the empty and placeholder layouts.
     */
    private boolean footerEnabled = false;
    /**
     * Passed to DiffUtil.calculateDiff as its detectMoves flag in submitList.
     */
    public boolean detectMoves = true;

    /**
     * These layout ids double as view types, and onCreateViewHolder tells the special rows apart
     * by comparing against them.
     */
    @LayoutRes
    public int emptyType = globalConfig.getEmptyType();
    @LayoutRes
    public int placeholderType = globalConfig.getPlaceholderType();
    @LayoutRes
    public int retryType = globalConfig.getRetryType();

    /**
     * The three states of the load-more row, mapped to its views by bindLoadState.
     */
    private static final int LOAD_MORE = 0;
    private static final int LOAD_COMPLETED = 1;
    private static final int LOAD_FAILED = 2;

    /**
     * Starts at 0, which is LOAD_MORE, so a freshly shown load-more row asks for a load.
     */
    private int loadState;
    public LoadMoreListener loadMoreListener;

    /**
     * The load-more row exists only while this is set and a listener is present, as checked in
     * isLoadMoreActive.
     */
    public boolean loadMoreEnabled;
    /**
     * Set when onLoadMore is fired and cleared by the load results and by data changes. It keeps
     * repeated binds of the load-more row from firing the listener more than once per request.
     */
    public boolean loadRequested = false;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The lookup is installed only if a GridLayoutManager is already set when the adapter is
        // attached. Other layout managers get no lookup here.
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // For a header or footer slot, a positive span size wins, capped at the span
                    // count. Otherwise the full-span flag picks 1 or the whole row. With 4 spans,
                    // a span size of 6 gives 4, a span size of 0 with flag 0 gives 1, and a span
                    // size of 0 with flag 1 gives 4.
                    if (emptyMode) {
                        if (headerEnabled && position < getHeaderCount()) {
                            if (headerInfo[position * 3 + 2] > 0) {
                                return Math.min(headerInfo[position * 3 + 2], gridLayoutManager.getSpanCount());
                            } else if (headerInfo[position * 3 + 1] == 0) {
                                return 1;
                            } else {
                                return gridLayoutManager.getSpanCount();
                            }
                        } else if (footerEnabled) {
                            // In the empty layout, footers come after the enabled headers and the
                            // single row. With 2 enabled headers, position 3 maps to footer 0. A
                            // position that maps to no footer is the single row itself, which
                            // spans the full width.
                            final int footerPosition = position - (headerEnabled ? getHeaderCount() + 1 : 1);
                            if (footerPosition >= 0 && footerPosition < getFooterCount()) {
                                if (footerInfo[footerPosition * 3 + 2] > 0) {
                                    return Math.min(footerInfo[footerPosition * 3 + 2], gridLayoutManager.getSpanCount());
                                } else if (footerInfo[footerPosition * 3 + 1] == 0) {
                                    return 1;
                                } else {
                                    return gridLayoutManager.getSpanCount();
                                }
                            } else {
                                return gridLayoutManager.getSpanCount();
                            }
                        } else {
                            return gridLayoutManager.getSpanCount();
                        }
                    } else if (items.isEmpty()) {
                        if (headerEnabled && position < getHeaderCount()) {
                            if (headerInfo[position * 3 + 2] > 0) {
                                return Math.min(headerInfo[position * 3 + 2], gridLayoutManager.getSpanCount());
                            } else if (headerInfo[position * 3 + 1] == 0) {
                                return 1;
                            } else {
                                return gridLayoutManager.getSpanCount();
                            }
                        } else if (footerEnabled) {
                            final int footerPosition = position - (headerEnabled ? getHeaderCount() + 1 : 1);
                            if (footerPosition >= 0 && footerPosition < getFooterCount()) {
                                if (footerInfo[footerPosition * 3 + 2] > 0) {
                                    return Math.min(footerInfo[footerPosition * 3 + 2], gridLayoutManager.getSpanCount());
                                } else if (footerInfo[footerPosition * 3 + 1] == 0) {
                                    return 1;
                                } else {
                                    return gridLayoutManager.getSpanCount();
                                }
                            } else {
                                return gridLayoutManager.getSpanCount();
                            }
                        } else {
                            return gridLayoutManager.getSpanCount();
                        }
                    } else {
                        // Headers here are not gated by headerEnabled, matching getItemCount and
                        // getItemViewType for the non-empty layout.
                        if (position < getHeaderCount()) {
                            if (headerInfo[position * 3 + 2] > 0) {
                                return Math.min(headerInfo[position * 3 + 2], gridLayoutManager.getSpanCount());
                            } else if (headerInfo[position * 3 + 1] == 0) {
                                return 1;
                            } else {
                                return gridLayoutManager.getSpanCount();
                            }
                        } else {
                            // Example: 1 header and 5 items put position 6 at footer 0. Data
                            // positions 1 to 5 give a negative value and fall through to the item
                            // lookup below.
                            final int footerPosition = position - (getHeaderCount() + items.size());
                            if (footerPosition >= 0 && footerPosition < getFooterCount()) {
                                if (footerInfo[footerPosition * 3 + 2] > 0) {
                                    return Math.min(footerInfo[footerPosition * 3 + 2], gridLayoutManager.getSpanCount());
                                } else if (footerInfo[footerPosition * 3 + 1] == 0) {
                                    return 1;
                                } else {
                                    return gridLayoutManager.getSpanCount();
                                }
                            } else if (footerPosition >= 0) {
                                return gridLayoutManager.getSpanCount();
                            }
                            // A data item sets its own width only through SpanSizeItem. A size of
                            // 0 or less counts as 1, and the result is capped at the span count,
                            // so 7 on a 3-span grid gives 3. Any other item takes one span.
                            final T data = getData(position);
                            return data != null && data instanceof SpanSizeItem ?
                                    Math.min(((SpanSizeItem) data).getSpanSize() > 0 ? ((SpanSizeItem) data).getSpanSize() : 1, gridLayoutManager.getSpanCount()) : 1;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public void onViewAttachedToWindow(LoadMoreViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        final ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // For a staggered grid, only full-span on or off can be set, so this mirrors the grid
        // lookup above using the full-span flag alone.
        if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) lp;
            final int position = holder.getAdapterPosition();
            if (emptyMode) {
                if (headerEnabled && position < getHeaderCount()) {
                    layoutParams.setFullSpan(headerInfo[position * 3 + 1] == 1);
                } else {
                    if (footerEnabled) {
                        final int footerPosition = position - (headerEnabled ? getHeaderCount() + 1 : 1);
                        if (footerPosition >= 0 && footerPosition < getFooterCount()) {
                            layoutParams.setFullSpan(footerInfo[footerPosition * 3 + 1] == 1);
                        } else {
                            layoutParams.setFullSpan(true);
                        }
                    } else {
                        layoutParams.setFullSpan(true);
                    }
                }
            } else if (items.isEmpty()) {
                if (headerEnabled && position < getHeaderCount()) {
                    layoutParams.setFullSpan(headerInfo[position * 3 + 1] == 1);
                } else {
                    if (footerEnabled) {
                        final int footerPosition = position - (headerEnabled ? getHeaderCount() + 1 : 1);
                        if (footerPosition >= 0 && footerPosition < getFooterCount()) {
                            layoutParams.setFullSpan(footerInfo[footerPosition * 3 + 1] == 1);
                        } else {
                            layoutParams.setFullSpan(true);
                        }
                    } else {
                        layoutParams.setFullSpan(true);
                    }
                }
            } else {
                // The non-empty layout follows the same header, data, footer and load-row order as
                // getItemViewType.
                if (position < getHeaderCount()) {
                    layoutParams.setFullSpan(headerInfo[position * 3 + 1] == 1);
                } else {
                    final int footerPosition = position - (getHeaderCount() + items.size());
                    if (footerPosition >= 0 && footerPosition < getFooterCount()) {
                        layoutParams.setFullSpan(footerInfo[footerPosition * 3 + 1] == 1);
                    } else if (footerPosition >= 0) {
                        layoutParams.setFullSpan(true);
                    } else {
                        // A data item that is not a FullSpanItem leaves the layout params as they
                        // are.
                        final T data = getData(holder.getAdapterPosition());
                        if (data instanceof FullSpanItem) {
                            layoutParams.setFullSpan(((FullSpanItem) data).isFullSpan());
                        }
                    }
                }
            }
        }
    }

    @Override
    public LoadMoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type is the layout resource id itself, so it is inflated as-is with the parent
        // for layout params only.
        final LoadMoreViewHolder viewHolder = new LoadMoreViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        // The checks run in this order, so if two of these ids are equal, the retry setup wins
        // over empty, and empty wins over placeholder. Headers and footers also take the last
        // branch.
        if (viewType == retryType) {
            setupRetryView(viewHolder);
        } else if (viewType == emptyType) {
            onEmptyViewCreated(viewHolder);
        } else if (viewType == placeholderType) {
            onPlaceholderViewCreated(viewHolder);
        } else {
            setupItemView(viewHolder, viewType);
        }
        return viewHolder;
    }

    /**
     * Runs once per created empty-row holder, before any bind. It does nothing unless overridden.
     */
    public void onEmptyViewCreated(LoadMoreViewHolder viewHolder) {

    }

    public void onPlaceholderViewCreated(LoadMoreViewHolder viewHolder) {

    }

    /**
     * A tap on the load-more row after a failure switches back to LOAD_MORE and rebinds the last
     * row. onLoadFailed has already cleared loadRequested, so that rebind fires onLoadMore again.
     */
    public final void setupRetryView(LoadMoreViewHolder viewHolder) {
        viewHolder.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull View view, int position) {
                if (loadState == LOAD_FAILED) {
                    loadState = LOAD_MORE;
                    safeNotifyItemChanged(getItemCount() - 1);
                }
            }
        });
    }

    /**
     * Header, footer and data holders all pass through here, and the listeners forward to whatever
     * adapter-level listener is set at click time. bindItemView then gets the layout id, so a
     * subclass can find child views once per holder.
     */
    public void setupItemView(final LoadMoreViewHolder viewHolder, int viewType) {
        viewHolder.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull View view, int position) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position);
                }
            }
        });
        viewHolder.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull View view, int position) {
                if (itemLongClickListener != null) {
                    return itemLongClickListener.onItemLongClick(view, position);
                }
                return false;
            }
        });
        bindItemView(viewHolder, viewType);
    }

    /**
     * Hooks for binding the empty and placeholder rows. They do nothing unless overridden.
     */
    public void bindEmptyView(LoadMoreViewHolder viewHolder) {

    }

    public void bindPlaceholderView(LoadMoreViewHolder viewHolder) {

    }

    /**
     * The position passed in is the index among headers, not the adapter position.
     */
    public void bindHeaderView(LoadMoreViewHolder viewHolder, int headerType, int position) {
    }

    /**
     * The position passed in is the index among footers, not the adapter position.
     */
    public void bindFooterView(LoadMoreViewHolder viewHolder, int footerType, int position) {
    }

    @Override
    public final void onBindViewHolder(LoadMoreViewHolder holder, int position) {
        // In the placeholder layout, position 0 after the enabled headers is the placeholder row,
        // and the rows after it are footers by index. An index beyond the footers binds as the
        // placeholder again.
        if (emptyMode) {
            if (headerEnabled) {
                if (position < getHeaderCount()) {
                    bindHeaderView(holder, headerInfo[position * 3], position);
                    return;
                } else {
                    position -= getHeaderCount();
                }
            }
            if (position == 0) {
                bindPlaceholderView(holder);
            } else {
                position--;
                if (position < getFooterCount()) {
                    bindFooterView(holder, footerInfo[position * 3], position);
                } else {
                    bindPlaceholderView(holder);
                }
            }
        } else if (items.isEmpty()) {
            if (headerEnabled) {
                if (position < getHeaderCount()) {
                    bindHeaderView(holder, headerInfo[position * 3], position);
                    return;
                } else {
                    position -= getHeaderCount();
                }
            }
            if (position == 0) {
                bindEmptyView(holder);
            } else {
                position--;
                if (position < getFooterCount()) {
                    bindFooterView(holder, footerInfo[position * 3], position);
                } else {
                    bindEmptyView(holder);
                }
            }
        } else {
            // In the data layout, the position is split in order into header index, data index and
            // footer index. Anything left after those is the load-more row.
            if (position < getHeaderCount()) {
                bindHeaderView(holder, headerInfo[position * 3], position);
                return;
            }
            final int dataPosition = position - getHeaderCount();
            if (dataPosition < items.size()) {
                bindDataView(holder, items.get(dataPosition), dataPosition);
            } else {
                final int footerPosition = position - getHeaderCount() - items.size();
                if (footerPosition < getFooterCount()) {
                    bindFooterView(holder, footerInfo[footerPosition * 3], footerPosition);
                } else if (isLoadMoreActive()) {
                    if (loadState == LOAD_MORE) {
                        // Only the first bind after the flag was cleared calls the listener. Later
                        // binds of the same row just redraw the loading state.
                        if (!loadRequested) {
                            loadRequested = true;
                            loadMoreListener.onLoadMore();
                        }
                    }
                    bindLoadState(holder, loadState);
                }
            }
        }
    }

    /**
     * Returns the layout id used as view type for the data row at this index, counted without
     * headers.
     */
    @LayoutRes
    public abstract int getItemType(int dataPosition);

    /**
     * Mirrors getItemCount and onBindViewHolder. In the empty and placeholder layouts, footer rows
     * report their layout id only while footers are enabled, and otherwise the empty or
     * placeholder type.
     */
    @Override
    public int getItemViewType(int position) {
        if (emptyMode) {
            if (headerEnabled) {
                if (position < getHeaderCount()) {
                    return headerInfo[position * 3];
                } else {
                    position -= getHeaderCount();
                }
            }
            if (position == 0) {
                return placeholderType;
            } else {
                position--;
                return footerEnabled && position < getFooterCount() ?
                        footerInfo[position * 3] : placeholderType;
            }
        } else if (items.isEmpty()) {
            if (headerEnabled) {
                if (position < getHeaderCount()) {
                    return headerInfo[position * 3];
                } else {
                    position -= getHeaderCount();
                }
            }
            if (position == 0) {
                return emptyType;
            } else {
                position--;
                return footerEnabled && position < getFooterCount() ?
                        footerInfo[position * 3] : emptyType;
            }
        } else if (position < getHeaderCount()) {
            return headerInfo[position * 3];
        } else {
            final int dataPosition = position - getHeaderCount();
            if (dataPosition < items.size()) {
                return getItemType(dataPosition);
            } else {
                // The load-more row reports retryType, so its holder is created through
                // setupRetryView and gets the retry tap handling.
                final int footerPosition = position - getHeaderCount() - items.size();
                return footerPosition < getFooterCount() ?
                        footerInfo[footerPosition * 3] : retryType;
            }
        }
    }

    /**
     * Called once per created header, footer or data holder with its layout id, before the holder
     * is bound.
     */
    public abstract void bindItemView(LoadMoreViewHolder viewHolder, int itemType);

    /**
     * Maps loadState onto the three show methods. Any other value leaves the views as they are.
     */
    public void bindLoadState(LoadMoreViewHolder loadMoreViewHolder, int loadState) {
        if (loadState == LOAD_MORE) {
            showLoading(loadMoreViewHolder);
        } else if (loadState == LOAD_FAILED) {
            showLoadFailed(loadMoreViewHolder);
        } else if (loadState == LOAD_COMPLETED) {
            showLoadCompleted(loadMoreViewHolder);
        }
    }

    /**
     * Load more is active when a listener is set and load more is enabled.
     */
    @Override
    public boolean isLoadMoreActive() {
        return loadMoreListener != null && loadMoreEnabled;
    }

    /**
     * Counts used slots up to the first layout id of 0. With slots [A,1,0, 0,0,0] the count is 1
     * even though the array holds two triples.
     */
    public int getFooterCount() {
        for (int i = 0; i < footerInfo.length / 3; i++) {
            if (footerInfo[i * 3] == 0) {
                return i;
            }
        }
        return footerInfo.length / 3;
    }

    /**
     * Empty or placeholder: 1 row plus the enabled headers and footers, so 2 disabled headers and
     * 1 enabled footer give 2. With data, 2 headers, 10 items, 1 footer and an active load row
     * give 14.
     */
    @Override
    public final int getItemCount() {
        if (emptyMode) {
            int count = 1;
            if (headerEnabled) {
                count += getHeaderCount();
            }
            if (footerEnabled) {
                count += getFooterCount();
            }
            return count;
        } else if (items.isEmpty()) {
            int count = 1;
            if (headerEnabled) {
                count += getHeaderCount();
            }
            if (footerEnabled) {
                count += getFooterCount();
            }
            return count;
        } else
            return getHeaderCount() + items.size() + getFooterCount() + (isLoadMoreActive() ? 1 : 0);
    }

    public int getHeaderCount() {
        for (int i = 0; i < headerInfo.length / 3; i++) {
            if (headerInfo[i * 3] == 0) {
                return i;
            }
        }
        return headerInfo.length / 3;
    }

    /**
     * Takes an adapter position. It returns null for header, footer and load-more positions, and
     * for any position outside the data.
     */
    @Keep
    @Nullable
    public T getData(int position) {
        final int dataPosition = position - getHeaderCount();
        return dataPosition >= 0 && dataPosition < items.size() ? items.get(dataPosition) : null;
    }

    /**
     * Matches by equals and returns the first match. It returns -1 for null or for an item not in
     * the list.
     */
    public int indexOfItem(T item) {
        if (item != null && items.contains(item)) {
            return items.indexOf(item);
        } else {
            return -1;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * Reports whether any header slot is used, whether or not headers are enabled.
     */
    public boolean hasHeaderItems() {
        return getHeaderCount() > 0;
    }

    /**
     * Same test as hasHeaderItems.
     */
    public boolean hasHeader() {
        return getHeaderCount() > 0;
    }

    /**
     * The state is stored even while load more is inactive, so a later bind shows it. The last row
     * is refreshed only while active, since only then is the last position the load-more row.
     */
    @Override
    public void onLoadCompleted() {
        loadState = LOAD_COMPLETED;
        loadRequested = false;
        if (isLoadMoreActive()) {
            safeNotifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Clearing loadRequested lets the retry tap in setupRetryView trigger a new onLoadMore.
     */
    @Override
    public void onLoadFailed() {
        loadState = LOAD_FAILED;
        loadRequested = false;
        if (isLoadMoreActive()) {
            safeNotifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Clears triples up to the first empty slot. The array keeps its length for reuse by
     * addHeader.
     */
    public void removeAllHeaders() {
        final int count = getHeaderCount();
        for (int i = 0; i < headerInfo.length / 3; i++) {
            if (headerInfo[i * 3] == 0) {
                break;
            }
            headerInfo[i * 3] = 0;
            headerInfo[i * 3 + 1] = 0;
            headerInfo[i * 3 + 2] = 0;
        }
        // The count is taken before clearing, since getHeaderCount would read 0 afterwards. In the
        // empty and placeholder layouts headers are shown only while enabled.
        if (headerEnabled || (!emptyMode && !items.isEmpty())) {
            safeNotifyItemRangeRemoved(0, count);
        }
    }

    /**
     * Takes a header index. The later triples shift down one slot each. With ids [A,B,C] in a
     * 3-triple array, removing 0 copies B and then C down, finds no empty slot, and clears the
     * last triple, leaving [B,C,0].
     */
    public void removeHeader(int position) {
        if (position < 0 || position >= getHeaderCount()) {
            return;
        }
        boolean hit = false;
        for (int i = position; i < headerInfo.length / 3 - 1; i++) {
            headerInfo[i * 3] = headerInfo[i * 3 + 3];
            headerInfo[i * 3 + 1] = headerInfo[i * 3 + 4];
            headerInfo[i * 3 + 2] = headerInfo[i * 3 + 5];
            // Stops once the slot just copied was the end marker, because that copy has already
            // written the terminating 0.
            if (headerInfo[i * 3 + 3] == 0) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            headerInfo[headerInfo.length - 1] = 0;
            headerInfo[headerInfo.length - 2] = 0;
            headerInfo[headerInfo.length - 3] = 0;
        }
        // The reported position equals the header index because headers start at adapter position
        // 0.
        if (headerEnabled || (!emptyMode && !items.isEmpty())) {
            safeNotifyItemRemoved(position);
        }
    }

    public void removeAllFooters() {
        final int count = getFooterCount();
        for (int i = 0; i < footerInfo.length / 3; i++) {
            if (footerInfo[i * 3] == 0) {
                break;
            }
            footerInfo[i * 3] = 0;
            footerInfo[i * 3 + 1] = 0;
            footerInfo[i * 3 + 2] = 0;
        }
        // Footers start right after the headers and data items. In the empty and placeholder
        // layouts they are shown only while enabled, after the enabled headers and the one row.
        if (!emptyMode && !items.isEmpty()) {
            safeNotifyItemRangeRemoved(getHeaderCount() + items.size(), count);
        } else if (footerEnabled) {
            safeNotifyItemRangeRemoved((headerEnabled ? getHeaderCount() : 0) + 1, count);
        }
    }

    public void removeFooter(int position) {
        // Unlike removeHeader, this takes an adapter position. It is converted to a footer index:
        // footers follow the headers and data rows, or in the empty and placeholder layouts the
        // enabled headers and the one row, and there they are shown only while enabled.
        final boolean emptyLayout = emptyMode || items.isEmpty();
        final int footerPosition = position - (emptyLayout ? (headerEnabled ? getHeaderCount() : 0) + 1 : getHeaderCount() + items.size());
        if ((emptyLayout && !footerEnabled) || footerPosition < 0 || footerPosition >= getFooterCount()) {
            return;
        }
        boolean hit = false;
        // Same shift-left as removeHeader, starting at the footer index computed above.
        for (int i = footerPosition; i < footerInfo.length / 3 - 1; i++) {
            footerInfo[i * 3] = footerInfo[i * 3 + 3];
            footerInfo[i * 3 + 1] = footerInfo[i * 3 + 4];
            footerInfo[i * 3 + 2] = footerInfo[i * 3 + 5];
            if (footerInfo[i * 3 + 3] == 0) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            footerInfo[footerInfo.length - 1] = 0;
            footerInfo[footerInfo.length - 2] = 0;
            footerInfo[footerInfo.length - 3] = 0;
        }
        // The removal is reported at the adapter position passed in, which the check above has
        // tied to a visible footer.
        safeNotifyItemRemoved(position);
    }

    /**
     * Defaults to full span with span size 0, so the full-span flag decides the width.
     */
    public void addFooter(@LayoutRes int footerRes) {
        addFooter(footerRes, true);
    }

    public void addFooter(@LayoutRes int footerRes, boolean fullSpan) {
        addFooter(footerRes, fullSpan, 0);
    }


    /**
     * Reuses the first free slot, or grows the array. The length goes from 0 to 3, then 3 to 9,
     * then 9 to 27, so capacity grows from 1 to 3 to 9 footers. A span size of 0 defers to
     * fullSpan. Only the array is written here, and no change is reported.
     */
    public void addFooter(@LayoutRes int footerRes, boolean fullSpan, int spanSize) {
        int index = -1;
        for (int i = 0; i < footerInfo.length; i += 3) {
            if (footerInfo[i] == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            index = footerInfo.length;
            footerInfo = Arrays.copyOf(footerInfo, index >= 3 ? index * 3 : 3);
            for (int i = index; i < footerInfo.length; i++) {
                footerInfo[i] = 0;
            }
        }
        footerInfo[index] = footerRes;
        footerInfo[index + 1] = fullSpan ? 1 : 0;
        footerInfo[index + 2] = spanSize;
    }

    /**
     * Defaults to full span with span size 0, matching addFooter.
     */
    public void addHeader(@LayoutRes int headerRes) {
        addHeader(headerRes, true);
    }

    public void addHeader(@LayoutRes int headerRes, boolean fullSpan) {
        addHeader(headerRes, fullSpan, 0);
    }

    /**
     * Slot search and growth work as in addFooter. A layout id of 0 would be read as the end
     * marker and not counted as a header.
     */
    public void addHeader(@LayoutRes int headerRes, boolean fullSpan, int spanSize) {
        int index = -1;
        for (int i = 0; i < headerInfo.length; i += 3) {
            if (headerInfo[i] == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            index = headerInfo.length;
            headerInfo = Arrays.copyOf(headerInfo, index >= 3 ? index * 3 : 3);
            for (int i = index; i < headerInfo.length; i++) {
                headerInfo[i] = 0;
            }
        }
        headerInfo[index] = headerRes;
        headerInfo[index + 1] = fullSpan ? 1 : 0;
        headerInfo[index + 2] = spanSize;
    }

    /**
     * The new id is used the next time the types are queried. No change is reported.
     */
    public void setEmptyType(@LayoutRes int emptyType) {
        this.emptyType = emptyType;
    }

    public void setPlaceholderType(@LayoutRes int placeholderType) {
        this.placeholderType = placeholderType;
    }

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    /**
     * Footer rows appear or vanish only in the empty and placeholder layouts, so only those report
     * a change. When enabling, the count already includes the footers: with 1 enabled header and 2
     * footers it is 4, so the insert starts at 2. When disabling, the count excludes them, so the
     * removal starts at that count.
     */
    public void setFooterEnabled(boolean footerEnabled) {
        if (this.footerEnabled == footerEnabled) {
            return;
        }
        this.footerEnabled = footerEnabled;
        if (getFooterCount() > 0 && (emptyMode || items.isEmpty())) {
            final int itemCount = getItemCount();
            if (this.footerEnabled) {
                safeNotifyItemRangeInserted(itemCount - getFooterCount(), getFooterCount());
            } else {
                safeNotifyItemRangeRemoved(itemCount, getFooterCount());
            }
        }
    }

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    /**
     * Headers sit at positions 0 and up in the empty layouts, so the insert or remove always
     * starts at 0.
     */
    public void setHeaderEnabled(boolean headerEnabled) {
        if (this.headerEnabled == headerEnabled) {
            return;
        }
        this.headerEnabled = headerEnabled;
        if (hasHeaderItems() && (emptyMode || items.isEmpty())) {
            if (this.headerEnabled) {
                safeNotifyItemRangeInserted(0, getHeaderCount());
            } else {
                safeNotifyItemRangeRemoved(0, getHeaderCount());
            }
        }
    }

    /**
     * A new list re-arms loading when load more is enabled. It also leaves placeholder mode.
     */
    public void submitList(@Nullable List<? extends T> list) {
        if (loadMoreEnabled) {
            loadState = LOAD_MORE;
            loadRequested = false;
        }
        // To or from the empty or placeholder row the whole layout changes, so no diff is sent.
        final boolean layoutChanges = emptyMode || items.isEmpty() || list == null || list.isEmpty();
        emptyMode = false;
        // A null list is treated as empty.
        if (diffCallback == null || layoutChanges) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            safeNotifyDataSetChanged();
        } else {
            // The old contents must be copied before items is overwritten, because the diff
            // callback compares this snapshot with the new items.
            final List<T> oldItems = new ArrayList<>(items);
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            // The diff runs synchronously on the calling thread.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    final T oldItem = oldItems.get(oldItemPosition);
                    final T newItem = items.get(newItemPosition);
                    return diffCallback.areItemsTheSame(oldItem, newItem);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    final T oldItem = oldItems.get(oldItemPosition);
                    final T newItem = items.get(newItemPosition);
                    return diffCallback.areContentsTheSame(oldItem, newItem);
                }

                @Nullable
                @Override
                public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                    final T oldItem = oldItems.get(oldItemPosition);
                    final T newItem = items.get(newItemPosition);
                    return diffCallback.getChangePayload(oldItem, newItem);
                }

                @Override
                public int getNewListSize() {
                    return items.size();
                }

                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

            }, detectMoves).dispatchUpdatesTo(new ListUpdateCallback() {
                // DiffUtil positions count data rows only, so each report is shifted past the
                // headers.
                @Override
                public void onInserted(int position, int count) {
                    safeNotifyItemRangeInserted(position + getHeaderCount(), count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    safeNotifyItemRangeRemoved(position + getHeaderCount(), count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    final int headerCount = getHeaderCount();
                    safeNotifyItemMoved(fromPosition + headerCount, toPosition + headerCount);
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    safeNotifyItemRangeChanged(position + getHeaderCount(), count, payload);
                }
            });
        }
    }

    /**
     * The items stay as they are. A placeholder row is shown instead until submitList or an
     * addItem call clears the mode.
     */
    public void setEmptyMode() {
        emptyMode = true;
        safeNotifyDataSetChanged();
    }

    /**
     * isLoadMoreActive is read before loadMoreEnabled changes, so this tests the old state.
     * Turning on from off resets the state so the new row shows loading and requests a load when
     * bound. Turning off with no listener set reports nothing.
     */
    @Override
    public void setLoadMoreEnabled(boolean enabled) {
        loadRequested = false;
        if (isLoadMoreActive() && !enabled) {
            safeNotifyDataSetChanged();
        }
        if (!loadMoreEnabled && enabled) {
            loadState = LOAD_MORE;
            safeNotifyDataSetChanged();
        }
        loadMoreEnabled = enabled;
    }

    /**
     * Only stores the listener and reports no change, even though it decides whether the load-more
     * row exists.
     */
    @Override
    public void setLoadMoreListener(@Nullable LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Read at click time by the forwarding listeners from setupItemView, so it can be swapped at
     * any time.
     */
    public void setOnItemClickListener(@Nullable OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(@Nullable OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * With 2 headers, 5 items, 1 footer and an active load row, the insert is reported at 7, and
     * rows 8 and 9 are reported as changed. A null item is ignored.
     */
    public void addItem(T t) {
        if (t == null) {
            return;
        }
        // The new item is inserted, and every row after it (footers and the load-more row) is
        // reported as changed. From the empty or placeholder row the whole layout changes.
        final int positionStart = items.size() + getHeaderCount();
        final int size = getFooterCount() + (isLoadMoreActive() ? 1 : 0);
        final boolean wasEmpty = emptyMode || items.isEmpty();
        items.add(t);
        if (loadMoreEnabled) {
            loadState = LOAD_MORE;
            loadRequested = false;
        }
        emptyMode = false;
        if (wasEmpty) {
            safeNotifyDataSetChanged();
        } else {
            safeNotifyItemInserted(positionStart);
            safeNotifyItemRangeChanged(positionStart + 1, size);
        }
    }

    /**
     * Takes a data index. With 1 header, 4 items and 1 footer, inserting at index 1 reports an
     * insert at 2 and 4 changed rows from 3 on. The index must lie within 0 and the item count, as
     * List.add requires.
     */
    public void addItem(int position, T data) {
        if (data == null) {
            return;
        }
        final int dataPosition = getHeaderCount() + position;
        // Counts the data rows and footers after the inserted position. The item is inserted and
        // those rows are reported as changed.
        final int size = items.size() - position + getFooterCount();
        final boolean wasEmpty = emptyMode || items.isEmpty();
        items.add(position, data);
        if (loadMoreEnabled) {
            loadState = LOAD_MORE;
            loadRequested = false;
        }
        emptyMode = false;
        if (wasEmpty) {
            safeNotifyDataSetChanged();
        } else {
            safeNotifyItemInserted(dataPosition);
            safeNotifyItemRangeChanged(dataPosition + 1, size);
        }
    }

    /**
     * An empty list still re-arms loading and leaves placeholder mode.
     */
    public void addItems(List<? extends T> data) {
        if (data == null) {
            return;
        }
        final int positionStart = items.size() + getHeaderCount();
        // The new items are inserted at the old end of the data, and all trailing rows are
        // reported as changed.
        final int size = getFooterCount() + (isLoadMoreActive() ? 1 : 0);
        final boolean wasEmpty = emptyMode || items.isEmpty();
        // The change is reported as the previous end of the data plus the number of items added.
        items.addAll(data);
        if (loadMoreEnabled) {
            loadState = LOAD_MORE;
            loadRequested = false;
        }
        emptyMode = false;
        if (wasEmpty) {
            safeNotifyDataSetChanged();
        } else {
            safeNotifyItemRangeInserted(positionStart, data.size());
            safeNotifyItemRangeChanged(positionStart + data.size(), size);
        }
    }

    /**
     * Takes an adapter position, so headers count. A position outside the data rows is ignored.
     */
    public void removeItemAt(int position) {
        final int dataPosition = position - getHeaderCount();
        if (dataPosition < 0 || dataPosition >= items.size()) {
            return;
        }
        items.remove(dataPosition);
        // Removing the last item, or any item in empty mode, changes the whole layout.
        if (emptyMode || items.isEmpty()) {
            safeNotifyDataSetChanged();
        } else {
            safeNotifyItemRemoved(position);
        }
    }

    /**
     * Matches by equals and removes only the first occurrence. The notified position is derived
     * from indexOf before the removal.
     */
    public void removeItem(T data) {
        if (data == null || !items.contains(data)) {
            return;
        }
        final int dataPosition = items.indexOf(data);
        items.remove(data);
        if (emptyMode || items.isEmpty()) {
            safeNotifyDataSetChanged();
        } else {
            safeNotifyItemRemoved(getHeaderCount() + dataPosition);
        }
    }

    public void removeItems(List<T> data) {
        if (data == null) {
            return;
        }
        // The call is ignored entirely if any element is missing.
        for (T d : data) {
            if (!items.contains(d)) {
                return;
            }
        }
        for (T d : data) {
            // Each element's removal is reported at its own index, so the elements need not be
            // adjacent or in order.
            final int dataPosition = items.indexOf(d);
            items.remove(d);
            if (!emptyMode && !items.isEmpty()) {
                safeNotifyItemRemoved(getHeaderCount() + dataPosition);
            }
        }
        if (emptyMode || items.isEmpty()) {
            safeNotifyDataSetChanged();
        }
    }

    /**
     * RecyclerView rejects change reports made while it is computing a layout. In that case the
     * report is posted to run after the current pass, and otherwise it is sent at once.
     */
    public void safeNotifyDataSetChanged() {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Called from onBindViewHolder with the data index, not the adapter position.
     */
    public abstract void bindDataView(LoadMoreViewHolder holder, T data, int position);

    /**
     * Expects the load-more layout to hold views with ids progressBar, load_tips, load_completed
     * and iv_load_tips. Each state shows its own subset of them.
     */
    public void showLoading(LoadMoreViewHolder loadMoreViewHolder) {
        loadMoreViewHolder.setVisibility(R.id.progressBar, View.VISIBLE)
                .setVisibility(R.id.load_tips, View.GONE)
                .setVisibility(R.id.load_completed, View.GONE)
                .setVisibility(R.id.iv_load_tips, View.GONE).setText(R.id.load_tips, R.string.loading);
    }

    /**
     * Shows the tip text with the failure string and the tip icon, and hides the progress bar.
     */
    public void showLoadFailed(LoadMoreViewHolder loadMoreViewHolder) {
        loadMoreViewHolder.setVisibility(R.id.progressBar, View.GONE)
                .setVisibility(R.id.load_tips, View.VISIBLE)
                .setVisibility(R.id.load_completed, View.GONE)
                .setVisibility(R.id.iv_load_tips, View.VISIBLE)
                .setText(R.id.load_tips, R.string.load_failed);
    }

    /**
     * Shows only the completed view. The tip text is left as it was.
     */
    public void showLoadCompleted(LoadMoreViewHolder loadMoreViewHolder) {
        loadMoreViewHolder.setVisibility(R.id.progressBar, View.GONE)
                .setVisibility(R.id.load_tips, View.GONE)
                .setVisibility(R.id.load_completed, View.VISIBLE)
                .setVisibility(R.id.iv_load_tips, View.GONE);
    }

    /**
     * The position is captured at call time, so a posted report uses the value from when it was
     * requested. The helpers below follow the same pattern.
     */
    public void safeNotifyItemChanged(final int position) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position);
                }
            });
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * The payload is passed through unchanged to notifyItemChanged.
     */
    public void safeNotifyItemChanged(final int position, final Object payload) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position, payload);
                }
            });
        } else {
            notifyItemChanged(position, payload);
        }
    }

    /**
     * Reports a single inserted row, deferring the report if a layout pass is running.
     */
    public void safeNotifyItemInserted(final int position) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemInserted(position);
                }
            });
        } else {
            notifyItemInserted(position);
        }
    }

    /**
     * Used for the moves reported by the diff in submitList, already shifted past the headers.
     */
    public void safeNotifyItemMoved(final int fromPosition, final int toPosition) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        } else {
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Reports a range of changed rows, deferring the report if a layout pass is running.
     */
    public void safeNotifyItemRangeChanged(final int positionStart, final int itemCount) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemRangeChanged(positionStart, itemCount);
                }
            });
        } else {
            notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    /**
     * Carries the diff's change payload from submitList, which comes from
     * DiffCallback.getChangePayload.
     */
    public void safeNotifyItemRangeChanged(final int positionStart, final int itemCount,
                                           final Object payload) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }
            });
        } else {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }
    }

    /**
     * Reports a range of inserted rows, deferring the report if a layout pass is running.
     */
    public void safeNotifyItemRangeInserted(final int positionStart, final int itemCount) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemRangeInserted(positionStart, itemCount);
                }
            });
        } else {
            notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    /**
     * Reports a range of removed rows, deferring the report if a layout pass is running.
     */
    public void safeNotifyItemRangeRemoved(final int positionStart, final int itemCount) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            });
        } else {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    /**
     * Reports a single removed row, deferring the report if a layout pass is running.
     */
    public void safeNotifyItemRemoved(final int position) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemRemoved(position);
                }
            });
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns the callback that the next submitList uses, or null.
     */
    public DiffCallback<T> getDiffCallback() {
        return diffCallback;
    }

    public void setDiffCallback(DiffCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
        // The one-argument setDiffCallback always turns move detection back on.
        detectMoves = true;
    }

    /**
     * Both values take effect at the next submitList. Nothing is recomputed here.
     */
    public void setDiffCallback(DiffCallback<T> diffCallback, boolean detectMoves) {
        this.diffCallback = diffCallback;
        this.detectMoves = detectMoves;
    }

    /**
     * Changes the view type of the load-more row and which holders get the retry tap. Holders
     * already created keep the setup they were built with.
     */
    @Override
    public void setRetryType(@LayoutRes int retryType) {
        this.retryType = retryType;
    }
}

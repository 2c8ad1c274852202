package recycler.adapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

/** What a list that loads page after page offers to its owner. */
public interface LoadMoreController {

    boolean isLoadMoreActive();

    /**
     * Each onLoadMore is to be answered by this method or by onLoadFailed.
     */
    void onLoadCompleted();

    void onLoadFailed();

    void setLoadMoreEnabled(boolean enabled);

    void setLoadMoreListener(@Nullable LoadMoreListener listener);

    void setRetryType(@LayoutRes int retryType);
}

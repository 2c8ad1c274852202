package recycler.adapter;

/**
 * Set through LoadMoreController.setLoadMoreListener, where passing null clears it.
 */
public interface LoadMoreListener {

    /** Asks for the next page; answer with onLoadCompleted or onLoadFailed. */
    void onLoadMore();
}

package recycler.adapter;

import androidx.annotation.LayoutRes;

/** The layouts of the special rows of every BaseLoadMoreAdapter. */
public interface GlobalConfig {

    /**
     * Implementations return layout ids, and DefaultGlobalConfig supplies the stock set.
     */
    @LayoutRes
    int getEmptyType();

    @LayoutRes
    int getPlaceholderType();

    @LayoutRes
    int getRetryType();
}

/*
 * Supplies the default layouts for the special rows: default_empty for empty, default_error for
 * placeholder and default_loadmore for retry.
 */
package recycler.adapter;

import com.pritelin.base.R;

public class DefaultGlobalConfig implements GlobalConfig {

    @Override
    public int getEmptyType() {
        return R.layout.default_empty;
    }

    @Override
    public int getPlaceholderType() {
        return R.layout.default_error;
    }

    @Override
    public int getRetryType() {
        return R.layout.default_loadmore;
    }
}

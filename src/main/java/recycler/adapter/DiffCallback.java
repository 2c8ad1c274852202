package recycler.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Compares an old item with a new one for BaseLoadMoreAdapter.submitList. */
public interface DiffCallback<T> {

    boolean areItemsTheSame(@NonNull T oldItem, @NonNull T newItem);

    boolean areContentsTheSame(@NonNull T oldItem, @NonNull T newItem);

    /**
     * Null means no payload, so a changed item is bound again in full.
     */
    @Nullable
    default Object getChangePayload(@NonNull T oldItem, @NonNull T newItem) {
        return null;
    }
}

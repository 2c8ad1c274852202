/*
 * Looks child views up by id on each call and returns the holder, so setters chain. Click
 * listeners report the holder's adapter position at the moment of the click.
 */
package recycler.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

/** A row of BaseLoadMoreAdapter, with fluent setters for its child views. */
public class LoadMoreViewHolder extends RecyclerView.ViewHolder {

    public LoadMoreViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public LoadMoreViewHolder setVisibility(int viewId, int visibility) {
        // An id that is not in this row gives null here and then a NullPointerException.
        itemView.findViewById(viewId).setVisibility(visibility);
        return this;
    }

    public LoadMoreViewHolder setText(int viewId, @StringRes int textRes) {
        ((TextView) itemView.findViewById(viewId)).setText(textRes);
        return this;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // The position is read at click time and can be RecyclerView.NO_POSITION (-1) while the
        // row is being removed.
        itemView.setOnClickListener(v -> listener.onItemClick(v, getAdapterPosition()));
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        itemView.setOnLongClickListener(v -> listener.onItemLongClick(v, getAdapterPosition()));
    }
}

/*
 * Gets the clicked row view and its adapter position from LoadMoreViewHolder.
 */
package recycler.adapter;

import android.view.View;

import androidx.annotation.NonNull;

public interface OnItemClickListener {

    void onItemClick(@NonNull View view, int position);
}

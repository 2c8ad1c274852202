/*
 * The long-click form, whose return value becomes the view's consumed flag.
 */
package recycler.adapter;

import android.view.View;

import androidx.annotation.NonNull;

public interface OnItemLongClickListener {

    boolean onItemLongClick(@NonNull View view, int position);
}

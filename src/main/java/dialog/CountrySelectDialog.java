/*
 * An AlertDialog with the country_failed message; its positive button calls back through the
 * listener given at construction, and cancel only closes it.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pritelin.R;

/** Told when no node of the chosen country connects: its button offers another country. */
public class CountrySelectDialog extends BaseDialog {

    public interface OnSelectListener {
        void onSelect();
    }

    /**
     * Fixed for the dialog's life; onCreateDialog calls it with no arguments when the positive
     * button is tapped.
     */
    public final OnSelectListener listener;

    public CountrySelectDialog(OnSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.country_failed)
                .setPositiveButton(R.string.select_country, (dialog, which) -> listener.onSelect())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pritelin.R;

/** The rate sheet: a rating, and a button that opens the app's store page. */
public class ServerSheet extends BaseDialog {

    /**
     * Replaced on each onCreateDialog call.
     */
    public RatingBar ratingBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ratingBar = new RatingBar(requireContext());
        ratingBar.setNumStars(5);
        // A step of 1 over 5 stars allows only whole ratings from 0 to 5.
        ratingBar.setStepSize(1);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_us)
                .setView(ratingBar)
                .setPositiveButton(R.string.rate_in_store, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + requireContext().getPackageName()))))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

/*
 * The chained setters fill the message and two View listeners, which onCreateDialog reads when it
 * builds the dialog, so they must be set before showDialog.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pritelin.R;

/** Asks before the account is deleted: the positive listener deletes, the negative one cancels. */
public class DeleteAccountDialog extends BaseDialog {

    public String message;
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;

    public DeleteAccountDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public DeleteAccountDialog setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
        return this;
    }

    public DeleteAccountDialog setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // One handler serves both buttons and picks the listener by which. Example: tapping Delete
        // gives BUTTON_POSITIVE and calls positiveListener with that Button as the view.
        DialogInterface.OnClickListener click = (dialog, which) -> {
            View.OnClickListener listener = which == DialogInterface.BUTTON_POSITIVE ? positiveListener : negativeListener;
            // A null listener still lets the button close the dialog, because AlertDialog buttons
            // dismiss the dialog after their click.
            if (listener != null) {
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_account)
                .setMessage(message)
                .setPositiveButton(R.string.delete, click)
                .setNegativeButton(android.R.string.cancel, click)
                .create();
    }
}

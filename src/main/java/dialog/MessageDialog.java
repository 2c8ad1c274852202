/*
 * Titles the dialog with code formatted into message_code and shows msg as the body; the OK button
 * only closes it. Both values are fixed at construction.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pritelin.R;

/** Shows a message of the server, with its code. */
public class MessageDialog extends BaseDialog {

    /**
     * Rendered in the title; LoginActivity and SubscriptionsActivity pass the code from the
     * server's answer.
     */
    public final int code;
    public final String msg;

    public MessageDialog(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.message_code, code))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

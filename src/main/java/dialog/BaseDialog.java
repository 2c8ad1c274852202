package dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** The app's dialogs: each shows itself under its class name. */
public class BaseDialog extends DialogFragment {

    public void showDialog(FragmentManager manager) {
        // The tag is the simple class name, e.g. MessageDialog.
        show(manager, getClass().getSimpleName());
    }
}

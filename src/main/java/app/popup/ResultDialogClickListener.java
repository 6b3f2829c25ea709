/*
 * Turns a button press on the platform alert dialog into a result bundle holding the pressed
 * button value. It passes that bundle, the request code and the dialog to the fragment's callback
 * if one is set. It then dismisses the fragment.
 */
package app.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ResultDialogClickListener implements DialogInterface.OnClickListener {
    public final PlatformAlertDialogFragment fragment;

    public ResultDialogClickListener(PlatformAlertDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Bundle bundle = new Bundle();
        bundle.putInt("result_bundle", which);
        DialogCallback callback = fragment.callback;
        if (callback != null) {
            fragment.getTag();
            int requestCode = fragment.getRequestCode();
            Dialog dialog = fragment.getDialog();
            fragment.getArguments().getBundle("params");
            callback.onDialogResult(requestCode, bundle, dialog);
        }
        // Dismissal happens whether or not a callback is set.
        fragment.dismiss();
    }
}

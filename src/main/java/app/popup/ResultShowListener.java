/*
 * Reports that the platform alert dialog has been shown to the fragment's callback, as a result of
 * -100 with the request code and the dialog. Nothing happens when no callback is set. Unlike the
 * click listener, it leaves the fragment shown.
 */
package app.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ResultShowListener implements DialogInterface.OnShowListener {
    public final PlatformAlertDialogFragment fragment;

    public ResultShowListener(PlatformAlertDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Bundle bundle = new Bundle();
        // DialogInterface button values are -1 to -3 and item indices are 0 or more, so -100 is
        // distinct from both.
        bundle.putInt("result_bundle", -100);
        DialogCallback callback = fragment.callback;
        if (callback != null) {
            fragment.getTag();
            int requestCode = fragment.getRequestCode();
            Dialog dialog = fragment.getDialog();
            fragment.getArguments().getBundle("params");
            callback.onDialogResult(requestCode, bundle, dialog);
        }
    }
}

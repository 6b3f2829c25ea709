/*
 * Reports that a dialog has become visible to the fragment's result listener, if one is set. It
 * passes a result of -100 together with the tag, the request code, the dialog and the params
 * bundle taken from the fragment's arguments.
 */
package app.popup;

import android.content.DialogInterface;
import android.os.Bundle;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialogFragment dialog;

    public DialogShowListener(AlertDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Bundle bundle = new Bundle();
        // Sent through onResult where a button value would otherwise go.
        bundle.putInt("result_bundle", -100);
        DialogResultListener listener = dialog.listener;
        if (listener != null) {
            // A null tag is passed on as an empty string.
            String tag = dialog.getTag();
            listener.onResult(tag == null ? "" : tag, dialog.getRequestCode(), bundle, dialog.getDialog(), dialog.requireArguments().getBundle("params"));
        }
    }
}

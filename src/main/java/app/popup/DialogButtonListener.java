/*
 * Forwards each button press on an alert dialog fragment's dialog to that fragment's static result
 * sender, along with the pressed button value.
 */
package app.popup;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final AlertDialogFragment dialog;

    public DialogButtonListener(AlertDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AlertDialogFragment.sendResult(dialog, which);
    }
}

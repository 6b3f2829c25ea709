package app.popup;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Receives the button results of PlatformAlertDialogFragment, the dialog of the platform fragments.
 */
public interface DialogCallback {
    void onDialogResult(int requestCode, Bundle result, Dialog dialog);
}

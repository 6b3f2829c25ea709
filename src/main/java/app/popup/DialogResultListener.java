/*
 * Callback for dialog results, show events included, and for dialog closing, each keyed by tag.
 */
package app.popup;

import android.app.Dialog;
import android.os.Bundle;

public interface DialogResultListener {
    void onResult(String tag, int requestCode, Bundle result, Dialog dialog, Bundle params);

    void onDialogClose(String tag);
}

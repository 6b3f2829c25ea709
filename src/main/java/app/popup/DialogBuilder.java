/*
 * Collects dialog settings in public fields. In show it packs them into an argument bundle for a
 * platform alert dialog fragment that targets the given fragment. The fields are read only at show
 * time. List items, the negative label and the custom view fields are always sent empty.
 */
package app.popup;

import android.app.Fragment;
import android.os.Bundle;

public final class DialogBuilder {
    public final Fragment fragment;
    public String title;
    public String message;
    public String positiveLabel;
    public String neutralLabel;
    /**
     * Passed both as the target request code and in the bundle. Stays -1 when not set.
     */
    public int requestCode = -1;
    /**
     * Fragment manager tag the dialog is shown under.
     */
    public String tag = "default";
    public boolean cancelable = true;
    public boolean showAppIcon = false;

    public DialogBuilder(Fragment fragment) {
        this.fragment = fragment;
    }

    public final void show() {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putStringArray("items", null);
        bundle.putString("positive_label", positiveLabel);
        bundle.putString("negative_label", null);
        bundle.putString("neutral_label", neutralLabel);
        bundle.putBoolean("cancelable", cancelable);
        bundle.putBoolean("app_icon", showAppIcon);
        bundle.putInt("custom_view_id", 0);
        bundle.putInt("button_id_on_custom_view", 0);
        bundle.putString("custom_dialog_tag", "");
        PlatformAlertDialogFragment dialog = new PlatformAlertDialogFragment();
        // The target fragment and request code route results back to the calling fragment.
        dialog.setTargetFragment(fragment, requestCode);
        bundle.putInt("request_code", this.requestCode);
        dialog.setArguments(bundle);
        dialog.show(fragment.getFragmentManager(), tag);
    }
}

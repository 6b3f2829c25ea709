package listeners;

import android.content.DialogInterface;
import android.view.View;

import com.lorrevo.apps.popupnotifier.AppListActivity;
import com.lorrevo.apps.popupnotifier.RemoveAdsActivity;

import app.popup.PlatformAlertDialogFragment;
import app.popup.NotifyUtils;
import app.popup.ResultDialogClickListener;

/**
 * Click listener picked by an index: 1 the switch row of AppListActivity, 2 the button on the
 * custom view of PlatformAlertDialogFragment, 3 the remove-ads button of RemoveAdsActivity.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final Object host;
    public final int index;

    public ViewClickListener(Object host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 1: {
                // Toggles the exclusion switch and stores it as running_app_exclusion_sw.
                final AppListActivity activity = (AppListActivity) host;
                final boolean checked = !activity.exclusionCheckBox.isChecked();
                activity.exclusionCheckBox.setChecked(checked);
                NotifyUtils.getDefaultPreferences(activity).edit()
                        .putBoolean("running_app_exclusion_sw", checked).apply();
                break;
            }
            case 2: {
                // Reports the custom-view button as the positive button, then closes the dialog.
                final PlatformAlertDialogFragment fragment = (PlatformAlertDialogFragment) host;
                new ResultDialogClickListener(fragment).onClick(fragment.getDialog(), DialogInterface.BUTTON_POSITIVE);
                break;
            }
            case 3:
                ((RemoveAdsActivity) host).startPurchase();
                break;
            default:
                break;
        }
    }
}

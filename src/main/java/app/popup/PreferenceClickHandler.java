/*
 * Handles clicks on two preferences of SettingsFragment, chosen by index. Index 0 opens
 * AppListActivity when usage access is granted and otherwise shows dialog 108 asking for it;
 * SettingsFragment.onDialogResult and onResume carry the grant on from there. Any other index
 * opens the system notification settings for this app.
 */
package app.popup;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;

import com.lorrevo.apps.popupnotifier.AppListActivity;
import com.lorrevo.apps.popupnotifier.R;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {

    public final int index;

    public final SettingsFragment fragment;

    public PreferenceClickHandler(SettingsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        switch (this.index) {
            case 0:
                final SettingsFragment settingsFragment = this.fragment;
                if (settingsFragment.hasUsageAccess()) { // 権限あり
                    settingsFragment.startActivity(new Intent(
                            settingsFragment.getActivity(), AppListActivity.class));
                } else { // 権限なし
                    // 権限取得しにいく
                    DialogBuilder builder = new DialogBuilder(settingsFragment);
                    builder.title = settingsFragment.getString(R.string.dialog_title_alert_grant_notification_listener);
                    builder.message = settingsFragment.getString(R.string.dialog_message__grant_app_usage);
                    // onDialogResult matches this code: OK opens the usage access screen, and
                    // Close only dismisses.
                    builder.requestCode = 108;
                    if (builder.tag.equals("default")) {
                        builder.tag = String.valueOf(108);
                    }
                    builder.positiveLabel = settingsFragment.getString(R.string.common_ok);
                    builder.neutralLabel = settingsFragment.getString(R.string.common_close);
                    builder.cancelable = false;
                    builder.showAppIcon = true;
                    builder.show();
                }

                // Returning true marks the click as handled in both branches.
                return true;

            default:
                // The channel page for ch_notification_area opens here; older releases get the
                // app-wide notification page.
                if (Build.VERSION.SDK_INT >= 27) {
                    //If device above or equal to Android 8.1
                    Fragment f = this.fragment;

                    Intent intent = new Intent();
                    intent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", f.getActivity().getPackageName());
                    intent.putExtra("android.provider.extra.CHANNEL_ID", "ch_notification_area");

                    f.startActivity(intent);
                } else {
                    Fragment f = this.fragment;
                    // The package goes in both as app_package with app_uid and as the provider
                    // extra, so either form of the extras identifies this app.
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", f.getActivity().getPackageName());
                    intent.putExtra("app_uid", f.getActivity().getApplicationInfo().uid);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", f.getActivity().getPackageName());
                    f.startActivity(intent);
                }
                return true;
        }
    }
}

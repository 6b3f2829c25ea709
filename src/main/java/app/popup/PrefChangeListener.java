/*
 * Reacts to each shared-preference change on the settings screen by refreshing that key's summary
 * and every enabled state in SettingsFragment. When the change turns theme_color_dark on, it also
 * shows a confirmation dialog with request code 117. The dialog cannot be cancelled, has only an
 * OK button and shows the app icon. SettingsFragment.onDialogResult handles its result.
 */
package app.popup;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import com.lorrevo.apps.popupnotifier.R;

public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SettingsFragment fragment;

    public PrefChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        SettingsFragment settingsFragment = this.fragment;
        settingsFragment.updateSummaries(key);
        settingsFragment.updateEnabledStates();

        CheckBoxPreference cbPref = (CheckBoxPreference) settingsFragment.findPreference("theme_color_dark");
        if (key.equals("theme_color_dark") && cbPref.isChecked()) {

            // ダークテーマにします。
            // ダイアログ
            final DialogBuilder builder = new DialogBuilder(settingsFragment);
            builder.title = settingsFragment.getString(R.string.common_please_confirm);
            builder.message = settingsFragment.getString(R.string.settings_summary_theme_color_dark);
            builder.requestCode = 117;
            // The tag is replaced with the request code only while it still holds the builder's
            // default.
            if (builder.tag.equals("default")) {
                builder.tag = String.valueOf(builder.requestCode);
            }
            builder.positiveLabel = settingsFragment.getString(R.string.common_ok);
            builder.cancelable = false;
            builder.showAppIcon = true;
            builder.show();
        }
    }
}

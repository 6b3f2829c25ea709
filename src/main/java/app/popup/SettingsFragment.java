/*
 * Builds the settings screen from R.xml.preferences and keeps summaries and enabled states in step
 * with stored values. onCreate fills every summary and enabled state once and attaches click
 * handlers to two entries: the app exclusion list and notification settings. While the fragment is
 * resumed, PrefChangeListener repeats the updates for each changed key. As the DialogCallback, it
 * answers dialog 108, which sends the user to usage access settings, and dialog 117, the dark
 * theme confirmation. usageAccessRequested links the grant flow: OK on dialog 108 sets it, and the
 * next onResume checks access, opens AppListActivity if granted and clears the flag.
 */
package app.popup;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.lorrevo.apps.popupnotifier.AppListActivity;
import com.lorrevo.apps.popupnotifier.CustomEditTextPreference;
import com.lorrevo.apps.popupnotifier.R;

import app.core.AppContextHolder;

public class SettingsFragment extends PreferenceFragment implements DialogCallback {

    public boolean usageAccessRequested = false;
    public static final int defaultTab = 0;
    /**
     * One instance serves all edit-text preferences; updateSummaries attaches it only during a
     * full refresh.
     */
    public final EditTextSelectionListener selectionListener = new EditTextSelectionListener();

    public final PrefChangeListener prefsChangeListener = new PrefChangeListener(this);

    /**
     * Only MODE_ALLOWED counts as access; MODE_DEFAULT, MODE_IGNORED and any other mode give
     * false.
     */
    public final boolean hasUsageAccess() {
        AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                getActivity().getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        return granted;
    }

    @Override
    public final void onDialogResult(int reqCode, Bundle bundleResult, Dialog dialog) {
        if (reqCode == 108) {
            // result_bundle holds the DialogInterface button constant that was pressed; values
            // other than neutral and positive do nothing here.
            int which = bundleResult.getInt("result_bundle");
            if (which == DialogInterface.BUTTON_NEUTRAL) { // 「閉じる」ボタンタップ

                // ダイアログを閉じる
                dialog.dismiss();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivity(intent);
                dialog.dismiss();

                // フラグを立てる
                usageAccessRequested = true;
            }
        } else if (reqCode == 117) {
            int result = bundleResult.getInt("result_bundle");

            // Only OK dismisses here.
            if (result == DialogInterface.BUTTON_POSITIVE)
                dialog.dismiss();
        }
    }

    /**
     * An empty key refreshes every listed preference and also attaches selectionListener to the
     * edit-text ones. Any other key refreshes only a matching entry, and a key in neither table
     * changes nothing. Each summary is the current text or list entry followed by its suffix.
     * Example: period_holding_history holding 30 shows 30 followed by the R.string.common_day
     * text.
     */
    public final void updateSummaries(String key) {

        // Pairs of preference key and summary suffix; only the history period has a non-empty
        // suffix.
        final String[][] editTextKeySuffixes = {
                { "period_holding_history", getString(R.string.common_day) }
                , { "popup_font_size", "" }
                , { "popup_window_size_height", "" }
                , { "popup_window_new_size_height", "" }
                , { "popup_new_name_font_size", "" }
                , { "popup_date_font_size", "" }
                , { "popup_window_size_width", "" }
                , { "popup_window_new_size_width", "" }
        };
        final String[][] listKeySuffixes = {
                { "theme_color", "" }
                , { "show_tab_on_startup", "" }
        };


        // 全更新
        if (key.isEmpty()) {
            int len = editTextKeySuffixes.length;
            for (int i = 0; i < len; i++) {
                EditTextPreference editTextPref
                        = (EditTextPreference) findPreference(editTextKeySuffixes[i][0]);
                editTextPref.setSummary(editTextPref.getText() + editTextKeySuffixes[i][1]);
                editTextPref.setOnPreferenceClickListener(this.selectionListener);
            }
            int listLen = listKeySuffixes.length;
            for (int i = 0; i < listLen; i++) {
                ListPreference listPref = (ListPreference) findPreference
                        (listKeySuffixes[i][0]);
                listPref.setSummary
                        (listPref.getEntry() + listKeySuffixes[i][1]);
            }
        } else {

            // EditText用
            int len = editTextKeySuffixes.length;
            // EditTextの1つを変更
            for (int i = 0; i < len; i++) {
                // Keys in the table are distinct, so at most one entry matches; its preference is
                // then looked up by the key itself.
                if (key.equals(editTextKeySuffixes[i][0])) {
                    EditTextPreference editTextPref = (EditTextPreference) findPreference(
                            key
                    );
                    editTextPref.setSummary(editTextPref.getText() + editTextKeySuffixes[i][1]);
                }
            }
            // ListPreference用
            int listLen = listKeySuffixes.length;
            for (int i = 0; i < listLen; i++) {
                if (key.equals(listKeySuffixes[i][0])) {
                    ListPreference listPref = (ListPreference) findPreference(key);
                    listPref.setSummary(listPref.getEntry() + listKeySuffixes[i][1]);
                }
            }
        }
    }

    /**
     * Every key looked up here must exist in the preference XML with the cast type; otherwise
     * findPreference returns null and the call fails. Each rule below sets its preferences fully
     * on every call, except the two API-level rules, which only disable.
     */
    public final void updateEnabledStates()
    {
        CheckBoxPreference screenOffPref = (CheckBoxPreference)
                findPreference
                ("notification_show_in_screen_off");
        CheckBoxPreference notification_hide_message_content = (CheckBoxPreference)
                findPreference("notification_hide_message_content");
        CheckBoxPreference notification_keep_screen_on = (CheckBoxPreference)
                findPreference("notification_keep_screen_on"
                );

        CustomEditTextPreference editTextPreference = (CustomEditTextPreference)
                findPreference(
                        "delay_time_popup_when_screen_off");

        // Hiding message content and keeping the screen on are usable only while screen-off
        // display is checked.
        if (screenOffPref.isChecked())
        {
            notification_hide_message_content.setEnabled(true);
            notification_keep_screen_on.setEnabled(
                    true);
        }
        else {
            notification_hide_message_content.setEnabled(false);
            notification_keep_screen_on.setEnabled(false);
        }

        CheckBoxPreference turnOnScreenPref = (CheckBoxPreference) findPreference("notification_turn_on_screen");
        CheckBoxPreference showLockScreenPref = (CheckBoxPreference) findPreference("notification_show_when_locked");
        // With notification_turn_on_screen checked, the lock screen option is disabled and the
        // screen-off delay is enabled; unchecking reverses both.
        if ((turnOnScreenPref.isChecked())) {
            showLockScreenPref.setEnabled(false);
            editTextPreference.setEnabled(true);
        } else {
            showLockScreenPref.setEnabled(true);
            editTextPreference.setEnabled(false);
        }

        CheckBoxPreference darkThemePref = (CheckBoxPreference)
                findPreference("theme_color_dark");
        ListPreference listPref = (ListPreference)
                findPreference("theme_color");

        // A checked dark theme overrides the theme_color choice, so that list is disabled.
        if (darkThemePref.isChecked()) {
            listPref.setEnabled(
                    false);
        } else {
            listPref.setEnabled(true);
        }

        // Below API 29 the dark theme checkbox is disabled, but its checked state still drives the
        // theme_color rule above.
        if (Build.VERSION.SDK_INT < 29) {
            darkThemePref.setEnabled(false);
        }

        CheckBoxPreference startWayPref = (CheckBoxPreference)
                findPreference("popup_activity_start_way");

        CheckBoxPreference cancelDozePref = (CheckBoxPreference)
                findPreference("cancel_doze_before_screen_on");
        // A checked cancel_doze_before_screen_on disables popup_activity_start_way.
        if (!cancelDozePref.isChecked()) {
            startWayPref.setEnabled(true);
        } else {
            startWayPref.setEnabled(false);

        }

        CheckBoxPreference oldDesignPref = (CheckBoxPreference) findPreference(
                "use_old_popup_design");
        CustomEditTextPreference highPref = (CustomEditTextPreference)
                findPreference("popup_window_new_size_height");
        CustomEditTextPreference nameSizePref = (CustomEditTextPreference) findPreference(
                "popup_new_name_font_size");
        CustomEditTextPreference highPref2 = (CustomEditTextPreference) findPreference("popup_window_new_size_width");
        CustomEditTextPreference highPref3 = (CustomEditTextPreference) findPreference("popup_window_size_width");

        CheckBoxPreference popupLockScrPrt = (CheckBoxPreference)
                findPreference("popup_lock_screen_protect");
        // The ad-free license flag reads false when absent, so without it both width settings and
        // lock screen protection stay disabled.
        if (!NotifyUtils.getAdsPreferences(AppContextHolder.getContext()).getBoolean("has_ad_free_license", false)) {
            highPref2.setEnabled(false);
            highPref3.setEnabled(false);
            popupLockScrPrt.setEnabled(false);
        } else {
            highPref2.setEnabled(
                    true);
            highPref3.setEnabled(true);
            popupLockScrPrt.setEnabled
                    (true);
        }

        CustomEditTextPreference delaySecPref = (CustomEditTextPreference)
                findPreference(
                        "photo_delayed_popup");
        CustomEditTextPreference dateRangePref = (CustomEditTextPreference)
                findPreference
                        ("photo_check_date");

        // From API 30 on, both photo settings are disabled. This method never enables them, so
        // older releases keep whatever state the XML gives.
        if (Build.VERSION.SDK_INT > 29) {
            delaySecPref.setEnabled(false);
            dateRangePref.setEnabled(false);

        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy must be loaded before the updates below, because they look preferences up
        // by key.
        addPreferencesFromResource(R.xml.preferences);

        updateSummaries("");
        updateEnabledStates();

        // Index 0 selects the usage-access-gated app list in PreferenceClickHandler, and index 1
        // selects system notification settings.
        findPreference("running_app_exclusion_list").setOnPreferenceClickListener(new PreferenceClickHandler(this
        , 0));
        findPreference("app_notification_switch").setOnPreferenceClickListener(new PreferenceClickHandler(this
        , 1));
    }

    /** {@inheritDoc} */
    @Override
    public final void onPause() {
        // The listener is attached only while resumed, so changes made while paused do not refresh
        // this screen through it.
        super.onPause();
        // SharedPreferenceに対する変更を検知するリスナーを解除
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    /** {@inheritDoc} */
    @Override
    public final void onResume() {
        super.onResume();
        // SharedPreferenceに対する変更を検知するリスナーを登録
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(prefsChangeListener);

        //権限が許可されたかどうかを確認
        if (usageAccessRequested) {
            // The flag is cleared whether or not access was granted, so only the first resume
            // after leaving for settings checks it.
            if (hasUsageAccess()) { // 権限を許可した
                Intent intent = new Intent(
                        getActivity()
                        , AppListActivity.class);

                this.startActivity(intent);
            }
            //フラグをオフ
            usageAccessRequested = false;
        }
    }

}

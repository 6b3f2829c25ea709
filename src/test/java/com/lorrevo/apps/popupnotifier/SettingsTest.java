/*
 * Robolectric tests that drive the settings screen and the running-app exclusion list through
 * their UI. They check the results in shared preferences, dialogs, started intents and preference
 * enabled states. Each test builds a fresh activity and acts on it through the helpers below,
 * which tap preference rows, fetch dialog fragments by tag and set the usage-stats app op. The
 * main looper is drained before each assertion. The SettingsStore singleton and the static
 * AppListActivity.appList outlive a single test, so they are reset before and after each one.
 */
package com.lorrevo.apps.popupnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import app.popup.PlatformAlertDialogFragment;
import app.popup.AppEntry;
import app.popup.SettingsFragment;
import app.popup.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String OTHER_APP = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void resetStore() {
        // Closes any store an earlier test left open and empties the static app list, whose
        // entries would otherwise carry over into the next test's positions and checks.
        if (SettingsStore.instance != null) SettingsStore.instance.close();
        AppListActivity.appList.clear();
    }

    @After
    public void closeStore() {
        // Repeats the reset after each test, so a store opened by the last test in the class is
        // also closed.
        resetStore();
    }

    private static void idle() {
        // Robolectric's main looper only runs posted work when told to, so tests call this after
        // every UI change, before reading any state the change updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsFragment fragment(SettingsActivity a) {
        // The fragment lives in the platform (android.app) fragment manager under
        // android.R.id.content; the cast fails if anything else sits there.
        return (SettingsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(SettingsFragment f, String key) {
        // The preference list's adapter positions are searched rather than hard-coded, so
        // reordering the XML does not break the tests.
        ListView list = f.getView().findViewById(android.R.id.list);
        Preference p = f.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by object identity against findPreference's result; an unknown key clicks
            // nothing and fails later at an assertion, not here.
            if (list.getAdapter().getItem(i) == p) list.performItemClick(null, i, i);
        }
        idle();
    }

    private static AlertDialog dialog(SettingsActivity a, String tag) {
        // Dialog fragments are looked up by a tag that is their request code as text (the
        // dark-theme test checks tag "117" against request code 117); a missing tag gives a
        // NullPointerException on the cast result.
        return (AlertDialog) ((PlatformAlertDialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void setUsageAccess(int mode) {
        // The mode is set for this app's uid and package; MODE_ERRORED stands for usage access
        // denied and MODE_ALLOWED for granted.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void settingsShowValuesAsSummariesAndCloseWithUp() {
        // commit() writes synchronously, so the values are in place before the activity's creation
        // reads them; theme index "3" is expected to select AppTheme_Blue.
        prefs.edit().putString("theme_color", "3").putString("period_holding_history", "30").commit();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.style.AppTheme_Blue, (int) shadowOf(a).callGetThemeResId());
        SettingsFragment f = fragment(a);

        EditTextPreference days = (EditTextPreference) f.findPreference("period_holding_history");
        // The summary is the stored value followed by the day string, e.g. "30" plus
        // R.string.common_day.
        assertEquals("30" + a.getString(R.string.common_day), days.getSummary().toString());
        android.preference.ListPreference theme = (android.preference.ListPreference) f.findPreference("theme_color");
        assertEquals(theme.getEntry().toString(), theme.getSummary().toString());
        EditTextPreference font = (EditTextPreference) f.findPreference("popup_font_size");
        font.setText("21");
        // Draining the looper lets the summary catch up with setText before it is read.
        idle();
        assertEquals("21", font.getSummary().toString());

        // Tapping an edit preference puts the cursor after its text.
        click(f, "period_holding_history");
        // Selection start 2 equals the length of the stored "30", i.e. the cursor sits after the
        // last character.
        assertEquals(2, days.getEditText().getSelectionStart());

        // The Up item must be handled (returns true) and must finish the activity.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void enabledStatesFollowTheRules() {
        SettingsFragment f = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // Defaults: screen-off popups and turn-on-screen on, doze cancel on, no licence, SDK 35.
        assertTrue(f.findPreference("notification_hide_message_content").isEnabled());
        // With the defaults this preference starts disabled while the hide-content one starts
        // enabled; the second block below expects the opposite after the check boxes are cleared.
        assertFalse(f.findPreference("notification_show_when_locked").isEnabled());
        assertTrue(f.findPreference("delay_time_popup_when_screen_off").isEnabled());
        assertFalse(f.findPreference("popup_activity_start_way").isEnabled());
        assertFalse(f.findPreference("popup_window_size_width").isEnabled());
        assertFalse(f.findPreference("popup_lock_screen_protect").isEnabled());
        assertFalse(f.findPreference("photo_delayed_popup").isEnabled());
        assertTrue(f.findPreference("theme_color").isEnabled());

        // The licence flag lives in its own "ads_preferences" file, not the default preferences,
        // and is written before the three check boxes change.
        app.getSharedPreferences("ads_preferences", 0).edit().putBoolean("has_ad_free_license", true).commit();
        ((CheckBoxPreference) f.findPreference("notification_show_in_screen_off")).setChecked(false);
        ((CheckBoxPreference) f.findPreference("notification_turn_on_screen")).setChecked(false);
        ((CheckBoxPreference) f.findPreference("cancel_doze_before_screen_on")).setChecked(false);
        // Runs any main-looper work queued by the three changes before the enabled states are
        // read.
        idle();
        assertFalse(f.findPreference("notification_hide_message_content").isEnabled());
        assertFalse(f.findPreference("notification_keep_screen_on").isEnabled());
        assertTrue(f.findPreference("notification_show_when_locked").isEnabled());
        assertFalse(f.findPreference("delay_time_popup_when_screen_off").isEnabled());
        assertTrue(f.findPreference("popup_activity_start_way").isEnabled());
        // A different key from the popup_window_size_width preference checked in the first block.
        assertTrue(f.findPreference("popup_window_new_size_width").isEnabled());
        assertTrue(f.findPreference("popup_lock_screen_protect").isEnabled());
    }

    @Test
    public void darkThemeAsksForConfirmationAndAppliesToNextScreens() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment f = fragment(a);
        ((CheckBoxPreference) f.findPreference("theme_color_dark")).setChecked(true);
        idle();
        // The confirmation is shown as a dialog fragment whose tag and request code are both 117.
        assertEquals(117, ((PlatformAlertDialogFragment) a.getFragmentManager().findFragmentByTag("117")).getRequestCode());
        AlertDialog confirm = dialog(a, "117");
        assertTrue(confirm.isShowing());
        // Accepting the dialog dismisses it and is expected to disable the colour choice while the
        // dark theme is on.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertFalse(f.findPreference("theme_color").isEnabled());

        // A new activity must start with the dark theme, so the choice has to be stored, not only
        // applied to the running screen.
        SettingsActivity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.style.AppTheme_Black_Dark, (int) shadowOf(next).callGetThemeResId());
    }

    @Test
    public void exclusionEntryAsksForUsageAccessThenOpensAppList() {
        // Access is denied before the screen is built, so the first tap on the exclusion entry
        // asks for it instead of opening the list.
        setUsageAccess(AppOpsManager.MODE_ERRORED);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        SettingsFragment f = fragment(a);

        click(f, "running_app_exclusion_list");
        AlertDialog ask = dialog(a, "108");
        // The neutral button only closes the dialog; no intent may be started.
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(ask.isShowing());
        // getNextStartedActivity removes the intent it returns, so each later check sees only
        // starts made after the previous one.
        assertNull(shadowOf(a).getNextStartedActivity());

        click(f, "running_app_exclusion_list");
        dialog(a, "108").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Back from the system screen with access granted, the app list opens.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming stands for returning from the system screen; with access now
        // allowed, the resume itself is expected to open the app list.
        c.pause().resume();
        assertEquals(AppListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // With access already granted the tap opens the list directly, with no dialog.
        click(f, "running_app_exclusion_list");
        assertEquals(AppListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The notification switch opens the system settings page of one notification channel of
        // this package.
        click(f, "app_notification_switch");
        Intent channel = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.getAction());
        assertEquals("ch_notification_area", channel.getStringExtra("android.provider.extra.CHANNEL_ID"));
        assertEquals(app.getPackageName(), channel.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void gdprItemShowsPrivacyOptionsAndStays() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.ads_option_gdpr));
        assertFalse(a.isFinishing());
    }

    /**
     * Registers a fake launcher app so that package-manager queries for MAIN/LAUNCHER activities
     * return it, labelled "Chat".
     */
    private void addLauncherApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = OTHER_APP;
        info.activityInfo.name = OTHER_APP + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = OTHER_APP;
        info.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * The loop polls for up to 200 × 25 ms = 5 seconds and drains the main looper on each pass, so
     * work that the loading thread posts back to the main thread can run and hide the progress
     * bar.
     */
    private static AppListActivity openAppList() throws InterruptedException {
        AppListActivity a;
        // Holding the store keeps the loading thread waiting, so the progress bar can be seen.
        synchronized (SettingsStore.getInstance(RuntimeEnvironment.getApplication())) {
            a = Robolectric.buildActivity(AppListActivity.class).setup().get();
            assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        }
        // Stops as soon as the bar is GONE; the assertion after the loop fails if five seconds
        // were not enough.
        for (int i = 0; i < 200 && a.progressBar.getVisibility() != View.GONE; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(View.GONE, a.progressBar.getVisibility());
        return a;
    }

    /**
     * Finds a row by package name with a linear scan; the cast is needed because appList is a raw
     * list. An absent package fails the test at once.
     */
    private static int position(String packageName) {
        for (int i = 0; i < AppListActivity.appList.size(); i++) {
            if (((AppEntry) AppListActivity.appList.get(i)).packageName.equals(packageName)) return i;
        }
        throw new AssertionError(packageName + " not listed");
    }

    /** Whether NotificationService pops up a screen-on message while OTHER_APP is in front. */
    private boolean popsUpOverOtherApp() {
        // A resume event for OTHER_APP at the current time makes it the app in front, as far as
        // usage stats show.
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(OTHER_APP, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        // Each call builds a new service and asks it for a screen-on popup for key "c1".
        Robolectric.buildService(NotificationService.class).create().get().showPopup("c1", true, false);
        // A popup is counted by an activity start recorded on the application; reading it also
        // consumes it, so repeated calls do not see an earlier start.
        return shadowOf(app).getNextStartedActivity() != null;
    }

    @Test
    public void appListTogglesExclusionRowsAndSwitch() throws Exception {
        addLauncherApp();
        AppListActivity a = openAppList();
        int pos = position(OTHER_APP);
        // Builds the row for the app's position with no recycled view, the way the list would
        // first draw it.
        View row = a.listView.getAdapter().getView(pos, null, a.listView);
        assertEquals("Chat", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals(OTHER_APP, ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        assertFalse(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());

        // A row tap marks the entry checked but leaves the exclusion switch off; the two are set
        // independently.
        a.listView.performItemClick(row, pos, pos);
        assertTrue(((AppEntry) AppListActivity.appList.get(pos)).checked);
        assertFalse(a.exclusionCheckBox.isChecked());
        // Tapping the switch's layout, not the check box itself, turns the switch on and stores it
        // in the default preferences.
        a.findViewById(R.id.running_app_exclusion_sw_layout).performClick();
        assertTrue(prefs.getBoolean("running_app_exclusion_sw", false));
        // The service finds the tapped app's row: no popup over it.
        assertFalse(popsUpOverOtherApp());

        // A new screen reads the row and switch back as checked; tapping again deletes the row.
        AppListActivity b = openAppList();
        pos = position(OTHER_APP);
        assertTrue(((AppEntry) AppListActivity.appList.get(pos)).checked);
        assertTrue(b.exclusionCheckBox.isChecked());
        // A second tap on the same row clears it, so the service shows the popup again even while
        // the switch is still on.
        b.listView.performItemClick(null, pos, pos);
        assertTrue(popsUpOverOtherApp());
        // Tapping the layout again turns the switch off and writes false, checked with a default
        // of true so a missing key would fail.
        b.findViewById(R.id.running_app_exclusion_sw_layout).performClick();
        assertFalse(b.exclusionCheckBox.isChecked());
        assertFalse(prefs.getBoolean("running_app_exclusion_sw", true));
    }
}

/*
 * Drives the help, recommended-app, shortcut-creation and restart activities, the application's
 * crash handler and the wake alarm under Robolectric. The tests check the intents, results, toasts
 * and kills each one produces rather than what those intents would open. Most button checks go
 * through click, which performs a view click and pops the next started intent from the activity's
 * shadow, so each call triggers and consumes one intent. The tests share the Robolectric
 * application, whose package manager, activity checking and toasts are changed inside single
 * tests.
 */
package com.lorrevo.apps.popupnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.popup.CrashGuardHandler;
import app.popup.NotifyUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Shared application context: its shadow holds the resolver entries, activity checking and
     * started intents used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when the click started nothing. Because getNextStartedActivity removes the
     * intent it returns, back-to-back clicks each see only their own intent.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void helpButtonsDoWhatTheirNamesSay() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(a.getString(R.string.help_text_huawei_setting_android_8),
                ((TextView) a.findViewById(R.id.help_text_huawei_operation)).getText().toString());

        Intent details = click(a, R.id.help_button_app_setting);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is aimed at this app through a package: URI built from the runtime
        // package name.
        assertEquals(Uri.parse("package:" + a.getPackageName()), details.getData());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                click(a, R.id.help_button_battery_optimization_settings).getAction());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                click(a, R.id.help_button_notification_access).getAction());
        Intent store = click(a, R.id.help_button_play_store);
        assertEquals("com.android.vending", store.getPackage());
        // Only the URL prefix is checked, so the id that follows details?id= is left free by this
        // test.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));

        // Mail is written only when a mail app exists.
        assertNull(click(a, R.id.help_button_email));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Registers a handler for exactly ACTION_SENDTO on mailto:, after which the same button
        // press starts the mail intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        Intent email = click(a, R.id.help_button_email);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        // One recipient address is expected; its value is not checked.
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // clickMenuItem returns true only when the activity handled the home item, and handling it
        // must finish the activity.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void helpShowsToastWhenSettingsScreenIsMissing() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // registered activity resolves. The notification-access settings start fails that way, and
        // the activity must catch it and show its error toast.
        shadowOf(app).checkActivities(true);
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        a.findViewById(R.id.help_button_notification_access).performClick();
        assertEquals(a.getString(R.string.main_error_open_noti_setting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendedButtonsOpenTheirStorePages() {
        RecommendedAppActivity a = Robolectric.buildActivity(RecommendedAppActivity.class).setup().get();
        Intent calc = click(a, R.id.recommended_discount_calc_download);
        Intent phrases = click(a, R.id.recommended_phrase_list_download);
        for (Intent i : new Intent[]{calc, phrases}) {
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("com.android.vending", i.getPackage());
            assertTrue(i.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        }
        // Both buttons pass the same prefix checks, so this is what proves they point at different
        // store pages.
        assertNotEquals(calc.getData(), phrases.getData());
    }

    /**
     * Builds cls with an ACTION_CREATE_SHORTCUT intent whose component names startedAs, which may
     * differ from the class actually built. Only create() runs, so the result code and intent are
     * read right after onCreate.
     */
    private ShadowActivity shortcut(Class<? extends Activity> cls, Class<?> startedAs) {
        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName(app, startedAs));
        return shadowOf(Robolectric.buildActivity(cls, request).create().get());
    }

    @Test
    public void shortcutActivitiesReturnTheirPopupShortcut() {
        // Each row: the shortcut activity, the popup activity its shortcut must launch, and the
        // string resource for the shortcut's label.
        Object[][] cases = {
                {CreateShortcutActivity.class, PopupWindowActivity.class, R.string.shortcut_show_popup_window_old},
                {CreateNewShortcutActivity.class, PopupWindowNewActivity.class, R.string.shortcut_show_popup_window}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>) c[0];
            // Started under its own class name, the activity must answer RESULT_OK with the
            // shortcut intent, name and icon extras.
            ShadowActivity s = shortcut(cls, cls);
            assertEquals(Activity.RESULT_OK, s.getResultCode());
            Intent result = s.getResultIntent();
            Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(((Class<?>) c[1]).getName(), target.getComponent().getClassName());
            assertEquals(app.getString((Integer) c[2]), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // Only the suffix of the icon resource name is checked, so the package part in front
            // of it is not pinned.
            assertTrue(icon.resourceName.endsWith("mipmap/ic_launcher"));

            // Started under the other class name: the SC001 toast and no result.
            ShadowToast.reset();
            // The mismatched component name is simply the other of the two shortcut classes.
            Class<?> other = cls == CreateShortcutActivity.class ? CreateNewShortcutActivity.class : CreateShortcutActivity.class;
            ShadowActivity wrong = shortcut(cls, other);
            assertEquals("ERROR : SC001", ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_CANCELED, wrong.getResultCode());
            assertNull(wrong.getResultIntent());
        }
    }

    @Test
    public void restartKillsGivenProcessAndStartsMainInNewTask() {
        // 4242 is just a pid for the activity to kill; ShadowProcess records kills instead of
        // ending the test JVM.
        Intent request = new Intent().putExtra("RestartActivity.main_pid", 4242);
        RestartActivity a = Robolectric.buildActivity(RestartActivity.class, request).create().get();
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main activity must be started with FLAG_ACTIVITY_NEW_TASK set, checked by masking
        // the flags.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(a.isFinishing());
        // After starting the main activity and finishing, the restart activity must also kill its
        // own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashGuardRunsInFrontOfTheDefaultHandler() {
        // Saves the JVM-wide default handler so the finally block can put it back; otherwise the
        // guard installed by onCreate would stay for later tests.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        try {
            // The recording lambda becomes the handler that onCreate finds and must wrap.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
            ((MyApplication) app).onCreate();
            // The cast fails unless onCreate replaced the default handler with a
            // CrashGuardHandler.
            CrashGuardHandler guard = (CrashGuardHandler) Thread.getDefaultUncaughtExceptionHandler();
            RuntimeException crash = new RuntimeException("crash");
            guard.uncaughtException(Thread.currentThread(), crash);
            assertTrue(guard.getCrashHandled());
            // The guard must both mark the crash as handled and pass the same throwable, once, to
            // the handler it replaced.
            assertEquals(List.of(crash), seen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void wakeAlarmGoesToTheBlankReceiver() {
        // Lets the shadow AlarmManager report that exact alarms may be scheduled before the
        // service schedules its wake alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NotifyUtils.INSTANCE.scheduleWakeAlarm(Robolectric.buildService(NotificationService.class).get());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm's PendingIntent is unwrapped to the broadcast intent it will send.
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BlankBroadcastReceiver.class.getName(), sent.getComponent().getClassName());
        // Exactly one manifest receiver must match that intent, so the broadcast reaches
        // BlankBroadcastReceiver and nothing else.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(sent, 0).size());
    }
}

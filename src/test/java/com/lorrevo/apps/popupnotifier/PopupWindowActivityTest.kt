/*
 * Runs the old-design popup activity under Robolectric against real user and talk-history tables
 * that each test fills first. It checks what the popup shows, how its buttons, swipes, key presses
 * and dialogs act, and which intents, preference writes and deletions follow. The start helper
 * builds the activity with the start extras, calls setup, then lets the main looper run for 100 ms
 * so posted work completes. Dialogs are AlertDialogFragments found by their numeric code used as a
 * tag. Local broadcasts on UPDATE_ACTION_FROM_SERVICE stand in for messages from the service.
 */
package com.lorrevo.apps.popupnotifier

import android.app.Application
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.popup.AlertDialogFragment
import app.popup.NotifyUtils
import app.popup.PopupDatabaseHelper
import app.popup.TalkHistoryStore
import app.popup.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The old-design popup as the service starts it, over the real SQLite stores. */
@RunWith(RobolectricTestRunner::class)
class PopupWindowActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var users: UserStore
    private lateinit var history: TalkHistoryStore
    private val line = "jp.naver.line.android"

    @Before
    fun stores() {
        UserStore.instance = null
        TalkHistoryStore.instance = null
        PopupDatabaseHelper.instance = null
        users = UserStore.getInstance(app)
        history = TalkHistoryStore.getInstance(app)
        // With exact alarms allowed, dialog 202 appears only in the test that turns this off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // commit writes at once; this keeps dialog 205 away except where a test clears the flag.
        data().edit().putBoolean("never_android_battery_opti_dialog", true).commit()
    }

    /**
     * Advances the looper clock by 100 ms, so runnables delayed up to that long also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun prefs() = NotifyUtils.getDefaultPreferences(app)
    private fun data() = NotifyUtils.getDataPreferences(app)
    private fun ads() = NotifyUtils.getAdsPreferences(app)
    /**
     * Bytes of a valid 4 x 4 PNG, used for icon and image blobs that must decode.
     */
    private fun png() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * Every row comes from sender Alice in chat g1; type 0 is text and stamp holds an image name
     * for type 2.
     */
    private fun message(text: String, time: Long = 1000, type: Int = 0, stamp: String = "", chat: String = "g1") =
        history.insertMessage(type, time, "Alice", byteArrayOf(0), chat, text, stamp, line)
    /**
     * The defaults describe a service start on an unlocked, lit screen with the proximity sensor
     * far.
     */
    private fun start(service: Boolean = true, lock: Boolean = false, display: Boolean = true, far: Boolean = true):
            ActivityController<PopupWindowActivity> = Robolectric.buildActivity(PopupWindowActivity::class.java,
        Intent(app, PopupWindowActivity::class.java).putExtra("flag_start_from_service", service)
            .putExtra("notification_on_lock_screen", lock).putExtra("notification_on_display_is", display)
            .putExtra("notification_proximity_is_far", far)).setup().also { idle() }
    private fun text(a: PopupWindowActivity) = a.binding.popupMessage.text.toString()
    private fun click(view: View) { view.performClick(); idle() }
    /**
     * Null when no dialog with that code is showing, which is how the tests check a dialog did not
     * appear.
     */
    private fun fragment(a: PopupWindowActivity, code: Int) = a.supportFragmentManager.findFragmentByTag("$code") as AlertDialogFragment?
    private fun dialog(a: PopupWindowActivity, code: Int) = fragment(a, code)?.dialog as AlertDialog?
    private fun title(a: PopupWindowActivity, code: Int) = fragment(a, code)!!.requireArguments().getString("title")
    private fun press(a: PopupWindowActivity, code: Int, button: Int) { dialog(a, code)!!.getButton(button).performClick(); idle() }
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * A down then an up 10 ms later on the same row; only the horizontal direction matters. 300 to
     * 100 steps to the newer entry and 100 to 300 to the older.
     */
    private fun swipe(view: View, fromX: Float, toX: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 50f, 0))
        idle()
    }
    private fun sendUpdate(extras: Intent.() -> Unit) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("UPDATE_ACTION_FROM_SERVICE").apply(extras))
        idle()
    }

    @Test
    fun showsNewestEntry_stepsDeletesAndOpensTheChat() {
        // is_group 1, so the name line below reads sender - group.
        users.insertUser("g1", "Family", 1, png(), 1, line)
        message("first", 1000); message("second", 2000); message("third", 3000)
        prefs().edit().putString("popup_font_size", "20").commit()
        val a = start().get()
        val b = a.binding
        assertEquals("third", text(a))
        assertEquals("Alice - Family", b.popupName.text.toString())
        assertEquals(DateFormat.format("yyyy/MM/dd, kk:mm:ss", 3000L).toString(), b.popupDate.text.toString())
        // Font size 20 sp from the preference, converted to pixels with the activity's display
        // metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, a.resources.displayMetrics), b.popupMessage.textSize)
        assertTrue(b.popupIconImage.drawable != null)
        assertTrue(b.popupPreviousButton.isEnabled)
        // The newest entry is shown first, so only the previous button is enabled.
        assertFalse(b.popupNextButton.isEnabled)

        click(b.popupPreviousButton)
        assertEquals("second", text(a))
        assertTrue(b.popupNextButton.isEnabled)
        swipe(b.popupTextLayout, 300f, 100f)
        assertEquals("third", text(a))
        swipe(b.popupTextLayout, 100f, 300f)
        assertEquals("second", text(a))

        click(b.popupDeleteButton)
        // Confirming dialog 110 deletes the shown second and moves to the older first, leaving 2
        // rows.
        press(a, 110, BUTTON_POSITIVE)
        assertEquals("first", text(a))
        assertEquals(2, history.queryLike("_id", arrayOf("%")).use { it.count })

        click(b.popupAppOpenButton)
        // Confirming dialog 104 opens chat g1 through the chat app's shortcut launcher and
        // finishes the popup.
        press(a, 104, BUTTON_POSITIVE)
        val open = started()
        assertEquals("jp.naver.line.android.activity.shortcut.ShortcutLauncherActivity", open.component!!.className)
        assertEquals("g1", open.getStringExtra("shortcutTargetId"))
        assertTrue(a.isFinishing)

        // Without the confirmation the button opens the chat at once.
        prefs().edit().putBoolean("open_line_talk_confirm", false).commit()
        // With the confirmation off, a new popup's open button starts the chat at once and no
        // dialog 104 exists.
        val direct = start().get()
        click(direct.binding.popupAppOpenButton)
        assertNull(dialog(direct, 104))
        assertEquals("g1", started().getStringExtra("shortcutTargetId"))
        assertTrue(direct.isFinishing)
    }

    @Test
    fun storedImageOpensThroughTheFileProvider() {
        // FileProvider keeps the storage roots of the test that used it first
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Where the popup looks up image img1 of chat g1, under the main chat package's folder on
        // external storage.
        val file = File(Environment.getExternalStorageDirectory().path + "/android/data/$line/files/chats/g1/messages/img1")
        file.parentFile!!.mkdirs()
        file.writeBytes(png())
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        message("", type = 2, stamp = "img1")
        val a = start().get()
        assertTrue(a.binding.popupStampImage.drawable != null)
        click(a.binding.popupStampImage)
        // The started intent carries the view intent in EXTRA_INTENT; its content URI comes from
        // the app's FileProvider authority.
        val view = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.example.apps.popupnotifier.fileprovider", view.data!!.authority)
    }

    @Test
    fun closingAsTheUserClearsHistoryOnlyWhenNotHolding() {
        message("kept")
        val c = start()
        // holding_history is on by default, so closing with the close button keeps the row after
        // destroy.
        click(c.get().binding.popupCloseButton)
        assertTrue(c.get().isFinishing)
        c.destroy()
        assertEquals(1, history.queryLike("_id", arrayOf("%")).use { it.count })
        val back = start().get()
        // A full back key press, down then up, also finishes the popup.
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(back.isFinishing)

        prefs().edit().putBoolean("holding_history", false).commit()
        val c2 = start()
        // With holding off, a tap on the top background closes the popup and destroying it clears
        // all history rows.
        click(c2.get().binding.popupWindowBackgroundTop)
        assertTrue(c2.get().isFinishing)
        c2.destroy()
        assertEquals(0, history.queryLike("_id", arrayOf("%")).use { it.count })

        message("again")
        prefs().edit().putBoolean("outside_popup_close", false).commit()
        val stays = start().get()
        // With outside_popup_close off, the same tap leaves the popup open.
        click(stays.binding.popupWindowBackgroundTop)
        assertFalse(stays.isFinishing)
    }

    @Test
    fun newMessageRefreshesOrFinishesAndReshowsWithTheDisplayOff() {
        message("old", 1000)
        val c = start()
        message("new", 2000)
        // An update with display on reloads the newest row, new.
        sendUpdate { putExtra("broadcast_is_message", true).putExtra("broadcast_display", true) }
        assertEquals("new", text(c.get()))

        prefs().edit().putBoolean("notification_hide_message_content", true).commit()
        // Display off on the lock screen with content hidden: the popup finishes, sets
        // screen_is_locked and, once destroyed, restarts itself with display-off and lock-screen
        // extras.
        sendUpdate { putExtra("broadcast_is_message", true).putExtra("broadcast_display", false).putExtra("broadcast_is_on_lcok_screen", true) }
        assertTrue(c.get().isFinishing)
        assertTrue(data().getBoolean("screen_is_locked", false))
        c.destroy()
        val again = started()
        assertEquals(PopupWindowActivity::class.java.name, again.component!!.className)
        assertFalse(again.getBooleanExtra("notification_on_display_is", true))
        assertTrue(again.getBooleanExtra("notification_on_lock_screen", false))
    }

    @Test
    fun lockScreenHidesContentAndWindowFlagsFollowPreferences() {
        message("secret")
        prefs().edit().putBoolean("notification_hide_message_content", true).putBoolean("notification_keep_screen_on", true).commit()
        val c = start(lock = true)
        val a = c.get()
        // On the lock screen with content hidden, text shows the placeholder, the name shows the
        // app name, and open and previous are disabled.
        assertEquals(a.getString(R.string.popup_new_message), text(a))
        assertEquals("Popup Notifier", a.binding.popupName.text.toString())
        assertFalse(a.binding.popupAppOpenButton.isEnabled)
        assertFalse(a.binding.popupPreviousButton.isEnabled)
        assertTrue(shadowOf(a).showWhenLocked)
        assertTrue(shadowOf(a).turnScreenOn)
        // Window flag bit 128 follows notification_keep_screen_on: set while shown and cleared
        // again on destroy along with the lock-screen flags.
        assertTrue(a.window.attributes.flags and 128 != 0)
        c.destroy()
        assertFalse(shadowOf(a).showWhenLocked)
        assertFalse(shadowOf(a).turnScreenOn)
        assertTrue(a.window.attributes.flags and 128 == 0)

        // With show-name on, the name line shows the sender alone while the text stays hidden.
        prefs().edit().putBoolean("notification_hide_message_content_show_name", true).commit()
        val b = start(lock = true).get()
        assertEquals("Alice", b.binding.popupName.text.toString())
        assertEquals(a.getString(R.string.popup_new_message), text(b))
    }

    @Test
    fun protectOverlayAndHint() {
        message("hi")
        val a = start().get()
        val b = a.binding
        // A service start shows the protect overlay; a tap opens hint 119, whose positive button
        // opens the ad-removal screen.
        assertEquals(View.VISIBLE, b.popupWindowProtect.visibility)
        click(b.popupWindowProtect)
        assertEquals(a.getString(R.string.hint_popup_protect_title), title(a, 119))
        press(a, 119, BUTTON_POSITIVE)
        assertEquals(RemoveAdsActivity::class.java.name, started().component!!.className)

        // Unlocking hides both protect views and retitles hint 119; its negative button stores the
        // never-show flag.
        click(b.popupUnlockButton)
        assertEquals(View.GONE, b.popupWindowProtect.visibility)
        assertEquals(View.GONE, b.adViewPopupOldTopProtect.visibility)
        assertEquals(a.getString(R.string.hint_popup_protect_title_unlocked), title(a, 119))
        press(a, 119, BUTTON_NEGATIVE)
        assertTrue(data().getBoolean("never_hint_popup_protect_v186", false))

        // With the never-show flag stored, tapping the top protect view only shows a toast and no
        // dialog 119.
        click(b.adViewPopupOldTopProtect)
        assertNull(dialog(a, 119))
        assertEquals(a.getString(R.string.popup_protect_message), ShadowToast.getTextOfLatestToast())

        // With an ad-free license a new popup shows no protect overlay.
        ads().edit().putBoolean("has_ad_free_license", true).commit()
        assertEquals(View.GONE, start().get().binding.popupWindowProtect.visibility)
    }

    @Test
    fun alarmBatteryAndUpdateDialogs() {
        // Refusing exact alarms, clearing the battery flag and setting the update-hint count to 3
        // make dialogs 202, 205 and 118 all appear.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        data().edit().putBoolean("never_android_battery_opti_dialog", false).putInt("display_after_update_hint_num", 3).commit()
        message("hi")
        val a = start().get()
        press(a, 202, BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().action)
        press(a, 205, BUTTON_POSITIVE)
        val battery = started()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:" + a.packageName, battery.dataString)
        press(a, 118, BUTTON_NEUTRAL)
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
        // The neutral press on 118 opens settings and leaves the hint count at 6.
        assertEquals(6, data().getInt("display_after_update_hint_num", 0))
    }

    @Test
    fun bannerGoesToTheConfiguredSlot() {
        // Position 4 puts the banner in the bottom slot; every other slot is hidden.
        ads().edit().putLong("remote_config_ads_position_old_popup", 4L).commit()
        message("hi")
        val b = start(service = false).get().binding
        assertEquals(View.VISIBLE, b.adViewPopupOldBottom.visibility)
        assertTrue((b.adViewPopupOldBottom as FrameLayout).childCount > 0)
        for (other in listOf(b.adViewPopupOldTopScreen, b.adViewPopupOldTop, b.adViewPopupOldMiddleTop, b.adViewPopupOldMiddle, b.adViewPopupOldBottomScreen)) {
            assertEquals(View.GONE, other.visibility)
        }
        // A manual start told to wait for the proximity sensor, on a device without one
        ads().edit().putString("remote_config_ads_force_own_from_service_r158", "f010").commit()
        assertTrue((start(service = false).get().binding.adViewPopupOldBottom as FrameLayout).childCount > 0)
    }

    @Test
    fun updateContent_stepsWithinTheTableAndKeepsABrowsedEntry() {
        message("a"); message("b"); message("c")
        val a = start().get()
        // Stepping forward at the newest stays on c; three steps back from c stop at a, the
        // oldest.
        a.updateContent(1)
        assertEquals("c", text(a))
        assertFalse(a.binding.popupNextButton.isEnabled)
        a.updateContent(-1); a.updateContent(-1); a.updateContent(-1)
        assertEquals("a", text(a))
        assertFalse(a.binding.popupPreviousButton.isEnabled)
        message("d")
        // After a new row arrives, updateContent(0) keeps the browsed a, and one step forward
        // reaches b.
        a.updateContent(0)
        assertEquals("a", text(a))
        a.updateContent(1)
        assertEquals("b", text(a))
    }

    @Test
    fun updateContent_emptyHistoryDisablesStepping() {
        // With no history both step buttons are disabled.
        val a = start(service = false).get()
        assertFalse(a.binding.popupPreviousButton.isEnabled)
        assertFalse(a.binding.popupNextButton.isEnabled)
    }

    @Test
    fun handleScreenOn_wiresProtectOnlyForServiceStartsThatQualify() {
        message("hi")
        val a = start().get()
        // Traced results: (false,2) gives false and no protect; (true,1) false; (true,2) true and
        // shows protect; with displayIsOn false, (true,1) true; with notification_turn_on_screen
        // off, (true,2) false.
        assertFalse(a.handleScreenOn(false, '2'))
        assertFalse(a.protectShown)
        assertEquals(View.GONE, a.binding.popupWindowProtect.visibility)
        assertFalse(a.handleScreenOn(true, '1'))
        assertTrue(a.handleScreenOn(true, '2'))
        assertTrue(a.protectShown)
        a.displayIsOn = false
        assertTrue(a.handleScreenOn(true, '1'))
        prefs().edit().putBoolean("notification_turn_on_screen", false).commit()
        assertFalse(a.handleScreenOn(true, '2'))
    }

    @Test
    fun lockedFlagHidesContentOnce() {
        message("secret")
        prefs().edit().putBoolean("notification_hide_message_content", true).commit()
        // screen_is_locked hides content for the first display only; the start clears it, so the
        // next refresh shows the text.
        data().edit().putBoolean("screen_is_locked", true).commit()
        val a = start().get()
        assertEquals(a.getString(R.string.popup_new_message), text(a))
        assertFalse(data().getBoolean("screen_is_locked", true))
        a.updateContent(0)
        assertEquals("secret", text(a))
    }

    @Test
    fun receivers_readScreenStateAndMessageExtras() {
        message("hi")
        val c = start()
        val a = c.get()
        // Screen-off turns showWhenLocked on and screen-on turns it off again.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        assertTrue(a.showWhenLocked)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle()
        assertFalse(a.showWhenLocked)

        prefs().edit().putBoolean("notification_turn_on_screen", false).commit()
        // With notification_turn_on_screen off, a message update sets displayIsOn false but keeps
        // the popup open.
        sendUpdate { putExtra("broadcast_is_message", true) }
        assertFalse(a.displayIsOn)
        assertFalse(a.isFinishing)
        prefs().edit().putBoolean("notification_turn_on_screen", true).commit()
        sendUpdate { putExtra("broadcast_is_message", false) }
        assertFalse(a.isFinishing)
        // An update without extras sets displayIsOn back to true.
        sendUpdate { }
        assertTrue(a.displayIsOn)
        assertFalse(a.isFinishing)
        // A message update with the sensor far stores proximityIsFar, finishes the popup and sets
        // saveOnDestroy.
        sendUpdate { putExtra("broadcast_is_message", true).putExtra("broadcast_proximity_is_far", true) }
        assertTrue(a.proximityIsFar)
        assertTrue(a.isFinishing)
        assertTrue(a.saveOnDestroy)
    }
}

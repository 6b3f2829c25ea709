/*
 * Drives PopupWindowNewActivity under Robolectric against SQLite-backed user and message stores,
 * with two chats seeded before every test. Each test starts the activity through launch, with the
 * extras a service start carries or with no chat id for a manual start. It then feeds the activity
 * local broadcasts through send and drains the main looper with idle, so queued work and fragment
 * transactions finish before the assertions. Dialogs are found among the AlertDialogFragment
 * instances by request code and driven by clicking their buttons. Started activities are read back
 * from the shadow application, and flags in the default, data and ads preference stores choose
 * which branches the activity takes.
 */
package com.lorrevo.apps.popupnotifier

import android.app.Application
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.popup.AlertDialogFragment
import app.popup.NotifyUtils
import app.popup.PopupDatabaseHelper
import app.popup.TalkFragment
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

/** The new popup as the service starts it, on chats stored in the real SQLite stores. */
@RunWith(RobolectricTestRunner::class)
class PopupWindowNewActivityTest {
    /**
     * The Robolectric application, shared by the stores, the preference helpers and every intent
     * built here.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var users: UserStore
    private lateinit var history: TalkHistoryStore
    /**
     * Package name given to every seeded user and message, and the package the open button is
     * expected to start by default.
     */
    private val line = "jp.naver.line.android"
    /**
     * These are getters rather than stored values, so each access asks NotifyUtils for the
     * preference store again.
     */
    private val prefs get() = NotifyUtils.getDefaultPreferences(app)
    private val data get() = NotifyUtils.getDataPreferences(app)
    private val ads get() = NotifyUtils.getAdsPreferences(app)

    @Before
    fun stores() {
        // Clearing the three instance fields lets getInstance below start from null instead of an
        // object left by an earlier test.
        UserStore.instance = null
        TalkHistoryStore.instance = null
        PopupDatabaseHelper.instance = null
        // ensureDatabase runs on each store before any insert below.
        users = UserStore.getInstance(app).also { it.ensureDatabase() }
        history = TalkHistoryStore.getInstance(app).also { it.ensureDatabase() }
        // No start dialog unless a test asks for one: they would hold the "default" dialog tag.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The start-dialogs test turns both this and the exact-alarm permission off.
        battery(true)
        // Two chats, c1 (Alice, time 1000) and c2 (Bob, time 2000), each with one message, so the
        // list shows two rows unless a test adds a third.
        users.insertUser("c1", "Alice", 0, byteArrayOf(0), 1000, line)
        users.insertUser("c2", "Bob", 0, byteArrayOf(0), 2000, line)
        message("c1", "hello", 1000)
        message("c2", "hi", 2000)
    }

    /**
     * Sets the answer the shadow PowerManager gives for this app's package.
     */
    private fun battery(ignoring: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, ignoring)

    /**
     * Stores one message under the chat id; tests that expect it in the open chat insert it before
     * sending the broadcast.
     */
    private fun message(chat: String, text: String, time: Long) =
        history.insertMessage(0, time, chat, byteArrayOf(0), chat, text, "0", line)

    /**
     * Runs every task queued on the main looper, so posted work and pending fragment transactions
     * finish before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the popup with the extras NotifyUtils.showPopupNotification passes (chat null: a manual start). */
    private fun launch(chat: String? = null, lock: Boolean = false): ActivityController<PopupWindowNewActivity> {
        // Both display flags go on every start, and lock true marks a start on the lock screen.
        val intent = Intent(app, PopupWindowNewActivity::class.java)
            .putExtra("notification_on_lock_screen", lock).putExtra("notification_on_display_is", true)
        // Only a service start names a chat; without one the popup opens on the chat list.
        if (chat != null) intent.putExtra("flag_start_from_service", true).putExtra("flag_start_from_service_chat_id", chat)
        // setup drives the activity through create, start and resume to visible, and idle then
        // flushes the work those steps posted.
        return Robolectric.buildActivity(PopupWindowNewActivity::class.java, intent).setup().also { idle() }
    }

    private fun send(chat: String?, display: Boolean = true, lock: Boolean = false) {
        // With a null chat the action goes out with no extras, which
        // broadcastsWithoutExtrasCountAsMessagesAndAPausedPopupRestarts shows is still handled as
        // a message.
        val intent = Intent("UPDATE_ACTION_FROM_SERVICE")
        if (chat != null) intent.putExtra("broadcast_is_message", true).putExtra("broadcast_display", display)
            .putExtra("broadcast_is_on_lcok_screen", lock).putExtra("broadcast_chat_id", chat)
        // LocalBroadcastManager queues delivery on the main looper, so idle is what runs the
        // receiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        idle()
    }

    /**
     * Returns null when no chat is open, as after going back to the list.
     */
    private fun talk(a: PopupWindowNewActivity) = a.supportFragmentManager.findFragmentByTag("fragment_talk") as TalkFragment?
    private fun listCount(a: PopupWindowNewActivity) = a.findViewById<RecyclerView>(R.id.popup_window_user_list).adapter!!.itemCount
    private fun title(a: PopupWindowNewActivity) = a.binding.popupName.text.toString()
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * singleOrNull returns null both when no dialog has the code and when more than one does.
     */
    private fun dialog(a: PopupWindowNewActivity, code: Int) = a.supportFragmentManager.fragments
        .filterIsInstance<AlertDialogFragment>().singleOrNull { it.getRequestCode() == code }

    private fun click(a: PopupWindowNewActivity, code: Int, which: Int) {
        (dialog(a, code)!!.dialog as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun listShowsTheChatsAndItsButtonClosesThePopup() {
        // A manual start lands on the list, whose left button reads close and finishes the popup
        // as a user close.
        val a = launch().get()
        assertEquals(2, listCount(a))
        assertEquals(a.getString(R.string.talk_list), title(a))
        assertEquals(a.getString(R.string.common_close), a.binding.previousButton.text.toString())
        a.binding.previousButton.performClick()
        assertTrue(a.isFinishing && a.closingByUser)
    }

    @Test
    fun serviceChatOpensOverTheListAndBackReturnsToIt() {
        // A service start for c1 opens the talk fragment over the list, titled with the user's
        // name.
        val a = launch("c1").get()
        assertEquals("c1", talk(a)!!.currentChatId)
        assertEquals("Alice", title(a))
        assertEquals(a.getString(R.string.open_talk_list), a.binding.previousButton.text.toString())
        a.binding.previousButton.performClick()
        // Going back to the list is a fragment transaction, so the talk fragment is gone only
        // after the looper is drained.
        idle()
        assertNull(talk(a))
        assertEquals(a.getString(R.string.talk_list), title(a))
        assertFalse(a.isFinishing)
    }

    @Test
    fun openButtonStartsTheMessengerOrTheOpenChatAfterConfirming() {
        // The open button follows the lite preference: false starts the default package and true
        // the second one, each in a fresh list popup.
        for ((lite, pkg) in listOf(false to line, true to "com.linecorp.linelite")) {
            prefs.edit().putBoolean("popup_new_open_button_line_lite", lite).apply()
            val list = launch().get()
            list.binding.appOpenButton.performClick()
            assertEquals(pkg, started().component!!.packageName)
            assertTrue(list.isFinishing)
        }

        // From a chat the button first asks for confirmation in dialog 104, and only its positive
        // button starts the messenger with the chat id as shortcutTargetId.
        val chat = launch("c1").get()
        chat.binding.appOpenButton.performClick()
        idle()
        click(chat, 104, BUTTON_POSITIVE)
        val opened = started()
        assertEquals(line, opened.component!!.packageName)
        assertEquals("c1", opened.getStringExtra("shortcutTargetId"))
        assertTrue(chat.isFinishing && chat.closingByUser)
    }

    @Test
    fun newMessageAppendsToTheOpenChatOrReloadsTheList() {
        val a = launch("c1").get()
        // A broadcast for the open chat adds exactly one item, the message inserted just before
        // it.
        val before = talk(a)!!.talkContent.items.size
        message("c1", "again", 3000)
        send("c1")
        assertEquals(before + 1, talk(a)!!.talkContent.items.size)
        // Back on the list, a broadcast for a newly stored chat reloads the rows, giving 3.
        a.onBackPressed()
        idle()
        users.insertUser("c3", "Carol", 0, byteArrayOf(0), 3000, line)
        send("c3")
        assertEquals(3, listCount(a))
    }

    @Test
    fun messageForAnotherChatSwitchesOnlyWhenScrolledToTheBottom() {
        val a = launch("c1").get()
        // With atBottom false a message for c2 leaves c1 open; set true, the same broadcast
        // switches the chat and the title to Bob.
        talk(a)!!.atBottom = false
        send("c2")
        assertEquals("c1", talk(a)!!.currentChatId)
        talk(a)!!.atBottom = true
        send("c2")
        assertEquals("c2", talk(a)!!.currentChatId)
        assertEquals("Bob", title(a))
    }

    @Test
    fun messageWithTheDisplayOffShowsThePopupAgainForThatChat() {
        // With these two flags off, a display-off message for c2 finishes the popup, and after
        // destroy the next started activity is a new popup for c2.
        prefs.edit().putBoolean("use_old_popup_design", false).putBoolean("cancel_doze_before_screen_on", false).apply()
        val c = launch("c1")
        send("c2", display = false)
        assertTrue(c.get().isFinishing)
        c.pause().stop().destroy()
        val again = started()
        assertEquals(PopupWindowNewActivity::class.java.name, again.component!!.className)
        assertEquals("c2", again.getStringExtra("flag_start_from_service_chat_id"))
    }

    @Test
    fun lockScreenShowsOnlyTheNewMessageTextAndWindowFlagsAreCleared() {
        // With content hidden but the name shown, a lock-screen start shows only the new-message
        // text under the sender's name, with both buttons disabled and no list fragment.
        prefs.edit().putBoolean("notification_hide_message_content", true)
            .putBoolean("notification_hide_message_content_show_name", true).apply()
        val c = launch("c1", lock = true)
        val a = c.get()
        assertEquals(View.GONE, a.binding.popupContainer.visibility)
        assertFalse(a.binding.appOpenButton.isEnabled || a.binding.previousButton.isEnabled)
        assertEquals(a.getString(R.string.popup_new_message), a.binding.popupHiddenMessage.text.toString())
        assertEquals("Alice", title(a))
        assertNull(a.supportFragmentManager.findFragmentByTag("fragment_list"))
        // The shadow records the show-when-locked and turn-screen-on settings, and destroying the
        // activity must reset both.
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
        c.pause().stop().destroy()
        assertFalse(shadowOf(a).showWhenLocked || shadowOf(a).turnScreenOn)
    }

    @Test
    fun tappingAProtectOverlayHidesItAndOffersRemovingAds() {
        // With this remote value set, a chat start shows the protect overlays, as protectShown
        // confirms.
        ads.edit().putString("remote_config_popup_protect_func", "t21000").apply()
        val a = launch("c1").get()
        assertTrue(a.protectShown)
        // Tapping an overlay hides it and opens dialog 119: positive starts RemoveAdsActivity,
        // negative stores the never-hint flag, and after that a third tap opens no dialog.
        a.binding.adViewPopupTopProtect.performClick()
        idle()
        assertEquals(View.GONE, a.binding.adViewPopupTopProtect.visibility)
        click(a, 119, BUTTON_POSITIVE)
        assertEquals(RemoveAdsActivity::class.java.name, started().component!!.className)
        a.binding.adViewPopupBottomProtect.performClick()
        idle()
        click(a, 119, BUTTON_NEGATIVE)
        assertTrue(data.getBoolean("never_hint_popup_protect_v186", false))
        a.binding.adViewPopupTopScreenProtect.performClick()
        idle()
        assertNull(dialog(a, 119))
    }

    @Test
    fun adFreeLicenceLeavesNoProtectOverlay() {
        // An ad-free licence in the ads store leaves both the protect overlay and the unlock
        // button gone, even for a service start.
        ads.edit().putBoolean("has_ad_free_license", true).apply()
        val a = launch("c1").get()
        assertFalse(a.protectShown)
        assertEquals(View.GONE, a.binding.windowProtect.visibility)
        assertEquals(View.GONE, a.binding.unlockButton.visibility)
    }

    @Test
    fun startDialogsAppearWhenTheirConditionsHoldAndActOnTheirButtons() {
        // With both conditions false and a hint counter of 1, a manual start shows dialogs 202,
        // 205 and 118, and the counter reads 6 afterwards.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        battery(false)
        data.edit().putInt("display_after_update_hint_num", 1).apply()
        val a = launch().get()
        assertEquals(6, data.getInt("display_after_update_hint_num", 0))
        // Dialog 202's positive button opens the exact-alarm settings screen, 205's neutral button
        // stores the never-ask flag, and 118's neutral button opens SettingsActivity.
        click(a, 202, BUTTON_POSITIVE)
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", started().action)
        click(a, 205, BUTTON_NEUTRAL)
        assertTrue(data.getBoolean("never_android_battery_opti_dialog", false))
        click(a, 118, BUTTON_NEUTRAL)
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun bannerGoesToTheSlotTheRemotePositionChooses() {
        // Position 4 puts the banner in the bottom slot only: the five other slots stay gone and
        // the bottom one holds a child view.
        ads.edit().putLong("remote_config_ads_position_new_popup", 4).apply()
        val b = launch().get().binding
        listOf(b.adViewPopupTopScreen, b.adViewPopupTop, b.adViewPopupMiddleTop, b.adViewPopupMiddle, b.adViewPopupBottomScreen)
            .forEach { assertEquals(View.GONE, it.visibility) }
        assertEquals(View.VISIBLE, b.adViewPopupBottom.visibility)
        assertTrue(b.adViewPopupBottom.childCount > 0)
        // A manual start told to wait for the proximity sensor, on a device without one
        ads.edit().putString("remote_config_ads_force_own_from_service_r158", "f010").apply()
        // Under this remote value the manual start still adds the banner to the bottom slot.
        assertTrue(launch().get().binding.adViewPopupBottom.childCount > 0)
    }

    @Test
    fun lockedFlagFromTheServiceHidesContentOnceWithTheAppNameAsTitle() {
        // With a stored locked flag and hidden content, the chat container is hidden and the app
        // name is the title, and the flag is cleared during start, so hideMessageIfLocked for c1
        // then returns false.
        prefs.edit().putBoolean("notification_hide_message_content", true).apply()
        data.edit().putBoolean("screen_is_locked", true).apply()
        val a = launch("c1").get()
        assertEquals(View.GONE, a.binding.popupContainer.visibility)
        assertEquals("Popup Notifier", title(a))
        assertFalse(data.getBoolean("screen_is_locked", true))
        assertFalse(a.hideMessageIfLocked("c1"))
    }

    @Test
    fun broadcastsWithoutExtrasCountAsMessagesAndAPausedPopupRestarts() {
        // After a pause the popup does not update in place: an extra-less broadcast finishes it
        // with saveOnDestroy and displayOn set and no pending chat id.
        val c = launch()
        c.pause()
        send(null)
        val a = c.get()
        assertTrue(a.isFinishing && a.saveOnDestroy && a.displayOn)
        assertEquals("", a.pendingChatId)
    }

    @Test
    fun displayOffMessageUpdatesInPlaceWithoutScreenWakeOrStoresTheLockState() {
        // With screen wake off, a display-off message for a new chat reloads the list in place and
        // keeps the popup open.
        prefs.edit().putBoolean("notification_turn_on_screen", false).apply()
        val a = launch().get()
        users.insertUser("c3", "Carol", 0, byteArrayOf(0), 3000, line)
        send("c3", display = false)
        assertFalse(a.isFinishing)
        assertEquals(3, listCount(a))
        // With wake on and content hidden, a display-off lock-screen message stores
        // screen_is_locked and finishes the popup with saveOnDestroy set.
        prefs.edit().putBoolean("notification_turn_on_screen", true).putBoolean("notification_hide_message_content", true).apply()
        send("c3", display = false, lock = true)
        assertTrue(data.getBoolean("screen_is_locked", false) && a.isFinishing && a.saveOnDestroy)
    }

    @Test
    fun screenOffThenOnIsTrackedWhileProtected() {
        // While the overlay shows, screen off and on arrive as system broadcasts through the
        // application; windowVisible is true after the first and false after the second.
        val a = launch("c1").get()
        assertTrue(a.protectShown)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(a.windowVisible)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertFalse(a.windowVisible)
    }
}

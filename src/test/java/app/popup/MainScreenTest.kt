/*
 * Robolectric tests that start MainActivity over the real UserStore and TalkHistoryStore and drive
 * it as a user would: tapping rows, long-pressing, choosing dialog items and pressing dialog
 * buttons. They check the chat list, the talk fragment, toasts, the clipboard, started activities,
 * pinned shortcuts and the service-state label. Data goes into the stores first, and a local
 * broadcast stands in for the service's update message. Every helper action idles the main looper
 * for 100 ms, so posted and briefly delayed work runs before assertions. The last two tests use
 * ChatLoader and UserContent directly, without an activity.
 */
package app.popup

import android.app.ActivityManager
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.lorrevo.apps.popupnotifier.HelpActivity
import com.lorrevo.apps.popupnotifier.MainActivity
import com.lorrevo.apps.popupnotifier.NotificationService
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity
import com.lorrevo.apps.popupnotifier.R
import com.lorrevo.apps.popupnotifier.RecommendedAppActivity
import com.lorrevo.apps.popupnotifier.RemoveAdsActivity
import com.lorrevo.apps.popupnotifier.SettingsActivity
import com.lorrevo.apps.popupnotifier.UserContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The main screen as a user drives it, on chats stored in the real SQLite stores. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var users: UserStore
    private lateinit var history: TalkHistoryStore
    private val line = "jp.naver.line.android"

    @Before
    fun stores() {
        // Nulling the static instances makes getInstance build new stores on this test's
        // application instead of reusing one left from an earlier test.
        UserStore.instance = null
        TalkHistoryStore.instance = null
        PopupDatabaseHelper.instance = null
        users = UserStore.getInstance(app)
        history = TalkHistoryStore.getInstance(app)
    }

    /**
     * idleFor runs tasks delayed by up to 100 ms as well as those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun prefs() = NotifyUtils.getDefaultPreferences(app)
    /**
     * The test message has content type 0, a one-byte icon, no image name and the LINE package.
     */
    private fun message(chat: String, time: Long, text: String) =
        history.insertMessage(0, time, "Name $chat", byteArrayOf(0), chat, text, "", line)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
    private fun choose(item: Int) { dialog().listView.performItemClick(null, item, 0); idle() }
    private fun click(view: View) { view.performClick(); idle() }
    private fun longPress(view: View) { view.performLongClick(); idle() }
    /**
     * The !! makes the test fail if the row at that position has no bound view holder.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount)
        .map { row(list, it).findViewById<TextView>(R.id.popup_user_name).text.toString() }
    private fun talk(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("fragment_talk") as TalkFragment?
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className
    /**
     * Column 7 of the user row is read as the unread count, so this depends on the store's column
     * order.
     */
    private fun unread(id: String) = users.queryUsers("_id", null, arrayOf(id)).use { it.moveToFirst(); it.getInt(7) }
    /**
     * This is the broadcast the screen refreshes on, flagged as a message for the given chat id.
     */
    private fun sendUpdate(chat: String) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("UPDATE_ACTION_FROM_SERVICE").putExtra("broadcast_is_message", true).putExtra("broadcast_chat_id", chat))
        idle()
    }

    @Test
    fun startShowsBothTabsAndRefreshesTheListOnABroadcast() {
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(0, pager.currentItem)
        assertEquals(listOf("Messages", "Menu"), (0..1).map { activity.mTabsPagerAdapter.getPageTitle(it).toString() })
        assertTrue(activity.findViewById<ViewGroup>(R.id.ad_view_container).childCount > 0)
        val list = activity.findViewById<RecyclerView>(R.id.popup_window_user_list)
        // The stores are empty, so the list starts empty.
        assertEquals(0, list.adapter!!.itemCount)

        users.insertUser("a", "Alice", 0, byteArrayOf(0), 10L, line)
        // The inserted user appears only after the update broadcast, which shows the list reloads
        // on it.
        sendUpdate("a")
        assertEquals(listOf("Alice"), names(list))
    }

    @Test
    fun chatListShowsChatsNewestFirstAndDeletesOnLongPress() {
        users.insertUser("a", "Alice", 0, byteArrayOf(0), 0L, line)
        users.updateUser("a", "Alice", 0, ByteArray(36000), 0L, 0) // big icon, no time: the first start converts both
        message("a", 1000L, "hi")
        users.insertUser("b", "Bob", 0, byteArrayOf(0), 500L, line)
        users.updateUser("b", "Bob", 0, byteArrayOf(0), 500L, 3)
        message("b", 500L, "yo")
        users.insertUser("c", "Carol", 0, byteArrayOf(0), 3000L, line)
        // Carol has the newest time, 3000, but with her exists flag cleared she must not appear in
        // the list.
        users.clearExistsFlag("c")
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.popup_window_user_list)
        // The list is ordered by latest time, so Alice at 1000 comes before Bob at 500.
        assertEquals(listOf("Alice", "Bob"), names(list))
        // After the first start, Alice's 36000-byte icon is stored as 1 byte, and her time becomes
        // 1000, the time of her message.
        users.queryUsers("_id", null, arrayOf("a")).use { it.moveToFirst(); assertEquals(1, it.getBlob(3).size); assertEquals(1000L, it.getLong(5)) }
        val badge = { p: Int -> row(list, p).findViewById<TextView>(R.id.popup_user_unread_count) }
        // Alice has no unread messages, so her badge is hidden, while Bob's shows his 3.
        assertEquals(View.GONE, badge(0).visibility)
        assertEquals(View.VISIBLE, badge(1).visibility)
        assertEquals("3", badge(1).text.toString())

        longPress(row(list, 0))
        // The negative button cancels the delete, and the positive one below removes the user row
        // and the chat's history.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Alice", "Bob"), names(list))
        longPress(row(list, 0))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Bob"), names(list))
        assertEquals(0, users.queryUsers("_id", null, arrayOf("a")).use { it.count })
        assertEquals(0, history.queryByChatId("a", "10").use { it.count })

        click(row(list, 0))
        // Tapping a row opens the talk fragment for that chat, and the first tab takes the chat's
        // name.
        assertEquals("b", talk(activity)!!.currentChatId)
        assertEquals("Bob", activity.mTabsPagerAdapter.getPageTitle(0))
    }

    @Test
    fun chatViewPagesOlderMessagesMarksReadAndAppendsNewOnes() {
        users.insertUser("u", "Uma", 0, byteArrayOf(0), 30L, line)
        for (i in 1..30) message("u", i.toLong(), "message $i")
        val activity = start()
        click(row(activity.findViewById(R.id.popup_window_user_list), 0))
        val fragment = talk(activity)!!
        val list = fragment.recyclerView!!
        val text = { p: Int -> row(list, p).findViewById<TextView>(R.id.popup_talk_text).text.toString() }
        // Opening the chat loads the 25 newest of 30 messages with the newest at the bottom and
        // sets the unread count to 0.
        assertEquals(25, list.adapter!!.itemCount)
        assertEquals("message 30", text(24))
        assertEquals(0, unread("u"))

        // Scrolling to the top loads the remaining 5 older messages; the second scroll reaches the
        // new top row, message 1.
        list.scrollToPosition(0)
        idle()
        assertEquals(30, list.adapter!!.itemCount)
        list.scrollToPosition(0)
        idle()
        assertEquals("message 1", text(0))

        // The view is at the bottom when two newer messages arrive, and the update inserts them as
        // one range of 2 at position 30 instead of reloading.
        list.scrollToPosition(29)
        idle()
        message("u", 31L, "message 31")
        message("u", 32L, "message 32")
        val inserted = ArrayList<Pair<Int, Int>>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { inserted.add(start to count) }
        })
        sendUpdate("u")
        assertEquals(32, list.adapter!!.itemCount)
        assertEquals(listOf(30 to 2), inserted)
        list.scrollToPosition(31)
        idle()
        assertEquals(listOf("message 31", "message 32"), listOf(text(30), text(31)))
    }

    @Test
    fun chatViewCopiesDeletesOpensTheMessengerAndGoesBack() {
        users.insertUser("u", "Uma", 0, byteArrayOf(0), 1L, line)
        message("u", 1L, "a message longer than twenty characters")
        val activity = start()
        click(row(activity.findViewById(R.id.popup_window_user_list), 0))
        val fragment = talk(activity)!!
        val list = fragment.recyclerView!!

        // With activity checking on, starting an activity that nothing resolves fails, so the LINE
        // button shows the not-installed toast.
        shadowOf(app).checkActivities(true)
        click(activity.findViewById(R.id.main_message_app_open_button))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.line_is_not_installed), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)
        click(activity.findViewById(R.id.main_message_app_open_button))
        // With checking off, the neutral button opens the settings screen.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(SettingsActivity::class.java.name, started())

        longPress(row(list, 0))
        choose(1)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("a message longer than twenty characters", clip.getItemAt(0).text.toString())
        // The toast keeps only the first 20 characters, "a message longer tha", followed by "...".
        assertEquals("Copied : a message longer tha...", ShadowToast.getTextOfLatestToast())

        longPress(row(list, 0))
        // Item 0 is delete, and after confirming, the message leaves the adapter, the fragment's
        // id map and the store.
        choose(0)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(fragment.talkContent.itemsById.isEmpty())
        assertEquals(0, history.queryByChatId("u", "10").use { it.count })

        // The back button removes the talk fragment and restores the tab title, and the chat list
        // is empty because its only message was deleted.
        click(activity.findViewById(R.id.main_message_previous_button))
        assertNull(talk(activity))
        assertEquals("Messages", activity.mTabsPagerAdapter.getPageTitle(0))
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.popup_window_user_list).adapter!!.itemCount)
    }

    @Test
    fun chatViewOpensAStoredImageAndARecycledRowForgetsIt() {
        // FileProvider keeps the storage roots of the test that used it first
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The image file must be readable, so the storage permission is granted first.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        File(Environment.getExternalStorageDirectory(), "android/data/$line/files/chats/u/messages/img1")
            .apply { parentFile!!.mkdirs(); writeText("x") }
        users.insertUser("u", "Uma", 0, byteArrayOf(0), 2L, line)
        // Content type 2 names the stored file img1, and its time 1 is older than the text at 2,
        // so the image is in row 0.
        history.insertMessage(2, 1L, "Name u", byteArrayOf(0), "u", "", "img1", line)
        message("u", 2L, "text")
        val activity = start()
        click(row(activity.findViewById(R.id.popup_window_user_list), 0))
        val list = talk(activity)!!.recyclerView!!
        val image = { row(list, 0).findViewById<View>(R.id.popup_talk_stamp_image) }
        click(image())
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // Binding row 0's holder with position 1, the text message, acts like recycling, and
        // afterwards tapping the image view must start nothing.
        list.adapter!!.onBindViewHolder(list.findViewHolderForAdapterPosition(0)!!, 1) // recycled for the text
        click(image())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun menuTabShowsServiceStateOpensScreensAndPinsAShortcut() {
        // The value "1" makes the screen open on the Menu tab.
        prefs().edit().putString("show_tab_on_startup", "1").commit()
        val activity = start()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        val state = activity.findViewById<TextView>(R.id.main_service_state)
        // No running NotificationService is reported yet, so the label shows the not-working text
        // in red.
        assertEquals(app.getString(R.string.main_not_working_noti_service), state.text.toString())
        assertEquals(Color.RED, state.currentTextColor)

        val opens = mapOf(R.id.popup_button to PopupWindowActivity::class.java, R.id.settings_button to SettingsActivity::class.java,
            R.id.main_help_button to HelpActivity::class.java, R.id.main_remove_ads_button to RemoveAdsActivity::class.java,
            R.id.main_recommended_app_button to RecommendedAppActivity::class.java)
        for ((id, screen) in opens) {
            click(activity.findViewById(id))
            assertEquals(screen.name, started())
        }
        // The earlier tap, with this preference unset, opened PopupWindowActivity; with it false,
        // the same button opens the new design.
        prefs().edit().putBoolean("use_old_popup_design", false).commit()
        click(activity.findViewById(R.id.popup_button))
        assertEquals(PopupWindowNewActivity::class.java.name, started())

        click(activity.findViewById(R.id.main_app_info_button))
        assertEquals("Version : 3.2.10 (r288)", dialog().findViewById<TextView>(R.id.info_version)!!.text.toString())
        press(DialogInterface.BUTTON_NEGATIVE)

        val pinned = { app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.map { it.id }.toSet() }
        click(activity.findViewById(R.id.main_create_shortcut))
        // Item 0 pins the new-design shortcut, and item 1 adds the old-design one next to it.
        choose(0)
        assertEquals(setOf("shortcut_show_popup_window_new"), pinned())
        click(activity.findViewById(R.id.main_create_shortcut))
        choose(1) // the old design
        assertEquals(setOf("shortcut_show_popup_window_new", "shortcut_show_popup_window_old2"), pinned())

        // The shadow now reports NotificationService as running, so a new start shows the running
        // text in dark gray.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, NotificationService::class.java) }))
        val running = start().findViewById<TextView>(R.id.main_service_state)
        assertEquals(app.getString(R.string.main_running_noti_service), running.text.toString())
        assertEquals(Color.DKGRAY, running.currentTextColor)
    }

    @Test
    fun chatLoaderPagesWithinItsChatNewestFirst() {
        for (i in 1..30) message("u", i * 10L, "m$i")
        // A message in another chat must never appear in the loader for "u".
        message("other", 5L, "elsewhere")
        val loader = ChatLoader("u")
        assertEquals(25, loader.items.size)
        // The first page holds the 25 newest messages, times 300 down to 300 - 24 × 10 = 60.
        assertEquals(listOf(300L, 60L), listOf(loader.newestTimestamp, loader.oldestTimestamp))
        // Each loadPage(1) adds older messages after the current ones; at 30 nothing older
        // remains, so a second call adds none.
        loader.loadPage(1)
        assertEquals((30 downTo 1).map { "m$it" }, loader.items.map { it.messageText })
        loader.loadPage(1)
        assertEquals(30, loader.items.size)

        message("u", 310L, "m31")
        message("u", 320L, "m32")
        loader.loadPage(2)
        // loadPage(2) puts newer messages in front, and the second call does not add them twice:
        // 32 ids in all.
        loader.loadPage(2)
        assertEquals(listOf("m32", "m31", "m30"), loader.items.take(3).map { it.messageText })
        assertEquals(32, loader.itemsById.size)
        assertEquals(320L, loader.newestTimestamp)

        val empty = ChatLoader("nobody")
        assertTrue(empty.items.isEmpty())
        // A chat without messages yields no items and 0 for both timestamps.
        assertEquals(listOf(0L, 0L), listOf(empty.newestTimestamp, empty.oldestTimestamp))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the icons for real
    fun userContentReloadsAndIndexesTheChatsWithMessages() {
        // A real 2×2 PNG decodes to an icon, while Bob's single byte decodes to none.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        users.insertUser("a", "Alice", 0, png.toByteArray(), 100L, line)
        users.insertUser("b", "Bob", 0, byteArrayOf(0), 200L, line)
        val content = UserContent()
        // Items are ordered by latest time, so Bob at 200 comes before Alice at 100.
        assertEquals(listOf("b", "a"), content.items.map { it.userId })
        assertTrue(content.index["a"]!!.icon != null)
        assertNull(content.index["b"]!!.icon)

        users.clearExistsFlag("b")
        users.insertUser("c", "Carol", 0, byteArrayOf(0), 50L, line)
        content.reload()
        // After reload, Bob, whose flag was cleared, is gone from both items and index, and Carol
        // at 50 follows Alice.
        assertEquals(listOf("a", "c"), content.items.map { it.userId })
        assertEquals(setOf("a", "c"), content.index.keys)
        assertFalse(content.index.containsKey("b"))
    }
}

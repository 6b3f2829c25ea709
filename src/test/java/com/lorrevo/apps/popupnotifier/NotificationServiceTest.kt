/*
 * Hands StatusBarNotification objects built in the test to the notification listener service. It
 * checks the effects on the SQLite-backed user and talk-history tables, on popup activities
 * started, on local update broadcasts, and on system notifications and alarms. Before each test,
 * every store singleton and the service's static flags are reset and the LocalBroadcastManager
 * instance is cleared by reflection. A fresh service and fresh store objects therefore run, and
 * only this test's receiver collects UPDATE_ACTION_FROM_SERVICE broadcasts. Preferences are edited
 * between posts to switch filtering, duplicate handling, pruning and popup rules, and the main
 * looper is run after each post so queued service work finishes before assertions.
 */
package com.lorrevo.apps.popupnotifier

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import app.popup.AdTiming
import app.popup.MessageSyncTask
import app.popup.NotifyUtils
import app.popup.PopupDatabaseHelper
import app.popup.RecentThumbFilter
import app.popup.SettingsStore
import app.popup.TalkHistoryStore
import app.popup.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** The notification listener fed with StatusBarNotifications, on the real SQLite stores. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NotificationServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Package of the main chat app whose notifications the service records; the lite package below
     * is handled under its own preference.
     */
    private val line = "jp.naver.line.android"
    private val lite = "com.linecorp.linelite"
    private lateinit var service: NotificationService
    private lateinit var users: UserStore
    private lateinit var history: TalkHistoryStore
    /**
     * Every UPDATE_ACTION_FROM_SERVICE intent the service sends during one test, in arrival order.
     */
    private val updates = ArrayList<Intent>()

    @Before
    fun start() {
        // Store singletons would otherwise keep the database handles of an earlier test's
        // application.
        UserStore.instance = null
        TalkHistoryStore.instance = null
        SettingsStore.instance = null
        PopupDatabaseHelper.instance = null
        // These statics outlive a test, so screen-off blocking or forced popups from one test
        // would leak into the next.
        NotificationService.screenOffBlocked = false
        NotificationService.proximityForced = false
        AdTiming.foregroundPackage = ""
        // receivers of earlier tests' screens stay in the static LocalBroadcastManager
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // The service is created only after the resets, so its onCreate sees cleared singletons
        // and a new LocalBroadcastManager.
        service = Robolectric.buildService(NotificationService::class.java).create().get()
        users = UserStore.getInstance(app)
        history = TalkHistoryStore.getInstance(app)
        // Registered on the fresh LocalBroadcastManager, so it hears only broadcasts sent during
        // this test.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates.add(intent) }
        }, IntentFilter("UPDATE_ACTION_FROM_SERVICE"))
    }

    private fun prefs() = NotifyUtils.getDefaultPreferences(app)
    /**
     * Runs everything queued on the main looper, including work the service posts or broadcasts it
     * receives.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Pops the next started activity intent; null when none was started since the last call.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * By default the message id equals the text, so two posts of the same text share an id unless
     * id is given. Tests pass an explicit id to make a repeat count as a different message.
     */
    private fun post(
        text: String, chat: String? = "c1", title: String = "Ann", pkg: String = line, id: String = text,
        flags: Int = 0, subText: String? = null, sticker: String? = null, icon: Bitmap? = null, time: Long = System.currentTimeMillis(),
    ) {
        // Channel x need not exist: the notification is never posted to NotificationManager, only
        // handed straight to the listener.
        val n = Notification.Builder(app, "x").setContentTitle(title).setContentText(text).setWhen(time)
            .also { b -> subText?.let { b.setSubText(it) }; icon?.let { b.setLargeIcon(it) } }.build()
        // Flags are written after build so any raw combination can be tried, replacing whatever
        // the builder set.
        n.flags = flags
        // A null chat leaves the chat-id extra out entirely, which the group and lite tests rely
        // on.
        chat?.let { n.extras.putString("line.chat.id", it) }
        sticker?.let { n.extras.putString("line.sticker.url", it) }
        n.extras.putString("line.message.id", id)
        // The post time is used both as the notification's when and as the StatusBarNotification's
        // post time.
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, time))
        idle()
    }

    /** (content_type, name, message, stamp) of every talk_history row, oldest first. */
    private fun rows() = history.database.rawQuery(
        "SELECT content_type, name, message, stamp_or_image FROM talk_history ORDER BY _id", null
    ).use { c -> generateSequence { if (c.moveToNext()) listOf(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)) else null }.toList() }

    /** (name, is_group, unread_count, exists_message) of one user row. */
    private fun user(id: String) = users.queryUsers("_id", null, arrayOf(id)).use {
        // Columns 1, 2, 7 and 8 of the user cursor give name, is_group, unread_count and
        // exists_message; an unknown id yields null.
        if (it.moveToFirst()) listOf(it.getString(1), it.getInt(2), it.getInt(7), it.getInt(8)) else null
    }

    private fun texts() = rows().map { it[2] }

    @Test
    fun startMigratesRegistersAndGoesForegroundWithAPopupShortcut() {
        // onBind followed by onListenerConnected mimics the system connecting the listener, which
        // runs the preference migrations checked next.
        service.onBind(Intent())
        service.onListenerConnected()
        val data = NotifyUtils.getDataPreferences(app)
        // The keyguard migration flag flips to false and sets notification_turn_on_screen_keyguard
        // to 0; the doze migration records it is done and turns on cancel_doze_before_screen_on.
        assertFalse(data.getBoolean("version_up_to_r247_keyguard", true))
        assertEquals("0", prefs().getString("notification_turn_on_screen_keyguard", null))
        assertTrue(data.getBoolean("update_to_r260_doze_setting_is_done", false))
        assertTrue(prefs().getBoolean("cancel_doze_before_screen_on", false))
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("ch_notification_area")
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.importance)
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_area_tap_to_show_popup),
            foreground.extras.getString(Notification.EXTRA_TITLE))
        // A lambda so each call re-reads the latest foreground notification rather than the first
        // one.
        val target = { shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent.component!!.className }
        assertEquals(PopupWindowActivity::class.java.name, target())
        prefs().edit().putBoolean("use_old_popup_design", false).apply()
        // Reconnecting after turning off the old design must rebuild the foreground notification
        // so it opens the new popup activity.
        service.onListenerConnected()
        assertEquals(PopupWindowNewActivity::class.java.name, target())
        // the three receivers are live: a screen-off broadcast reaches the service
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertFalse(service.isScreenOn)
    }

    @Test
    @Config(qualifiers = "xxhdpi") // the framework shrinks large icons to 48 dp before the service sees them
    fun messagesBecomeAUserRowAndHistoryRows() {
        // A 2:1 icon, larger than the framework allows, tests how the stored user icon is sized.
        val big = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        val now = System.currentTimeMillis()
        post("hello", icon = big, time = now - 1000)
        // The sticker post has empty text and its own id, so it is not a duplicate of hello.
        post("", id = "s", sticker = "https://sticker/1", time = now)
        // Text rows get content_type 0 with an empty stamp; the sticker row gets type 1 with its
        // URL in stamp_or_image.
        assertEquals(listOf(listOf(0, "Ann", "hello", ""), listOf(1, "Ann", "", "https://sticker/1")), rows())
        // Two messages from one chat give unread_count 2; without a sub text the chat is not a
        // group.
        assertEquals(listOf("Ann", 0, 2, 1), user("c1"))
        users.queryUsers("_id", null, arrayOf("c1")).use {
            it.moveToFirst()
            // Column 5 holds the newest post time (the sticker's now, not now - 1000) and column 6
            // the source package.
            assertEquals(now, it.getLong(5))
            assertEquals(line, it.getString(6))
        }
        val icon = history.database.rawQuery("SELECT user_icon FROM talk_history ORDER BY _id LIMIT 1", null)
            .use { it.moveToFirst(); it.getBlob(0) }
        val png = BitmapFactory.decodeByteArray(icon, 0, icon.size)
        // The blob decodes as a 100 x 50 PNG: the source's 2:1 aspect is kept through the
        // framework shrink and the stored size.
        assertEquals(listOf(100, 50), listOf(png.width, png.height))
    }

    @Test
    fun dropRulesSkipOtherAppsSummariesListedFlagsLiteWhenOffAndThePlaceholder() {
        // A package other than the two chat packages is ignored.
        post("other app", pkg = "com.example.chat")
        post("summary", flags = Notification.FLAG_GROUP_SUMMARY)
        // Each listed flag value drops the post, while 2 below is kept.
        for (f in listOf(34, 98, 226, 162, 8354, 10000)) post("flags $f", flags = f)
        post("kept flags", flags = 2)
        prefs().edit().putBoolean("line_lite_notification", false).apply()
        // With line_lite_notification off, lite posts are dropped; turning it back on lets the
        // next one through.
        post("lite off", pkg = lite)
        prefs().edit().putBoolean("line_lite_notification", true).apply()
        post("lite on", pkg = lite, title = "Lee")
        val placeholder = app.getString(R.string.you_have_a_new_message)
        // The new-message placeholder text is stored until hide_you_have_a_new_message is set,
        // after which the same text with another id is dropped.
        post(placeholder, id = "p1")
        prefs().edit().putBoolean("hide_you_have_a_new_message", true).apply()
        post(placeholder, id = "p2")
        assertEquals(listOf("kept flags", "lite on", placeholder), texts())
        // Lite has no chat id extra: its title is the chat id
        assertEquals(listOf("Lee", 0, 1, 1), user("Lee"))
    }

    @Test
    fun duplicateMemoryHoldsTheLastTwoLinePairsAndTheLastOtherPair() {
        // Trace with ids equal to text: a and b stored; a again matches the remembered pair and is
        // dropped; c stored, memory now b,c; a no longer remembered, stored. Then b with another
        // id is a new pair, giving a,b,c,a,b.
        for (t in listOf("a", "b", "a", "c", "a")) post(t)
        post("b", id = "other id")
        assertEquals(listOf("a", "b", "c", "a", "b"), texts())
        // Lite remembers one pair: x stored, x dropped, y stored and replaces it, x stored again.
        for (t in listOf("x", "x", "y", "x")) post(t, pkg = lite)
        assertEquals(listOf("a", "b", "c", "a", "b", "x", "y", "x"), texts())
        prefs().edit().putBoolean("avoid_duplicate_messages", false).apply()
        // With avoid_duplicate_messages off, the same lite x is stored anyway, making 9 rows.
        post("x", pkg = lite)
        assertEquals(9, texts().size)
    }

    @Test
    fun groupNamesComeFromSubTextAndStayOnceSet() {
        // The sub text becomes the chat name and marks a group; the history row's sender is Bob,
        // the title without the Team: prefix.
        post("hi all", chat = "g1", title = "Team: Bob", subText = "Team")
        assertEquals(listOf("Team", 1, 1, 1), user("g1"))
        assertEquals("Bob", rows().last()[1])
        // A later post without sub text keeps the name Team and the group mark and only raises
        // unread to 2.
        post("again", chat = "g1", title = "Bob")
        assertEquals(listOf("Team", 1, 2, 1), user("g1"))
        // an empty chat id is a group named after the title
        post("no id", chat = null, title = "Lobby")
        // The user row is keyed by the empty chat id and named after the title.
        assertEquals(listOf("Lobby", 1, 1, 1), user(""))
    }

    @Test
    fun pruningDeletesHistoryBeforeThePeriodAndClearsEmptiedChats() {
        val day = 86400000L
        val now = System.currentTimeMillis()
        // old is one minute older than one day and edge one minute newer, straddling a one-day
        // period.
        for ((chat, time) in listOf("old" to now - day - 60000, "edge" to now - day + 60000)) {
            users.insertUser(chat, chat, 0, byteArrayOf(0), time, line)
            history.insertMessage(0, time, chat, byteArrayOf(0), chat, "m", "", line)
        }
        // With holding_history off, nothing is pruned on the next post even though
        // period_holding_history is 1.
        prefs().edit().putBoolean("holding_history", false).putString("period_holding_history", "1").apply()
        post("first", time = now)
        assertEquals(listOf("m", "m", "first"), texts())
        prefs().edit().putBoolean("holding_history", true).apply()
        // With holding_history on, the post prunes history older than one day: old's m goes,
        // edge's m stays.
        post("second", time = now)
        assertEquals(listOf("m", "first", "second"), texts())
        // The emptied chat's exists_message drops to 0 while edge keeps 1.
        assertEquals(0, user("old")!![3])
        assertEquals(1, user("edge")!![3])
    }

    @Test
    fun popupStartsWithExtrasOrWaitsForOneProximityReading() {
        post("hi")
        // A default post starts the old-design popup at once with the chat id, display-on,
        // not-locked and proximity-far extras.
        val popup = started()!!
        assertEquals(PopupWindowActivity::class.java.name, popup.component!!.className)
        assertEquals("c1", popup.getStringExtra("flag_start_from_service_chat_id"))
        assertTrue(popup.getBooleanExtra("notification_on_display_is", false))
        assertFalse(popup.getBooleanExtra("notification_on_lock_screen", true))
        assertTrue(popup.getBooleanExtra("notification_proximity_is_far", false))

        prefs().edit().putBoolean("screen_on_judge_by_proximity", true).putBoolean("use_old_popup_design", false).apply()
        post("no sensor")
        // Without a proximity sensor the popup still starts at once, marked as having no sensor
        // event.
        assertFalse(started()!!.getBooleanExtra("notification_proximity_evented", true))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(service.getSystemService(SensorManager::class.java)).addSensor(sensor)
        post("waits")
        // Once a proximity sensor exists, the popup is held back until a reading arrives.
        assertNull(started())
        // A reading of 0 starts the held popup, now marked as sensor-evented and not far.
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f)).build())
        val late = started()!!
        assertEquals(PopupWindowNewActivity::class.java.name, late.component!!.className)
        assertTrue(late.getBooleanExtra("notification_proximity_evented", false))
        assertFalse(late.getBooleanExtra("notification_proximity_is_far", true))
        // a popup with window focus forces the popup without the sensor
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("UPDATE_ACTION_FROM_POPUP_ACTIVITY_FOCUS").putExtra("broadcast_window_focus", true))
        idle()
        post("forced")
        assertNotNull(started())
    }

    @Test
    fun screenOnPopupIsSkippedForExcludedAppsAndThisApp() {
        // The tap-to-row-to-popup round trip is SettingsTest.appListTogglesExclusionRowsAndSwitch.
        SettingsStore.getInstance(app).apply { open() }.insertExclusion("com.game")
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Adds a resume event stamped now, then sleeps 2 ms so successive events get distinct
        // times and the latest one is clear.
        val front = { pkg: String -> usage.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED); Thread.sleep(2) }
        front("com.game")
        // The exclusion switch is still off, so the excluded app in front does not stop the popup.
        post("switch off")
        assertNotNull(started())
        prefs().edit().putBoolean("running_app_exclusion_sw", true).apply()
        // com.browser was resumed after com.game, so only the most recent app is compared and the
        // popup still shows.
        front("com.game"); front("com.browser")
        post("latest app counts")
        assertNotNull(started())
        // This app itself in front suppresses the popup even though it is not in the exclusion
        // list.
        front(BuildConfig.APPLICATION_ID)
        post("own app")
        assertNull(started())
        // With screen-on popups turned off, no popup starts whatever app is in front.
        prefs().edit().putBoolean("notification_show_in_screen_on", false).apply()
        front("com.browser")
        post("never")
        assertNull(started())
    }

    @Test
    fun screenEventsTrackStateAndScreenOffUsesTheFullScreenPath() {
        // Hiding content and auto-starting the chat app change what the screen-off path sends and
        // launches.
        prefs().edit().putBoolean("notification_hide_message_content", true).putBoolean("auto_start_line", true).apply()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // A screen-off event sends exactly one update: not a message, display off, on the lock
        // screen.
        assertEquals(listOf(false, false, true), updates.map {
            listOf(it.getBooleanExtra("broadcast_is_message", true), it.getBooleanExtra("broadcast_display", true),
                it.getBooleanExtra("broadcast_is_on_lcok_screen", false))
        }.single())
        // With auto_start_line on, screen-off launches the main chat app's splash activity.
        assertEquals("jp.naver.line.android.activity.SplashActivity", started()!!.component!!.className)

        post("while off")
        // A post while the screen is off is announced as a message for chat c1, and the popup
        // starts with display off.
        assertEquals("c1", updates.last().getStringExtra("broadcast_chat_id"))
        assertTrue(updates.last().getBooleanExtra("broadcast_is_message", false))
        assertFalse(started()!!.getBooleanExtra("notification_on_display_is", true))
        // The screen-off path also posts notification 900 whose full-screen intent carries the
        // same chat id.
        val full = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(900)
        // a full-screen intent wakes the screen only from a channel of high importance
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            service.getSystemService(NotificationManager::class.java).getNotificationChannel(full.channelId).importance)
        assertEquals("c1", shadowOf(full.fullScreenIntent).savedIntent.getStringExtra("flag_start_from_service_chat_id"))
        // The same path leaves an alarm scheduled, which is why exact alarms were allowed above.
        assertNotNull(shadowOf(service.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        prefs().edit().putBoolean("notification_show_in_screen_off", false).apply()
        // With screen-off popups off, a post starts no activity; the switch is restored right
        // after.
        post("screen-off popups off")
        assertNull(started())
        prefs().edit().putBoolean("notification_show_in_screen_off", true).apply()

        // Once a popup reports it is running, the service sets its block and later posts start
        // nothing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("UPDATE_ACTION_FROM_POPUP_ACTIVITY").putExtra("broadcast_running_popup", true))
        idle()
        post("blocked")
        assertNull(started())

        // Screen-on makes isScreenOn true and isOnLockScreen false.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertTrue(service.isScreenOn)
        assertFalse(service.isOnLockScreen)
        // unlocking after a screen-off clears the lock-screen state
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        assertFalse(service.isOnLockScreen)
    }

    @Test
    fun imageTaskRecordsTheChatsNewThumbsOnceAndAsksForThePopup() {
        // Storage permission lets the task and the filter list the thumbnail files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A message folder for chat c1 under the main chat package's data path on external
        // storage.
        val dir = File(Environment.getExternalStorageDirectory(), "android/data/$line/files/chats/c1/messages").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // Ages in ms: only 1001 and 1002 are recent, numeric-named .thumb files; the non-numeric,
        // 14-digit, .jpg and hour-old files are all rejected by the filter.
        for ((name, age) in listOf("1001.thumb" to 3000L, "1002.thumb" to 2000L, "x1.thumb" to 1000L,
                "12345678901234.thumb" to 1000L, "1003.jpg" to 1000L, "999.thumb" to 3600000L)) {
            File(dir, name).apply { writeText("t"); setLastModified(now - age) }
        }
        val filter = RecentThumbFilter(service)
        assertEquals(listOf("1001.thumb", "1002.thumb"), dir.listFiles(filter)!!.map { it.name }.sorted())

        users.insertUser("c1", "Ann", 0, byteArrayOf(0), now, line)
        // run() is called directly, so the task completes on the test thread before the asserts.
        MessageSyncTask(service, "c1", "Ann", byteArrayOf(1), "photo", line).run()
        // Each accepted thumb becomes a type-2 row whose stamp is the file name without .thumb.
        assertEquals(listOf(listOf(2, "Ann", "photo", "1001"), listOf(2, "Ann", "photo", "1002")), rows())
        // The user row's column 4 keeps the last thumb file name, 1002.thumb.
        users.queryUsers("_id", null, arrayOf("c1")).use { it.moveToFirst(); assertEquals("1002.thumb", it.getString(4)) }
        assertEquals("c1", started()!!.getStringExtra("flag_start_from_service_chat_id"))

        // A second run finds both thumbs already recorded, adds no row and starts no popup.
        MessageSyncTask(service, "c1", "Ann", byteArrayOf(1), "photo", line).run()
        assertEquals(2, rows().size)
        assertNull(started())

        // each new file is looked up by its own name: 1004 is recorded already, 1005 is not
        history.insertMessage(2, now, "Ann", byteArrayOf(1), "c1", "photo", "1004", line)
        for ((name, age) in listOf("1004.thumb" to 500L, "1005.thumb" to 400L)) {
            File(dir, name).apply { writeText("t"); setLastModified(now - age) }
        }
        // Only 1005 is added; 1004 is skipped because a row with that stamp already exists.
        MessageSyncTask(service, "c1", "Ann", byteArrayOf(1), "photo", line).run()
        assertEquals(listOf("1001", "1002", "1004", "1005"), rows().map { it[3] })

        // API 29 and lower run the task on a looper thread of its own, which ends after the task
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is patched only around the post and restored in finally, so later code sees the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try { post("photo") } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        // single fails unless exactly one thread named image_thread exists.
        val thread = Thread.getAllStackTraces().keys.single { it.name == "image_thread" }
        // Advancing the main looper 1.6 s runs delayed work so the thread's task can finish; join
        // waits up to 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}

/*
 * Listens for posted notifications from two messenger packages, keeps a chat list and a message
 * history for them in local stores, and decides whether to open a popup activity for each one.
 * onNotificationPosted is the main path. It filters by package and flags, drops repeats, and works
 * out the chat id. It then either calls showPopup at once or registers for the proximity sensor,
 * whose first reading in onSensorChanged calls showPopup with the chat id and screen state saved
 * at post time. After that it saves the notification, prunes old history and sends a local update
 * broadcast. The proximity fields and the saved screen fields are the state shared between those
 * calls, and onCreate must open the stores before any notification is handled.
 */
package com.lorrevo.apps.popupnotifier

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.core.AppContextHolder

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.util.Date
import java.util.Objects

import kotlin.math.max

import util.Logger

import compat.KeyguardHelper

import app.popup.AdTiming
import app.popup.EventReceiver
import app.popup.MessageSyncTask
import app.popup.NotifyUtils
import app.popup.ServiceStateReceiver
import app.popup.SettingsStore
import app.popup.TalkHistoryStore
import app.popup.UserStore

class NotificationService : NotificationListenerService(), SensorEventListener {
    /**
     * Public, and reassigned from UserStore.getInstance inside saveNotification on every save, so
     * it follows whatever instance the store hands out; onDestroy locks on it while tearing down
     * its database.
     */
    lateinit var userDbAdapter: UserStore
    lateinit var talkDbAdapter: TalkHistoryStore
    private lateinit var settingsDbAdapter: SettingsStore

    /**
     * Created in onCreate and unregistered in onDestroy; the display receiver is registered
     * globally for system screen broadcasts, while the two popup receivers are registered with
     * LocalBroadcastManager.
     */
    private lateinit var displayStateReceiver: EventReceiver
    private lateinit var popupStateReceiver: ServiceStateReceiver
    private lateinit var popupFocusStateReceiver: ServiceStateReceiver

    /**
     * Its timestamp is the start of the usage-event window queried in showPopup; each screen-on
     * call to showPopup moves it forward to the current time.
     */
    private lateinit var appMonitor: AdTiming
    /**
     * Public flags read when a notification is posted; until something changes them, the service
     * assumes the screen is on and not locked.
     */
    var isOnLockScreen = false
    var isScreenOn = true
    /**
     * Two-slot history for the main package: a notification is dropped when its (message id, text)
     * pair equals either the last or the previous pair. For updates A, B, A, the third is dropped
     * because it matches the previous slot.
     */
    private var lastLineMessageId = ""
    private var previousLineMessageId = ""
    private var lastLineText = ""
    private var previousLineText = ""
    /**
     * Single-slot history for the other package, compared on text and title together.
     */
    private var lastOtherText = ""
    private var lastOtherTitle = ""
    /**
     * Starts as the literal text "null" and is replaced on each handled notification;
     * onSensorChanged passes it to showPopup.
     */
    private var lastChatId: String = "null"

    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    /**
     * Passed to showPopupNotification and into the update broadcast; evented means a reading was
     * taken or is treated as taken, and isFar comes from that reading.
     */
    private var proximityEvented = false
    private var proximityIsFar = false
    /**
     * Screen and lock state captured at post time, so a popup deferred to the sensor callback uses
     * the state from when the notification arrived.
     */
    private var savedIsOnLockScreen = false
    private var savedIsScreenOn = false

    companion object {
        /**
         * Static and exposed as a plain Java field; while true, showPopup suppresses the popup
         * when the screen is off.
         */
        @JvmField
        var screenOffBlocked = false
        /**
         * While true, onNotificationPosted skips the sensor and shows the popup at once, with both
         * proximity flags false.
         */
        @JvmField
        var proximityForced = false

        /**
         * Reads the chat id extra, except for the package special-cased here, where the
         * notification title is used. A missing value becomes "" before toString, so a
         * notification without either extra gives an empty chat id, which saveNotification then
         * treats as a group.
         */
        fun getChatId(notification: StatusBarNotification): String {
            val chatId = notification.notification.extras.get("line.chat.id")?:""
            return (if (notification.packageName?:"" == "com.linecorp.linelite") {
                // in Lite
                notification.notification.extras.get("android.title")?:""
            } else {
                chatId
            }).toString()
        }
    }

    override fun onCreate() {
        super.onCreate()

        // One-time migration: the data flag defaults to true, so on R and newer the keyguard
        // screen-on setting is reset to "0" and the flag cleared, which stops it repeating. On
        // older releases nothing is written and the check runs again at each creation.
        if (NotifyUtils.getDataPreferences(this).getBoolean("version_up_to_r247_keyguard", true)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            NotifyUtils.getDefaultPreferences(this).edit().putString("notification_turn_on_screen_keyguard", "0").apply()
            NotifyUtils.getDataPreferences(this).edit().putBoolean("version_up_to_r247_keyguard", false).apply()
        }

        displayStateReceiver = EventReceiver(this, 1)
        popupStateReceiver = ServiceStateReceiver(0)
        popupFocusStateReceiver = ServiceStateReceiver(1)

        val displayStateFilter = IntentFilter()
        displayStateFilter.addAction(Intent.ACTION_USER_PRESENT)
        displayStateFilter.addAction(Intent.ACTION_SCREEN_ON)
        displayStateFilter.addAction(Intent.ACTION_SCREEN_OFF)

        registerReceiver(displayStateReceiver, displayStateFilter)

        val popupStateFilter = IntentFilter()
        popupStateFilter.addAction("UPDATE_ACTION_FROM_POPUP_ACTIVITY")
        LocalBroadcastManager.getInstance(this).registerReceiver(
            popupStateReceiver,
            popupStateFilter
        )

        val popupStateFocusFilter = IntentFilter()
        popupStateFocusFilter.addAction("UPDATE_ACTION_FROM_POPUP_ACTIVITY_FOCUS")
        LocalBroadcastManager.getInstance(this).registerReceiver(
            popupFocusStateReceiver,
            popupStateFocusFilter
        )

        // The stores are opened here so the lateinit fields exist before any notification or
        // onDestroy touches them.
        userDbAdapter = UserStore.getInstance(this)
        userDbAdapter.ensureDatabase()

        talkDbAdapter = TalkHistoryStore.getInstance(this)
        talkDbAdapter.ensureDatabase()

        settingsDbAdapter = SettingsStore.getInstance(this)
        settingsDbAdapter.open()

        appMonitor = AdTiming()
        // Seeding the timestamp in the past gives the first usage query in showPopup a window that
        // reaches back before the service started.
        appMonitor.timestamp = System.currentTimeMillis() - 86400000
    }

    override fun onDestroy() {
        unregisterReceiver(displayStateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popupStateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popupFocusStateReceiver)
        // All store and sensor teardown sits in one try, so the first failure skips the remaining
        // closes, but the preference write and super.onDestroy still run.
        try {
            synchronized(userDbAdapter) {
                if (userDbAdapter.database != null && userDbAdapter.database!!.isOpen) {
                    try {
                        userDbAdapter.database!!.close()
                    } catch (_: Exception) {
                    }
                }
                if (userDbAdapter.dbHelper != null) {
                    try {
                        userDbAdapter.dbHelper!!.clearInstance()
                    } catch (_: Exception) {
                    }
                }
                // The singleton reference and the adapter's database and helper references are
                // nulled after closing, so no closed handle stays reachable through them.
                UserStore.instance = null
                userDbAdapter.database = null
                userDbAdapter.dbHelper = null
            }

            talkDbAdapter.close()
            settingsDbAdapter.close()

            if (sensorManager != null) {
                sensorManager!!.unregisterListener(this)
            }
            proximitySensor = null
        } catch (_: Exception) {
        }

        // Writes a fixed value under before_version_code each time the service is destroyed.
        NotifyUtils.getDataPreferences(this).edit()
            .putInt("before_version_code", 288).apply()

        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // One-time migration on bind: turns on cancel_doze_before_screen_on once, then records
        // that it was done so later binds leave the user's choice alone.
        if (!NotifyUtils.getDataPreferences(this)
                .getBoolean("update_to_r260_doze_setting_is_done", false)
        ) {
            NotifyUtils.getDefaultPreferences(this).edit()
                .putBoolean("cancel_doze_before_screen_on", true).apply()
            NotifyUtils.getDataPreferences(this).edit()
                .putBoolean("update_to_r260_doze_setting_is_done", true).apply()
        }
        return super.onBind(intent)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()

        // Below O the channel id stays empty; NotificationCompat ignores the channel on those
        // releases.
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "ch_notification_area"
            val pinnedChannelName = getString(R.string.noti_staying)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = KeyguardHelper.createChannel(
                pinnedChannelName
            )
            KeyguardHelper.configureChannel(channel)
            KeyguardHelper.applyChannelSettings(channel)
            KeyguardHelper.applyChannelFlags(channel)
            notificationManager.createNotificationChannel(channel)
        }

        // use_old_popup_design defaults to true and selects the older popup activity. NEW_TASK is
        // required to start an activity from a service context, and CLEAR_TASK replaces any task
        // already showing the popup.
        val intent: Intent = if (NotifyUtils.getDefaultPreferences(this)
                .getBoolean("use_old_popup_design", true)
        ) {
            Intent(this, PopupWindowActivity::class.java)
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        } else {
            Intent(this, PopupWindowNewActivity::class.java)
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        }

        // From S onward a PendingIntent must declare its mutability, so FLAG_MUTABLE is used
        // there; earlier releases use FLAG_UPDATE_CURRENT.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(getString(R.string.notification_area_tap_to_show_popup))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setContentIntent(pendingIntent)
            .build()

        // The ongoing notification with id 1 keeps the listener in the foreground; secret
        // visibility hides it on the lock screen.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)

        if (sbn == null) return

        // Only LINE notifications are handled; group summaries and the listed flag combinations are skipped
        try {
            // Any flags value at or above the remotely configured threshold (default 10000) is
            // also dropped, and an exception while checking drops the notification as well.
            if (sbn.packageName != "jp.naver.line.android" && sbn.packageName != "com.linecorp.linelite"
                || sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0
                || sbn.packageName != "jp.naver.line.android" && sbn.packageName != "com.linecorp.linelite"
                || sbn.notification.flags == 34
                || sbn.notification.flags == 98
                || sbn.notification.flags == 226
                || sbn.notification.flags == 162
                || sbn.notification.flags == 8354
                || sbn.notification.flags == Notification.FLAG_GROUP_SUMMARY
                || sbn.notification.flags >= NotifyUtils.getAdsPreferences(this)
                    .getLong("remote_config_notification_flag_excluded", 10000L)
            ) return
        } catch (_: Exception) {
            return
        }

        try {
            Objects.toString(sbn.notification.extras)

            // The special-cased package is handled only while line_lite_notification is on, which
            // is the default.
            if (sbn.packageName == "com.linecorp.linelite") {
                if (!NotifyUtils.getDefaultPreferences(this)
                        .getBoolean("line_lite_notification", true)
                )
                    return
            }

            // Snapshot of the screen state that the popup decision uses, taken before the
            // duplicate checks.
            var nowIsScreenOn = isScreenOn
            var nowIsOnLockScreen = isOnLockScreen

            // With the screen off and screen-off popups enabled, a wake alarm is scheduled before
            // any popup is decided.
            if (PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("notification_show_in_screen_off", true)
                && !nowIsScreenOn
            ) {
                NotifyUtils.scheduleWakeAlarm(this)
            }

            // Skip a notification that repeats one of the recently seen ones
            if (NotifyUtils.getDefaultPreferences(this)
                    .getBoolean("avoid_duplicate_messages", true)
            ) {
                try {
                    if (sbn.packageName == "jp.naver.line.android") {
                        // Missing extras become "", so two notifications that both lack an id
                        // compare only on their text.
                        val lineNotificationId: String = (sbn.notification.extras.get("line.message.id")?:"").toString()
                        val lineNotificationText: String = (sbn.notification.extras.get("android.text")?:"").toString()

                        // With hide_you_have_a_new_message on, the generic new-message text is
                        // dropped before it can enter the history slots.
                        if (
                            NotifyUtils.getDefaultPreferences(this)
                                .getBoolean("hide_you_have_a_new_message", false)
                            && lineNotificationText == getString(R.string.you_have_a_new_message)
                        ) return

                        if (lineNotificationId == this.lastLineMessageId
                            && lineNotificationText == this.lastLineText
                        ) return

                        if (lineNotificationId == this.previousLineMessageId
                            && lineNotificationText == this.previousLineText
                        ) return

                        // Shifts the slots only after both checks pass, so dropped repeats never
                        // displace the stored pairs.
                        this.previousLineMessageId = this.lastLineMessageId
                        this.lastLineMessageId = lineNotificationId.toString()

                        this.previousLineText = this.lastLineText
                        this.lastLineText = lineNotificationText.toString()
                    } else {
                        val otherNotificationText: String = (sbn.notification.extras.get("android.text")?:"").toString()
                        val otherNotificationTitle: String = (sbn.notification.extras.get("android.title")?:"").toString()

                        if (
                            otherNotificationText == this.lastOtherText
                            && otherNotificationTitle == this.lastOtherTitle
                        ) return

                        this.lastOtherTitle = otherNotificationTitle.toString()
                        this.lastOtherText = otherNotificationText.toString()
                    }
                } catch (_: Exception) {
                }
            }

            val chatId = getChatId(sbn)

            // Re-reads the fields after the snapshot: a screen that turned off, or a lock screen
            // that appeared, replaces the snapshot value, while the opposite changes are ignored.
            if (!isScreenOn) nowIsScreenOn = isScreenOn
            if (isOnLockScreen) nowIsOnLockScreen = isOnLockScreen

            // Stored for onSensorChanged, which has no access to this notification.
            this.lastChatId = chatId
            this.savedIsOnLockScreen = nowIsOnLockScreen
            this.savedIsScreenOn = nowIsScreenOn

            // Only the first character of the remote string is used; the default "f000" selects
            // the branch that respects screen_on_judge_by_proximity.
            val abTestComparison =
                (NotifyUtils.getAdsPreferences(this)
                    .getString("remote_config_ads_force_own_from_service_r158", "f000")
                    ?: "f000")[0]

            // When forced, the popup is shown at once with proximity unknown. On the 'f' branch
            // with proximity judging off, it is shown at once with proximity treated as far.
            // Otherwise the popup waits for the sensor.
            if (proximityForced) {
                proximityEvented = false
                proximityIsFar = false
                showPopup(chatId, nowIsScreenOn, nowIsOnLockScreen)
            } else if (abTestComparison == 'f') {
                if (!NotifyUtils.getDefaultPreferences(this)
                        .getBoolean("screen_on_judge_by_proximity", false)
                ) {
                    proximityEvented = true
                    proximityIsFar = true

                    showPopup(chatId, nowIsScreenOn, nowIsOnLockScreen)
                } else {
                    // The popup is shown from onSensorChanged once the proximity sensor reports
                    try {
                        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                        proximitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                        if (proximitySensor != null && sensorManager != null) {
                            sensorManager!!.registerListener(
                                this,
                                proximitySensor,
                                SensorManager.SENSOR_DELAY_NORMAL
                            )
                        }
                    } catch (_: Exception) {
                        proximitySensor = null
                    }

                    // With no proximity sensor available, or if registration threw, the popup is
                    // shown at once with both proximity flags false.
                    if (proximitySensor == null) {
                        proximityEvented = false
                        proximityIsFar = false

                        showPopup(chatId, nowIsScreenOn, nowIsOnLockScreen)
                    }
                }
            } else {
                // Any first character other than 'f' uses the sensor whatever the user preference
                // says, falling back to an immediate popup when no sensor is available.
                try {
                    sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                    proximitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                    if (proximitySensor != null && sensorManager != null) {
                        sensorManager!!.registerListener(
                            this,
                            proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL
                        )
                    }
                } catch (_: Exception) {
                    proximitySensor = null
                }

                if (proximitySensor == null) {
                    proximityEvented = false
                    proximityIsFar = false

                    showPopup(chatId, nowIsScreenOn, nowIsOnLockScreen)
                }
            }

            // Saving and pruning run on every path, whether the popup was shown now, deferred or
            // suppressed.
            saveNotification(sbn)

            deleteOldHistory()

            try {
                // The broadcast carries the current screen fields, not the snapshot used for the
                // popup.
                sendUpdateBroadcast(chatId, true, isScreenOn, isOnLockScreen)
            } catch (_: Exception) {
                Toast.makeText(this, "ERROR : S005", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * With the screen on, the popup follows notification_show_in_screen_on and can then be vetoed
     * by the foreground-app exclusion list or by this app being in front. With the screen off, it
     * follows notification_show_in_screen_off and is vetoed by screenOffBlocked. The proximity
     * fields are read at call time, not passed in.
     */
    fun showPopup(chatId: String, isScreenOn: Boolean, isOnLockScreen: Boolean) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        var showPopup = false

        if (isScreenOn) {
            showPopup = sharedPref.getBoolean("notification_show_in_screen_on", true)

            // Find the app that most recently came to the foreground
            val tag: String = AdTiming.logTag ?: ""

            val nowTime = System.currentTimeMillis()
            val time = appMonitor.timestamp
            val topPackageNameList = ArrayList<String>()
            val usageStatsManager = AppContextHolder.getContext().getSystemService(Context.USAGE_STATS_SERVICE)
            if (usageStatsManager !is UsageStatsManager) {
                Logger.warn(tag, "UsageStatsManager could not get.")
            } else {
                // The window runs from the previous call to now, and the first call looks back 24
                // hours. When no resume events fall in the window, AdTiming.foregroundPackage keeps its
                // earlier value.
                val usageEvents = usageStatsManager.queryEvents(time, nowTime)
                val event = UsageEvents.Event()
                while (usageEvents.getNextEvent(event)) {
                    if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                        topPackageNameList.add(event.packageName)
                    }
                }
            }
            // The last resumed activity in the window is taken as the app in front; for events
            // resuming A then B, B is chosen.
            val currentApp: String? = topPackageNameList.lastOrNull()
            Logger.debug(tag, "RUNNING APP : $currentApp")
            // The window moves forward even when nothing was found, so the next call only sees
            // newer events.
            appMonitor.timestamp = nowTime

            if (currentApp != null) {
                AdTiming.foregroundPackage = currentApp
            }
            var appName = AdTiming.foregroundPackage

            // Checked only off the lock screen. Each stored value for running_app_exclusion_sw is
            // compared with the foreground package, and the first match suppresses the popup.
            if (showPopup && !isOnLockScreen && NotifyUtils.getDefaultPreferences(this)
                    .getBoolean("running_app_exclusion_sw", false)
            ) {
                try {
                    settingsDbAdapter = SettingsStore.getInstance(this)
                    settingsDbAdapter.open()

                    val data = settingsDbAdapter.querySettings(
                        "preference_key",
                        arrayOf("value"),
                        arrayOf("running_app_exclusion_sw")
                    )

                    data?.let {
                        while (it.moveToNext()) {
                            if (it.getString(0) == appName) {
                                showPopup = false
                                break
                            }
                        }
                        it.close()
                    }
                } catch (_: Exception) {
                }
            }

            // By default the popup is also suppressed while this app's own package is the
            // foreground app.
            if (showPopup && !isOnLockScreen && NotifyUtils.getDefaultPreferences(this)
                    .getBoolean("this_app_running_popup", true)
            ) {
                try {
                    appName = AdTiming.foregroundPackage

                    if (appName == BuildConfig.APPLICATION_ID) {
                        showPopup = false
                    }
                } catch (_: Exception) {
                }
            }
        } else {
            showPopup = sharedPref.getBoolean("notification_show_in_screen_off", true)
            if (screenOffBlocked) {
                showPopup = false
            }
        }

        // showPopupNotification receives the proximity fields as they are at this moment: set by
        // onSensorChanged for deferred popups, or by onNotificationPosted otherwise.
        if (showPopup) {
            NotifyUtils.showPopupNotification(
                this,
                isOnLockScreen,
                isScreenOn,
                chatId,
                proximityEvented,
                proximityIsFar
            )
        }
    }

    /**
     * Packs the chat id, screen and lock state and both proximity fields into a local
     * UPDATE_ACTION_FROM_SERVICE broadcast; the extra keys, including broadcast_is_on_lcok_screen
     * as spelled, must match whatever reads them.
     */
    fun sendUpdateBroadcast(
        chatId: String,
        isMessage: Boolean,
        display: Boolean,
        isOnLockScreen: Boolean
    ) {
        val intent = Intent()
        intent.action = "UPDATE_ACTION_FROM_SERVICE"

        intent.putExtra("broadcast_is_message", isMessage)
        intent.putExtra("broadcast_display", display)
        intent.putExtra("broadcast_is_on_lcok_screen", isOnLockScreen)
        intent.putExtra("broadcast_chat_id", chatId)
        intent.putExtra("broadcast_proximity_is_far", proximityIsFar)
        intent.putExtra("broadcast_proximity_evented", proximityEvented)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Derives a display name and group status, converts the large icon to bytes, and then updates
     * or inserts the chat row keyed by chat id. It appends a message row to the talk history and,
     * on Q and older for non-sticker messages, schedules a delayed MessageSyncTask on its own
     * thread.
     */
    private fun saveNotification(mStatusBarNotification: StatusBarNotification) {
        var groupFlag = false
        val pkg = mStatusBarNotification.packageName?:""

        var title: String = (mStatusBarNotification.notification.extras.get("android.title")?:"").toString()

        val chatId = getChatId(mStatusBarNotification)

        val stickerUrl: String = (mStatusBarNotification.notification.extras.get("line.sticker.url")?:"").toString()

        var groupName = ""

        // From P to R the conversation title gives the group name, falling back to the title when
        // it is empty. On N to O and on S and newer, subText does, and its prefix is stripped from
        // the title: subText "Team" with title "Team: Ken" leaves "Ken". Below N neither branch
        // runs.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.R) {
            if (mStatusBarNotification.notification.extras.get("android.conversationTitle") != null) {
                groupName = (mStatusBarNotification.notification.extras
                    .get("android.conversationTitle")?:"").toString()
                if (groupName == "") groupName = title
                groupFlag = true
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mStatusBarNotification.notification.extras.get("android.subText") != null) {
                groupName =
                    (mStatusBarNotification.notification.extras.get("android.subText")?:"").toString()
                title = title.replace("$groupName: ", "")
                groupFlag = true
            }
        }
        // An empty chat id forces group status, using the title as the group name.
        if (chatId == "") {
            groupName = title
            groupFlag = true
        }

        val mainText: String = (mStatusBarNotification.notification.extras.get("android.text")?:"").toString()

        val mainTitle = title

        val isSticker = stickerUrl != ""
        val mainTimeStamp = mStatusBarNotification.notification.`when`
        val mainTime = mStatusBarNotification.notification.`when`

        // A one-byte array is what gets stored whenever there is no usable icon.
        var iconByteArray = ByteArray(1)
        var image: Bitmap? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q the large icon is loaded as a drawable; a missing icon makes getLargeIcon
                // return null, the call throws, and the catch leaves image null.
                val drawable = mStatusBarNotification.notification.getLargeIcon().loadDrawable(this)
                image = if (drawable != null) NotifyUtils.drawableToBitmap(drawable) else null
            } else {
                image =
                    mStatusBarNotification.notification.extras.getParcelable<Bitmap>(Notification.EXTRA_LARGE_ICON)
            }
        } catch (_: Exception) {
        }
        // Scale the icon to at most 100px and keep it as PNG when it is small enough
        if (image != null) {
            try {
                // The scale factor shrinks the longer side to 100px: a 400x200 icon gives 0.25 and
                // becomes 100x50, while icons of 100px or less keep a factor of at least 1 and are
                // left unscaled.
                var reduceDouble = (100 / max(
                    image.width.toDouble(),
                    image.height.toDouble()
                ))
                if (reduceDouble < 1) {
                    image = Bitmap.createScaledBitmap(
                        image,
                        (image.width * reduceDouble).toInt(),
                        (image.height * reduceDouble).toInt(),
                        false
                    )
                }

                val baos = ByteArrayOutputStream()
                image.compress(Bitmap.CompressFormat.PNG, 100, baos)

                // The bitmap is recycled after compressing because only the PNG bytes are kept.
                if (!image.isRecycled) {
                    image.recycle()
                }

                // A PNG of 100000 bytes or more is replaced by the one-byte array.
                iconByteArray = if (baos.toByteArray().size < 100000) {
                    baos.toByteArray()
                } else {
                    ByteArray(1)
                }
            } catch (_: Exception) {
                iconByteArray = ByteArray(1)
            }
        } else {
            iconByteArray = ByteArray(1)
        }

        userDbAdapter = UserStore.getInstance(this)
        userDbAdapter.ensureDatabase()

        val data = userDbAdapter.queryUsers(
            "_id",
            null,
            arrayOf(chatId)
        )

        var chatCountId: String
        var chatCountNumber: Int

        // Column 7 holds the chat's count, which is incremented on update. A value of 1 in column
        // 2 marks an existing row as a group, so a chat once stored as a group stays one, and it
        // keeps its stored name when no group name was derived here.
        if (data != null && data.count > 0 && data.moveToFirst()) {
            chatCountId = data.getString(0)
            chatCountNumber = data.getInt(7)

            if (data.getInt(2) == 1) {
                if (groupName.isEmpty()) {
                    groupName = data.getString(1)
                }
                groupFlag = true
            }

            if (!groupFlag) {
                userDbAdapter.updateUser(
                    chatId,
                    title,
                    0,
                    iconByteArray,
                    mainTimeStamp,
                    chatCountNumber + 1
                )
            } else {
                userDbAdapter.updateUser(
                    chatId,
                    groupName,
                    1,
                    iconByteArray,
                    mainTimeStamp,
                    chatCountNumber + 1
                )
            }
        } else {
            // Only a new row records the source package; updates leave it unchanged.
            if (!groupFlag) {
                userDbAdapter.insertUser(
                    chatId,
                    title,
                    0,
                    iconByteArray,
                    mainTimeStamp,
                    pkg
                )
            } else {
                userDbAdapter.insertUser(
                    chatId,
                    groupName,
                    1,
                    iconByteArray,
                    mainTimeStamp,
                    pkg
                )
            }
        }
        data?.close()

        talkDbAdapter = TalkHistoryStore.getInstance(this)
        talkDbAdapter.ensureDatabase()

        // The message row uses the title after any group-prefix strip, and is typed 1 for a
        // sticker and 0 otherwise.
        talkDbAdapter.insertMessage(
            if (isSticker) 1 else 0,
            mainTime,
            mainTitle,
            iconByteArray,
            chatId,
            mainText,
            stickerUrl,
            pkg
        )

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !(isSticker)) {
            try {
                // BigDecimal only checks that the preference parses as a number; a value such as
                // "abc" keeps the 1500ms default.
                val string = NotifyUtils.getDefaultPreferences(this)
                    .getString("photo_delayed_popup", "1500")
                var checkNumber = false
                if (string != null && string.isNotEmpty()) {
                    try {
                        val testConvertDecimal = BigDecimal(string)
                        checkNumber = true
                    } catch (_: Exception) {
                    }
                }
                var delay = 1500L
                if (checkNumber) {
                    delay = string!!.toLong()
                }

                // Each qualifying message gets its own HandlerThread, which runs the sync task
                // after the delay and then quits.
                val imageThread = HandlerThread("image_thread")
                imageThread.start()

                Handler(imageThread.looper)
                    .postDelayed(
                        MessageSyncTask(
                            this@NotificationService,
                            chatId,
                            title,
                            iconByteArray,
                            mainText,
                            pkg
                        ),
                        delay
                    )
                // Queued behind the task at the same time, so the thread ends once it has run.
                Handler(imageThread.looper).postDelayed({ imageThread.quitSafely() }, delay)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Removes talk-history rows older than the holding period and then, for each chat that lost
     * rows, calls NotifyUtils.deleteChatIfNoHistory.
     */
    private fun deleteOldHistory() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val periodString =
            sharedPref.getString("period_holding_history", "14")
        val period: Long = if (periodString != null) {
            // The period is stored in days and converted to milliseconds: "14" gives 14 × 24 × 60
            // × 60 × 1000 = 1,209,600,000.
            periodString.toLong() * 24 * 60 * 60 * 1000
        } else {
            14L
        }
        val doesHold = sharedPref.getBoolean("holding_history", true)

        // Pruning runs only while holding_history is on and the period is nonzero, so "0" keeps
        // history forever.
        if (doesHold && period != 0L) {
            val timeLimit = Date().time - period

            try {
                talkDbAdapter = TalkHistoryStore.getInstance(this)
                talkDbAdapter.ensureDatabase()

                // The distinct chat ids of the rows about to expire are collected first, because
                // after deleteOlderThan runs they can no longer be found by this query.
                val data = synchronized(talkDbAdapter) {
                    talkDbAdapter.database.query(
                        true,
                        "talk_history",
                        arrayOf("chat_id"),
                        "time_stamp < ?",
                        arrayOf(timeLimit.toString()),
                        null,
                        null,
                        null,
                        null
                    )
                }

                val idList = ArrayList<String>()
                while (data != null && data.moveToNext()) {
                    val id = data.getString(0)
                    idList.add(id)
                }
                data?.close()

                talkDbAdapter.deleteOlderThan(timeLimit)

                for (id in idList) {
                    NotifyUtils.deleteChatIfNoHistory(id)
                }
            } catch (_: Exception) {
                try {
                    // The toast is wrapped in its own try so a failure to show it does not escape.
                    Toast.makeText(this, "ERROR : D001 : Delete Old Talks", Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * The first proximity reading decides the popup: a value above 0 counts as far, so 0 is near
     * and 5 is far. The listener is unregistered at once, so each registration yields one popup,
     * shown with the chat id and screen state saved at post time.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            proximityIsFar = (event.values[0] > 0)
            proximityEvented = true

            try {
                if (sensorManager != null) {
                    sensorManager!!.unregisterListener(this)
                }
                proximitySensor = null
            } catch (_: Exception) {
            }

            showPopup(lastChatId, savedIsScreenOn, savedIsOnLockScreen)
        }
    }

    /**
     * Required by SensorEventListener; sensor accuracy is not used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}

/*
 * Shows a popup activity, optionally over the lock screen, that lists chats and messages and
 * carries one banner ad slot. onCreate reads intent extras and three preference stores (default,
 * ads, data) to pick the theme, the ad slot, how the screen is woken and when ads start. It also
 * hosts the list fragment and registers a system screen-state receiver and a local receiver for
 * service updates. onDestroy releases these, clears the window flags set by turnOnScreen, may wipe
 * history, and may call NotifyUtils.showPopupNotification with saved state. The fields paused,
 * saveOnDestroy, closingByUser and pendingChatId carry state between lifecycle callbacks,
 * notifyNewMessage and onDestroy.
 */
package com.lorrevo.apps.popupnotifier

import android.app.AlarmManager
import android.app.Dialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.popup.BannerAdManager
import app.popup.DialogResultListener
import app.popup.NotificationReceiver
import app.popup.NotifyUtils
import app.popup.PopupActionListener
import app.popup.PopupDialogBuilder
import app.popup.ProtectClickListener
import app.popup.TalkFragment
import app.popup.TalkHistoryStore
import app.popup.TalkListFragment
import app.popup.UserStore
import compat.KeyguardHelper
import ui.binding.PopupLayoutAltBinding

/**
 * Acts as the DialogResultListener for every PopupDialogBuilder it shows, and all button results
 * arrive in onResult keyed by request code. It is also the SensorEventListener for a one-shot
 * proximity reading that is only requested in one onCreate branch.
 */
class PopupWindowNewActivity : AppCompatActivity(), DialogResultListener, SensorEventListener {
    /**
     * Proximity judgement passed to BannerAdManager.refreshAds. onCreate sets it from extras and
     * preferences, and onSensorChanged overwrites it from a live reading.
     */
    var sensorFar: Boolean = false
    /**
     * Incremented only while it is 2 or less, so it stops at 3 however many attach or focus
     * changes occur.
     */
    var focusCount = 0
    /**
     * Last focus value broadcast by setWindowFocus. Comparing against it means a repeated true or
     * false sends nothing.
     */
    var windowFocused = false
    @JvmField
    var proximityIsFar = false
    @JvmField
    var proximityEvented = false
    /**
     * Character at index 4 of the remote protect string, or '1' when that string is null or has 4
     * or fewer characters. '0' makes refreshPresenter do nothing and rules out adStartMode 0.
     */
    var protectFunc = '1'
    @JvmField
    var protectShown = false
    @JvmField
    var windowVisible = false
    /**
     * Assigned in onCreate before any other method here touches views. Methods such as
     * hideMessageIfLocked or hideActionButtons would throw if called before that.
     */
    lateinit var binding: PopupLayoutAltBinding
    /**
     * Nullable so onDestroy can drop it. After that every popupPresenter?. call in pause, resume,
     * sensor or refresh paths becomes a no-op.
     */
    private var popupPresenter: BannerAdManager? = null
    /**
     * Registered at the end of onCreate and unregistered unconditionally in onDestroy, so
     * onDestroy relies on onCreate having reached that registration.
     */
    lateinit var displayStateReceiver: NotificationReceiver
    /**
     * Local-broadcast receiver for UPDATE_ACTION_FROM_SERVICE, created with code 1 to tell it
     * apart from the screen-state receiver built with code 0.
     */
    lateinit var upReceiver: NotificationReceiver
    lateinit var mDbUserAdapter: UserStore
    lateinit var mDbTalkAdapter: TalkHistoryStore
    @JvmField
    var paused = false
    @JvmField
    var stopState = ZERO
    @JvmField
    var closingByUser = false
    @JvmField
    var saveOnDestroy = false

    /**
     * Chat id of the message that arrived while paused, passed to showPopupNotification in
     * onDestroy.
     */
    @JvmField
    var pendingChatId: String = "0"
    /**
     * Read from the intent in both onAttachedToWindow and onCreate. hideMessageIfLocked treats it
     * like the stored screen_is_locked flag.
     */
    @JvmField
    var onLockScreen = false
    /**
     * Extra defaulting to true. When false, the activity was started with the display off, which
     * selects the screen-waking branches in onCreate and applyScreenState.
     */
    @JvmField
    var displayOn = false
    /**
     * Obtained only in the branch of onCreate that waits for a proximity reading.
     */
    @JvmField
    var sensorManager: SensorManager? = null
    /**
     * Non-null means the listener is still registered. Every unregister path here (sensor event,
     * focus loss, onDestroy) sets it back to null.
     */
    @JvmField
    var proximitySensor: Sensor? = null
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Re-reads the lock-screen extra before super, so onLockScreen reflects the current intent
     * even for paths that reach the window before onCreate's own read.
     */
    override fun onAttachedToWindow() {
        if (focusCount <= 2) {
            focusCount++
        }
        onLockScreen = intent.getBooleanExtra("notification_on_lock_screen", false)
        super.onAttachedToWindow()
    }

    /**
     * With no back-stack entries the default back handling runs and closingByUser is set, which
     * lets onDestroy apply the holding_history wipe. Otherwise only the top fragment transaction
     * is undone and the activity stays open.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == ZERO) {
            closingByUser = true
            super.onBackPressed()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Announces that a popup is running. onDestroy sends the same action with false, so
        // listeners see a true/false pair per instance.
        val broadcastIntent = Intent()
        broadcastIntent.putExtra("broadcast_running_popup", true)
        broadcastIntent.action = "UPDATE_ACTION_FROM_POPUP_ACTIVITY"
        val localBroadcastManger = LocalBroadcastManager.getInstance(this)
        localBroadcastManger.sendBroadcast(broadcastIntent)


        // Called before inflation so the inflated views pick up the chosen style. The dark flag
        // wins over theme_color, and an unknown colour value such as "9" falls back to the default
        // style.
        setTheme(
            if (NotifyUtils.getDefaultPreferences(this)
                    .getBoolean("theme_color_dark", false)
            ) R.style.Translucent_Black_Dark
            else when (NotifyUtils.getDefaultPreferences(this)
                .getString("theme_color", "1")) {
                "1" -> R.style.Translucent_Default
                "2" -> R.style.Translucent_Black
                "3" -> R.style.Translucent_Blue
                "4" -> R.style.Translucent_LightBlue
                "5" -> R.style.Translucent_Orange
                "6" -> R.style.Translucent_Pink
                "7" -> R.style.Translucent_Purple
                else -> R.style.Translucent_Default
            }
        )


        // Inflated with no parent and then bound. setContentView uses the binding root, so binding
        // and the shown views are the same objects.
        val view = layoutInflater.inflate(R.layout.activity_popup_window_new, null, false)
        binding = PopupLayoutAltBinding.bind(view)
        setContentView(binding.root)

        // Starts every instance in the non-relaunch state. Only notifyNewMessage turns it on.
        saveOnDestroy = false

        // Remote slot index 0 to 5 selects one of six ad views and hides the other five. Any other
        // value keeps all views visible and uses the middle view with the top-screen protect
        // layout. The default value 1 picks the top slot with its top protect layout.
        val adPosition = NotifyUtils.getAdsPreferences(this)
            .getLong("remote_config_ads_position_new_popup", 1)
        // The first id is the ad view handed to BannerAdManager, and the second is its protect
        // overlay. Slots 2 and 3 (middle-top and middle) pass null because they have no overlay.
        @Suppress("LocalVariableName") val R_id_ad_view_popup_ad: Int
        val R_id_ads_popup_layout: Int?
        when (adPosition) {
            // Each branch wraps its hiding in a try so that a failing view lookup leaves the
            // chosen ids in place and onCreate carries on.
            0L -> {
                R_id_ad_view_popup_ad = R.id.ad_view_popup_top_screen
                // screen_protect
                R_id_ads_popup_layout = R.id.ad_view_popup_top_screen_protect
                @Suppress("RedundantSuppression") run {
                    try {
                        binding.adViewPopupTop.visibility = View.GONE
                        binding.adViewPopupMiddleTop.visibility = View.GONE
                        binding.adViewPopupMiddle.visibility = View.GONE
                        binding.adViewPopupBottom.visibility = View.GONE
                        binding.adViewPopupBottomScreen.visibility = View.GONE
                    } catch (ignored: Exception) {
                    }
                }
            }
            1L -> {
                R_id_ad_view_popup_ad = R.id.ad_view_popup_top
                // protect
                R_id_ads_popup_layout = R.id.ad_view_popup_top_protect
                @Suppress("RedundantSuppression") run {
                    try {
                        binding.adViewPopupTopScreen.visibility = View.GONE
                        binding.adViewPopupMiddleTop.visibility = View.GONE
                        binding.adViewPopupMiddle.visibility = View.GONE
                        binding.adViewPopupBottom.visibility = View.GONE
                        binding.adViewPopupBottomScreen.visibility = View.GONE
                    } catch (_: Exception) {
                    }
                }
            }
            2L -> {
                R_id_ad_view_popup_ad = R.id.ad_view_popup_middle_top
                R_id_ads_popup_layout = null
                @Suppress("RedundantSuppression") run {
                    try {
                        binding.adViewPopupTopScreen.visibility = View.GONE
                        binding.adViewPopupTop.visibility = View.GONE
                        binding.adViewPopupMiddle.visibility = View.GONE
                        binding.adViewPopupBottom.visibility = View.GONE
                        binding.adViewPopupBottomScreen.visibility = View.GONE
                    } catch (_: Exception) {
                    }
                }
            }
            3L -> {
                R_id_ad_view_popup_ad = R.id.ad_view_popup_middle
                R_id_ads_popup_layout = null
                @Suppress("RedundantSuppression") run {
                    try {
                        binding.adViewPopupTopScreen.visibility = View.GONE
                        binding.adViewPopupTop.visibility = View.GONE
                        binding.adViewPopupMiddleTop.visibility = View.GONE
                        binding.adViewPopupBottom.visibility = View.GONE
                        binding.adViewPopupBottomScreen.visibility = View.GONE
                    } catch (_: Exception) {
                    }
                }
            }
            4L -> {
                R_id_ad_view_popup_ad = R.id.ad_view_popup_bottom
                // protect
                R_id_ads_popup_layout = R.id.ad_view_popup_bottom_protect
                @Suppress("RedundantSuppression") run {
                    try {
                        binding.adViewPopupTopScreen.visibility = View.GONE
                        binding.adViewPopupTop.visibility = View.GONE
                        binding.adViewPopupMiddleTop.visibility = View.GONE
                        binding.adViewPopupMiddle.visibility = View.GONE
                        binding.adViewPopupBottomScreen.visibility = View.GONE
                    } catch (_: Exception) {
                    }
                }
            }
            5L -> {
                R_id_ad_view_popup_ad = R.id.ad_view_popup_bottom_screen
                // screen_protect
                R_id_ads_popup_layout = R.id.ad_view_popup_bottom_screen_protect
                @Suppress("RedundantSuppression") run {
                    try {
                        binding.adViewPopupTopScreen.visibility = View.GONE
                        binding.adViewPopupTop.visibility = View.GONE
                        binding.adViewPopupMiddleTop.visibility = View.GONE
                        binding.adViewPopupMiddle.visibility = View.GONE
                        binding.adViewPopupBottom.visibility = View.GONE
                    } catch (_: Exception) {
                    }
                }
            }
            else -> {
                R_id_ad_view_popup_ad = R.id.ad_view_popup_middle
                R_id_ads_popup_layout = R.id.ad_view_popup_top_screen_protect
            }
        }
        // These two locals go into the TalkListFragment arguments. The chat id becomes the text
        // "null" when the extra is missing, and that text is also passed to hideMessageIfLocked.
        var fromServiceR183Chat = ""
        var fromServiceR183 = false
        var launchedFromService: Boolean
        // If reading extras fails, the code falls back to display on, not locked and no proximity
        // data. launchedFromService is taken as true, which routes the code into the service
        // branch below.
        try {
            onLockScreen = intent.getBooleanExtra("notification_on_lock_screen", false)
            displayOn = intent.getBooleanExtra("notification_on_display_is", true)
            fromServiceR183 = intent.getBooleanExtra("flag_start_from_service", false)
            fromServiceR183Chat =
                intent.getStringExtra("flag_start_from_service_chat_id") ?: "null"
            launchedFromService = intent.getBooleanExtra("flag_start_from_service", false)
            proximityEvented = intent.getBooleanExtra("notification_proximity_evented", false)
            proximityIsFar = intent.getBooleanExtra("notification_proximity_is_far", false)
        } catch (ignored: Exception) {
            onLockScreen = false
            displayOn = true

            proximityEvented = false
            proximityIsFar = false
            launchedFromService = true
        }
        // Characters of this remote string steer several choices: index 1 is protect1, index 4 is
        // protectFunc, index 5 is R184, and setButtonListeners reads index 3. With the default
        // "t21100", protect1 = '2', protectFunc = '0' and R184 = '0'.
        val protect = NotifyUtils.getAdsPreferences(this).getString("remote_config_popup_protect_func", "t21100")
        val protect1 = if (protect != null) protect[1] else '1'
        protectFunc = if (protect != null && protect.length > 4) protect[4] else '1'
        var setProtect = false
        // The user's lock-screen protect preference always goes through applyScreenState. Without
        // it, an ad-free license hides the protect buttons. Otherwise a non-'0' protect1 goes
        // through applyScreenState and '0' hides them.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("popup_lock_screen_protect", false)) {
            setProtect = applyScreenState(launchedFromService, protect1)
        } else if (NotifyUtils.getAdsPreferences(this)
                .getBoolean("has_ad_free_license", false)
        ) {
            hideActionButtons()
        } else if (protect1 != '0') setProtect = applyScreenState(launchedFromService, protect1)
        else hideActionButtons()
        // Index 1 of this remote string is forceOwnR158 and index 2 is forceOwnNoProxFromService,
        // both '0' with the default "f000". Either becomes '0' if the string reads as null.
        val forceR158 = NotifyUtils.getAdsPreferences(this).getString("remote_config_ads_force_own_from_service_r158", "f000")
        val forceOwnR158 = if (forceR158 != null) forceR158[1] else '0'
        val forceOwnNoProxFromService = NotifyUtils.getAdsPreferences(this)
            .getString("remote_config_ads_force_own_from_service_r158", "f000")?.get(2) ?: '0'


        // 0: load ads directly, 1: refresh ads with the proximity state, 2: wait for the proximity sensor
        val adStartMode: Int
        // Three ways in. A service launch wakes the screen from extras. A manual open with index 2
        // equal to '0' trusts the proximity as far. Any other manual open asks the proximity
        // sensor.
        when {
            launchedFromService -> {
                // With proximity judging on and the display already on, the screen request is
                // always made. sensorFar copies proximityIsFar only when forceOwnR158 is '0', and
                // is false otherwise.
                if (NotifyUtils.getDefaultPreferences(this)
                        .getBoolean("screen_on_judge_by_proximity", false)
                ) {
                    if (displayOn) if (forceOwnR158 == '0') {
                        turnOnScreen(true)
                        sensorFar = proximityIsFar && forceOwnR158 == '0'
                    } else {
                        turnOnScreen(true)
                        sensorFar = false
                    }
                    else {
                        // Display off: the screen is woken only if the service reported the
                        // proximity as far.
                        turnOnScreen(proximityIsFar)
                        sensorFar = if (NotifyUtils.getDefaultPreferences(
                                this
                            ).getBoolean("notification_turn_on_screen", true)
                        ) {
                            // Both arms reduce to forceOwnR158 == '0'. With the default "f000"
                            // that gives true whether the proximity was far or near.
                            if (proximityIsFar) proximityIsFar && forceOwnR158 == '0' else forceOwnR158 == '0'
                        } else true
                    }
                } else {
                    // Without proximity judging the screen request is always made. With
                    // forceOwnR158 '0' and a near reading, sensorFar is false.
                    if (forceOwnR158 == '0') {
                        turnOnScreen(true)
                        sensorFar = proximityIsFar && forceOwnR158 == '0'
                    } else {
                        turnOnScreen(true)
                        sensorFar = false
                    }
                }
                @Suppress("LocalVariableName")
                val R184 = if (protect != null && protect.length > 5) protect[5] else '1'
                // Mode 0 needs all three: protectFunc not '0', protect listeners set, and either
                // R184 not '0' or the display was off. With the default "t21100", protectFunc is
                // '0', so this yields 1 and ads refresh with sensorFar.
                adStartMode =
                    if (protectFunc != '0' && setProtect && (R184 != '0' || !displayOn)) 0 else 1
            }
            // A manual open with index 2 equal to '0' skips the sensor and refreshes ads as if
            // far.
            forceOwnNoProxFromService == '0' -> {
                sensorFar = true
                adStartMode = 1
            }
            else -> {
                try {

                    // Registers for readings. onSensorChanged unregisters after the first
                    // proximity event, so only one reading is used.
                    sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                    proximitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                    if (proximitySensor != null) {
                        sensorManager?.registerListener(
                            this, proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL
                        )
                    }
                } catch (ignored: Exception) {
                    proximitySensor = null
                }

                // proximity が使えない
                if (proximitySensor == null) {
                    turnOnScreen(true)
                    sensorFar = false
                    popupPresenter?.refreshAds(false, true)
                }
                // Value 2 has no branch in the when below. Ads for this path are refreshed from
                // onSensorChanged, or at once (1) when there is no sensor to send a reading.
                adStartMode = if (proximitySensor == null) 1 else 2
            }
        }

        // Service launches and manual opens read different remote unit ids.
        val remoteAdUnitId = if (launchedFromService)
            NotifyUtils.getAdsPreferences(this).getString("remote_config_ads_r_banner_popup_new_unit_id", "0")
        else
            NotifyUtils.getAdsPreferences(this).getString("remote_config_ads_r_banner_popup_manual_unit_id", "0")
        var adUnitId = remoteAdUnitId ?: "0"
        // Any remote id of 10 characters or fewer, including the default "0", is replaced by the
        // built-in string resource for the same launch kind.
        if (adUnitId.length <= 10) adUnitId = if (launchedFromService)
            getString(R.string.banner_ad_popup_new_unit_id)
            else getString(R.string.banner_ad_popup_manual_unit_id)

        // The last argument is true for a manual open, meaning not launched from the service.
        popupPresenter =
            BannerAdManager(this, R_id_ad_view_popup_ad, R_id_ads_popup_layout,
                adUnitId, !launchedFromService)
        // Only modes 0 and 1 start ads here.
        when (adStartMode) {
            0 -> popupPresenter?.loadAds()
            1 -> popupPresenter?.refreshAds(sensorFar, true)
        }

        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        // On API 31 and later, the exact-alarm permission dialog (code 202) is shown each time the
        // permission is missing. onResult's positive button opens the matching system settings
        // page.
        if ((Build.VERSION.SDK_INT >= 31) && (!am.canScheduleExactAlarms())) {
            val dialogBuilder = PopupDialogBuilder(this)
            dialogBuilder.title = getString(R.string.dialog_title_alert_alarm_permission)
            dialogBuilder.message = getString(R.string.dialog_message_alert_alarm_permission)
            dialogBuilder.requestCode = 202
            dialogBuilder.positiveLabel = getString(R.string.common_open_settings)
            dialogBuilder.negativeLabel = getString(R.string.common_later)
            dialogBuilder.cancelable = false
            dialogBuilder.appIcon = true
            dialogBuilder.show()
        }

        // Skipped once the user picks the neutral button of dialog 205, which stores
        // never_android_battery_opti_dialog. Otherwise the dialog is shown each time the app is
        // still subject to battery optimisation.
        if (!NotifyUtils.getDataPreferences(this).getBoolean("never_android_battery_opti_dialog", false)) {
            val localPowerManager = getSystemService(POWER_SERVICE) as PowerManager
            if (!localPowerManager.isIgnoringBatteryOptimizations(this.packageName)) {
                val dialogBuilder = PopupDialogBuilder(this)
                dialogBuilder.title = getString(R.string.dialog_title_android_battery_saving_function)
                dialogBuilder.message = getString(R.string.dialog_message_android_battery_saving_function)
                dialogBuilder.requestCode = 205
                dialogBuilder.positiveLabel = getString(R.string.common_open_settings)
                dialogBuilder.negativeLabel = getString(R.string.common_later)
                dialogBuilder.neutralLabel = getString(R.string.common_never)
                dialogBuilder.cancelable = false
                dialogBuilder.appIcon = true
                dialogBuilder.show()
            }
        }
        val updateHintCount = NotifyUtils.getDataPreferences(this).getInt("display_after_update_hint_num", 0)
        // Shown only for stored counts 1 to 5. The counter is then always written as 6, so the
        // hint appears in at most one popup until the stored value is set back into 1..5.
        if (updateHintCount != 0 && updateHintCount <= 5) {
            val dialogBuilder = PopupDialogBuilder(this)
            dialogBuilder.title = getString(R.string.common_update)
            dialogBuilder.message = getString(R.string.hint_after_update)
            dialogBuilder.requestCode = 118
            dialogBuilder.positiveLabel = getString(R.string.common_close)
            dialogBuilder.neutralLabel = getString(R.string.hint_after_update_see_button)
            dialogBuilder.cancelable = false
            dialogBuilder.appIcon = true
            dialogBuilder.show()
        }
        NotifyUtils.getDataPreferences(this).edit().putInt("display_after_update_hint_num", 6).apply()


        // Both stores are opened and prepared before the list fragment is committed. onDestroy
        // relies on mDbUserAdapter having been set here.
        mDbUserAdapter = UserStore.getInstance(this)
        mDbUserAdapter.ensureDatabase()
        mDbTalkAdapter = TalkHistoryStore.getInstance(this)
        mDbTalkAdapter.ensureDatabase()


        // Only with outside_popup_close on do the four background strips get listeners, with codes
        // 4 to 7. Otherwise taps there have no handler set here.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("outside_popup_close", true)) {
            binding.backgroundTop.setOnClickListener(PopupActionListener(this, 4))
            binding.backgroundBottom.setOnClickListener(PopupActionListener(this, 5))
            binding.backgroundRight.setOnClickListener(PopupActionListener(this, 6))
            binding.backgroundLeft.setOnClickListener(PopupActionListener(this, 7))
        }

        // Codes 8, 0 and 1 go to the close, open-app and previous buttons. setButtonListeners uses
        // codes 2 and 3.
        binding.closeButton.setOnClickListener(PopupActionListener(this, 8))
        binding.appOpenButton.setOnClickListener(PopupActionListener(this, 0))
        binding.previousButton.setOnClickListener(PopupActionListener(this, 1))

        // Portrait only. The height preference is in dp with a floor of 50: "250" at density 2.0
        // gives 500 px, and "30" gives 50 × density. Non-numeric text throws and leaves the layout
        // height unchanged.
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            try {
                val height = NotifyUtils.getDefaultPreferences(this)
                    .getString("popup_window_new_size_height", "250")!!
                    .toInt()
                val density = resources.displayMetrics.density
                val bodyLayoutParams = binding.popupContainer.layoutParams
                bodyLayoutParams.height =
                    (density * (if (height <= 50) 50 else height)).toInt()
                binding.popupContainer.layoutParams = bodyLayoutParams
            } catch (ignored: Exception) {
            }
        }

        // Width is customised only with an ad-free license. "0" leaves the layout alone, and
        // values under 100 dp are raised: "80" at density 3.0 gives 300 px.
        if (NotifyUtils.getAdsPreferences(this).getBoolean("has_ad_free_license", false)) {
            try {
                val width = NotifyUtils.getDefaultPreferences(this)
                    .getString("popup_window_new_size_width", "0")!!
                    .toInt()
                if (width != 0) {
                    val density = resources.displayMetrics.density
                    val adViewLayoutParams = binding.popupWindow.layoutParams
                    adViewLayoutParams.width =
                        (density * (if (width <= 100) 100 else width)).toInt()
                    binding.popupWindow.layoutParams = adViewLayoutParams
                }
            } catch (ignored: Exception) {
            }
        }


        // Font size in sp, falling back to 17 if the preference is missing or non-numeric and
        // raised to at least 8. hideMessageIfLocked repeats the same rule.
        run {
            val fontSize =
                try {
                    NotifyUtils.getDefaultPreferences(MyApplication.instance)
                        .getString("popup_font_size", "17")!!.toFloat()
                } catch (ignored: Exception) {
                    17f
                }
            binding.popupName.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                (if (fontSize <= 8f) 8.0f else fontSize)
            )
        }



        // Only on first creation, because after recreation the fragment manager restores its
        // fragments and a second replace would be redundant. When hideMessageIfLocked hid the
        // content, no list fragment is added at all.
        if ( savedInstanceState == null)
            if (!hideMessageIfLocked(fromServiceR183Chat)) {
                val talkListFragment = TalkListFragment()
                val talkListFragmentBundle = Bundle()
                talkListFragmentBundle.putBoolean(
                    "flag_start_fragment_from_service",
                    fromServiceR183
                )
                talkListFragmentBundle.putString(
                    "flag_start_fragment_from_service_chat_id",
                    fromServiceR183Chat
                )
                talkListFragment.arguments = talkListFragmentBundle
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.popup_container, talkListFragment, "fragment_list")
                    .commit()
            }


        // Screen on, off and user-present events go to this receiver with code 0. It is registered
        // after all views and listeners exist.
        displayStateReceiver = NotificationReceiver(this, 0)
        val displayStateFilter = IntentFilter()
        displayStateFilter.addAction("android.intent.action.USER_PRESENT")
        displayStateFilter.addAction("android.intent.action.SCREEN_ON")
        displayStateFilter.addAction("android.intent.action.SCREEN_OFF")
        registerReceiver(displayStateReceiver, displayStateFilter)


        // Service updates arrive through LocalBroadcastManager and are unregistered from the same
        // manager in onDestroy.
        val upFilter = IntentFilter()
        upFilter.addAction("UPDATE_ACTION_FROM_SERVICE")
        upReceiver = NotificationReceiver(this, 1)
        val upManager = LocalBroadcastManager.getInstance(this)
        upManager.registerReceiver(upReceiver, upFilter)



    }

    /**
     * Order: ads are released, the not-running broadcast is sent, receivers and the sensor are
     * dropped, window flags are cleared, history may be wiped, super runs, and only then is the
     * popup possibly reopened.
     */
    override fun onDestroy() {
        popupPresenter?.destroyAds()
        popupPresenter = null
        val broadcastIntent = Intent()
        broadcastIntent.putExtra("broadcast_running_popup", false)
        broadcastIntent.action = "UPDATE_ACTION_FROM_POPUP_ACTIVITY"
        val localBroadcastManger = LocalBroadcastManager.getInstance(this)
        localBroadcastManger.sendBroadcast(broadcastIntent)

        unregisterReceiver(displayStateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upReceiver)
        // The listener is still registered only if no reading or focus loss already removed it.
        if (proximitySensor != null) {
            try {
                sensorManager?.unregisterListener(this)
                proximitySensor = null
            } catch (_: Exception) {
            }
        }

        // Undoes turnOnScreen using the same preferences it reads, choosing the activity methods
        // on API 27+ and window flags below that.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_turn_on_screen", true)) {
            if (Build.VERSION.SDK_INT >= 27) {
                try {
                    setShowWhenLocked(false)
                    setTurnScreenOn(false)
                } catch (_: Exception) {
                }
            } else {
                try {
                    window.clearFlags(
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    )
                } catch (_: Exception) {
                }
            }
            // Below API 26, turnOnScreen may have used the keyguard-dismiss flag instead of
            // KeyguardHelper, so that flag is cleared too.
            if (Build.VERSION.SDK_INT < 26)
                try {
                    @Suppress("DEPRECATION")
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                } catch (_: Exception) {
                }
            if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_keep_screen_on", false)
            ) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_show_when_locked", true)
        ) {
            if (Build.VERSION.SDK_INT >= 27) {
                try {
                    setShowWhenLocked(false)
                } catch (_: Exception) {
                }
            } else {
                try {
                    @Suppress("DEPRECATION")
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                } catch (_: Exception) {
                }
            }
        }



        // History and unread flags are cleared only when all three hold: the user closed the
        // popup, holding_history is off, and no relaunch is pending. A relaunch keeps the messages
        // it is about to show.
        if (closingByUser) if (!NotifyUtils.getDefaultPreferences(this).getBoolean("holding_history", true)) {
            if (!saveOnDestroy) {
                try {
                    // The store is fetched again before clearing. Any failure is swallowed so that
                    // super.onDestroy still runs.
                    mDbTalkAdapter = TalkHistoryStore.getInstance(this)
                    mDbTalkAdapter.ensureDatabase()
                    mDbTalkAdapter.clearAll()
                    mDbUserAdapter.clearUnreadFlags()
                } catch (_: Exception) {
                }
            }
        }


        super.onDestroy()
        // Runs after super.onDestroy, passing the extras this instance was started with together
        // with the chat id saved by notifyNewMessage.
        if (saveOnDestroy) NotifyUtils.showPopupNotification(
            this, onLockScreen,
            displayOn,
            pendingChatId,
            proximityEvented,
            proximityIsFar
        )
    }

    override fun onDialogClose(s: String?) {}

    /**
     * Ads are paused and the flag set before super, so a notifyNewMessage arriving from here on
     * takes the finish-and-reopen path.
     */
    override fun onPause() {
        paused = true
        popupPresenter?.pauseAds()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> for (i in permissions.indices) {
                if (permissions[i] == "android.permission.READ_EXTERNAL_STORAGE") {
                    @Suppress("UNUSED_VARIABLE") val result = grantResults[i]
                }
            }
        }
    }


    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        // With cancel_doze_before_screen_on on, notification 900 is removed and any pending
        // BlankBroadcastReceiver broadcast with request code 1 is cancelled.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("cancel_doze_before_screen_on", true)) {
            try {
                val mNotifyMan = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                mNotifyMan.cancel(900)
            } catch (ignored: Exception) {
            }
            try {
                val alarm = getSystemService(ALARM_SERVICE) as AlarmManager
                val intent = Intent(this.applicationContext, BlankBroadcastReceiver::class.java)
                // Cancelling the PendingIntent and the alarm both rely on it matching the one
                // scheduled elsewhere, with the same request code and an equal Intent.
                val penintent = PendingIntent.getBroadcast(
                    this.applicationContext, 1,
                    intent, PendingIntent.FLAG_IMMUTABLE
                )
                penintent.cancel()
                alarm.cancel(penintent)
            } catch (ignored: Exception) {
            }
        }
        // The flag is cleared only after ads resume, the reverse of onPause's order.
        popupPresenter?.resumeAds()
        paused = false
    }

    /**
     * Only proximity events count. A first value above 0, such as 5.0, means far, and 0.0 means
     * near.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            sensorFar = event.values[0] > 0.0f
            // The single reading refreshes ads, and the listener is then removed, so later
            // readings never reach this method.
            popupPresenter?.refreshAds(sensorFar, true)
            try {
                sensorManager?.unregisterListener(this)
                proximitySensor = null
            } catch (_: Exception) {
            }
        }
    }

    /**
     * onStart and onStop report focus as well as onWindowFocusChanged. setWindowFocus drops
     * duplicates, so onStart followed by a focus gain broadcasts only once.
     */
    override fun onStart() {
        super.onStart()
        setWindowFocus(true)
    }

    override fun onStop() {
        // Marked stopped before focus is dropped. notifyNewMessage resets it to 0 when a message
        // arrives.
        stopState = 1
        setWindowFocus(false)
        super.onStop()
    }

    /**
     * requestCode is the dialog's request code. The result_bundle value is the pressed button, and -100
     * is ignored in every branch that lists it.
     */
    override fun onResult(tag: String, requestCode: Int, result: Bundle, dialog: Dialog?, params: Bundle?) {
        when (requestCode) {
            // Comes from openChatWithConfirm, whose params carry the chat id and package. Positive
            // opens the chat and may finish the popup, and neutral opens settings. Negative and
            // -100 leave the dialog as is.
            104 -> {
                val button = result.getInt("result_bundle")
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        openChat(params?.getString("CHAT_ID"), params?.getString("OPEN_CONFIRM_APP_PACKAGE"))
                        dialog?.dismiss()
                        if (NotifyUtils.getDefaultPreferences(this)
                                .getBoolean("close_popup_after_open_line", true)
                        ) {
                            closingByUser = true
                            finish()
                        }
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                        val intent = Intent(this, SettingsActivity::class.java)
                        dialog?.dismiss()
                        startActivity(intent)
                    }
                    -100 -> {
                    }
                    else -> dialog?.dismiss()
                }
            }
            // Positive stores that the design notice was seen.
            111 -> {
                val button = result.getInt("result_bundle")
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        NotifyUtils.getDataPreferences(this).edit()
                            .putBoolean("showed_notice_v82_new_design", true).apply()
                        dialog?.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                    }
                    -100 -> {
                    }
                    else -> dialog?.dismiss()
                }
            }

            // Exact-alarm dialog. Positive opens the per-package system page without dismissing,
            // and negative dismisses.
            202 -> {
                val button = result.getInt("result_bundle")
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> startActivity(Intent(
                        "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                        Uri.parse("package:$packageName")
                    ))
                    DialogInterface.BUTTON_NEGATIVE -> dialog?.dismiss()
                    else -> {
                    }
                }
            }
            // Battery dialog. Positive asks for the per-package exemption, then falls back to the
            // general optimisation list, and finally shows a toast if neither activity starts.
            205 -> {
                val button = result.getInt("result_bundle")
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> try {
                        val intent1 = Intent()
                        intent1.action = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
                        intent1.data = Uri.parse("package:$packageName")
                        startActivity(intent1)
                        dialog?.dismiss()
                    } catch (ignored: Exception) {
                        try {
                            val intent2 = Intent()
                            intent2.action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
                            startActivity(intent2)
                        } catch (e2: Exception) {
                            Toast.makeText(
                                this,
                                getString(R.string.main_error_open_noti_setting),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    DialogInterface.BUTTON_NEGATIVE -> dialog?.dismiss()
                    // Neutral means never again: the flag checked in onCreate is stored so the
                    // dialog is not built on later launches.
                    DialogInterface.BUTTON_NEUTRAL -> {
                        NotifyUtils.getDataPreferences(this).edit().putBoolean(
                            "never_android_battery_opti_dialog",
                            true
                        ).apply()
                        dialog?.dismiss()
                    }
                    else -> {
                    }
                }
            }
            // Update hint. Neutral opens settings without dismissing the dialog.
            118 -> {
                val button = result.getInt("result_bundle")
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> dialog?.dismiss()
                    DialogInterface.BUTTON_NEGATIVE -> {
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                        startActivity(Intent(this, SettingsActivity::class.java))
                    }
                    -100 -> {
                    }
                    else -> dialog?.dismiss()
                }
            }
            // Protect hint from showProtectHint. Positive opens RemoveAdsActivity, and negative
            // stores the flag that showProtectHint checks, so the hint stops appearing.
            119 -> {
                val button = result.getInt("result_bundle")
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        startActivity(Intent(this, RemoveAdsActivity::class.java))
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        NotifyUtils.getDataPreferences(this).edit()
                            .putBoolean("never_hint_popup_protect_v186", true).apply()
                        dialog?.dismiss()
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                    }
                    -100 -> {
                    }
                    else -> dialog?.dismiss()
                }
            }
        }
    }


    /**
     * Wires the protect listeners and returns true only for a service launch where either the
     * display was off with notification_turn_on_screen on, or func is '2'. All other cases hide
     * the protect views and return false. For example, a service launch with the display on and
     * the default protect1 '2' returns true.
     */
    @Suppress("SameParameterValue")
    private fun applyScreenState(
        isOn: Boolean,
        func: Char,
    ): Boolean {
        val setProtect: Boolean
        if (isOn) {
            when {
                !displayOn -> {
                    if (NotifyUtils.getDefaultPreferences(this)
                            .getBoolean("notification_turn_on_screen", true)
                    ) {
                        setButtonListeners()
                        setProtect = true
                    } else {
                        hideActionButtons()
                        setProtect = false
                    }
                }
                func == '2' -> {
                    setButtonListeners()
                    setProtect = true
                }
                else -> {
                    hideActionButtons()
                    setProtect = false
                }
            }
        } else {
            hideActionButtons()
            setProtect = false
        }
        // Stores the outcome so other code can tell whether the protect overlay is active.
        protectShown = setProtect
        return setProtect
    }

    /**
     * Gives the window protect view code 2 and the unlock button code 3. Each of the four ad
     * protect overlays gets a ProtectClickListener with its position 0 to 3 and the same func
     * character.
     */
    private fun setButtonListeners() {
        binding.windowProtect.setOnClickListener(PopupActionListener(this, 2))
        val protect = NotifyUtils.getAdsPreferences(this)
            .getString("remote_config_popup_protect_func", "t21100") ?: "t21100"
        // Index 3 of the protect string: '1' for the default "t21100", and '0' when the string has
        // three or fewer characters.
        val func = if (protect.length > 3) protect[3] else '0'
        binding.adViewPopupTopScreenProtect.setOnClickListener(ProtectClickListener(this, func, 0))
        binding.adViewPopupBottomScreenProtect.setOnClickListener(ProtectClickListener(this, func, 1))
        binding.adViewPopupTopProtect.setOnClickListener(ProtectClickListener(this, func, 2))
        binding.adViewPopupBottomProtect.setOnClickListener(ProtectClickListener(this, func, 3))
        binding.unlockButton.setOnClickListener(PopupActionListener(this, 3))
    }


    /**
     * Returns true when message hiding is on and the screen counts as locked, either through the
     * stored screen_is_locked flag or through onLockScreen. In that case the chat container is
     * hidden, open and previous are disabled, and generic text is shown. Callers skip adding or
     * updating fragments when it returns true.
     */
    fun hideMessageIfLocked(fromServiceR183Chat: String): Boolean {
        val applicationContext =  MyApplication.instance
        if (NotifyUtils.getDefaultPreferences(applicationContext)
                .getBoolean("notification_hide_message_content", false)
        ) {
            var s =
                try {
                    NotifyUtils.getDefaultPreferences(applicationContext)
                        .getString("popup_font_size", "17")!!.toFloat()
                } catch (ignored: Exception) {
                    17f
                }
            if (s <= 8f) {
                s = 8.0f
            }
            // Preferences are read through the application instance rather than the activity.
            if (NotifyUtils.getDataPreferences(applicationContext).getBoolean("screen_is_locked", false) || onLockScreen) {
                binding.popupContainer.visibility = View.GONE
                binding.previousButton.isEnabled = false
                binding.appOpenButton.isEnabled = false
                binding.popupHiddenMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, s)
                binding.popupHiddenMessage.text = getString(R.string.popup_new_message)
                // With show-name on, the title becomes the first element of getChatInfo for the
                // chat id, which is "null" when onCreate got no id. Otherwise a fixed app title is
                // shown at the clamped size.
                if (NotifyUtils.getDefaultPreferences(applicationContext)
                        .getBoolean("notification_hide_message_content_show_name", false)
                ) {
                    setPopupName(NotifyUtils.getChatInfo(fromServiceR183Chat).first)
                } else {
                    binding.popupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, s)
                    binding.popupName.text = "Popup Notifier"
                }

                // The stored lock flag is consumed here, so a later call hides content only if
                // onLockScreen is still true or the flag has been set again.
                NotifyUtils.getDataPreferences(applicationContext).edit().putBoolean("screen_is_locked", false)
                    .apply()
                return true
            }
        }
        return false
    }


    /**
     * Hides every protect overlay and the unlock button and clears protectShown. onCreate calls it
     * when protection does not apply, and applyScreenState calls it on each false path.
     */
    fun hideActionButtons() {
        binding.windowProtect.visibility = View.GONE
        binding.bottomButtonProtect.visibility = View.GONE
        binding.adViewPopupTopScreenProtect.visibility = View.GONE
        binding.adViewPopupTopProtect.visibility = View.GONE
        binding.adViewPopupBottomProtect.visibility = View.GONE
        binding.adViewPopupBottomScreenProtect.visibility = View.GONE
        binding.unlockButton.visibility = View.GONE
        protectShown = false
    }


    /**
     * '0' hides only the four ad-side protect overlays and leaves windowProtect,
     * bottomButtonProtect and unlockButton as they are. '1' and every other character change
     * nothing.
     */
    fun hideSideButtons(protectFunc: Char) {
        when (protectFunc) {
            '0' -> {
                binding.adViewPopupTopScreenProtect.visibility = View.GONE
                binding.adViewPopupTopProtect.visibility = View.GONE
                binding.adViewPopupBottomProtect.visibility = View.GONE
                binding.adViewPopupBottomScreenProtect.visibility = View.GONE
                return
            }
            '1' -> {
                return
            }
        }
    }

    /**
     * Nothing happens when protectFunc is '0', when there is no presenter, or when the presenter
     * already has a mainAdView. Otherwise ads refresh as far if isFar is true or protectFunc is
     * '1'. A near reading with any other protectFunc leaves ads untouched.
     */
    fun refreshPresenter(isFar: Boolean) {
        if (protectFunc != '0') { //リモートコンフィグにより保護機能を解除
           popupPresenter?.run {
               if (this.mainAdView != null) return
               else when {
                       isFar -> this.refreshAds(true, true)
                       protectFunc == '1' -> this.refreshAds(true, true)
                       else -> {
                       }
                   }
           }
        }
    }



    /**
     * A null chat id becomes the text "null". The package tested in the first branch gets only its
     * entry activity, with no chat extras. Every other case targets a shortcut activity with the
     * chat id in the extras. Any failure to start, such as the app being absent, shows a
     * not-installed toast.
     */
    fun openChat(chatId: String?, appPackageName: String?) {
        var chatID = chatId
        if (chatID == null) chatID = "null"
        try {
            val intent = Intent(Intent.ACTION_VIEW)

            if (appPackageName == "com.linecorp.linelite") {
                intent.setClassName(
                    "com.linecorp.linelite",
                    "com.linecorp.linelite.ui.android.main.IntroActivity"
                )
            } else {
                intent.setClassName(
                    "jp.naver.line.android",
                    "jp.naver.line.android.activity.shortcut.ShortcutLauncherActivity"
                )
                intent.putExtra("shortcutType", "chatmid")
                intent.putExtra("shortcutTargetId", chatID)
                intent.putExtra("shortcutTargetName", "")
                intent.putExtra("shortcutFromOS", false)
            }
            startActivity(intent)
        } catch (ignored: Exception) {
            Toast.makeText(this, getString(R.string.line_is_not_installed), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Reads the confirm flag through PreferenceManager's default preferences, defaulting to true.
     * When confirmation is on, the chat id and package travel in the dialog params and come back
     * to onResult as code 104. Otherwise the chat opens at once and the popup finishes if
     * close_popup_after_open_line is on.
     */
    @Suppress("DEPRECATION")
    fun openChatWithConfirm(chatId: String?, appPackageName: String?) {
        var settings = PreferenceManager.getDefaultSharedPreferences(this)
        if (settings.getBoolean("open_line_talk_confirm", true)) {
                val p = Bundle()
                p.putString("CHAT_ID", chatId)
                p.putString("OPEN_CONFIRM_APP_PACKAGE", appPackageName)
                val builder = PopupDialogBuilder(this)
                builder.title = getString(R.string.popup_open_app_confirm_title)
                builder.message = getString(R.string.popup_open_app_confirm_message)
                builder.requestCode = 104
                builder.positiveLabel = getString(R.string.common_open)
                builder.negativeLabel = getString(R.string.common_cancel)
                builder.neutralLabel = getString(R.string.common_settings)
                builder.params = p
                builder.cancelable = true
                builder.appIcon = true
                builder.show()

        } else {
            openChat(chatId, appPackageName)
            if (NotifyUtils.getDefaultPreferences(this).getBoolean("close_popup_after_open_line", true)
            ) {
                closingByUser = true
                finish()
            }
        }
    }

    /**
     * The screen is woken only when both notification_turn_on_screen and isFar are true. With the
     * preference on but isFar false, the else branch runs and only show-when-locked may be
     * applied.
     */
    @Suppress("SameParameterValue")
    fun turnOnScreen(isFar: Boolean) {

        if ((NotifyUtils.getDefaultPreferences(this)
                .getBoolean("notification_turn_on_screen", true)) && isFar
        ) {
            if (Build.VERSION.SDK_INT >= 27) {
                try {
                    setShowWhenLocked(true)
                    setTurnScreenOn(true)
                } catch (_: Exception) {
                }
            } else {
                try {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                } catch (_: Exception) {
                }
            }
            // Keyguard option "1" asks for the keyguard to be dismissed, through KeyguardHelper on
            // API 26+ and the older window flag below. "0" and any other value leave the keyguard
            // alone.
            when (NotifyUtils.getDefaultPreferences(this)
                .getString("notification_turn_on_screen_keyguard", "0")) {
                "0" -> {
                }
                "1" -> if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        val androidKeyguardManager =
                            getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                        KeyguardHelper.requestDismissKeyguard(androidKeyguardManager, this)
                    } catch (_: Exception) {
                    }
                } else {
                    try {
                        @Suppress("DEPRECATION")
                        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    } catch (_: Exception) {
                    }
                }
            }
            // Keep-screen-on is added only on the waking path. onDestroy clears it under the same
            // two preferences.
            if (NotifyUtils.getDefaultPreferences(this)
                    .getBoolean("notification_keep_screen_on", false)
            ) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            // Without waking, the popup may still appear over the lock screen if
            // notification_show_when_locked is on, which it is by default.
            if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_show_when_locked", true)
            ) {
                if (Build.VERSION.SDK_INT >= 27) {
                    try {
                        setShowWhenLocked(true)
                    } catch (_: Exception) {
                    }
                } else {
                    try {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    fun setPopupName(name: String) {
        binding.popupName.text = name
    }

    /**
     * Skipped once the user picked never, or when an ad-free license is held. The title depends on
     * whether this is the lock-screen case, and the result returns to onResult as code 119.
     */
    fun showProtectHint(isLockScreen: Boolean) {
        if (!NotifyUtils.getDataPreferences(this).getBoolean("never_hint_popup_protect_v186", false)
        ) {
            if (!NotifyUtils.getAdsPreferences(this).getBoolean("has_ad_free_license", false)
            ) {
                val dialogBuilder = PopupDialogBuilder(this)
                dialogBuilder.title =
                    if (isLockScreen) getString(R.string.hint_popup_protect_title_unlocked) else getString(
                        R.string.hint_popup_protect_title
                    )
                dialogBuilder.message = getString(R.string.hint_popup_protect)
                dialogBuilder.requestCode = 119
                dialogBuilder.positiveLabel = getString(R.string.hint_popup_protect_billing)
                dialogBuilder.negativeLabel = getString(R.string.common_never)
                dialogBuilder.neutralLabel = getString(R.string.common_close)
                dialogBuilder.cancelable = false
                dialogBuilder.appIcon = true
                dialogBuilder.show()
            }
        }
    }

    /**
     * Acts only on a change. Each change broadcasts the new focus and counts toward focusCount.
     * Losing focus also drops a still-pending proximity listener, so a reading taken after focus
     * loss never refreshes ads.
     */
    fun setWindowFocus(focus: Boolean) {
        if (windowFocused != focus) {
            val broadcastIntent = Intent()
            broadcastIntent.putExtra("broadcast_window_focus", focus)
            broadcastIntent.action = "UPDATE_ACTION_FROM_POPUP_ACTIVITY_FOCUS"
            val localBroadcastManger = LocalBroadcastManager.getInstance(this)
            localBroadcastManger.sendBroadcast(broadcastIntent)
            if (focusCount <= 2) {
                focusCount++
            }
            if (!focus) if (proximitySensor != null) try {
                sensorManager?.unregisterListener(this)
                proximitySensor = null
            } catch (ignored: Exception) {
            }
            windowFocused = focus
        }
    }

    /**
     * Feeds real window focus into the same change-filtered path used by onStart and onStop.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        setWindowFocus(hasFocus)
    }

    companion object {
        /**
         * Used for fragment back-stack checks and as stopState's starting value.
         */
        const val ZERO = 0

        /**
         * Steps are tried in order. First stopState is reset. If content is hidden, or the
         * activity is paused, it stops there; when paused it finishes so onDestroy reopens the
         * popup with this chat id. Otherwise an open talk for the same chat loads more messages,
         * or an open talk for another chat at the bottom switches to that chat. Any case that
         * falls through refreshes a visible, resumed chat list.
         */
        @JvmStatic
        fun notifyNewMessage(activity: PopupWindowNewActivity, chatId: String) {
            if (activity.stopState == 1) activity.stopState = 0

            if (activity.hideMessageIfLocked(chatId)) return

            if (activity.paused) {
                try {
                    activity.saveOnDestroy = true
                    activity.closingByUser = false
                    activity.pendingChatId = chatId
                    activity.finish()
                    return
                } catch (_: Exception) {
                    return
                }
            }

            val fragmentTalk = activity.supportFragmentManager.findFragmentByTag("fragment_talk")
            if (fragmentTalk != null) {
                if (fragmentTalk.isAdded && (fragmentTalk is TalkFragment))
                    if (fragmentTalk.isVisible) {
                        // Same chat: messages load only while the talk is resumed, and the call
                        // passes whether the view was at the bottom. A non-resumed talk returns
                        // without any update.
                        if (fragmentTalk.currentChatId == chatId) {
                            if (fragmentTalk.resumed) {
                                fragmentTalk.loadMoreMessages(fragmentTalk.atBottom)
                                return
                            }
                            return
                        } else if (fragmentTalk.resumed)
                            if (fragmentTalk.atBottom) {
                                // popBackStackImmediate runs synchronously, so the list fragment
                                // is already visible when it is looked up and checked just below.
                                if (activity.supportFragmentManager.backStackEntryCount > 0)
                                    activity.supportFragmentManager.popBackStackImmediate()

                                val fragmentList =
                                    activity.supportFragmentManager.findFragmentByTag("fragment_list")
                                if (fragmentList != null) {
                                    if (fragmentList.isAdded && (fragmentList is TalkListFragment))
                                        if (fragmentList.isVisible) {
                                            fragmentList.openTalk(
                                                chatId,
                                                NotifyUtils.getChatInfo(chatId).first
                                            )
                                            return
                                        }
                                }
                                return
                            }
                    }
            }

            // Fallback: reloads the user data and redraws the list, but only if the list is added,
            // visible and resumed.
            val fragmentList = activity.supportFragmentManager.findFragmentByTag("fragment_list")
            if (fragmentList != null)
                if (fragmentList.isAdded)
                    if (fragmentList.isVisible) {
                        fragmentList as TalkListFragment
                        if (fragmentList.resumed) {
                            fragmentList.userData.reload()
                            fragmentList.userListAdapter?.notifyDataSetChanged()
                        }
                    }
        }
    }
}

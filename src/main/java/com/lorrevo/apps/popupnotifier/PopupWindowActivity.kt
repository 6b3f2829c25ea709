/*
 * Shows a translucent popup, which can appear over the lock screen, and pages through stored talk
 * history entries one at a time, with a banner ad and optional protect overlays around them.
 * onCreate reads the theme, the ad position, intent extras and remote-config strings from
 * preferences. From these it decides the window flags (applyWindowFlags), whether the protect
 * controls are wired (handleScreenOn), and whether ads are loaded, refreshed at once, or refreshed
 * after the first proximity reading in onSensorChanged. updateContent queries the history and user
 * stores, fills the name, date, message and image views, and keeps currentId and maxId up to date.
 * onStop, onAttachedToWindow and resetState together decide when the view jumps back to the newest
 * entry. Dialog answers come back through onResult keyed by request code, and lifecycle callbacks
 * broadcast running and focus state locally, drive the ad manager, and undo the window flags in
 * onDestroy.
 */
package com.lorrevo.apps.popupnotifier

import android.app.AlarmManager
import android.app.Dialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.util.Arrays

import compat.KeyguardHelper

import app.popup.PopupActivityReceiver
import app.popup.SwipeTouchHandler
import app.popup.PopupDialogBuilder
import app.popup.BannerAdManager
import app.popup.DialogResultListener
import app.popup.NotifyUtils
import app.popup.TalkHistoryStore
import app.popup.UserStore
import app.popup.ImageOpenListener
import app.popup.BitmapLoadTask
import app.popup.PopupWindowActionListener
import app.popup.PopupWindowProtectClickListener
import app.popup.PairClickListener
import app.popup.PopupClickListener

import ui.binding.PopupLayoutBinding

/**
 * Implements DialogResultListener so answers from PopupDialogBuilder dialogs shown here arrive in
 * onResult, and SensorEventListener so one proximity reading can decide how the ads are refreshed.
 */
class PopupWindowActivity : AppCompatActivity(), DialogResultListener, SensorEventListener {


    // Declare const.

    companion object {
        /**
         * Reset value for currentId, maxId and state. Passed to updateContent, it means "show the
         * current or newest entry" rather than stepping forward or back.
         */
        const val DEFAULT_VALUE = 0
    }


    // Declare variables.

    private var turnScreenOn: Boolean = false
    /**
     * Grows by one on attach and on each real focus change, but only while it is at most 2, so it
     * stops at 3.
     */
    private var focusCount: Int = 0
    /**
     * Last focus value handled by updateWindowFocus; a broadcast is sent only when a new value
     * differs from this one.
     */
    private var hasWindowFocus: Boolean = false
    /**
     * Copied from the launching intent and handed back unchanged to showPopupNotification when
     * onDestroy relaunches the popup.
     */
    @JvmField var proximityIsFar: Boolean = false
    @JvmField var proximityEvented: Boolean = false
    /**
     * Character at index 4 of remote_config_popup_protect_func, or '1' when that string is
     * shorter. maybeAutoOpen does nothing on '0' and refreshes ads even when not opened on '1'.
     */
    private var protectMode: Char = '1'
    /**
     * Set from the result of handleScreenOn and cleared again by hideButtons.
     */
    @JvmField var protectShown: Boolean = false
    /**
     * Set to true only on the branch of applyWindowFlags that does not turn the screen on.
     */
    @JvmField var showWhenLocked: Boolean = false

    /**
     * Inflated in onCreate. Every view access goes through it, so hideButtons, setupClickListeners
     * and updateContent must not run before onCreate has inflated it.
     */
    lateinit var binding: PopupLayoutBinding
    /**
     * Null until onCreate builds it near its end, and null again once onDestroy has destroyed the
     * ads. Calls use ?. so they do nothing outside that span.
     */
    private var adManager: BannerAdManager? = null

    /**
     * Local receiver for "UPDATE_ACTION_FROM_SERVICE"; registered at the end of onCreate and
     * unregistered in onDestroy.
     */
    private lateinit var upReceiver: PopupActivityReceiver
    /**
     * System receiver for screen on, screen off and user present; its lifetime matches upReceiver.
     */
    private lateinit var displayStateReceiver: PopupActivityReceiver

    private lateinit var mDbUserAdapter: UserStore
    private lateinit var mDbTalkAdapter: TalkHistoryStore
    /**
     * _id of the talk history row shown now; 0 means no position yet, which makes updateContent(0)
     * jump to the newest row.
     */
    private var currentId: Int = DEFAULT_VALUE
    /**
     * Largest _id seen by the last updateContent call; the next button is enabled only while
     * currentId is below it.
     */
    private var maxId: Int = DEFAULT_VALUE
    /**
     * Set to 1 by onStop so the next resetState clears the position and the popup reopens on the
     * newest entry.
     */
    private var state: Int = DEFAULT_VALUE

    /**
     * When true, onDestroy may clear the history, depending on holding_history and saveOnDestroy.
     */
    @JvmField var closedByUser: Boolean = false
    /**
     * Reset in onCreate; when true, onDestroy keeps the history and relaunches the popup through
     * showPopupNotification after super.onDestroy.
     */
    @JvmField var saveOnDestroy: Boolean = false
    @JvmField var onLockScreen: Boolean = false

    /**
     * Set only on a manual start whose force-own character at index 2 is not '0'.
     */
    private var sensorManager: SensorManager? = null
    /**
     * Non-null only while the proximity listener is registered. Each place that unregisters the
     * listener also sets this to null, so the check before unregistering stays accurate.
     */
    private var proximitySensor: Sensor? = null
    /**
     * Whether the display was on when the popup was launched, taken from the intent; it defaults
     * to true when the extra is missing.
     */
    @JvmField var displayIsOn: Boolean = true


    // Defined by DialogResultListener.

    override fun onDialogClose(title: String?) {
        // Nothing to do...
    }

    /**
     * Handles the dialogs built with PopupDialogBuilder, keyed by the request code each one set.
     * The pressed button comes as the int "result_bundle"; every handled code dereferences
     * resultBundle with !!, so a null bundle throws there.
     */
    override fun onResult(tag: String?, requestCode: Int, resultBundle: Bundle?, dialog: Dialog?, additionalBundle: Bundle?) {

        when (requestCode) {

            // Update hint from onCreate: neutral opens SettingsActivity, while -100 and negative
            // leave the dialog as it is; any other value, such as positive, dismisses it.
            118 -> {
                when (resultBundle!!.getInt("result_bundle")) {

                    -100, BUTTON_NEGATIVE -> {
                    }

                    BUTTON_NEUTRAL -> {
                        startActivity(Intent(this, SettingsActivity::class.java))
                    }

                    else -> if (dialog != null) dialog.dismiss()
                }
            }

            // Open confirmation from openChatOrConfirm; the chat id and package come back in
            // additionalBundle because that dialog was given them through setParams.
            104 -> {
                when (resultBundle!!.getInt("result_bundle")) {
                    BUTTON_POSITIVE -> {
                        openLine(
                            additionalBundle?.getString("CHAT_ID"),
                            additionalBundle?.getString("OPEN_CONFIRM_APP_PACKAGE"),
                        )
                        if (dialog != null) dialog.dismiss()

                        // Finishing with closedByUser set lets onDestroy clear the history when
                        // holding_history is off. The preference defaults to true, so the popup
                        // closes after opening unless the user turned that off.
                        if (NotifyUtils.getDefaultPreferences(this).getBoolean("close_popup_after_open_line", true)) {
                            closedByUser = true
                            finish()
                        }
                    }

                    -100, BUTTON_NEGATIVE -> {
                    }

                    BUTTON_NEUTRAL -> {
                        val intent = Intent(this, SettingsActivity::class.java)
                        // The dialog is dismissed before SettingsActivity starts, so it is not
                        // left open behind it.
                        if (dialog != null) dialog.dismiss()
                        startActivity(intent)
                    }

                    else -> if (dialog != null) dialog.dismiss()
                }
            }

            // Battery optimisation dialog from onCreate. Positive first asks for an exemption for
            // this package; if that intent fails it opens the general optimisation list, and if
            // that fails too it shows a toast.
            205 -> {
                when (resultBundle!!.getInt("result_bundle")) {

                    BUTTON_POSITIVE -> {

                        try {
                            val intent = Intent()
                            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            intent.data = Uri.parse("package:" + this.packageName)
                            startActivity(intent)
                            // The dialog is dismissed only when the per-package request starts; on
                            // either fallback it stays on screen.
                            if (dialog != null) dialog.dismiss()
                        } catch (e: Exception) {
                            try {
                                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                            } catch (e2: Exception) {
                                Toast
                                    .makeText(this, this.getString(R.string.main_error_open_noti_setting), Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                    }

                    BUTTON_NEGATIVE -> if (dialog != null) dialog.dismiss()

                    BUTTON_NEUTRAL -> {
                        // onCreate checks this flag before it builds the battery dialog, so
                        // "never" stops the dialog for good.
                        NotifyUtils.getDataPreferences(this).edit().putBoolean("never_android_battery_opti_dialog", true).apply()
                        if (dialog != null) dialog.dismiss()
                    }

                    else -> {
                    }
                }
            }

            // Exact alarm dialog from onCreate, shown on API 31+ when canScheduleExactAlarms is
            // false; positive opens this package's exact alarm settings page.
            202 -> {
                when (resultBundle!!.getInt("result_bundle")) {

                    BUTTON_POSITIVE -> {
                        startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + this.packageName)))
                    }

                    BUTTON_NEGATIVE -> if (dialog != null) dialog.dismiss()

                    else -> {
                    }
                }
            }

            // Deletes the entry now shown. The chat id is read while the row still exists, then
            // the row is deleted, then deleteChatIfNoHistory gets that chat id. updateContent(-1)
            // moves to the previous row, or to the smallest remaining id when no earlier row
            // exists.
            110 -> {
                when (resultBundle!!.getInt("result_bundle")) {

                    BUTTON_POSITIVE -> {

                        try {
                            this.mDbTalkAdapter = TalkHistoryStore.getInstance(this@PopupWindowActivity)
                            this.mDbTalkAdapter.ensureDatabase()

                            val chatId = mDbTalkAdapter.getChatId(this.currentId.toString())
                            mDbTalkAdapter.deleteById(this.currentId.toString())
                            // A null chat id throws here; the catch turns that, and any store
                            // failure, into the P001 toast, and the dialog is dismissed either
                            // way.
                            NotifyUtils.deleteChatIfNoHistory(chatId!!)
                            updateContent(-1)
                        } catch (e: Exception) {
                            Toast.makeText(this, "ERROR : P001 : Delete Selected Talk", Toast.LENGTH_SHORT).show()
                        }
                        if (dialog != null) dialog.dismiss()
                    }

                    -100, BUTTON_NEUTRAL -> {
                    }

                    else -> if (dialog != null) dialog.dismiss()
                }
            }

            // Protect hint from showProtectHint: positive opens RemoveAdsActivity, and negative
            // sets the flag that showProtectHint checks, so the hint is not shown again.
            119 -> {
                when (resultBundle!!.getInt("result_bundle")) {

                    BUTTON_POSITIVE -> {
                        startActivity(Intent(this, RemoveAdsActivity::class.java))
                    }

                    BUTTON_NEGATIVE -> {
                        NotifyUtils.getDataPreferences(this).edit().putBoolean("never_hint_popup_protect_v186", true).apply()
                        if (dialog != null) dialog.dismiss()
                    }

                    -100, BUTTON_NEUTRAL -> {
                    }

                    else -> if (dialog != null) dialog.dismiss()
                }
            }

            else -> {
                // Nothing to do...
            }
        }
    }


    // Window focus and state.

    fun updateWindowFocus(hasFocus: Boolean) {
        // Called from onStart, onStop and onWindowFocusChanged, so the same value often arrives
        // twice; comparing with hasWindowFocus sends only real changes to listeners of the focus
        // broadcast.
        val activity = this

        if (activity.hasWindowFocus != hasFocus) {
            val intent = Intent()
            intent.putExtra("broadcast_window_focus", hasFocus)
            intent.action = "UPDATE_ACTION_FROM_POPUP_ACTIVITY_FOCUS"
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
            if (activity.focusCount <= 2) {
                activity.focusCount++
            }
            // Losing focus stops any pending proximity listening, so onSensorChanged can no longer
            // refresh ads for a popup that is in the background.
            if (hasFocus.not() && activity.proximitySensor != null) {
                try {
                    activity.sensorManager?.unregisterListener(activity)
                    activity.proximitySensor = null
                } catch (e: java.lang.Exception) {
                }
            }
            activity.hasWindowFocus = hasFocus
        }
    }

    /**
     * After onStop set state to 1, both ids go back to 0, which makes updateContent(0) show the
     * newest row. Example: stopped at currentId 5 with maxId 9, then re-attached; both become 0
     * and the view jumps to MAX(_id). When state is still 0, updateContent(0) keeps the position
     * while currentId is below maxId.
     */
    fun resetState() {
        if (state == 1) {
            currentId = DEFAULT_VALUE
            maxId = DEFAULT_VALUE
            state = DEFAULT_VALUE
        }
        updateContent(DEFAULT_VALUE)
    }

    /**
     * Opens a chat in an external app by explicit component. The lite package gets only its intro
     * screen and no chat extras. Any other value, null included, targets the shortcut launcher
     * with the chat id passed as shortcutTargetId. A null chatId is sent as the text "null", and
     * any failure to start, such as a missing app, ends in a toast.
     */
    fun openLine(chatId: String?, appPackage: String?) {

        try {
            val chatId = chatId ?: "null"
            val intent = Intent(Intent.ACTION_VIEW)
            if (appPackage == "com.linecorp.linelite") {
                intent.setClassName(
                    "com.linecorp.linelite",
                    "com.linecorp.linelite.ui.android.main.IntroActivity",
                )
            } else {
                intent.setClassName(
                    "jp.naver.line.android",
                    "jp.naver.line.android.activity.shortcut.ShortcutLauncherActivity",
                )
                intent.putExtra("shortcutType", "chatmid")
                intent.putExtra("shortcutTargetId", chatId)
                intent.putExtra("shortcutTargetName", "")
                intent.putExtra("shortcutFromOS", false)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, this.getString(R.string.line_is_not_installed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns whether the protect controls are wired and stores the same value in protectShown. Only
     * service starts can wire them: with the display off this follows notification_turn_on_screen,
     * with it on only mode '2' qualifies.
     */
    fun handleScreenOn(flagStartFromService: Boolean, screenOnMode: Char): Boolean {
        val activity = this
        var shown: Boolean

        if (flagStartFromService) {
            shown = true
            if (activity.displayIsOn.not()) {
                if (NotifyUtils.getDefaultPreferences(activity).getBoolean("notification_turn_on_screen", true)) {
                    setupClickListeners()
                } else {
                    activity.hideButtons()
                    shown = false
                }
            } else if (screenOnMode == '2') {
                setupClickListeners()
            } else {
                activity.hideButtons()
                shown = false
            }
        } else {
            activity.hideButtons()
            shown = false
        }
        activity.protectShown = shown
        return shown
    }

    /**
     * Wires the protect overlay (action 6), the unlock button (action 7) and the four protect
     * backdrops, each given its position index 0 to 3.
     */
    fun setupClickListeners() {

        binding.popupWindowProtect.setOnClickListener(PopupWindowActionListener(this, 6))

        // Index 3 of the same config string is handed to every backdrop listener. The default
        // "t21100" gives '1', while a string of three characters or fewer, or null, leaves '0'.
        var protectStr = NotifyUtils.getAdsPreferences(this).getString("remote_config_popup_protect_func", "t21100")

        var protectCurrent = '0'

        if (protectStr == null) {
        } else {
            if (protectStr.length > 3) {
                protectCurrent = protectStr[3]
            }
        }

        binding.adViewPopupOldTopScreenProtect.setOnClickListener(PopupWindowProtectClickListener(this, protectCurrent, 0))
        binding.adViewPopupOldBottomScreenProtect.setOnClickListener(PopupWindowProtectClickListener(this, protectCurrent, 1))
        binding.adViewPopupOldTopProtect.setOnClickListener(PopupWindowProtectClickListener(this, protectCurrent, 2))
        binding.adViewPopupOldBottomProtect.setOnClickListener(PopupWindowProtectClickListener(this, protectCurrent, 3))

        binding.popupUnlockButton.setOnClickListener(PopupWindowActionListener(this, 7))
    }


    // Override methods.

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // No Data To Handle
    }

    /**
     * Runs after onCreate has inflated the views. It re-reads onLockScreen from the intent and
     * then calls resetState, so updateContent fills the views once the window exists.
     */
    override fun onAttachedToWindow() {
        val activity = this

        if (activity.focusCount <= 2) {
            activity.focusCount++
        }

        activity.onLockScreen = activity.getIntent()
            .getBooleanExtra("notification_on_lock_screen", false)

        super.onAttachedToWindow()
        activity.resetState()
    }


    override fun onBackPressed() {
        // Marks a user close so onDestroy may clear the history.
        closedByUser = true
        super.onBackPressed()
    }

    /**
     * Builds the whole popup in order: broadcast, theme, layout, ad slot, intent state, protect
     * controls, window flags, ad manager, one-time dialogs, button listeners, sizes and receivers.
     * Views are filled later, in onAttachedToWindow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent()
        intent.putExtra("broadcast_running_popup", true)
        intent.action = "UPDATE_ACTION_FROM_POPUP_ACTIVITY"
        // Tells local listeners a popup is running; onDestroy sends the matching false.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        // The theme is set after super.onCreate but before the layout is inflated, so the inflated
        // views use it. The dark preference overrides theme_color, and unknown theme_color values
        // fall back to the default style.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("theme_color_dark", false)) {
            setTheme(R.style.Translucent_Black_Dark)
        } else when (NotifyUtils.getDefaultPreferences(this).getString("theme_color", "1")) {
            "1" -> setTheme(R.style.Translucent_Default)
            "2" -> setTheme(R.style.Translucent_Black)
            "3" -> setTheme(R.style.Translucent_Blue)
            "4" -> setTheme(R.style.Translucent_LightBlue)
            "5" -> setTheme(R.style.Translucent_Orange)
            "6" -> setTheme(R.style.Translucent_Pink)
            "7" -> setTheme(R.style.Translucent_Purple)
            else -> setTheme(R.style.Translucent_Default)
        }


        binding = PopupLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        this.saveOnDestroy = false

        // Only the ad view for the configured position stays visible.

        var newAdViewId: Int

        // The backdrop view is the protect view that belongs to the chosen ad view. It stays at
        // the top-screen one for position 0 and for unknown positions, and becomes null for the
        // middle positions 2 and 3.
        var newAdViewBackDropId: Int? = R.id.ad_view_popup_old_top_screen_protect

        // Positions 0 to 5 each keep one ad view and hide the other five. Example: 4 shows the
        // bottom ad with the bottom protect backdrop. Any other value hides nothing and uses the
        // middle view.
        val adPosition = NotifyUtils.getAdsPreferences(this).getLong("remote_config_ads_position_old_popup", 1L)

        if (adPosition == 0L) {

            try {
                binding.adViewPopupOldTop.visibility = View.GONE
                binding.adViewPopupOldMiddleTop.visibility = View.GONE
                binding.adViewPopupOldMiddle.visibility = View.GONE
                binding.adViewPopupOldBottom.visibility = View.GONE
                binding.adViewPopupOldBottomScreen.visibility = View.GONE
            } catch (_: Exception) {
            }

            newAdViewId = R.id.ad_view_popup_old_top_screen
        } else if (adPosition == 1L) {

            newAdViewBackDropId = R.id.ad_view_popup_old_top_protect

            try {
                binding.adViewPopupOldTopScreen.visibility = View.GONE
                binding.adViewPopupOldMiddleTop.visibility = View.GONE
                binding.adViewPopupOldMiddle.visibility = View.GONE
                binding.adViewPopupOldBottom.visibility = View.GONE
                binding.adViewPopupOldBottomScreen.visibility = View.GONE
            } catch (_: Exception) {
            }

            newAdViewId = R.id.ad_view_popup_old_top

        } else if (adPosition == 2L) {

            try {
                binding.adViewPopupOldTopScreen.visibility = View.GONE
                binding.adViewPopupOldTop.visibility = View.GONE
                binding.adViewPopupOldMiddle.visibility = View.GONE
                binding.adViewPopupOldBottom.visibility = View.GONE
                binding.adViewPopupOldBottomScreen.visibility = View.GONE
            } catch (_: Exception) {
            }

            newAdViewBackDropId = null

            newAdViewId = R.id.ad_view_popup_old_middle_top
        } else if (adPosition == 3L) {

            try {
                binding.adViewPopupOldTopScreen.visibility = View.GONE
                binding.adViewPopupOldTop.visibility = View.GONE
                binding.adViewPopupOldMiddleTop.visibility = View.GONE
                binding.adViewPopupOldBottom.visibility = View.GONE
                binding.adViewPopupOldBottomScreen.visibility = View.GONE
            } catch (_: Exception) {
            }

            newAdViewBackDropId = null

            newAdViewId = R.id.ad_view_popup_old_middle
        } else if (adPosition == 4L) {

            newAdViewBackDropId = R.id.ad_view_popup_old_bottom_protect

            try {
                binding.adViewPopupOldTopScreen.visibility = View.GONE
                binding.adViewPopupOldTop.visibility = View.GONE
                binding.adViewPopupOldMiddleTop.visibility = View.GONE
                binding.adViewPopupOldMiddle.visibility = View.GONE
                binding.adViewPopupOldBottomScreen.visibility = View.GONE
            } catch (_: Exception) {
            }

            newAdViewId = R.id.ad_view_popup_old_bottom
        } else if (adPosition == 5L) {

            newAdViewBackDropId = R.id.ad_view_popup_old_bottom_screen_protect

            try {
                binding.adViewPopupOldTopScreen.visibility = View.GONE
                binding.adViewPopupOldTop.visibility = View.GONE
                binding.adViewPopupOldMiddleTop.visibility = View.GONE
                binding.adViewPopupOldMiddle.visibility = View.GONE
                binding.adViewPopupOldBottom.visibility = View.GONE
            } catch (_: Exception) {
            }

            newAdViewId = R.id.ad_view_popup_old_bottom_screen

        } else {
            newAdViewId = R.id.ad_view_popup_old_middle
        }


        // Stays true only when reading the extras throws; a readable intent without
        // flag_start_from_service gives false.
        var startFromService = true

        try {
            this.onLockScreen =
                getIntent().getBooleanExtra("notification_on_lock_screen", false)

            this.displayIsOn =
                getIntent().getBooleanExtra("notification_on_display_is", true)

            startFromService = getIntent().getBooleanExtra(
                "flag_start_from_service", false
            )

            // Proximity sensor state handed over by the caller

            this.proximityEvented =
                getIntent().getBooleanExtra("notification_proximity_evented", false)

            this.proximityIsFar =
                getIntent().getBooleanExtra("notification_proximity_is_far", false)
        } catch (e: Exception) {
            this.onLockScreen = false
            this.displayIsOn = true
            this.proximityEvented = false
            this.proximityIsFar = false
            startFromService = true
        }

        // Index 1 of the protect config, '2' with the default "t21100", becomes the screenOnMode
        // for handleScreenOn.
        var protectStr = NotifyUtils.getAdsPreferences(this).getString("remote_config_popup_protect_func", "t21100")

        var protectCurrent = '1'

        if (protectStr == null) {
        } else {
            protectCurrent = protectStr[1]
        }


        // Index 4 is read only when the string is longer than 4; the default "t21100" gives '0',
        // which makes maybeAutoOpen return at once.
        this.protectMode = '1'

        if (protectStr != null && protectStr.length > 4) {
            this.protectMode = protectStr[4]
        }


        // Running Popup Window Code

        var b: Boolean

        // popup_lock_screen_protect forces the protect check even with the ad-free license.
        // Without it, the license or a protectCurrent of '0' hides the controls, and b records
        // whether they were wired.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("popup_lock_screen_protect", false)) {
            b = handleScreenOn(startFromService, protectCurrent)
        } else {
            when {
                NotifyUtils.getAdsPreferences(this).getBoolean("has_ad_free_license", false) -> {
                    hideButtons()
                    b = false
                }

                protectCurrent != '0' -> b = handleScreenOn(startFromService, protectCurrent)

                else -> {
                    hideButtons()
                    b = false
                }
            }
        }


        var forceOwnF = '0'
        var forceOwnP = '0'

        // Both characters come from one remote string: index 1 feeds forceOwnF and index 2 feeds
        // forceOwnP. The default "f000" makes both '0'.
        val forceOwnFConfig = NotifyUtils.getAdsPreferences(this).getString("remote_config_ads_force_own_from_service_r158", "f000")
        if (forceOwnFConfig != null) {
            forceOwnF = forceOwnFConfig[1]
        }
        val forceOwnPConfig = NotifyUtils.getAdsPreferences(this).getString("remote_config_ads_force_own_from_service_r158", "f000")
        if (forceOwnPConfig != null) {
            forceOwnP = forceOwnPConfig[2]
        }

        // 0: prepare ads only, 1: refresh ads now, 2: wait for the proximity sensor

        var refreshUnitId: Int

        // Service start: chooses the window flags and turnScreenOn, which is later passed to
        // refreshAds.
        if (startFromService) {

            if (NotifyUtils.getDefaultPreferences(this).getBoolean("screen_on_judge_by_proximity", false)) {

                if (displayIsOn.not()) {

                    // With the display off and proximity judging on, the screen is turned on only
                    // when the proximity extra says far; otherwise the popup just shows over the
                    // lock screen.
                    applyWindowFlags(proximityIsFar)


                    if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_turn_on_screen", true)) {

                        // Example: forceOwnF '0', proximityIsFar false → flags applied with false,
                        // but turnScreenOn becomes true through the else branch. With forceOwnF
                        // not '0', turnScreenOn is false in both branches.
                        this.turnScreenOn =
                            if (proximityIsFar) {

                                proximityIsFar && forceOwnF == '0'

                            } else {

                                forceOwnF == '0'
                            }
                    } else {

                        // When notification_turn_on_screen is off, turnScreenOn is still true
                        // here, even though applyWindowFlags did not turn the screen on.
                        this.turnScreenOn = true

                    }
                } else {

                    // Display on, or proximity judging off: the flags are always applied with
                    // true, and turnScreenOn equals proximityIsFar only when forceOwnF is '0',
                    // otherwise false.
                    if (forceOwnF == '0') {


                        applyWindowFlags(true)

                        this.turnScreenOn = proximityIsFar && forceOwnF == '0'


                    } else {

                        applyWindowFlags(true)

                        this.turnScreenOn = false

                    }
                }
            } else {


                if (forceOwnF == '0') {


                    applyWindowFlags(true)

                    this.turnScreenOn = proximityIsFar && forceOwnF == '0'


                } else {

                    applyWindowFlags(true)

                    this.turnScreenOn = false

                }
            }


            var banner: Char

            // Banner character is index 5 of the protect config when present, else '1'; the
            // default "t21100" gives '0'.
            if (protectStr == null) {
                banner = '1'
            } else {
                banner = '1'

                if (protectStr.length > 5) {
                    banner = protectStr[5]
                }
            }


            // Mode 0 only prepares the ads, used when protect mode is active, the controls were
            // wired and either a banner is enabled or the display was off. Example with the
            // default config: protectMode '0' → mode 1, refresh now.
            if (protectMode != '0' && b && (banner != '0' || displayIsOn.not())) {
                refreshUnitId = 0
            } else {
                refreshUnitId = 1
            }
        } else if (forceOwnP != '0') {

            try {

                // Any failure while registering leaves proximitySensor null, which takes the
                // no-sensor path below.
                sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                proximitySensor?.also { sensor ->
                    sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                }
            } catch (e: Exception) {
                proximitySensor = null
            }

            if (proximitySensor == null) {


                applyWindowFlags(true)


                this.turnScreenOn = false

                adManager?.refreshAds(false, true)
            }

            // Without a sensor no reading will come, so the ads are refreshed below at once.
            refreshUnitId = if (proximitySensor == null) 1 else 2

        } else {

            // Any other manual start counts the screen as on and refreshes at once.
            this.turnScreenOn = true
            refreshUnitId = 1

        }

        val unit_id: String


        // A remote unit id is used only when it is longer than 10 characters. The default "0" and
        // shorter values fall back to the string resource, with separate keys and resources for
        // service and manual starts.
        if (startFromService) {
            var id = NotifyUtils.getAdsPreferences(this).getString("remote_config_ads_r_banner_popup_old_unit_id", "0")
            if (id == null) {
                id = "0"
            }
            if (id.length > 10) {

                unit_id = id
            } else {
                unit_id = this.getString(R.string.banner_ad_popup_unit_id)
            }
        } else {
            var id = NotifyUtils.getAdsPreferences(this).getString("remote_config_ads_r_banner_popup_manual_unit_id", "0")
            if (id == null) {
                id = "0"
            }
            if (id.length > 10) {

                unit_id = id
            } else {
                unit_id = this.getString(R.string.banner_ad_popup_manual_unit_id)
            }
        }

        // The last argument is true for manual starts; the manager must exist before the dispatch
        // below, because the dispatch calls it through ?.
        adManager = BannerAdManager(this, newAdViewId, newAdViewBackDropId, unit_id, startFromService.not())

        when (refreshUnitId) {
            0 -> {
                adManager?.loadAds()

            }

            1 -> {
                adManager?.refreshAds(this.turnScreenOn, true)
            }

            else -> {
            }
        }


        // canScheduleExactAlarms exists only from API 31, so the version check must stay before
        // it.
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= 31
            &&
            !alarmManager.canScheduleExactAlarms()
        ) {

            val dialog = PopupDialogBuilder(this)

            dialog.title = this.getString(R.string.dialog_title_alert_alarm_permission)
            dialog.message = this.getString(R.string.dialog_message_alert_alarm_permission)
            dialog.setRequestCode(202)
            dialog.positiveLabel = this.getString(R.string.common_open_settings)
            dialog.negativeLabel = this.getString(R.string.common_later)
            dialog.cancelable = false
            dialog.appIcon = true
            dialog.show()

        }


        // This dialog and the alarm dialog can both appear on the same start; each result comes
        // back separately by request code.
        if (NotifyUtils.getDataPreferences(this).getBoolean("never_android_battery_opti_dialog", false).not()) {

            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(this.packageName).not()) {

                val dialog = PopupDialogBuilder(this)

                dialog.title = this.getString(R.string.dialog_title_android_battery_saving_function)
                dialog.message = this.getString(R.string.dialog_message_android_battery_saving_function)
                dialog.setRequestCode(205)
                dialog.positiveLabel = this.getString(R.string.common_open_settings)
                dialog.negativeLabel = this.getString(R.string.common_later)
                dialog.neutralLabel = this.getString(R.string.common_never)
                dialog.cancelable = false
                dialog.appIcon = true
                dialog.show()

            }
        }


        // Only counter values 1 to 5 show the hint; 0 and anything above 5 do not.
        val display_after_update_hint = NotifyUtils.getDataPreferences(this).getInt("display_after_update_hint_num", 0)

        if (display_after_update_hint != 0 && display_after_update_hint <= 5) {

            val dialog = PopupDialogBuilder(this)

            dialog.title = this.getString(R.string.common_update)
            dialog.message = this.getString(R.string.hint_after_update)
            dialog.setRequestCode(118)
            dialog.positiveLabel = this.getString(R.string.common_close)
            dialog.neutralLabel = this.getString(R.string.hint_after_update_see_button)
            dialog.cancelable = false
            dialog.appIcon = true
            dialog.show()

        }

        // The update hint is not shown again
        NotifyUtils.getDataPreferences(this).edit().putInt("display_after_update_hint_num", 6).apply()


        // Setup views

        this.mDbUserAdapter = UserStore.getInstance(this).also {
            // Stores are opened here so the listeners and later updateContent calls find them
            // ready.
            it.ensureDatabase()
        }

        this.mDbTalkAdapter = TalkHistoryStore.getInstance(this).also {
            it.ensureDatabase()
        }

        // When enabled, taps on the four background strips outside the popup go to
        // PopupWindowActionListener with actions 8, 9, 10 and 0.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("outside_popup_close", true)) {
            binding.popupWindowBackgroundTop.setOnClickListener(PopupWindowActionListener(this, 8))
            binding.popupWindowBackgroundBottom.setOnClickListener(PopupWindowActionListener(this, 9))
            binding.popupWindowBackgroundRight.setOnClickListener(PopupWindowActionListener(this, 10))
            binding.popupWindowBackgroundLeft.setOnClickListener(PopupWindowActionListener(this, 0))
        }

        // Close button
        binding.popupCloseButton.setOnClickListener(PopupWindowActionListener(this, 1))

        // Delete button
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("show_delete_button", true)) {
            // Action 2 leads to the delete flow; when the button is hidden, nothing wires it.
            binding.popupDeleteButton.setOnClickListener(PopupWindowActionListener(this, 2))
        } else {
            binding.popupDeleteButton.visibility = View.GONE
        }

        // Open app button
        binding.popupAppOpenButton.setOnClickListener(PopupWindowActionListener(this, 3))

        // Previous talk button
        binding.popupPreviousButton.setOnClickListener(PopupWindowActionListener(this, 4))

        // Next talk button
        binding.popupNextButton.setOnClickListener(PopupWindowActionListener(this, 5))


        // swipe_response_range "0" adds no handler, "1" adds the text layout, stamp image and
        // message, "3" only the text layout, and "2" or any other value the text layout and image.
        // An exception skips any remaining views.
        try {

            val window = findViewById<LinearLayout>(R.id.popup_text_layout)

            val imageLayout = findViewById<ImageView>(R.id.popup_stamp_image)

            // Swipe
            if (NotifyUtils.getDefaultPreferences(this).getString("swipe_response_range", "2") == "0") {
                // No swipe handling
            } else if (NotifyUtils.getDefaultPreferences(this).getString("swipe_response_range", "2") == "1") {

                attachSwipeListener(window!!)
                attachSwipeListener(imageLayout!!)

                val textLayout = findViewById<TextView>(R.id.popup_message)

                attachSwipeListener(textLayout!!)
            } else if (NotifyUtils.getDefaultPreferences(this).getString("swipe_response_range", "2") == "2") {

                attachSwipeListener(window!!)
                attachSwipeListener(imageLayout!!)
            } else if (NotifyUtils.getDefaultPreferences(this).getString("swipe_response_range", "2") == "3") {

                attachSwipeListener(window!!)
            } else {

                attachSwipeListener(window!!)
                attachSwipeListener(imageLayout!!)
            }
        } catch (_: Exception) {
        }


        // Set main screen size
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            try {
                // The stored value is multiplied by screen density. Example: "150" at density 2.0
                // gives 300 px. Values below 50 are raised to 50, and a non-numeric value leaves
                // the layout height as it is. Landscape keeps the layout height.
                var heightPx = NotifyUtils.getDefaultPreferences(this).getString("popup_window_size_height", "150")!!.toInt()
                if (heightPx <= 50) {
                    heightPx = 50
                }
                val scale = resources.displayMetrics.density

                binding.popupTextLayout.layoutParams =
                    binding.popupTextLayout.layoutParams.apply {
                        height = (heightPx * scale).toInt()
                    }
            } catch (_: Exception) {
            }
        }

        // Set main screen width with license
        if (!NotifyUtils.getAdsPreferences(this).getBoolean("has_ad_free_license", false)) {
        } else {
            try {
                // Custom width applies only with the ad-free license. "0" keeps the layout width,
                // other values are raised to at least 100 and scaled by density like the height.
                var widthPx = NotifyUtils.getDefaultPreferences(this).getString("popup_window_size_width", "0")!!.toInt()
                if (widthPx == 0) {
                } else {
                    if (widthPx <= 100) {
                        widthPx = 100
                    }
                    val scale = resources.displayMetrics.density

                    binding.popupWindow.layoutParams =
                        binding.popupWindow.layoutParams.apply {
                            width = (widthPx * scale).toInt()
                        }
                }
            } catch (_: Exception) {
            }
        }

        // Register BroadCast Receiver
        run {
            // The system receiver (mode 0) follows screen on, off and user present; the local one
            // (mode 1) follows service updates. onDestroy unregisters both, so they must be
            // registered on every normal onCreate.
            this@PopupWindowActivity.displayStateReceiver = PopupActivityReceiver(this, 0)

            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_USER_PRESENT)
            intentFilter.addAction(Intent.ACTION_SCREEN_ON)
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
            this@PopupWindowActivity.registerReceiver(this@PopupWindowActivity.displayStateReceiver, intentFilter)

            run {
                val intentFilter2 = IntentFilter()
                intentFilter2.addAction("UPDATE_ACTION_FROM_SERVICE")
                this@PopupWindowActivity.upReceiver = PopupActivityReceiver(this, 1)
                LocalBroadcastManager.getInstance(this@PopupWindowActivity).registerReceiver(this@PopupWindowActivity.upReceiver, intentFilter2)
            }
        }
    }

    /**
     * Tears down in order: ads, the running broadcast, receivers, the proximity listener, window
     * flags, optional history clearing, then an optional relaunch.
     */
    override fun onDestroy() {
        val activity = this

        activity.adManager?.destroyAds()
        activity.adManager = null

        val intent = Intent()
        intent.putExtra("broadcast_running_popup", false)
        intent.action = "UPDATE_ACTION_FROM_POPUP_ACTIVITY"
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)

        activity.unregisterReceiver(activity.displayStateReceiver)
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.upReceiver)

        if (proximitySensor != null) {
            try {
                activity.sensorManager?.unregisterListener(activity)
                activity.proximitySensor = null
            } catch (e: java.lang.Exception) {
            }
        }

        // The flags removed follow the current preferences, mirroring the two branches of
        // applyWindowFlags, not a record of which flags were actually added.
        if (NotifyUtils.getDefaultPreferences(activity).getBoolean("notification_turn_on_screen", true)) {
            // API 27+ counterpart of clearing FLAG_SHOW_WHEN_LOCKED and FLAG_TURN_SCREEN_ON
            try {
                if (Build.VERSION.SDK_INT >= 27) {
                    activity.setShowWhenLocked(false)
                    activity.setTurnScreenOn(false)
                } else {
                    // This one call clears both flags that applyWindowFlags adds one at a time.
                    activity.window.clearFlags(FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON)
                }
            } catch (e: java.lang.Exception) {
            }

            // FLAG_DISMISS_KEYGUARD
            if (Build.VERSION.SDK_INT < 26) {
                try {
                    // Below API 26, applyWindowFlags used the window flag rather than
                    // KeyguardHelper, so only that case is undone here.
                    activity.window.clearFlags(FLAG_DISMISS_KEYGUARD)
                } catch (e: java.lang.Exception) {
                }
            }

            // FLAG_KEEP_SCREEN_ON
            if (NotifyUtils.getDefaultPreferences(activity).getBoolean("notification_keep_screen_on", false)) {
                activity.window.clearFlags(FLAG_KEEP_SCREEN_ON)
            }
        } else if (NotifyUtils.getDefaultPreferences(activity).getBoolean("notification_show_when_locked", true)) {

            try {
                if (Build.VERSION.SDK_INT >= 27) {
                    activity.setShowWhenLocked(false)
                } else {
                    activity.window.clearFlags(FLAG_SHOW_WHEN_LOCKED)
                }
            } catch (e: java.lang.Exception) {
            }
        }

        // History is wiped only when the user closed the popup, holding_history is off and no
        // relaunch is pending; store failures are ignored.
        if (activity.closedByUser && !NotifyUtils.getDefaultPreferences(activity).getBoolean("holding_history", true) && !activity.saveOnDestroy) {
            try {
                activity.mDbTalkAdapter = TalkHistoryStore.getInstance(activity)
                activity.mDbTalkAdapter.ensureDatabase()
                activity.mDbTalkAdapter.clearAll()
                activity.mDbUserAdapter.clearUnreadFlags()
            } catch (e: java.lang.Exception) {
            }
        }

        super.onDestroy()
        if (activity.saveOnDestroy) {
            // Runs after super.onDestroy, and passes the same lock, display and proximity state
            // the popup was started with.
            NotifyUtils.showPopupNotification(activity, activity.onLockScreen, activity.displayIsOn, "", activity.proximityEvented, activity.proximityIsFar)
        }
    }

    override fun onPause() {
        adManager?.pauseAds()
        super.onPause()
    }

    /**
     * For request code 1, which updateContent uses for the storage permission, the loop finds the
     * grant result of READ_EXTERNAL_STORAGE and stops at the first match.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            val length = permissions.size
            var i = 0
            while (true) {
                if (i >= length) {
                    break
                } else if (permissions[i] == "android.permission.READ_EXTERNAL_STORAGE") {
                    val result = grantResults[i] == PackageManager.PERMISSION_GRANTED
                    break
                } else {
                    i++
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Cancels notification id 900 and the broadcast alarm to BlankBroadcastReceiver. The
        // PendingIntent is looked up with the same request code 1 and intent, so it matches the
        // one in the system; FLAG_IMMUTABLE is required when creating it on API 31+.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("cancel_doze_before_screen_on", true)) {
            try {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(900)
            } catch (e: java.lang.Exception) {
            }
            try {
                val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                val pendingIntent = PendingIntent.getBroadcast(this.applicationContext, 1, Intent(this.applicationContext, BlankBroadcastReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
                pendingIntent.cancel()
                alarmManager.cancel(pendingIntent)
            } catch (e2: java.lang.Exception) {
            }
        }
        // Resumed after super.onResume, mirroring onPause, where the ads are paused before
        // super.onPause.
        adManager?.resumeAds()
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        val activity = this

        if (sensorEvent.sensor.type == Sensor.TYPE_PROXIMITY) {

            val valueArr = sensorEvent.values
            // A reading above 0 counts as far. Example: 0 → turnScreenOn false; 5 → true. Only the
            // first reading matters, because the listener is removed right after.
            activity.turnScreenOn = valueArr[0] > 0

            adManager?.refreshAds(activity.turnScreenOn, true)

            try {
                activity.sensorManager?.unregisterListener(activity)
                activity.proximitySensor = null
            } catch (e: java.lang.Exception) {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Focus is reported as gained on start even before the window actually has focus;
        // updateWindowFocus drops repeats when onWindowFocusChanged reports the same value.
        updateWindowFocus(true)
    }

    override fun onStop() {
        // Marks the stop so resetState after the next attach jumps to the newest entry.
        state = 1
        updateWindowFocus(false)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateWindowFocus(hasFocus)
    }


    // Functions.

    fun hideButtons() {
        // Hides every protect view and the unlock button and clears protectShown; handleScreenOn
        // relies on this for each branch that returns false.
        binding.popupWindowProtect.visibility = View.GONE
        binding.popupWindowBottomButtonProtect.visibility = View.GONE
        binding.adViewPopupOldTopScreenProtect.visibility = View.GONE
        binding.adViewPopupOldTopProtect.visibility = View.GONE
        binding.adViewPopupOldBottomProtect.visibility = View.GONE
        binding.adViewPopupOldBottomScreenProtect.visibility = View.GONE
        binding.popupUnlockButton.visibility = View.GONE
        protectShown = false
    }

    /**
     * Hides only the four backdrop protect views, and only for '0'; the main protect overlay and
     * the unlock button stay as they are.
     */
    fun hideSideButtons(protectCurrent: Char) {
        if (protectCurrent == '0') {
            binding.adViewPopupOldTopScreenProtect.visibility = View.GONE
            binding.adViewPopupOldTopProtect.visibility = View.GONE
            binding.adViewPopupOldBottomProtect.visibility = View.GONE
            binding.adViewPopupOldBottomScreenProtect.visibility = View.GONE
        }
    }

    /**
     * Refreshes ads only when protect mode is not '0', the manager exists and it has no main ad
     * view. Then it refreshes when opened is true, or always in mode '1'. Example: mode '2' with
     * opened false does nothing.
     */
    fun maybeAutoOpen(opened: Boolean) {

        if (protectMode == '0') return

        if (adManager == null) return

        // Nothing to do while the ad view is present.
        if (adManager?.mainAdView != null) {
            return
        }

        if (opened) {
            adManager?.refreshAds(true, true)
        } else if (protectMode == '1') {
            adManager?.refreshAds(true, true)
        }
    }

    fun attachSwipeListener(v: View) {
        try {
            // Only the handler is constructed, with the view and this activity; the instance is
            // not kept, and a failure is ignored so one view cannot block the others.
            SwipeTouchHandler(v, this)
        } catch (e: Exception) {
        }
    }

    fun openChatOrConfirm(lineChatId: String?, openLinePackage: String?) {


        // With confirmation on, the chat id and package travel in the dialog params and come back
        // to onResult code 104. With it off, the chat opens at once and the popup finishes as a
        // user close.
        val confirm: Boolean = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("open_line_talk_confirm", true)

        if (confirm) {
            val params = Bundle()
            params.putString("CHAT_ID", lineChatId)
            params.putString("OPEN_CONFIRM_APP_PACKAGE", openLinePackage)

            val dialog = PopupDialogBuilder(this)

            dialog.title = this.getString(R.string.popup_open_app_confirm_title)
            dialog.message = this.getString(R.string.popup_open_app_confirm_message)
            dialog.setRequestCode(104)
            dialog.positiveLabel = this.getString(R.string.common_open)
            dialog.negativeLabel = this.getString(R.string.common_cancel)
            dialog.neutralLabel = this.getString(R.string.common_settings)
            dialog.setParams(params)
            dialog.cancelable = true
            dialog.appIcon = true
            dialog.show()
        } else {
            openLine(lineChatId, openLinePackage)

            closedByUser = true
            finish()
        }
    }

    /**
     * value 1 steps to the next row, -1 to the previous one, and anything else shows currentId, or
     * the newest row when no position is held. It also sets the navigation button states and fills
     * every popup view.
     */
    fun updateContent(value: Int) {

        val activity = this

        var fontSizeRep = 17f
        try {
            // Font sizes come from string preferences. Unparsable values keep the defaults 17 and
            // 16, and the results are raised to at least 8 and 7 sp.
            fontSizeRep = NotifyUtils.getDefaultPreferences(activity).getString("popup_font_size", "17")!!.toFloat()
        } catch (e: java.lang.Exception) {
        }
        if (fontSizeRep <= 8.0f) {
            fontSizeRep = 8.0f
        }


        var fontSizeRepDate = 16f
        try {
            fontSizeRepDate = NotifyUtils.getDefaultPreferences(activity).getString("popup_date_font_size", "16")!!.toFloat()
        } catch (e: java.lang.Exception) {
        }
        if (fontSizeRepDate <= 7.0f) {
            fontSizeRepDate = 7.0f
        }

        var senderName: String? = ""
        var stampOrImage: String? = ""
        var msg: String? = ""
        var openLineAppPackage: String? = ""
        // One zero byte marks "no image yet"; if the talk row returns exactly this, the user row's
        // image is used instead further down.
        var chatImg: ByteArray? = byteArrayOf(0)
        var groupName: String? = ""
        var chatId: String? = ""

        val userDbAdapter = UserStore.getInstance(activity).also { activity.mDbUserAdapter = it }
        userDbAdapter.ensureDatabase()

        this@PopupWindowActivity.mDbTalkAdapter = TalkHistoryStore.getInstance(activity)
        this@PopupWindowActivity.mDbTalkAdapter.ensureDatabase()


        var max_id: String? = ""
        var min_id: String? = ""
        var isError = false
        var cursor: Cursor? = null
        var cursor2: Cursor? = null
        try {
            val talkDbAdapter = this@PopupWindowActivity.mDbTalkAdapter
            // The raw query runs while holding the store's monitor.
            cursor = synchronized(talkDbAdapter) {
                talkDbAdapter.database.rawQuery("SELECT MAX(_id) FROM talk_history", null)
            }

            cursor2 = this@PopupWindowActivity.mDbTalkAdapter.queryMinId()

            // On an empty table MAX(_id) still returns one row holding NULL; with no entry to
            // show, that counts as an error too.
            if (cursor == null || cursor.count <= 0 || cursor.moveToFirst().not() || cursor.isNull(0)) {
                isError = true
            } else {
                max_id = cursor.getString(0)
            }

            if (cursor2 == null || cursor2.count <= 0 || cursor2.moveToFirst().not()) {
                isError = true
            } else {
                min_id = cursor2.getString(0)
            }
        } catch (e: Exception) {

            binding.popupPreviousButton.isEnabled = false
            binding.popupNextButton.isEnabled = false
            return
        } finally {
            // Both ids are read as text above, so the cursors are closed on every path here.
            cursor?.close()
            cursor2?.close()
        }
        if (isError) {
            binding.popupPreviousButton.isEnabled = false
            binding.popupNextButton.isEnabled = false
            return
        }
        // A refresh (value 0) while browsing older rows keeps the view as it is. Example:
        // currentId 3 and maxId 7 → return. After resetState both are 0, so the call goes on and
        // jumps to the newest row.
        if (value == 0 && this@PopupWindowActivity.maxId > this@PopupWindowActivity.currentId) {
            return
        }

        // No position yet, or already at or past the last known maximum: the position moves to the
        // newest id; an unparsable id gives 0.
        if (value == 0 && (this@PopupWindowActivity.currentId == 0 || this@PopupWindowActivity.maxId <= this@PopupWindowActivity.currentId)) {
            // Current position jumps to the newest entry
            var newestId = 0
            try {
                newestId = Integer.parseInt(max_id)
            } catch (e: Exception) {
            }
            this@PopupWindowActivity.currentId = newestId
        }

        // Largest id in the history table
        var parsedMaxId = 0
        try {
            parsedMaxId = Integer.parseInt(max_id)
        } catch (ex: Exception) {
        }
        // maxId is refreshed on every call that gets this far, so rows added since the last call
        // move the limit of the next button.
        this@PopupWindowActivity.maxId = parsedMaxId


        var cursor3: Cursor? = when (value) {
            1 -> {
                this@PopupWindowActivity.mDbTalkAdapter.queryNext(this@PopupWindowActivity.currentId.toString())
            }

            -1 -> {
                this@PopupWindowActivity.mDbTalkAdapter.queryPrevious(this@PopupWindowActivity.currentId.toString())
            }

            else -> {
                this@PopupWindowActivity.mDbTalkAdapter
                    .queryLike("_id", arrayOf(this@PopupWindowActivity.currentId.toString()))
            }
        }


        var type = 0
        var datetxt = ""

        // When the step finds no row, -1 falls back to the smallest id and other values to the
        // largest. Example: pressing previous on the oldest row shows that same row again.
        if (cursor3 == null || cursor3.count == 0 || cursor3.moveToFirst().not()) {
            cursor3?.close()
            if (value == -1) {

                cursor3 = this@PopupWindowActivity.mDbTalkAdapter.queryLike("_id", arrayOf(min_id))
            } else {

                cursor3 = this@PopupWindowActivity.mDbTalkAdapter.queryLike("_id", arrayOf(max_id))
            }
        }
        if (cursor3 == null || cursor3.count <= 0 || cursor3.moveToFirst().not()) {
        } else {
            // Column order used below: 0 _id, 1 type, 3 timestamp in ms, 4 sender, 5 image, 6 chat
            // id, 7 text, 8 stamp or image reference, 9 app package.
            this@PopupWindowActivity.currentId = cursor3.getInt(0)
            // Previous is enabled only above the smallest id and next only below maxId, so at
            // either end the matching button is disabled.
            if (this@PopupWindowActivity.currentId > 0 && this@PopupWindowActivity.currentId != Integer.parseInt(min_id)) {
                binding.popupPreviousButton.isEnabled = true
            } else {
                binding.popupPreviousButton.isEnabled = false
            }
            if (this@PopupWindowActivity.maxId <= this@PopupWindowActivity.currentId) {
                binding.popupNextButton.isEnabled = false
            } else {
                binding.popupNextButton.isEnabled = true
            }

            type = cursor3.getInt(1)
            senderName = cursor3.getString(4)
            chatImg = cursor3.getBlob(5)
            chatId = cursor3.getString(6)

            try {
                val ts: String = cursor3.getString(3)
                // kk is the 1 to 24 hour field; a missing or non-numeric timestamp shows "Date"
                // instead.
                datetxt = DateFormat.format("yyyy/MM/dd, kk:mm:ss", ts.toLong()).toString()
            } catch (e: java.lang.Exception) {
                datetxt = "Date"
            }

            if (type == 0) {

                msg = cursor3.getString(7)
                binding.popupMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeRep)
            } else {

                // Rows that are not text shrink the message text to size 0, so only the image area
                // carries the content.
                binding.popupMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0f)
            }
            stampOrImage = cursor3.getString(8)
            openLineAppPackage = cursor3.getString(9)
        }
        cursor3?.close()

        // A new listener is set for each entry, so the open button always uses the chat id and
        // package of the row shown.
        binding.popupAppOpenButton.setOnClickListener(PairClickListener(this@PopupWindowActivity, chatId, openLineAppPackage))


        val userQueryCursor = userDbAdapter.queryUsers(
            "_id",
            null,
            arrayOf(chatId)
        )

        // User row columns: 1 name, 2 group flag, 3 image; the name is used as a group suffix only
        // when the flag is 1.
        if (userQueryCursor == null || userQueryCursor.count <= 0 || userQueryCursor.moveToFirst().not()) {
        } else {
            // The user is already stored in the database
            if (Arrays.equals(chatImg, byteArrayOf(0))) {

                chatImg = userQueryCursor.getBlob(3)
            }

            if (userQueryCursor.getInt(2) == 1) {
                groupName = userQueryCursor.getString(1)
            }
        }
        userQueryCursor?.close()

        binding.popupDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeRepDate)
        binding.popupDate.text = datetxt

        val hideContent = NotifyUtils.getDefaultPreferences(this@PopupWindowActivity).getBoolean("notification_hide_message_content", false)
        // Content is masked when hiding is enabled and either the data flag screen_is_locked or
        // the lock screen extra is set.
        val hideNow = hideContent && (NotifyUtils.getDataPreferences(this@PopupWindowActivity).getBoolean("screen_is_locked", false) || activity.onLockScreen)

        if (hideNow) {
            // While masked, every navigation and open button is disabled and a generic text
            // replaces the message.
            binding.popupNextButton.isEnabled = false
            binding.popupPreviousButton.isEnabled = false
            binding.popupAppOpenButton.isEnabled = false

            binding.popupMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeRep)
            binding.popupMessage.text = this@PopupWindowActivity.getString(R.string.popup_new_message)
            binding.popupStampImage.setImageDrawable(null)
            binding.popupStampImage.setOnClickListener(PopupClickListener())

            // The locked flag only applies once.
            NotifyUtils.getDataPreferences(this@PopupWindowActivity).edit().putBoolean("screen_is_locked", false).apply()

            // Without show_name the icon and name are replaced and the method ends here; with it,
            // the real name and icon are filled below and the method returns before the message.
            if (NotifyUtils.getDefaultPreferences(this@PopupWindowActivity).getBoolean("notification_hide_message_content_show_name", false).not()) {
                binding.popupIconImage.setImageBitmap(null)
                binding.popupName.text = "Popup Notifier"
                return
            }
        }

        try {
            // A null or undecodable image shows no icon instead of failing the whole update.
            binding.popupIconImage.setImageBitmap(BitmapFactory.decodeByteArray(chatImg, 0, chatImg!!.size))
        } catch (e: java.lang.Exception) {
            binding.popupIconImage.setImageBitmap(null)
        }

        binding.popupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeRep)
        // groupName is still "" unless the user row marked a group; for example sender "A" in
        // group "G" shows "A - G".
        if (groupName!!.length == 0) {
            binding.popupName.text = senderName
        } else {
            binding.popupName.text = senderName + " - " + groupName
        }

        if (hideNow) {
            return
        }

        binding.popupMessage.text = msg


        if (type == 0) {
            binding.popupStampImage.setImageDrawable(null)
            binding.popupStampImage.setOnClickListener(PopupClickListener())

        } else if (type == 1) {
            // Type 1 loads the image from its URI through BitmapLoadTask, which receives the image
            // view.
            val uriBuilder = Uri.parse(stampOrImage).buildUpon()
            val imageView: ImageView = binding.popupStampImage
            val bitmapLoadTask = BitmapLoadTask(imageView)
            bitmapLoadTask.execute(*arrayOf(uriBuilder))
        } else if (type == 2) {

            binding.popupStampImage.setOnClickListener(PopupClickListener())

            // Type 2 reads a local file below external storage at chats/<chat
            // id>/messages/<reference>, preferring the original and then the same path with
            // ".thumb".
            if (ContextCompat.checkSelfPermission(this@PopupWindowActivity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {

                val storageHeader = Environment.getExternalStorageDirectory().path + "/android/data/jp.naver.line.android/files/chats"

                val strChat: String = chatId!!

                val messageImage: String = stampOrImage!!

                var filename: String = storageHeader + "/" + strChat + "/messages/" + messageImage

                val thumbFilename = filename + ".thumb"

                var bmfile = File("")

                val imageDataPath: Int

                val originalFile = File(filename)
                val thumbFile = File(thumbFilename)

                if (originalFile.exists()) {
                    bmfile = originalFile
                    imageDataPath = 1
                } else if (thumbFile.exists()) {

                    bmfile = thumbFile
                    imageDataPath = 1
                    filename = thumbFilename
                } else {
                    filename = ""
                    imageDataPath = 0
                }
                // Image or video file found
                if (imageDataPath == 1) {
                    val imageBtmp =
                        BitmapFactory.decodeFile(filename)
                    binding.popupStampImage.setImageBitmap(imageBtmp)
                    binding.popupStampImage.setOnClickListener(
                        ImageOpenListener(
                            bmfile,
                            this,
                            1
                        )
                    )
                } else {

                    // With neither file present, the image and the message are cleared.
                    binding.popupStampImage.setImageBitmap(null)
                    binding.popupMessage.text = ""
                }
            } else {

                // Request code 1 is what onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf("android.permission.READ_EXTERNAL_STORAGE"),
                    1
                )
            }
        }

    }

    /**
     * With notification_turn_on_screen on and turnScreenOn true, the popup shows over the lock
     * screen and turns the screen on; otherwise it may only show over the lock screen. onDestroy
     * removes the same flags using the same preferences.
     */
    fun applyWindowFlags(turnScreenOn: Boolean) {
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_turn_on_screen", true) && turnScreenOn) {
            // API 27+ counterpart of FLAG_SHOW_WHEN_LOCKED and FLAG_TURN_SCREEN_ON
            try {
                if (Build.VERSION.SDK_INT >= 27) {
                    setShowWhenLocked(true)
                    setTurnScreenOn(true)
                } else {
                    window.addFlags(FLAG_SHOW_WHEN_LOCKED)
                    window.addFlags(FLAG_TURN_SCREEN_ON)
                }
            } catch (e: java.lang.Exception) {
            }

            val screen_on_keyguard = NotifyUtils.getDefaultPreferences(this).getString("notification_turn_on_screen_keyguard", "0")

            // Keyguard dismissal is requested only for the setting "1": through KeyguardHelper on
            // API 26+, or through the window flag below that, which onDestroy clears.
            if (screen_on_keyguard == "1") {
                // FLAG_DISMISS_KEYGUARD
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        KeyguardHelper.requestDismissKeyguard(this.getSystemService(KEYGUARD_SERVICE) as KeyguardManager, this)
                    } else {
                        window.addFlags(FLAG_DISMISS_KEYGUARD)
                    }
                } catch (e: java.lang.Exception) {
                }
            }

            // FLAG_KEEP_SCREEN_ON
            if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_keep_screen_on", false)) {
                window.addFlags(FLAG_KEEP_SCREEN_ON)
            }
        } else {

            // Shown above the lock screen without dismissing it.
            if (NotifyUtils.getDefaultPreferences(this).getBoolean("notification_show_when_locked", true)) {
                try {
                    if (Build.VERSION.SDK_INT >= 27) {
                        setShowWhenLocked(true)
                    } else {
                        window.addFlags(FLAG_SHOW_WHEN_LOCKED)
                    }
                } catch (e: java.lang.Exception) {
                }
            }
            // Set even when notification_show_when_locked is off, so it marks which branch ran
            // rather than whether the window flag was added.
            this.showWhenLocked = true
        }
    }

    /**
     * Skipped once "never" was chosen or when the ad-free license is held. opened picks the
     * unlocked title, and the answer returns to onResult as code 119.
     */
    fun showProtectHint(opened: Boolean) {
        if (NotifyUtils.getDataPreferences(this).getBoolean("never_hint_popup_protect_v186", false).not() && !NotifyUtils.getAdsPreferences(this).getBoolean("has_ad_free_license", false)) {

            val aboutFree: String

            if (opened) {
                aboutFree = this.getString(R.string.hint_popup_protect_title_unlocked)
            } else {
                aboutFree = this.getString(R.string.hint_popup_protect_title)
            }

            val dialog = PopupDialogBuilder(this)

            dialog.title = aboutFree
            dialog.message = this.getString(R.string.hint_popup_protect)
            dialog.setRequestCode(119)
            dialog.positiveLabel = this.getString(R.string.hint_popup_protect_billing)
            dialog.negativeLabel = this.getString(R.string.common_never)
            dialog.neutralLabel = this.getString(R.string.common_close)
            dialog.cancelable = false
            dialog.appIcon = true
            dialog.show()
        }
    }
}

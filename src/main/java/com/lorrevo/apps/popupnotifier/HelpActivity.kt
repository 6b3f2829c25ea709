/*
 * Shows the help screen in the user's colour theme. onCreate applies the theme from default
 * preferences and inflates the help layout. It checks by id that every expected child view exists,
 * wraps the root and the views it still needs in ActivityHelpBinding, and only then sets the
 * content. The buttons hand their clicks to HelpClickListener, one index per action, and the
 * Huawei text is chosen by SDK level. The up arrow in the action bar closes the screen.
 */
package com.lorrevo.apps.popupnotifier

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings

import app.popup.DialogResultListener
import app.popup.HelpClickListener
import app.popup.NotifyUtils

import databinding.ActivityHelpBinding

class HelpActivity : AppCompatActivity(), DialogResultListener {

    /**
     * Assigned once in onCreate before any listener is attached; because it is lateinit, reading
     * it before that throws.
     */
    private lateinit var binding: ActivityHelpBinding

    override fun onResult(tag: String, requestCode: Int, bundle: Bundle, dialog: Dialog?, resultBundle: Bundle?) {
        if (requestCode == 101) {
            bundle.getInt("result_bundle")
        }
    }

    override fun onDialogClose(tag: String) {
    }


    /**
     * The theme has to be applied before the layout is inflated; otherwise the inflated views take
     * their styled attributes from the theme in effect before.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // テーマ設定
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("theme_color_dark", false)) {
            // The dark flag wins over theme_color: when it is true, the colour choice is never
            // read.
            setTheme(R.style.AppTheme_Black_Dark)

        } else {

            // A missing key yields "1", the default theme; "5" maps to Orange, and an unknown
            // value such as "9" falls back to Default.
            val themeColor = NotifyUtils.getDefaultPreferences(this).getString("theme_color", "1")
            if (themeColor != null) {
                when (themeColor) {
                    "1" -> setTheme(R.style.AppTheme_Default)
                    "2" -> setTheme(R.style.AppTheme_Black)
                    "3" -> setTheme(R.style.AppTheme_Blue)
                    "4" -> setTheme(R.style.AppTheme_LightBlue)
                    "5" -> setTheme(R.style.AppTheme_Orange)
                    "6" -> setTheme(R.style.AppTheme_Pink)
                    "7" -> setTheme(R.style.AppTheme_Purple)
                    else -> setTheme(R.style.AppTheme_Default)
                }
            } else {
                // Reached only when the stored string is null, which also gives the default theme.
                setTheme(R.style.AppTheme_Default)
            }
        }

        // Viewバインディング
        val view = layoutInflater.inflate(R.layout.activity_help, null, false)

        // 必須ビューを取得し、見つからなければ例外を投げる
        fun <T : View> findRequiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup throws NullPointerException naming the resource id if the layout lacks that
        // view, so a renamed or removed id fails here at startup rather than later.
        val helpButtonAppSetting: Button = findRequiredView(R.id.help_button_app_setting)
        val helpButtonBatteryOptimizationSettings: Button =
            findRequiredView(R.id.help_button_battery_optimization_settings)
        val helpButtonEmail: Button = findRequiredView(R.id.help_button_email)
        val helpButtonNotificationAccess: Button = findRequiredView(R.id.help_button_notification_access)
        // Lookups whose results are dropped exist only for that presence check; the binding below
        // keeps just the views that get listeners or text.
        findRequiredView<Button>(R.id.help_button_open_android_settings)
        val helpButtonPlayStore: Button = findRequiredView(R.id.help_button_play_store)
        findRequiredView<TextView>(R.id.help_text)
        findRequiredView<TextView>(R.id.help_text_app_setting)
        findRequiredView<TextView>(R.id.help_text_asus_setting)
        val helpTextBatteryOptimizationSettings: TextView =
            findRequiredView(R.id.help_text_battery_optimization_settings)
        findRequiredView<TextView>(R.id.help_text_end)
        findRequiredView<TextView>(R.id.help_text_full_message_not_obtained)
        val helpTextHuaweiOperation: TextView = findRequiredView(R.id.help_text_huawei_operation)
        findRequiredView<TextView>(R.id.help_text_huawei_setting)
        findRequiredView<TextView>(R.id.help_text_line_app_lcoknoti_settings)
        findRequiredView<TextView>(R.id.help_text_line_app_noti_settings)
        findRequiredView<TextView>(R.id.help_text_line_app_running)
        findRequiredView<TextView>(R.id.help_text_message_not_obtained)
        findRequiredView<TextView>(R.id.help_text_noti_sound)
        findRequiredView<TextView>(R.id.help_text_notification_access)
        findRequiredView<TextView>(R.id.help_text_other_bugs)
        findRequiredView<TextView>(R.id.help_text_phone_other_setting)
        findRequiredView<TextView>(R.id.help_text_play_store)
        findRequiredView<TextView>(R.id.help_text_restart)
        findRequiredView<TextView>(R.id.help_text_xiaomi_setting)
        findRequiredView<TextView>(R.id.help_title_asus_setting)
        findRequiredView<TextView>(R.id.help_title_full_message_not_obtained)
        findRequiredView<TextView>(R.id.help_title_huawei_setting)
        findRequiredView<TextView>(R.id.help_title_noti_sound)
        findRequiredView<TextView>(R.id.help_title_xiaomi_setting)
        // The Huawei and Xiaomi separator views are stored in the binding, although onCreate does
        // not use them again.
        val huaweiLine: View = findRequiredView(R.id.huawei_line)
        val xiaomiLine: View = findRequiredView(R.id.xiaomi_line)

        // The root of activity_help must be a ScrollView; any other root type makes this cast
        // throw ClassCastException.
        val rootView = view as ScrollView
        // The arguments must follow the binding constructor's parameter order: root first, then
        // buttons, texts and the two separator views.
        binding = ActivityHelpBinding(
            rootView,
            helpButtonAppSetting,
            helpButtonBatteryOptimizationSettings,
            helpButtonEmail,
            helpButtonNotificationAccess,
            helpButtonPlayStore,
            helpTextBatteryOptimizationSettings,
            helpTextHuaweiOperation,
            huaweiLine,
            xiaomiLine
        )

        // After this, each button gets the HelpClickListener index of its own action: 3 app
        // setting, 0 battery optimization, 4 email, 2 notification access, 1 Play Store. The
        // Huawei text uses one string for SDK 26 and up, one for 24 and 25, and one for older
        // versions.
        setContentView(rootView)

        // AndroidのバージョンからAndroid OSの設定変更方法を出しわける。
        val buildVersion = android.os.Build.VERSION.SDK_INT


        // ユーザー定義アプリケーション設定
        binding.helpButtonAppSetting.setOnClickListener(HelpClickListener(this, 3))

        //ファーウェイＶｅ対応
        if (buildVersion >= 26) {
            (binding.helpTextHuaweiOperation as TextView).text = getString(R.string.help_text_huawei_setting_android_8)
        } else if (buildVersion >= 24) {
            (binding.helpTextHuaweiOperation as TextView).text = getString(R.string.help_text_huawei_setting_android_7)
        } else {
            (binding.helpTextHuaweiOperation as TextView).text = getString(R.string.help_text_huawei_setting_android_6)
        }


        // 省電力設定から外すボタン押下時の処理
        binding.helpButtonBatteryOptimizationSettings.setOnClickListener(HelpClickListener(this, 0))

        // [PopUP Notifier]にメールするボタンを押下時の処理
        binding.helpButtonEmail.setOnClickListener(HelpClickListener(this, 4))

        // [通知アクセス]ボタンを押下時の処理
        binding.helpButtonNotificationAccess.setOnClickListener(HelpClickListener(this, 2))

        // Playストアボタン押下時の処理
        binding.helpButtonPlayStore.setOnClickListener(HelpClickListener(this, 1))

        // ActionBar有効化
        val actionBar = supportActionBar
        // supportActionBar is null when the theme has no action bar; any exception from enabling
        // the up arrow is caught and ignored, which leaves the screen without the arrow.
        if (actionBar != null) {
            try {
                actionBar.setDisplayHomeAsUpEnabled(true)
            } catch (e: Exception) {

            }

        }
    }

    /**
     * android.R.id.home is the up arrow enabled in onCreate. It closes this activity and returns
     * true so no further handling runs, while other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const val REQUEST_CODE = 0
    }
}

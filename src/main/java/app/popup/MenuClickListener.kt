/*
 * Turns a menu-button click into the action picked by the integer given at construction. Most
 * codes start an activity through the fragment. Codes 1 and 3 instead open dialogs built with
 * request codes 101 and 116, which are the codes MainMenuFragment.onResult handles. Any code
 * outside 0 to 5 opens RemoveAdsActivity.
 */
package app.popup

import android.content.Intent
import android.view.View
import com.lorrevo.apps.popupnotifier.HelpActivity
import com.lorrevo.apps.popupnotifier.MyApplication
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity
import com.lorrevo.apps.popupnotifier.R
import com.lorrevo.apps.popupnotifier.RecommendedAppActivity
import com.lorrevo.apps.popupnotifier.RemoveAdsActivity
import com.lorrevo.apps.popupnotifier.SettingsActivity

class MenuClickListener(
    val fragment: MainMenuFragment,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Assigned only in branches that start an activity; the dialog branches never read it, so
        // Kotlin allows leaving it unassigned there.
        val intent: Intent
        when(action) {
            0 -> {
                intent = Intent(fragment.activity, RecommendedAppActivity::class.java)
                fragment.startActivity(intent)
            }
            1 -> {
                // アプリバージョン
                var builder = PopupDialogBuilder(fragment).apply {
                    title = fragment.getString(R.string.app_name)
                    setRequestCode(101)
                    negativeLabel = fragment.getString(R.string.common_close)
                    cancelable = true
                    appIcon = true
                    customViewId = R.layout.info_dialog
                }
                builder.show()

            }
            2 -> {
                // ポップアップ Test
                val app = MyApplication.instance
                val pref = NotifyUtils.getDefaultPreferences(app.getContext())
                // The default is true, so if use_old_popup_design was never stored, the test opens
                // the old PopupWindowActivity.
                if (pref.getBoolean("use_old_popup_design", true)) {
                    intent = Intent(fragment.activity, PopupWindowActivity::class.java)
                    fragment.startActivity(intent)
                }
                else {
                    intent = Intent(fragment.activity, PopupWindowNewActivity::class.java)
                    fragment.startActivity(intent)
                }
            }
            3 -> {
                // ポップアップデザイン
                var builder = PopupDialogBuilder(fragment).apply {
                    title = fragment.getString(R.string.select_popup_design)
                    // Keep this order: MainMenuFragment.onResult maps result 0 to
                    // createShortcut(true) and result 1 to createShortcut(false).
                    items = arrayOf(
                        fragment.getString(R.string.new_design_popup),
                        fragment.getString(R.string.old_design_popup)
                    )
                    setRequestCode(116)
                    cancelable = true
                    appIcon = true
                }
                builder.show()
            }
            4 -> {
                // Setting Activity
                intent = Intent(fragment.activity, SettingsActivity::class.java)
                fragment.startActivity(intent)
            }
            5 -> {
                // Help Activity
                intent = Intent(fragment.activity, HelpActivity::class.java)
                fragment.startActivity(intent)
            }
            else -> {
                // 広告を削除する
                intent = Intent(fragment.activity, RemoveAdsActivity::class.java)
                fragment.startActivity(intent)
            }
        }
    }
}

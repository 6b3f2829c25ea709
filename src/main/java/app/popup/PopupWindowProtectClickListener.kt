/*
 * Handles taps on the popup's protect buttons. Each tap calls maybeAutoOpen and showProtectHint
 * with opened = false, and calls hideSideButtons with this listener's mode as protectCurrent, in
 * that order. It then shows a toast. The action value picks one of four branches, but every branch
 * runs the same steps, so only mode changes the outcome.
 */
package app.popup

import android.view.View
import android.widget.Toast
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import com.lorrevo.apps.popupnotifier.R

class PopupWindowProtectClickListener(
    val activity: PopupWindowActivity,
    val mode: Char,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(action) {
            0 -> {
                // 通知内容を見せないボタンに共通の処理
                activity.apply {
                    maybeAutoOpen(opened = false)
                    hideSideButtons(protectCurrent = mode)
                    showProtectHint(opened = false)
                    // Mode '0' picks the ads-tap message; any other character, including other
                    // digits, picks the general protect message.
                    val toast_msq = if (mode == '0') {
                        getString(R.string.popup_protect_message_ads_tap)
                    } else {
                        getString(R.string.popup_protect_message)
                    }
                    Toast.makeText(activity, toast_msq, Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                // 通知内容を見せないボタンに共通の処理
                activity.apply {
                    // Same steps and toast choice as action 0; actions 2 and any other value below
                    // repeat them unchanged.
                    maybeAutoOpen(opened = false)
                    hideSideButtons(protectCurrent = mode)
                    showProtectHint(opened = false)
                    val toast_msq = if (mode == '0') {
                        getString(R.string.popup_protect_message_ads_tap)
                    } else {
                        getString(R.string.popup_protect_message)
                    }
                    Toast.makeText(activity, toast_msq, Toast.LENGTH_SHORT).show()
                }
            }
            2 -> {
                // 通知内容を見せないボタンに共通の処理
                activity.apply {
                    maybeAutoOpen(opened = false)
                    hideSideButtons(protectCurrent = mode)
                    showProtectHint(opened = false)
                    val toast_msq = if (mode == '0') {
                        getString(R.string.popup_protect_message_ads_tap)
                    } else {
                        getString(R.string.popup_protect_message)
                    }
                    Toast.makeText(activity, toast_msq, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // 通知内容を見せないボタンに共通の処理
                activity.apply {
                    maybeAutoOpen(opened = false)
                    hideSideButtons(protectCurrent = mode)
                    showProtectHint(opened = false)
                    val toast_msq = if (mode == '0') {
                        getString(R.string.popup_protect_message_ads_tap)
                    } else {
                        getString(R.string.popup_protect_message)
                    }
                    Toast.makeText(activity, toast_msq, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

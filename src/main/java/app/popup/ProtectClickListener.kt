/*
 * Handles a tap on a protected area of the popup: it refreshes the presenter, hides the side
 * buttons for the given protect mode, hides the protect hint and shows a short toast. The page
 * number is stored as kind, but every branch runs the same steps. Only protectMode changes the
 * outcome: '0' picks the ads-tap message and any other value the general protect message.
 */
package app.popup

import android.view.View
import android.widget.Toast
import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity
import com.lorrevo.apps.popupnotifier.R

class ProtectClickListener(val activity: PopupWindowNewActivity, protectMode: Char, page: Int) : View.OnClickListener {
    val protectMode: Char
    val kind: Int
    override fun onClick(v: View?) {
        // Any kind value, including negative or unknown pages, reaches identical code through the
        // else branch.
        when (kind) {
            0   -> {
                activity.refreshPresenter(false)
                activity.hideSideButtons(protectMode)
                activity.showProtectHint(false)
                Toast.makeText(
                    activity,
                    if (protectMode == '0') activity.getString(R.string.popup_protect_message_ads_tap)
                    else activity.getString(R.string.popup_protect_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            1   -> {
                activity.refreshPresenter(false)
                activity.hideSideButtons(protectMode)
                activity.showProtectHint(false)
                Toast.makeText(
                    activity,
                    if (protectMode == '0') activity.getString(R.string.popup_protect_message_ads_tap)
                    else activity.getString(R.string.popup_protect_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            2   -> {
                activity.refreshPresenter(false)
                activity.hideSideButtons(protectMode)
                activity.showProtectHint(false)
                Toast.makeText(
                    activity,
                    if (protectMode == '0') activity.getString(R.string.popup_protect_message_ads_tap)
                    else activity.getString(R.string.popup_protect_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            else   -> {
                activity.refreshPresenter(false)
                activity.hideSideButtons(protectMode)
                activity.showProtectHint(false)
                Toast.makeText(
                    activity,
                    if (protectMode == '0') activity.getString(R.string.popup_protect_message_ads_tap)
                    else activity.getString(R.string.popup_protect_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Copies the constructor arguments into the read-only properties; page survives only as kind.
     */
    init {
        this.protectMode = protectMode
        kind = page
    }
}

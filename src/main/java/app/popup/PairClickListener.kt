/*
 * Forwards a click to PopupWindowActivity.openChatOrConfirm with the chat id and package fixed at
 * construction, either of which may be null.
 */
package app.popup

import android.view.View
import com.lorrevo.apps.popupnotifier.PopupWindowActivity

class PairClickListener(
    val activity: PopupWindowActivity,
    val chatId: String?,
    val appPackage: String?
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.openChatOrConfirm(chatId, appPackage)
    }

}

package app.popup

import android.view.View
import com.lorrevo.apps.popupnotifier.PopupWindowActivity

class PairClickListener(
    val activity: PopupWindowActivity,
    val first: String?,
    val second: String?
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val text_kari = first
        val text = second
        activity.openChatOrConfirm(text_kari, text)
    }

}

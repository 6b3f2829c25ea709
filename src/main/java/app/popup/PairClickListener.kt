package app.popup

import android.view.View
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import kotlin.jvm.internal.Ref

class PairClickListener(
    val activity: PopupWindowActivity,
    val first: Ref.ObjectRef<String>,
    val second: Ref.ObjectRef<String>
) : View.OnClickListener {

    /**
     * Both refs are read at click time, so values assigned after the listener was built are the
     * ones passed.
     */
    override fun onClick(view: View?) {
        val text_kari = first.element
        val text = second.element
        activity.openChatOrConfirm(text_kari, text)
    }

}

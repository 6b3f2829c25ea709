package listeners

import android.view.View
import app.popup.AlertDialogFragment
import app.popup.TalkListFragment
import app.popup.UserListAdapter
import app.popup.UserSummary

/**
 * Click listener chosen by case: 4 is the button on an AlertDialogFragment's custom view (sends
 * BUTTON_POSITIVE and closes), 5 is a row of the chat list (opens that chat).
 */
class HostClickListener(private val host: Any, private val case: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (case) {
            4 -> AlertDialogFragment.sendPositiveResult(host as AlertDialogFragment)
            5 -> {
                val user = view.tag as UserSummary
                ((host as UserListAdapter).fragment as TalkListFragment?)?.openTalk(user.userId, user.name)
            }
        }
    }
}

/*
 * Turns a long press on a list row into a dialog shown through PopupDialogBuilder on the adapter's
 * fragment. The constructor's type chooses the row kind. 0 means a user summary and opens a delete
 * confirmation with request code 115. Any other value means a talk message and opens an item list
 * with request code 113. The row's id, and for messages its text, go into a Bundle passed with
 * setParams.
 */
package app.popup

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorrevo.apps.popupnotifier.MyApplication
import com.lorrevo.apps.popupnotifier.R

class ItemLongClickListener(private val type: Int, private val adapter: RecyclerView.Adapter<*>) : View.OnLongClickListener {
	override fun onLongClick(view: View): Boolean {
		when (type) {
			0 -> {
				// The casts require the adapter and the view tag to match type 0; a mismatch
				// throws ClassCastException.
				val userAdapter = adapter as UserListAdapter
				val userSummary = view.tag as UserSummary
				// Without a fragment no dialog appears, but the long press is still consumed.
				if (userAdapter.fragment != null) {
					val fragment = userAdapter.fragment as TalkListFragment
					val bundle = Bundle()
					bundle.putString("dialog_user_delete_id", userSummary.userId)
					val dialogBuilder = PopupDialogBuilder(fragment)
					dialogBuilder.title = MyApplication.instance.getString(R.string.common_delete)
					dialogBuilder.message = MyApplication.instance.getString(R.string.popup_delete_confirm)
					dialogBuilder.setRequestCode(115)
					dialogBuilder.positiveLabel = MyApplication.instance.getString(R.string.common_delete)
					dialogBuilder.negativeLabel = MyApplication.instance.getString(R.string.common_cancel)
					dialogBuilder.setParams(bundle)
					dialogBuilder.cancelable = true
					dialogBuilder.appIcon = true
					dialogBuilder.show()
				}
			}
			else -> {
				val talkAdapter = adapter as TalkAdapter
				val talkMessage = view.tag as TalkMessage
				if (talkAdapter.fragment != null) {
					val fragment =  talkAdapter.fragment as TalkFragment
					val bundle = Bundle()
					bundle.putString("dialog_talk_delete_id", talkMessage.messageId)
					bundle.putString("dialog_talk_delete_message", talkMessage.messageText)
					val dialogBuilder = PopupDialogBuilder(fragment)
					dialogBuilder.title = MyApplication.instance.getString(R.string.common_operation)
					// Items replace the message and button labels here, so this dialog offers
					// delete and copy choices instead of a yes/no prompt.
					dialogBuilder.items = arrayOf<String>(
						MyApplication.instance.getString(R.string.common_delete),
						MyApplication.instance.getString(R.string.common_message_copy))
					dialogBuilder.setRequestCode(113)
					dialogBuilder.setParams(bundle)
					dialogBuilder.cancelable = true
					dialogBuilder.appIcon = true
					dialogBuilder.show()
				}
			}
		}
		// Returns true in both branches, even when no dialog was shown.
		return true
	}
}

/*
 * Maps an action number, fixed at construction, to one popup screen operation on each click.
 * Actions 0, 1, 8, 9 and any unknown number all mark the popup as closed by the user and finish
 * it. The other actions show a delete confirmation, open the chat, step the shown content, or
 * toggle auto-open together with its protect hint.
 */
package app.popup

import android.view.View
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import com.lorrevo.apps.popupnotifier.R

/**
 * ポップアップ画面の各ボタン操作を担うリスナー。
 * 閉じる・削除など用途に応じてアクション番号で処理を振り分ける。
 */
class PopupWindowActionListener(
  private val activity: PopupWindowActivity,
  private val action: Int
) : View.OnClickListener {
  override fun onClick(view: View?) {
    when (action) {
        0 -> {
            activity.closedByUser = true
            activity.finish()
        }
        1 -> {
            activity.closedByUser = true
            activity.finish()
        }
        // Deleting does not happen at once: a cancelable dialog tagged with request code 110 asks
        // the user first.
        2 -> PopupDialogBuilder(activity).apply {
            title = activity.getString(R.string.common_delete)
            message = activity.getString(R.string.popup_delete_confirm)
            setRequestCode(110)
            positiveLabel = activity.getString(R.string.common_delete)
            negativeLabel = activity.getString(R.string.common_cancel)
            cancelable = true
            appIcon = true
        }.show()
        // Failures while opening the chat are swallowed, so the tap then has no further effect.
        3 -> try {
            activity.openChatOrConfirm("null", "null")
        } catch (_: Exception) {
        }
        4 -> activity.updateContent(-1)
        5 -> activity.updateContent(1)
        6 -> {
            activity.maybeAutoOpen(false)
            activity.showProtectHint(false)
        }
        // Same as 6 but with true, and the buttons are hidden as well.
        7 -> {
            activity.maybeAutoOpen(true)
            activity.showProtectHint(true)
            activity.hideButtons()
        }
        8 -> {
            activity.closedByUser = true
            activity.finish()
        }
        9 -> {
            activity.closedByUser = true
            activity.finish()
        }
        else -> {
            activity.closedByUser = true
            activity.finish()
        }
    }
  }
}

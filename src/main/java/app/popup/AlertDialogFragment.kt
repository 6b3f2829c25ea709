/*
 * Builds an AlertDialog entirely from the fragment's arguments bundle and reports the outcome to a
 * DialogResultListener. onAttach takes the listener from the target fragment, falling back to the
 * activity, and onDetach clears it, so results only reach a listener while the fragment is
 * attached. Button and item taps go through DialogButtonListener. The companion sendResult helpers
 * pack the chosen value under "result_bundle" with the tag, request code, dialog and "params"
 * bundle, then dismiss. Cancelling reports only the tag through onDialogClose. Every path calls
 * requireArguments(), so the fragment must be created with arguments.
 */
package app.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorrevo.apps.popupnotifier.R
import listeners.HostClickListener

class AlertDialogFragment : DialogFragment() {
    @JvmField var listener: DialogResultListener? = null

    /**
     * Exceptions from the base dismiss, such as a commit attempted after state was saved, are
     * swallowed so callers can dismiss at any point.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * @return リクエストコード
     */
    fun getRequestCode(): Int {
        // An explicit "request_code" argument wins over targetRequestCode; arguments holding
        // request_code 7 yield 7 even if a target was set with another code.
        return if (requireArguments().containsKey("request_code")) {
            requireArguments().getInt("request_code")
        } else targetRequestCode
    }

    /**
     * イベントリスナの設定。
     * ターゲットFragmentがなければActivityがDialogResultListenerを実装している必要がある。
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A target fragment takes precedence; only when none is set is the host activity used, and
        // it must implement DialogResultListener or check throws IllegalStateException.
        var target: Any? = targetFragment
        if (target == null) {
            target = activity
            check(target != null && target is DialogResultListener)
        }
        // A target fragment is cast without a check, so it must implement DialogResultListener or
        // this throws ClassCastException.
        listener = target as DialogResultListener
    }

    /**
     * キャンセル時にリスナへ通知する。
     */
    override fun onCancel(dialog: DialogInterface) {
        if (listener != null) {
            // A fragment added without a tag reports an empty string.
            val dialogTag: String = tag ?: ""
            getRequestCode()
            getDialog()
            requireArguments().getBundle("params")
            listener!!.onDialogClose(
                dialogTag
            )
        }
    }

    /**
     * ダイアログ作成
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val clickListener = DialogButtonListener(this)
        val title: String? = requireArguments().getString("title")
        val message: String? = requireArguments().getString("message")
        val items: Array<String>? = requireArguments().getStringArray("items")
        val positiveLabel: String? = requireArguments().getString("positive_label")
        val negativeLabel: String? = requireArguments().getString("negative_label")
        val neutralLabel: String? = requireArguments().getString("neutral_label")
        // Bundle.getBoolean returns false for a missing key, so the dialog is non-cancelable
        // unless "cancelable" is set true.
        isCancelable = requireArguments().getBoolean("cancelable")
        val isIcon = requireArguments().getBoolean("app_icon")
        // Missing ints read as 0, which here means no custom layout and no custom button.
        val customViewId: Int = requireArguments().getInt("custom_view_id")
        val buttonId: Int = requireArguments().getInt("button_id_on_custom_view")
        val customDialogTag: String? = requireArguments().getString("custom_dialog_tag")
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireActivity()
        )
        // TextUtils.isEmpty treats null and blank alike, so an absent title, message or label
        // simply omits that part of the dialog.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message)
        }
        // An empty items array adds no list, just like a missing one.
        if (items != null && items.size > 0) {
            builder.setItems(items, clickListener)
        }
        if (!TextUtils.isEmpty(positiveLabel)) {
            builder.setPositiveButton(positiveLabel, clickListener)
        }
        if (!TextUtils.isEmpty(negativeLabel)) {
            builder.setNegativeButton(negativeLabel, clickListener)
        }
        if (!TextUtils.isEmpty(neutralLabel)) {
            builder.setNeutralButton(neutralLabel, clickListener)
        }
        if (isIcon) {
            builder.setIcon(R.mipmap.ic_launcher)
        }
        // Only a nonzero buttonId gets a HostClickListener, attached to the view with that id
        // inside the inflated layout.
        if (customViewId != 0) {
            val inflater: LayoutInflater = requireActivity().getLayoutInflater()
            val contentView: View = inflater.inflate(customViewId, null)
            builder.setView(contentView)
            if (buttonId != 0) {
                contentView.findViewById<View>(buttonId)
                    .setOnClickListener(HostClickListener(this, 4))
            }
        }
        val dlg: AlertDialog = builder.create()
        dlg.setOnShowListener(DialogShowListener(this))
        return dlg
    }

    /**
     * イベントリスナの解除。
     */
    override fun onDetach() {
        super.onDetach()
        // With the listener cleared, the sendResult helpers skip the callback for a detached
        // fragment but still dismiss it.
        listener = null
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    companion object {
        /**
         * 結果（BUTTON_POSITIVE）送り返し
         * @param dialogFragment 処理対象ダイアログ
         */
        @JvmStatic
        fun sendPositiveResult(dialogFragment: AlertDialogFragment) {
            // Equivalent to sendResult with DialogInterface.BUTTON_POSITIVE (-1) stored under
            // "result_bundle".
            val result = Bundle()
            result.putInt("result_bundle", DialogInterface.BUTTON_POSITIVE)
            if (dialogFragment.listener != null) {
                dialogFragment.listener!!.onResult(
                    dialogFragment.tag ?: "",
                    dialogFragment.getRequestCode(),
                    result,
                    dialogFragment.dialog,
                    dialogFragment.requireArguments().getBundle("params")
                )
            }
            try {
                dialogFragment.dismiss()
            } catch (e: Exception) {
            }
        }

        /**
         * 結果送り返し
         * @param dialogFragment 処理対象ダイアログ
         * @param which 押下ボタン
         */
        @JvmStatic
        fun sendResult(dialogFragment: AlertDialogFragment, which: Int) {
            // The listener is called before dismissing, with the optional "params" bundle, which
            // is null when the argument is absent.
            val result = Bundle()
            result.putInt("result_bundle", which)
            if (dialogFragment.listener != null) {
                dialogFragment.listener!!.onResult(
                    dialogFragment.tag ?: "",
                    dialogFragment.getRequestCode(),
                    result,
                    dialogFragment.dialog,
                    dialogFragment.requireArguments().getBundle("params")
                )
            }
            try {
                dialogFragment.dismiss()
            } catch (e: Exception) {
            }
        }
    }
}

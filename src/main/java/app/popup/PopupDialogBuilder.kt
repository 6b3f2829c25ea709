/*
 * Collects dialog settings, either from the fluent setters or by writing the fields directly, and
 * show() packs them into a Bundle under fixed keys for an AlertDialogFragment. The builder is
 * bound to either an activity or a fragment, never both. That owner decides which fragment manager
 * shows the dialog and whether a result target is set.
 */
package app.popup

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

class PopupDialogBuilder {
    private val activity: AppCompatActivity?
    private val fragment: Fragment?
    var requestCode = -1
    var title: String? = null
    var message: String? = null
    /**
     * No setter covers items or customViewId, so they are set only by assigning the fields.
     */
    var items: Array<out String?>? = null
    var positiveLabel: String? = null
    var negativeLabel: String? = null
    var neutralLabel: String? = null
    var cancelable = true
    var appIcon = false
    var customViewId = 0
    var params: Bundle? = null
    /**
     * While the tag is still "default", setRequestCode replaces it with the code as text; for
     * example, setRequestCode(115) gives tag "115". A tag changed before that call is kept.
     */
    var tag = "default"

    constructor(activity: AppCompatActivity) {
        this.activity = activity
        fragment = null
    }

    constructor(parentFragment: Fragment) {
        this.fragment = parentFragment
        activity = null
    }

    fun setTitle(title: String?) = apply { this.title = title }
    fun setMessage(message: String?) = apply { this.message = message }
    fun setPositiveLabel(label: String?) = apply { positiveLabel = label }
    fun setNegativeLabel(label: String?) = apply { negativeLabel = label }
    fun setNeutralLabel(label: String?) = apply { neutralLabel = label }
    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
    fun setAppIcon(appIcon: Boolean) = apply { this.appIcon = appIcon }
    /**
     * Stores a new Bundle built from the argument, so later changes to the caller's Bundle are not
     * seen here.
     */
    fun setParams(params: Bundle?) = apply { this.params = Bundle(params) }
    fun setRequestCode(requestCode: Int) = apply { this.requestCode = requestCode; if ("default" == tag) tag = "" + requestCode }

    fun show() {
        val args = Bundle()
        args.putString("title", title)
        args.putString("message", message)
        args.putStringArray("items", items)
        args.putString("positive_label", positiveLabel)
        args.putString("negative_label", negativeLabel)
        args.putString("neutral_label", neutralLabel)
        args.putBoolean("cancelable", cancelable)
        args.putBoolean("app_icon", appIcon)
        args.putInt("custom_view_id", customViewId)
        args.putInt("button_id_on_custom_view", 0)
        args.putString("custom_dialog_tag", "")
        if (params != null) { args.putBundle("params", params) }

        val dialog = AlertDialogFragment()
        // Only a fragment owner is set as the dialog's target fragment, together with requestCode.
        if (fragment != null) { dialog.setTargetFragment(fragment, requestCode) }
        args.putInt("request_code", requestCode)
        dialog.arguments = args
        if (fragment != null) { fragment.fragmentManager; dialog.show(fragment.requireFragmentManager(), tag) }
        else if (activity != null) { try {
            val fm = activity.supportFragmentManager
            // On the activity path, nothing is shown if a fragment with this tag is already
            // present, and any exception from showing is swallowed.
            if (fm.findFragmentByTag(tag) == null) { dialog.show(fm, tag) }
        } catch (ignored: Exception) {
        } }
    }
}

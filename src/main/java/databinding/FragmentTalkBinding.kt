/*
 * Inflates fragment_talk and looks up three of its views once, when the binding is created. The
 * constructor is private, so inflate is the only way to build one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.lorrevo.apps.popupnotifier.R

/**
 * Views of TalkFragment's layout (fragment_talk).
 */
class FragmentTalkBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Each field is typed as a non-null View, so a lookup that returns null fails at construction.
     */
    val buttons: View = rootView.findViewById(R.id.buttons)
    val mainMessagePreviousButton: View = rootView.findViewById(R.id.main_message_previous_button)
    val mainMessageAppOpenButton: View = rootView.findViewById(R.id.main_message_app_open_button)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentTalkBinding(inflater.inflate(R.layout.fragment_talk, parent, attachToParent))
    }
}

/*
 * Shows the message screen: it inflates its layout and, once the view exists, puts a
 * TalkListFragment into R.id.main_message_container with arguments marking that it was not started
 * from the service. Its dialog callbacks do nothing.
 */
package app.popup

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lorrevo.apps.popupnotifier.R

class MessageFragment: Fragment(), DialogResultListener {

    /**
     * DialogClose 時のコールバック関数
     */
    override fun onDialogClose(tag: String) {
    }

    override fun onResult(tag: String, requestCode: Int, bundle: Bundle, dialog: Dialog?, info: Bundle?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_main_message, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val next = TalkListFragment()
                val args = Bundle()
                args.putBoolean("flag_start_fragment_from_service", false)
                // The chat id is the four-letter string "null", not a Kotlin null, so a reader of
                // this argument gets a non-null value.
                args.putString("flag_start_fragment_from_service_chat_id", "null")
                next.arguments = args
        if (activity != null) {
            // Uses the activity's fragment manager and commits only while attached. The tag
            // "fragment_list" lets the list be found again by tag.
            requireActivity().supportFragmentManager.beginTransaction().also {
                it.replace(R.id.main_message_container, next, "fragment_list")
                it.commit()
            }
        }
    }
}

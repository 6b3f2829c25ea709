package app.talkrow

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Views of one message row (fragment_popup_window_talk_row), filled in by TalkAdapter.
 */
class TalkRowBinding {
    lateinit var root: LinearLayout
    lateinit var dateText: TextView
    lateinit var iconImage: ImageView
    lateinit var nameText: TextView
    lateinit var stampImage: ImageView
    lateinit var talkText: TextView
}

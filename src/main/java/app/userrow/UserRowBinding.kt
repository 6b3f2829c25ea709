package app.userrow

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Views of one chat-list row (fragment_popup_window_list_row), filled in by UserListAdapter.
 */
class UserRowBinding {
    lateinit var root: LinearLayout
    lateinit var iconImage: ImageView
    lateinit var lastTalkText: TextView
    lateinit var nameText: TextView
    lateinit var unreadCountText: TextView
}

/*
 * Binds chat list entries to rows in list order, each showing an icon, a name, a date and an
 * unread count. One click listener and one long-click listener are shared by all rows, and every
 * bound row carries its UserSummary as tag. Row views are looked up by id when a holder is
 * created, and a missing view stops creation with an exception naming it.
 */
package app.popup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.userrow.UserRowBinding
import listeners.HostClickListener
import com.lorrevo.apps.popupnotifier.R

/**
 * The fragment may be null; it is kept as a DialogResultListener.
 */
class UserListAdapter(
    val items: List<UserSummary>,
    talkListFragment: TalkListFragment?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val fragment: DialogResultListener? = talkListFragment
    /**
     * Both listeners are built once per adapter and shared by every row.
     */
    val clickListener: View.OnClickListener = HostClickListener(this, 5)
    val longClickListener: View.OnLongClickListener = ItemLongClickListener(0, this)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MessageViewHolder
        val userSummary = items[position]
        viewHolder.iconView.setImageBitmap(userSummary.icon)
        viewHolder.nameView.text = userSummary.name
        viewHolder.dateView.text = userSummary.dateText
        val unread = userSummary.unreadCount
        viewHolder.unreadCountView.text = unread.toString()
        // The count is always written but shown only above zero: 0 hides the view, and 3 shows
        // "3".
        if (unread > 0) viewHolder.unreadCountView.visibility = View.VISIBLE else viewHolder.unreadCountView.visibility = View.GONE
        // The tag is set on every bind, so a recycled row points to the summary it now shows.
        viewHolder.binding.root.tag = userSummary
        viewHolder.binding.root.setOnClickListener(clickListener)
        viewHolder.binding.root.setOnLongClickListener(longClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_popup_window_list_row, parent, false)
        // missingId advances with each successful lookup, so the thrown message names the first
        // absent id. For example, if popup_user_name is missing, that name is reported.
        var missingId = R.id.popup_user_date
        if (ViewBindings.findChildViewById<TextView>(view, R.id.popup_user_date) != null) {
            missingId = R.id.popup_user_icon_image
            val iconImage = ViewBindings.findChildViewById<ImageView>(view, R.id.popup_user_icon_image)
            if (iconImage != null) {
                missingId = R.id.popup_user_last_talk
                val lastTalkText = ViewBindings.findChildViewById<TextView>(view, R.id.popup_user_last_talk)
                if (lastTalkText != null) {
                    missingId = R.id.popup_user_name
                    val nameText = ViewBindings.findChildViewById<TextView>(view, R.id.popup_user_name)
                    if (nameText != null) {
                        missingId = R.id.popup_user_unread_count
                        val unreadCountText = ViewBindings.findChildViewById<TextView>(view, R.id.popup_user_unread_count)
                        if (unreadCountText != null) {
                            val binding = UserRowBinding()
                            binding.root = view as LinearLayout
                            binding.iconImage = iconImage
                            binding.lastTalkText = lastTalkText
                            binding.nameText = nameText
                            binding.unreadCountText = unreadCountText
                            return MessageViewHolder(binding)
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
}

package app.popup

import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.popup.NotifyUtils.getDefaultPreferences
import com.lorrevo.apps.popupnotifier.MyApplication
import app.userrow.UserRowBinding

class MessageViewHolder(
        val binding: UserRowBinding
) : RecyclerView.ViewHolder(binding.root) {

	val iconView: ImageView = binding.iconImage
	val dateView: TextView = binding.lastTalkText
	val nameView: TextView = binding.nameText
	val unreadCountView: TextView = binding.unreadCountText

	/**
	 * Sizes are in sp from "popup_font_size". An unreadable value keeps 17. Date and unread count are
	 * one smaller than the name. For example, 17 gives 17/16, and 5 is raised to 8, giving 8/7.
	 */
	init {
		var fontSize = 17f
		try {
			val pref = getDefaultPreferences(MyApplication.instance)
			fontSize = pref.getString("popup_font_size", "17")!!.toFloat()
		} catch (e: Exception) {
		}
		if (fontSize <= 8) fontSize = 8f
		val fontSizeDate = fontSize - 1
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeDate)
		unreadCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeDate)
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

	}

	override fun toString(): String {
		return super.toString() + " '" + dateView.text + "'"
	}
}

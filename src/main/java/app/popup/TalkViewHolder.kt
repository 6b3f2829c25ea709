/*
 * Wraps one talk row binding, exposes its views, and applies the user's font sizes to them when
 * created.
 */
package app.popup

import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppContextHolder
import app.talkrow.TalkRowBinding

class TalkViewHolder(
    val adapter: TalkAdapter,
    val binding: TalkRowBinding
) : RecyclerView.ViewHolder(binding.root) {
    val icon: ImageView = binding.iconImage
    val nameView: TextView = binding.nameText
    val messageView: TextView = binding.talkText
    val dateView: TextView = binding.dateText
    val stampView: ImageView = binding.stampImage

    init {
        // Both sizes are read as string preferences, and a null or non-numeric value falls back to
        // 17 and 12. Values at or below 8 and 7 are raised to those floors, so "5" gives 8. The
        // results are written to the shared adapter, so each new holder overwrites them.
        adapter.fontSize = try {
            AppContextHolder.appContext().getDefaultPreferences().getString("popup_font_size", "17")!!.toFloat()
        } catch (_: Exception) {
            17f
        }
        if (adapter.fontSize <= 8f) adapter.fontSize = 8f
        adapter.nameFontSize = try {
            AppContextHolder.appContext().getDefaultPreferences().getString("popup_new_name_font_size", "12")!!.toFloat()
        } catch (_: Exception) {
            12f
        }
        if (adapter.nameFontSize <= 7f) adapter.nameFontSize = 7f

        // Scaled pixels, so the user's system font scale still applies.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.fontSize)
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.nameFontSize)
        // The date uses the name size, not the message size.
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.nameFontSize)
    }

    override fun toString(): String = "${super.toString()} '${messageView.text}'"
}

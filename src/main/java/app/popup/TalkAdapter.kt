/*
 * Binds chat messages to RecyclerView rows in reverse list order. Each row shows an icon, a sender
 * and a date. Depending on the message type, it then shows a stamp loaded in the background, an
 * image file read from external storage, or plain text. Font sizes live on the adapter: each
 * TalkViewHolder writes them from the preferences when it is created. One long-click listener
 * serves every row, and the bound message is kept as the row's tag.
 */
package app.popup

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.core.AppContextHolder
import app.talkrow.TalkRowBinding
import com.lorrevo.apps.popupnotifier.R
import java.io.File

/**
 * トークルーム内の各メッセージをスクロール可能なリスト形式で表示するアダプター。
 * テキスト・スタンプ・画像などメッセージの種類ごとに表示を切り替えて描画する。
 */
class TalkAdapter(
    val items: List<TalkMessage>,
    talkFragment: TalkFragment?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Kept as a DialogResultListener and may be null. ImageOpenListener casts it back to
     * TalkFragment to start the viewer.
     */
    val fragment: DialogResultListener? = talkFragment
    /**
     * These are defaults until a TalkViewHolder is created, which overwrites both sizes from the
     * preferences.
     */
    var fontSize: Float = 17f
    var nameFontSize: Float = 12f
    /**
     * One listener is shared by all rows; each bound row carries its message as tag.
     */
    val longClickListener: View.OnLongClickListener = ItemLongClickListener(1, this)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as TalkViewHolder
        val stampImageView = viewHolder.stampView
        val messageView = viewHolder.messageView
        // The index is reversed: with 5 items, position 0 shows items[4] and position 4 shows
        // items[0].
        val message = items[items.size - position - 1]
        val iconImageView = viewHolder.icon
        val bitmap = message.icon
        val fileName = message.fileName
        iconImageView.setImageBitmap(bitmap)
        viewHolder.nameView.text = message.senderName
        viewHolder.dateView.text = message.dateText
        // A recycled row drops the click listener of the image it showed before.
        stampImageView.setOnClickListener(null)
        // Type 1 is a stamp, type 2 is an image, and any other type is shown as text.
        when (message.messageType) {
            1 -> {
                messageView.visibility = View.GONE
                messageView.text = ""
                try {
                    if (AppContextHolder.appContext().getDefaultPreferences().getBoolean("theme_color_dark", false))
                        // A blank placeholder in the theme's shade shows until the background task
                        // sets the stamp. A preference failure only skips the placeholder.
                        stampImageView.setImageResource(R.drawable.gray_stamp_brank)
                    else
                        stampImageView.setImageResource(R.drawable.white_stamp_brank)
                } catch (_: Exception) {
                }
                // fileName is parsed as a URI and handed to the loading task as a builder.
                BitmapLoadTask(stampImageView).execute(Uri.parse(fileName).buildUpon())
            }
            2 -> {
                messageView.visibility = View.GONE
                // Without the permission the image view is not touched in this branch.
                if (ContextCompat.checkSelfPermission(AppContextHolder.appContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    val chatId = message.chatId
                    val absolutePath =
                        "${Environment.getExternalStorageDirectory().path}/android/data/jp.naver.line.android/files/chats/$chatId/messages/$fileName"
                    val thumbnailPath = absolutePath + ".thumb"
                    val originalFile = File(absolutePath)
                    val thumbnailFile = File("$absolutePath.thumb")
                    // The listener gets whichever file is picked below.
                    var imageFile = File("")
                    var imagePath = ""
                    var hasImage = false
                    // The full image is preferred over its thumbnail. For example, when only the
                    // .thumb file exists, the thumbnail is decoded and is also the file opened on
                    // tap.
                    if (originalFile.exists()) {
                        imageFile = originalFile
                        imagePath = absolutePath
                        hasImage = true
                    } else if (thumbnailFile.exists()) {
                        imageFile = thumbnailFile
                        imagePath = thumbnailPath
                        hasImage = true
                    }
                    if (hasImage) {
                        stampImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath))
                        stampImageView.setOnClickListener(ImageOpenListener(imageFile, this, 0))
                    } else {
                        // With neither file present, the row shows no image and, after the reset
                        // above, has no click action.
                        stampImageView.setImageBitmap(null)
                    }
                }
            }
            else -> {
                messageView.visibility = View.VISIBLE
                messageView.text = message.messageText
                stampImageView.setImageBitmap(null)
            }
        }
        // The row's tag carries the message for the shared long-click listener.
        viewHolder.binding.root.tag = message
        viewHolder.binding.root.setOnLongClickListener(longClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_popup_window_talk_row, parent, false)
        // missingId advances with each lookup, so the error names the first view the layout lacks.
        // For example, when the icon image is missing, the message names popup_talk_icon_image.
        var missingId = R.id.popup_talk_date
        val dateText = ViewBindings.findChildViewById<TextView>(view, R.id.popup_talk_date)
        if (dateText != null) {
            missingId = R.id.popup_talk_icon_image
            val iconImage = ViewBindings.findChildViewById<ImageView>(view, R.id.popup_talk_icon_image)
            if (iconImage != null) {
                missingId = R.id.popup_talk_name
                val nameText = ViewBindings.findChildViewById<TextView>(view, R.id.popup_talk_name)
                if (nameText != null) {
                    missingId = R.id.popup_talk_stamp_image
                    val stampImage = ViewBindings.findChildViewById<ImageView>(view, R.id.popup_talk_stamp_image)
                    if (stampImage != null) {
                        missingId = R.id.popup_talk_text
                        val talkText = ViewBindings.findChildViewById<TextView>(view, R.id.popup_talk_text)
                        if (talkText != null) {
                            val binding = TalkRowBinding()
                            binding.root = view as LinearLayout
                            binding.dateText = dateText
                            binding.iconImage = iconImage
                            binding.nameText = nameText
                            binding.stampImage = stampImage
                            binding.talkText = talkText
                            // Creating the holder also reapplies the font-size preferences to this
                            // adapter.
                            return TalkViewHolder(this, binding)
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
}

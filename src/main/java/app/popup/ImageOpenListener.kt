/*
 * Opens a tapped image file in an external viewer through a chooser. The host type decides how the
 * host is cast and who starts the activity: 0 means a TalkAdapter whose fragment starts it, and
 * any other value means a PopupWindowActivity. Both paths build the same view intent.
 */
package app.popup

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.core.content.FileProvider
import app.core.AppContextHolder
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import com.lorrevo.apps.popupnotifier.R
import java.io.File

/**
 * トーク内の画像をタップした際に端末の画像ビューアアプリで
 * 画像を開くためのクリックリスナー。
 */
class ImageOpenListener(
  private val imageFile: File,
  private val host: Any,
  private val hostType: Int
) : View.OnClickListener {
  override fun onClick(view: View?) {
    when (hostType) {
      0 -> openFullImage((host as TalkAdapter), imageFile)
      else -> openFullImageFromActivity((host as PopupWindowActivity), imageFile)
    }
  }

  /**
   * When the adapter has no fragment, the safe call skips the start and the tap does nothing.
   */
  private fun openFullImage(adapter: TalkAdapter, imageFile: File) {
    val intent = Intent().apply {
      action = Intent.ACTION_VIEW
      // Below API 24 a plain file URI is used. From 24 on, the file is shared as a content URI
      // through this FileProvider authority, which must match a provider declared for the app. The
      // type is always image/png, even for a thumbnail file.
      setDataAndType(
        if (Build.VERSION.SDK_INT < 24) Uri.fromFile(imageFile)
        else FileProvider.getUriForFile(
          AppContextHolder.appContext(),
          "com.example.apps.popupnotifier.fileprovider",
          imageFile
        ),
        "image/png"
      )
      flags = 270532609
    }
    (adapter.fragment as TalkFragment?)?.startActivity(
      Intent.createChooser(intent, AppContextHolder.appContext().getString(R.string.popup_image_open))
    )
  }

  /**
   * Builds the same intent as openFullImage, but the activity itself supplies the FileProvider
   * context and starts the chooser.
   */
  private fun openFullImageFromActivity(activity: PopupWindowActivity, imageFile: File) {
    val intent = Intent().apply {
      action = Intent.ACTION_VIEW
      setDataAndType(
        if (Build.VERSION.SDK_INT < 24) Uri.fromFile(imageFile)
        else FileProvider.getUriForFile(activity, "com.example.apps.popupnotifier.fileprovider", imageFile),
        "image/png"
      )
      flags = 270532609
    }
    activity.startActivity(
      Intent.createChooser(intent, activity.getString(R.string.popup_image_open))
    )
  }
}

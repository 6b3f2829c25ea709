/*
 * Installs a SwipeTouchListener on the given view and turns direction codes into paging in the
 * popup activity. Code 0 moves the content forward by one and code 1 moves it back by one, each
 * only while the matching next or previous button is enabled. Other codes are ignored, and
 * exceptions from the activity are swallowed.
 */
package app.popup

import android.view.View
import com.lorrevo.apps.popupnotifier.PopupWindowActivity

class SwipeTouchHandler(
        view: View,
        val activity: PopupWindowActivity
) {

    @JvmField var downX: Float = 0.toFloat()
    @JvmField var downY: Float = 0.toFloat()
    @JvmField var upX: Float = 0.toFloat()
    @JvmField var upY: Float = 0.toFloat()

    init {
        view.setOnTouchListener(SwipeTouchListener(this))
    }

    fun onSwipe(direction: Int) {
        when (direction) {
            0 -> try {
                if (activity.binding.popupNextButton.isEnabled) {
                    activity.updateContent(1)
                }
            } catch (ignored: Exception) {
            }

            1 -> try {
                if (activity.binding.popupPreviousButton.isEnabled) {
                    activity.updateContent(-1)
                }
            } catch (ignored: Exception) {
            }

            else -> {
            }
        }
    }

}

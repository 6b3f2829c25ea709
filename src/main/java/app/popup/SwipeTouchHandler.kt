package app.popup

import android.view.View
import com.lorrevo.apps.popupnotifier.PopupWindowActivity

class SwipeTouchHandler(
        view: View,
        val activity: PopupWindowActivity
) {

    var startX: Float = 0.toFloat()
    var startY: Float = 0.toFloat()
    var lastX: Float = 0.toFloat()
    var lastY: Float = 0.toFloat()

    init {
        view.setOnTouchListener(SwipeTouchListener(this))
    }

    /**
     * Direction 0 moves content by +1 and direction 1 by -1, each only while its matching button
     * is enabled. Other values do nothing, and errors from the activity are swallowed.
     */
    fun scrollPage(direction: Int) {
        when (direction) {
            0 -> try {
                if (activity.binding.actionButtonSecondary.isEnabled) {
                    activity.updateContent(1)
                }
            } catch (ignored: Exception) {
            }

            1 -> try {
                if (activity.binding.actionButtonTertiary.isEnabled) {
                    activity.updateContent(-1)
                }
            } catch (ignored: Exception) {
            }

            else -> {
            }
        }
    }

}

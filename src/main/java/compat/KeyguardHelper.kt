/*
 * Wraps Android 8.0 calls that build a minimum-importance notification channel, which callers make
 * silent, badge-free and hidden on the lock screen. It also asks the system to dismiss the
 * keyguard for an activity.
 */
package compat

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * API 26 calls for the service's notification channel and for dismissing the keyguard.
 */
@RequiresApi(Build.VERSION_CODES.O)
object KeyguardHelper {
    fun createChannel(name: String): NotificationChannel =
        NotificationChannel("ch_notification_area", name, NotificationManager.IMPORTANCE_MIN)

    fun configureChannel(channel: NotificationChannel) {
        channel.description = channel.name.toString()
    }

    fun applyChannelSettings(channel: NotificationChannel) {
        channel.setSound(null, null)
    }

    fun applyChannelFlags(channel: NotificationChannel) {
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
    }

    fun requestDismissKeyguard(keyguardManager: KeyguardManager, activity: Activity) {
        // Passing a null callback means the result of the dismiss request is not reported back.
        keyguardManager.requestDismissKeyguard(activity, null)
    }
}

/*
 * Reacts to broadcasts in one of two roles fixed at construction. In the activity role it
 * refreshes whichever popup screen is showing when a message update arrives: the open talk screen
 * if it shows the updated chat, otherwise the visible chat list. In the service role it records
 * screen and lock state in the service's isScreenOn and isOnLockScreen flags from SCREEN_ON,
 * SCREEN_OFF and USER_PRESENT. On screen-off it may also send an update broadcast and launch the
 * messaging app, as the preferences decide.
 */
package app.popup

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.widget.Toast
import com.lorrevo.apps.popupnotifier.MainActivity
import com.lorrevo.apps.popupnotifier.NotificationService
import com.lorrevo.apps.popupnotifier.R

/**
 * メッセージ受信の通知や画面消灯・点灯などのシステムイベントを受け取るBroadcastReceiver。
 * 表示中のトーク画面・一覧画面の更新や、画面消灯時のLINE自動起動を行う。
 */
class EventReceiver(
    val context: ContextWrapper,
    val mode: Int
) : BroadcastReceiver() {
    /**
     * The constructor's mode decides the receiver's role. With 0 the context must
     * be MainActivity, and with any other value it must be NotificationService. A wrong pairing
     * throws ClassCastException.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (mode) {
            0 -> {
                val extras = intent?.extras
                // Missing extras or a missing key count as a message. The chat id then falls back
                // to an empty string, which matches only a talk screen whose currentChatId is also
                // empty.
                val isMessage = extras?.getBoolean("broadcast_is_message") ?: true
                val chatId = extras?.getString("broadcast_chat_id") ?: ""
                if (isMessage) {
                    val main = this.context as MainActivity
                    val existing = main.supportFragmentManager.findFragmentByTag("fragment_talk")
                    if (existing != null && existing.isAdded) {
                        val talkFragment = existing as? TalkFragment
                        // Only a visible talk screen that shows this very chat is refreshed, and a
                        // paused one skips the reload. Both cases return here, so the list below
                        // is not touched.
                        if (talkFragment != null && talkFragment.isVisible && talkFragment.currentChatId == chatId) {
                            if (talkFragment.resumed) {
                                talkFragment.loadMoreMessages(talkFragment.atBottom)
                                return
                            }
                            return
                        }
                    }
                    val existingList = main.supportFragmentManager.findFragmentByTag("fragment_list")
                    if (existingList != null && existingList.isAdded && existingList.isVisible) {
                        val talkListFragment = existingList as TalkListFragment
                        // The list reloads its data and redraws every row only while resumed; a
                        // visible but paused list is left as it is.
                        if (!talkListFragment.resumed) return
                        talkListFragment.userData.reload()
                        talkListFragment.userListAdapter?.notifyDataSetChanged()
                        return
                    }
                    return
                }
                return
            }
            else -> {
                val service = this.context as NotificationService
                when (intent?.action) {
                    "android.intent.action.SCREEN_ON" -> {
                        // The lock flag is cleared only when the keyguard reports the device
                        // unlocked. On a locked device it stays set until USER_PRESENT arrives,
                        // and a failing keyguard lookup also leaves it set.
                        service.isScreenOn = true
                        try {
                            val keyguardService = service.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                            if (!keyguardService.isDeviceLocked) {
                                service.isOnLockScreen = false
                            }
                        } catch (_: Exception) {
                        }
                        return
                    }
                    "android.intent.action.SCREEN_OFF" -> {
                        // Screen off always counts as being on the lock screen, so the update sent
                        // below carries screen off and locked.
                        service.isScreenOn = false
                        service.isOnLockScreen = true
                        try {
                            if (service.getDefaultPreferences().getBoolean("notification_hide_message_content", false)) {
                                service.sendUpdateBroadcast("", false, service.isScreenOn, service.isOnLockScreen)
                            }
                        } catch (_: Exception) {
                        }
                        try {
                            // Auto start is tried only when this preference is on. A failure to
                            // read the preferences ends the handling silently.
                            if (service.getDefaultPreferences().getBoolean("auto_start_line", false)) {
                                try {
                                    // The received intent is reused and retargeted to the
                                    // messaging app's splash activity, in a new task as a service
                                    // must start it. If the start fails, a long
                                    // toast is shown.
                                    intent?.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity")?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    service.startActivity(intent)
                                    return
                                } catch (e: Exception) {
                                    Toast.makeText(service, service.getString(R.string.line_is_not_installed), Toast.LENGTH_LONG).show()
                                    return
                                }
                            }
                            return
                        } catch (e2: Exception) {
                            return
                        }
                    }
                    "android.intent.action.USER_PRESENT" -> {
                        // Unlocking clears only the lock flag; isScreenOn is left as SCREEN_ON set
                        // it.
                        service.isOnLockScreen = false
                        return
                    }
                    else -> return
                }
            }
        }
    }
}

/*
 * Shared helpers for the notification service: preference stores, chat lookups in UserStore and
 * TalkHistoryStore, a newest-first file sort, and the popup launch. showPopupNotification starts
 * the popup activity directly when the screen is on, and otherwise posts a full-screen
 * notification. scheduleWakeAlarm reads the same cancel_doze_before_screen_on flag, defaulting to
 * true, so both switch together.
 */
package app.popup

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.lorrevo.apps.popupnotifier.BlankBroadcastReceiver
import com.lorrevo.apps.popupnotifier.MyApplication
import com.lorrevo.apps.popupnotifier.NotificationService
import com.lorrevo.apps.popupnotifier.PopupWindowActivity
import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity
import com.lorrevo.apps.popupnotifier.R
import java.io.File
import java.util.Calendar

object NotifyUtils {

    /**
     * 画面表示前にセットして1秒後にDozeキャンセルを呼び出す無意味なアラーム
     */
    fun scheduleWakeAlarm(service: NotificationService) {

        // Turning the flag off disables the alarm here and makes showPopupNotification always take
        // its direct-start path.
        if (!getDefaultPreferences(service).getBoolean("cancel_doze_before_screen_on", true)) return
        val mgr = service.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            val AlarmTime = Calendar.getInstance()
            AlarmTime.timeInMillis = System.currentTimeMillis()
            // Example: called at time T, the alarm-clock entry is set for T + 1000 ms.
            AlarmTime.add(Calendar.MILLISECOND, 1000)

            val intent = Intent(service.applicationContext, BlankBroadcastReceiver::class.java)
            // Same request code 1 and same intent each time, so setAlarmClock replaces any earlier
            // alarm for this PendingIntent instead of adding another.
            val sender = PendingIntent.getBroadcast(service.applicationContext, 1, intent, PendingIntent.FLAG_IMMUTABLE)

            // From API 32 up the alarm is set only when canScheduleExactAlarms is true, else
            // nothing is scheduled; older versions always set it. Any exception is swallowed.
            if (if (Build.VERSION.SDK_INT > 31) mgr.canScheduleExactAlarms() else true) {
                val ac = AlarmManager.AlarmClockInfo(AlarmTime.timeInMillis, null)
                mgr.setAlarmClock(ac, sender)
            }
        } catch (e: Exception) {
        }
    }
    fun drawableToBitmap (drawable: Drawable): Bitmap {
        // A BitmapDrawable hands back its own bitmap, not a copy; any other drawable is drawn into
        // a new ARGB_8888 bitmap of its intrinsic size.
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        } else {
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
    /**
     * ads_preferences and data are private named stores kept apart from the default store, which
     * holds keys such as popup_font_size read elsewhere.
     */
    @JvmStatic
    fun getAdsPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences ("ads_preferences", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getDataPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences (
            "data", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getDefaultPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }


    /**
     * Returns (title, package) from columns 1 and 6 of the user row for chatId; with no row it
     * falls back to an empty title and a fixed package name.
     */
    @JvmStatic
    fun getChatInfo(chatId: String): Pair<String, String> {
        val userAdapter = UserStore.getInstance(MyApplication.instance)
        userAdapter.ensureDatabase()

        var notiTitleName: String
        var sentPackageName: String
        val cursor = userAdapter.queryUsers("_id", null, arrayOf(chatId))
        if (cursor != null && cursor.moveToFirst()) {
            notiTitleName = cursor.getString(1)
            sentPackageName = cursor.getString(6)
        } else {
            notiTitleName = ""
            sentPackageName = "jp.naver.line.android"
        }
        cursor?.close()

        return Pair(notiTitleName, sentPackageName)
    }


    /**
     * Sorts files[lo..hi] in place, newest first, with a Hoare-style quicksort pivoting on the
     * middle element's time; equal times may end in either order. Example: times 5, 9, 7 use pivot
     * 9 and swap to 9, 5, 7, then the right half sorts to 9, 7, 5.
     */
    fun sortFilesByModified(files: Array<File>, lo: Int, hi: Int) {
        if (lo >= hi) return
        val mid = files[(lo + hi) / 2].lastModified()
        var i = lo
        var j = hi
        while (i <= j) {
            while (files[i].lastModified() > mid) i++
            while (files[j].lastModified() < mid) j--
            if (i <= j) {
                val tmp = files[i]
                files[i] = files[j]
                files[j] = tmp
                i++
                j--
            }
        }
        // After partitioning, lo..j holds times at least the pivot and i..hi holds times at most
        // it.
        sortFilesByModified(files, lo, j)
        sortFilesByModified(files, i, hi)
    }

    fun showPopupNotification(context: ContextWrapper, isOnLockScreen: Boolean, isScreenOn: Boolean, chatId : String, inProximityMode : Boolean, isFar : Boolean) {

        // use_old_popup_design, default true, picks PopupWindowActivity over
        // PopupWindowNewActivity.
        val intentText = if(getDefaultPreferences(context.applicationContext).getBoolean("use_old_popup_design", true)){
             Intent(context.applicationContext, PopupWindowActivity::class.java)
        }else{
             Intent(context.applicationContext, PopupWindowNewActivity::class.java)
        }
        // NEW_TASK is needed because the context may be a service rather than an activity.
        intentText.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intentText.putExtra("notification_on_lock_screen", isOnLockScreen)
        intentText.putExtra("notification_on_display_is", isScreenOn)
        intentText.putExtra("notification_proximity_evented", inProximityMode)
        intentText.putExtra("notification_proximity_is_far", isFar)
        intentText.putExtra("flag_start_from_service", true)
        intentText.putExtra("flag_start_from_service_chat_id", chatId)

        val pendingIntent = PendingIntent.getActivity(context.applicationContext,0, intentText, PendingIntent.FLAG_IMMUTABLE)
        // Direct start when the screen is on or doze cancelling is off; otherwise a full-screen
        // notification carries the same intent.
        if (isScreenOn || !getDefaultPreferences(context).getBoolean("cancel_doze_before_screen_on",true)) {
            // popup_activity_start_way, default true, calls startActivity; false sends the
            // PendingIntent first and falls back to startActivity if sending throws.
            if(getDefaultPreferences(context).getBoolean("popup_activity_start_way", true)){
                try {
                    context.startActivity(intentText)
                } catch (e: Exception) {
                }
            }else{
                try {
                    pendingIntent.send()
                } catch (e: Exception) {
                    try {
                        context.startActivity(intentText)
                    } catch (e: Exception) {
                    }
                }
            }
        }else{
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            try {
                val nfMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val name: CharSequence = context.getString(R.string.noti_message_received)
                    val importance: Int = NotificationManager.IMPORTANCE_HIGH
                    // A high-importance, silent, badge-free channel hidden on the lock screen;
                    // creating it again with the same id adds no second channel.
                    val channel = NotificationChannel("message_received_4",name,importance)
                    channel.setDescription(name as String?)
                    channel.setSound(null, null)
                    channel.setShowBadge(false)
                    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
                    nfMgr.createNotificationChannel(channel)
                }
                val notification = NotificationCompat.Builder(context, "message_received_4")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle("message received")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setFullScreenIntent(pendingIntent, true)
                    .build()
                // Fixed id 900 means each new popup notification replaces the last one, and
                // setOngoing keeps it from being swiped away. The activity is also started
                // directly.
                nfMgr.notify(900, notification)
                context.startActivity(intentText)

            } catch (e: Exception) {

            }
        }
    }


    /**
     * Under the history store's lock, checks for at least one talk_history row for chatId; LIMIT 1
     * keeps the count at 0 or 1. With none, it calls clearExistsFlag on the user store rather than
     * removing the row here.
     */
    fun deleteChatIfNoHistory(chatId : String){
        var i = 0
        var userAdapter = UserStore.getInstance(MyApplication.instance)
        userAdapter.ensureDatabase()
        var historyAdapter = TalkHistoryStore.getInstance(MyApplication.instance)
        historyAdapter.ensureDatabase()
        synchronized(historyAdapter){
            val sql = "SELECT _id FROM talk_history WHERE chat_id = ? LIMIT 1"
            val cursor = historyAdapter.database.rawQuery( sql, arrayOf(chatId))
            if(cursor != null && cursor.moveToFirst() ) {
                i = cursor.count
            }
            cursor?.close()
        }
        if(i == 0){
            userAdapter.clearExistsFlag(chatId)
        }

    }

}

/**
 * Extension form of getDefaultPreferences so any Context can call context.getDefaultPreferences().
 */
fun Context.getDefaultPreferences(): SharedPreferences = NotifyUtils.getDefaultPreferences(this)

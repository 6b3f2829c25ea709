/*
 * Accepts .thumb files with a numeric stem shorter than 14 characters. The file's modified time
 * must also lie in a window fixed at construction, from photo_check_date seconds back (420 if the
 * setting can't be parsed) to 10 seconds ahead. MessageSyncTask builds one per run, so each sync
 * gets a fresh window.
 */
package app.popup

import app.popup.NotifyUtils.getDefaultPreferences
import com.lorrevo.apps.popupnotifier.NotificationService
import com.lorrevo.apps.popupnotifier.R
import java.io.File
import java.io.FileFilter
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

class RecentThumbFilter(service: NotificationService) : FileFilter {
    val startTime: Date
    val endTime: Date

    init {
        // 設定から写真・スタンプ判定期間（秒）-過去
        var photoCheckDate = 420
        try {
            val prop = getDefaultPreferences(service)
            // A missing setting uses the resource default; a non-integer value leaves 420.
            photoCheckDate = prop.getString("photo_check_date", service.getString(R.string.settings_photo_check_date))!!.toInt()
        } catch (e: Exception) {
        }
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, photoCheckDate * -1)
        startTime = calendar.getTime()
        // 写真・スタンプ判定期間-未来 10秒
        val calendar2 = Calendar.getInstance()
        calendar2.add(Calendar.SECOND, 10)
        endTime = calendar2.getTime()
    }

    override fun accept(file: File): Boolean {
        val modifiedDate = Date(file.lastModified())
        val fileName = file.name
        if (fileName.endsWith(".thumb")) {
            // replace drops every ".thumb", and BigDecimal also accepts stems such as "1.5" or
            // "-3".
            val temp = fileName.replace(".thumb", "")
            if (temp.length > 0) {
                try {
                    BigDecimal(temp)
                } catch (e: Exception) {
                    return false
                }
                val chatImageName = file.name.replace(".thumb", "")
                if (chatImageName.length < 14) {
                    // Both ends are exclusive. Example: with 60 at 12:00:00, a file from 11:59:30
                    // passes and one from 11:58:00 does not.
                    if (startTime.before(modifiedDate) && endTime.after(modifiedDate)) {
                        return true
                    } else {
                        return false
                    }
                }
            }
        }
        return false
    }
}

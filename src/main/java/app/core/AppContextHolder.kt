package app.core

import android.content.Context
import com.lorrevo.apps.popupnotifier.MyApplication

/**
 * The application context, for code that has none at hand.
 */
object AppContextHolder {
    @JvmStatic
    fun appContext(): Context = MyApplication.instance

    @JvmStatic
    fun getContext(): Context = appContext()
}

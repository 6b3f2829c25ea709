/*
 * Accepts any broadcast and ignores it: onReceive returns at once without touching the context or
 * the intent.
 */
package com.lorrevo.apps.popupnotifier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BlankBroadcastReceiver : BroadcastReceiver() {

    /*
        空のレシーバー
     */

    override fun onReceive(context: Context, intent: Intent) {
        return
    }

}

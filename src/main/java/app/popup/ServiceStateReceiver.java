/*
 * Copies a boolean from a received broadcast into a static flag of NotificationService, choosing
 * the flag by mode. A missing intent, missing extras or missing key all give false, so any
 * broadcast without the value clears the flag.
 */
package app.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrevo.apps.popupnotifier.NotificationService;

/**
 * One receiver class for two broadcasts. Mode 0 sets screenOffBlocked; any other value sets
 * proximityForced.
 */
public final class ServiceStateReceiver extends BroadcastReceiver {

    /**
     * Fixed at construction, so each of the two broadcasts needs its own instance.
     */
    public final int mode;

    public ServiceStateReceiver(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                onRunningPopupBroadcast(context, intent);
                break;
            default:
                onWindowFocusBroadcast(context, intent);
                break;
        }
    }

    private void onWindowFocusBroadcast(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();

        NotificationService.proximityForced = extras == null ? false : extras.getBoolean(
                "broadcast_window_focus"
        );
    }

    private void onRunningPopupBroadcast(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();

        NotificationService.screenOffBlocked = extras == null ? false : extras.getBoolean(
                "broadcast_running_popup"
        );
    }
}

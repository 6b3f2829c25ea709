/*
 * Broadcast receiver for the popup window activity, with two roles picked by mode. Mode 0 follows
 * screen on and off while the protect view is shown. Screen off sets a flag, and the next screen
 * on runs maybeAutoOpen(true) and clears it. Any other mode copies message broadcast extras into
 * the activity's display, lock-screen and proximity fields, then resets the activity state. When
 * the display is off and the turn-on-screen preference is on, it finishes the activity with
 * save-on-destroy set instead. Unlike NotificationReceiver, it reads no chat id.
 */
package app.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrevo.apps.popupnotifier.PopupWindowActivity;

import app.core.AppContextHolder;

public final class PopupActivityReceiver extends BroadcastReceiver {
    public final int mode;
    public final PopupWindowActivity activity;

    public PopupActivityReceiver(PopupWindowActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = null;
        String action = null;
        switch (mode) {
            case 0:
                if (intent != null) {
                    action = intent.getAction();
                }
                if (action != null) {
                    if (action.equals("android.intent.action.SCREEN_ON")) {
                        // The flag pairs a screen off with the next screen on, so auto-open runs
                        // once per cycle.
                        if (activity.protectShown && activity.showWhenLocked) {
                            activity.maybeAutoOpen(true);
                            activity.showWhenLocked = false;
                        }
                    } else if (action.equals("android.intent.action.SCREEN_OFF") && activity.protectShown) {
                        activity.showWhenLocked = true;
                    }
                }
                return;
            default:
                if (intent != null) {
                    bundle = intent.getExtras();
                }
                // With no extras the broadcast counts as a message on an active display and only
                // resets state.
                boolean isMessage = bundle != null ? bundle.getBoolean("broadcast_is_message") : true;
                activity.displayIsOn = bundle != null ? bundle.getBoolean("broadcast_display") : true;
                activity.onLockScreen = bundle != null ? bundle.getBoolean("broadcast_is_on_lcok_screen") : false;
                activity.proximityEvented = bundle != null ? bundle.getBoolean("broadcast_proximity_evented") : false;
                activity.proximityIsFar = bundle != null ? bundle.getBoolean("broadcast_proximity_is_far") : false;
                boolean display = activity.displayIsOn;
                if (isMessage) {
                    if (display) {
                        activity.resetState();
                        return;
                    }
                    // Default true: with the display off the activity is finished rather than
                    // reset unless this preference is off.
                    if (NotifyUtils.getDefaultPreferences(AppContextHolder.getContext()).getBoolean("notification_turn_on_screen", true)) {
                        if (NotifyUtils.getDefaultPreferences(AppContextHolder.getContext()).getBoolean("notification_hide_message_content", false)) {
                            // Committed synchronously, so the lock state is stored before finish.
                            NotifyUtils.getDataPreferences(AppContextHolder.getContext()).edit().putBoolean("screen_is_locked", activity.onLockScreen).commit();
                        }
                        try {
                            // Set before finish so destroy handling saves state and treats the
                            // close as not made by the user.
                            activity.saveOnDestroy = true;
                            activity.closedByUser = false;
                            activity.finish();
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    activity.resetState();
                    return;
                }
                activity.resetState();
        }
    }
}

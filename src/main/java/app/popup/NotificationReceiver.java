/*
 * Broadcast receiver for the popup window activity, with two roles picked by mode. Mode 0 tracks
 * screen on and off while the protect view is shown, and refreshes the presenter when the screen
 * comes back on after turning off. Any other mode copies message broadcast extras into the
 * activity's display, lock-screen and proximity fields. It then notifies the activity of the new
 * message. When the display is off and the turn-on-screen preference is set, it instead finishes
 * the activity with the chat id kept as pending.
 */
package app.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity;

import app.core.AppContextHolder;

public final class NotificationReceiver extends BroadcastReceiver {
    /**
     * 0 handles screen on/off events; any other value handles message broadcasts.
     */
    public final int mode;
    public final PopupWindowNewActivity activity;

    public NotificationReceiver(PopupWindowNewActivity activity, int mode) {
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
                        // windowVisible is set on screen off and cleared here, so the refresh runs
                        // once per off-on cycle.
                        if (activity.protectShown && activity.windowVisible) {
                            activity.refreshPresenter(true);
                            activity.windowVisible = false;
                        }
                    } else if (action.equals("android.intent.action.SCREEN_OFF") && activity.protectShown) {
                        activity.windowVisible = true;
                    }
                }
                return;
            default:
                if (intent != null) {
                    bundle = intent.getExtras();
                }
                // With no extras the broadcast counts as a message on an active display, so it
                // goes straight to notifyNewMessage.
                boolean isMessage = bundle != null ? bundle.getBoolean("broadcast_is_message") : true;
                activity.displayOn = bundle != null ? bundle.getBoolean("broadcast_display") : true;
                activity.onLockScreen = bundle != null ? bundle.getBoolean("broadcast_is_on_lcok_screen") : false;
                activity.proximityEvented = bundle != null ? bundle.getBoolean("broadcast_proximity_evented") : false;
                activity.proximityIsFar = bundle != null ? bundle.getBoolean("broadcast_proximity_is_far") : false;
                String chatId;
                // A missing bundle or chat id yields an empty chat id.
                if (bundle == null || (chatId = bundle.getString("broadcast_chat_id")) == null) {
                    chatId = "";
                }
                boolean display = activity.displayOn;
                if (isMessage) {
                    if (display) {
                        PopupWindowNewActivity.notifyNewMessage(activity, chatId);
                        return;
                    }
                    // Display off: with turn-on-screen enabled (default true) the activity is
                    // finished rather than notified; otherwise it is notified as usual.
                    if (NotifyUtils.getDefaultPreferences(AppContextHolder.getContext()).getBoolean("notification_turn_on_screen", true)) {
                        if (NotifyUtils.getDefaultPreferences(AppContextHolder.getContext()).getBoolean("notification_hide_message_content", false)) {
                            // commit writes synchronously, so the lock state is stored before the
                            // activity finishes.
                            NotifyUtils.getDataPreferences(AppContextHolder.getContext()).edit().putBoolean("screen_is_locked", activity.onLockScreen).commit();
                        }
                        try {
                            // Set before finish so the activity's destroy handling sees
                            // save-on-destroy, a close not made by the user, and the pending chat.
                            activity.saveOnDestroy = true;
                            activity.closingByUser = false;
                            activity.pendingChatId = chatId;
                            activity.finish();
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    PopupWindowNewActivity.notifyNewMessage(activity, chatId);
                    return;
                }
                PopupWindowNewActivity.notifyNewMessage(activity, chatId);
        }
    }
}

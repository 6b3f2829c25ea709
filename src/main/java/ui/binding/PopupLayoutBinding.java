/*
 * Inflates the popup layout activity_popup_window and keeps a typed reference to each of its named
 * views. inflate builds the view tree with no parent and looks up every view by resource id under
 * the new root. It then passes the results by position to the constructor, which stores each one
 * in a final field. getRoot returns that inflated root, and the caller must add it to a window or
 * container itself. Unlike PopupLayoutAltBinding, which wraps a tree built elsewhere, this class
 * creates a new tree on every inflate call, so two calls give two independent sets of views.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lorrevo.apps.popupnotifier.R;

/**
 * Binds the fuller popup layout. Besides the buttons and frames it shares with the alternate
 * binding, it exposes date, message, icon and stamp views, delete and next buttons, and a text
 * layout.
 */
public final class PopupLayoutBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    /**
     * The ten ad frames below come from ad_view_popup_old_* ids, which differ from the ids
     * PopupLayoutAltBinding reads.
     */
    public final FrameLayout adViewPopupOldBottom;

    public final FrameLayout adViewPopupOldBottomProtect;

    public final FrameLayout adViewPopupOldBottomScreen;

    public final FrameLayout adViewPopupOldBottomScreenProtect;

    public final FrameLayout adViewPopupOldMiddle;

    public final FrameLayout adViewPopupOldMiddleTop;

    public final FrameLayout adViewPopupOldTop;

    public final FrameLayout adViewPopupOldTopProtect;

    public final FrameLayout adViewPopupOldTopScreen;

    public final FrameLayout adViewPopupOldTopScreenProtect;

    public final Button popupAppOpenButton;

    public final ImageButton popupCloseButton;

    /**
     * popupDate, popupDeleteButton and popupIconImage have no counterpart in
     * PopupLayoutAltBinding, so code using them works only with this binding.
     */
    public final TextView popupDate;

    public final ImageButton popupDeleteButton;

    public final ImageView popupIconImage;

    /**
     * Read from popup_message. The alternate layout binds popup_hidden_message instead.
     */
    public final TextView popupMessage;

    public final TextView popupName;

    public final Button popupNextButton;

    public final Button popupPreviousButton;

    public final ImageView popupStampImage;

    /**
     * Bound from popup_text_layout. The alternate binding exposes a popup_container layout in its
     * place.
     */
    public final LinearLayout popupTextLayout;

    public final ImageButton popupUnlockButton;

    public final FrameLayout popupWindow;

    public final LinearLayout popupWindowBackgroundBottom;

    public final LinearLayout popupWindowBackgroundLeft;

    public final LinearLayout popupWindowBackgroundRight;

    public final LinearLayout popupWindowBackgroundTop;

    public final FrameLayout popupWindowBottomButtonProtect;

    public final FrameLayout popupWindowProtect;

    /**
     * Stores each argument as given, null included, with no checks. The fields are final, so a
     * binding never points at different views later.
     */
    public PopupLayoutBinding(ConstraintLayout rootLayout,
                              FrameLayout adViewPopupOldBottom,
                              FrameLayout adViewPopupOldBottomProtect,
                              FrameLayout adViewPopupOldBottomScreen,
                              FrameLayout adViewPopupOldBottomScreenProtect,
                              FrameLayout adViewPopupOldMiddle,
                              FrameLayout adViewPopupOldMiddleTop,
                              FrameLayout adViewPopupOldTop,
                              FrameLayout adViewPopupOldTopProtect,
                              FrameLayout adViewPopupOldTopScreen,
                              FrameLayout adViewPopupOldTopScreenProtect,
                              Button popupAppOpenButton,
                              ImageButton popupCloseButton,
                              TextView popupDate,
                              ImageButton popupDeleteButton,
                              ImageView popupIconImage,
                              TextView popupMessage,
                              TextView popupName,
                              Button popupNextButton,
                              Button popupPreviousButton,
                              ImageView popupStampImage,
                              LinearLayout popupTextLayout,
                              ImageButton popupUnlockButton,
                              FrameLayout popupWindow,
                              LinearLayout popupWindowBackgroundBottom,
                              LinearLayout popupWindowBackgroundLeft,
                              LinearLayout popupWindowBackgroundRight,
                              LinearLayout popupWindowBackgroundTop,
                              FrameLayout popupWindowBottomButtonProtect,
                              FrameLayout popupWindowProtect) {
        this.rootLayout = rootLayout;
        this.adViewPopupOldBottom = adViewPopupOldBottom;
        this.adViewPopupOldBottomProtect = adViewPopupOldBottomProtect;
        this.adViewPopupOldBottomScreen = adViewPopupOldBottomScreen;
        this.adViewPopupOldBottomScreenProtect = adViewPopupOldBottomScreenProtect;
        this.adViewPopupOldMiddle = adViewPopupOldMiddle;
        this.adViewPopupOldMiddleTop = adViewPopupOldMiddleTop;
        this.adViewPopupOldTop = adViewPopupOldTop;
        this.adViewPopupOldTopProtect = adViewPopupOldTopProtect;
        this.adViewPopupOldTopScreen = adViewPopupOldTopScreen;
        this.adViewPopupOldTopScreenProtect = adViewPopupOldTopScreenProtect;
        this.popupAppOpenButton = popupAppOpenButton;
        this.popupCloseButton = popupCloseButton;
        this.popupDate = popupDate;
        this.popupDeleteButton = popupDeleteButton;
        this.popupIconImage = popupIconImage;
        this.popupMessage = popupMessage;
        this.popupName = popupName;
        this.popupNextButton = popupNextButton;
        this.popupPreviousButton = popupPreviousButton;
        this.popupStampImage = popupStampImage;
        this.popupTextLayout = popupTextLayout;
        this.popupUnlockButton = popupUnlockButton;
        this.popupWindow = popupWindow;
        this.popupWindowBackgroundBottom = popupWindowBackgroundBottom;
        this.popupWindowBackgroundLeft = popupWindowBackgroundLeft;
        this.popupWindowBackgroundRight = popupWindowBackgroundRight;
        this.popupWindowBackgroundTop = popupWindowBackgroundTop;
        this.popupWindowBottomButtonProtect = popupWindowBottomButtonProtect;
        this.popupWindowProtect = popupWindowProtect;
    }

    /**
     * Inflates activity_popup_window and passes its views in the constructor's order.
     */
    public static PopupLayoutBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root comes back detached. The layout_*
        // attributes on its root element are not turned into LayoutParams, because there is no
        // parent to create them. The cast throws ClassCastException if the layout's root element
        // is not a ConstraintLayout.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.activity_popup_window, null, false);
        // Each lookup searches the new tree and yields null when the id is absent. The order must
        // match the constructor exactly: several neighbours share a type, so a swap still compiles
        // and silently binds the wrong view.
        return new PopupLayoutBinding(root,
                root.findViewById(R.id.ad_view_popup_old_bottom),
                root.findViewById(R.id.ad_view_popup_old_bottom_protect),
                root.findViewById(R.id.ad_view_popup_old_bottom_screen),
                root.findViewById(R.id.ad_view_popup_old_bottom_screen_protect),
                root.findViewById(R.id.ad_view_popup_old_middle),
                root.findViewById(R.id.ad_view_popup_old_middle_top),
                root.findViewById(R.id.ad_view_popup_old_top),
                root.findViewById(R.id.ad_view_popup_old_top_protect),
                root.findViewById(R.id.ad_view_popup_old_top_screen),
                root.findViewById(R.id.ad_view_popup_old_top_screen_protect),
                root.findViewById(R.id.popup_app_open_button),
                root.findViewById(R.id.popup_close_button),
                root.findViewById(R.id.popup_date),
                root.findViewById(R.id.popup_delete_button),
                root.findViewById(R.id.popup_icon_image),
                root.findViewById(R.id.popup_message),
                root.findViewById(R.id.popup_name),
                root.findViewById(R.id.popup_next_button),
                root.findViewById(R.id.popup_previous_button),
                root.findViewById(R.id.popup_stamp_image),
                root.findViewById(R.id.popup_text_layout),
                root.findViewById(R.id.popup_unlock_button),
                root.findViewById(R.id.popup_window),
                root.findViewById(R.id.popup_window_background_bottom),
                root.findViewById(R.id.popup_window_background_left),
                root.findViewById(R.id.popup_window_background_right),
                root.findViewById(R.id.popup_window_background_top),
                root.findViewById(R.id.popup_window_bottom_button_protect),
                root.findViewById(R.id.popup_window_protect));
    }

    @Override
    public final View getRoot() {
        // Returns the inflated root, which is the view to attach.
        return rootLayout;
    }

}

/*
 * Gives typed references to the views of a popup layout that has already been inflated. bind
 * receives the root and casts it to ConstraintLayout. It then finds every view by its resource id
 * once and passes the results by position to the constructor, which stores each one in a final
 * field. getRoot hands back that same root. Nothing is inflated here, so the caller creates the
 * view tree and attaches it. If an id is absent under the root, findViewById returns null, and
 * that null is stored, so any field may be null.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lorrevo.apps.popupnotifier.R;

/**
 * A variant of PopupLayoutBinding with the same root, frames and row layouts but fewer named
 * views. It has no date, no icon images, no delete button and no next button, and a single
 * unlock button. The two classes share no type beyond ViewBinding, so code written
 * against one cannot take the other.
 */
public final class PopupLayoutAltBinding implements ViewBinding {
    /**
     * Same object that bind received as its root; getRoot returns it.
     */
    public final ConstraintLayout rootLayout;

    /**
     * The ten ad frames below are looked up with ad_view_popup_* ids. These lack the old segment
     * found in PopupLayoutBinding's ids, so the two classes bind different frames.
     */
    public final FrameLayout adViewPopupBottom;

    public final FrameLayout adViewPopupBottomProtect;

    public final FrameLayout adViewPopupBottomScreen;

    public final FrameLayout adViewPopupBottomScreenProtect;

    public final FrameLayout adViewPopupMiddle;

    public final FrameLayout adViewPopupMiddleTop;

    public final FrameLayout adViewPopupTop;

    public final FrameLayout adViewPopupTopProtect;

    public final FrameLayout adViewPopupTopScreen;

    public final FrameLayout adViewPopupTopScreenProtect;

    public final Button appOpenButton;

    public final ImageButton closeButton;

    /**
     * Bound from popup_container, an id that PopupLayoutBinding does not look up.
     */
    public final LinearLayout popupContainer;

    /**
     * Bound from popup_hidden_message. PopupLayoutBinding reads popup_message instead.
     */
    public final TextView popupHiddenMessage;

    /**
     * Shares the popup_name id with PopupLayoutBinding.
     */
    public final TextView popupName;

    public final Button previousButton;

    public final ImageButton unlockButton;

    public final FrameLayout popupWindow;

    /**
     * The four background strips below come from popup_window_background_* ids, the same ids that
     * PopupLayoutBinding uses.
     */
    public final LinearLayout backgroundBottom;

    public final LinearLayout backgroundLeft;

    public final LinearLayout backgroundRight;

    public final LinearLayout backgroundTop;

    /**
     * Bound from popup_window_bottom_button_protect; windowProtect below comes from
     * popup_window_protect.
     */
    public final FrameLayout bottomButtonProtect;

    public final FrameLayout windowProtect;

    /**
     * The parameter order differs from PopupLayoutBinding: popupContainer comes right after
     * closeButton here. Swapping same-typed arguments still compiles but binds the wrong views.
     */
    public PopupLayoutAltBinding(ConstraintLayout rootView,
                                 FrameLayout adViewPopupBottom,
                                 FrameLayout adViewPopupBottomProtect,
                                 FrameLayout adViewPopupBottomScreen,
                                 FrameLayout adViewPopupBottomScreenProtect,
                                 FrameLayout adViewPopupMiddle,
                                 FrameLayout adViewPopupMiddleTop,
                                 FrameLayout adViewPopupTop,
                                 FrameLayout adViewPopupTopProtect,
                                 FrameLayout adViewPopupTopScreen,
                                 FrameLayout adViewPopupTopScreenProtect,
                                 Button appOpenButton,
                                 ImageButton closeButton,
                                 LinearLayout popupContainer,
                                 TextView popupHiddenMessage,
                                 TextView popupName,
                                 Button previousButton,
                                 ImageButton unlockButton,
                                 FrameLayout popupWindow,
                                 LinearLayout backgroundBottom,
                                 LinearLayout backgroundLeft,
                                 LinearLayout backgroundRight,
                                 LinearLayout backgroundTop,
                                 FrameLayout bottomButtonProtect,
                                 FrameLayout windowProtect) {
        // The assignments make no null or type checks. Whatever bind found, null included, is kept
        // as is, and the final fields never point at other views later.
        this.rootLayout = rootView;
        this.adViewPopupBottom = adViewPopupBottom;
        this.adViewPopupBottomProtect = adViewPopupBottomProtect;
        this.adViewPopupBottomScreen = adViewPopupBottomScreen;
        this.adViewPopupBottomScreenProtect = adViewPopupBottomScreenProtect;
        this.adViewPopupMiddle = adViewPopupMiddle;
        this.adViewPopupMiddleTop = adViewPopupMiddleTop;
        this.adViewPopupTop = adViewPopupTop;
        this.adViewPopupTopProtect = adViewPopupTopProtect;
        this.adViewPopupTopScreen = adViewPopupTopScreen;
        this.adViewPopupTopScreenProtect = adViewPopupTopScreenProtect;
        this.appOpenButton = appOpenButton;
        this.closeButton = closeButton;
        this.popupContainer = popupContainer;
        this.popupHiddenMessage = popupHiddenMessage;
        this.popupName = popupName;
        this.previousButton = previousButton;
        this.unlockButton = unlockButton;
        this.popupWindow = popupWindow;
        this.backgroundBottom = backgroundBottom;
        this.backgroundLeft = backgroundLeft;
        this.backgroundRight = backgroundRight;
        this.backgroundTop = backgroundTop;
        this.bottomButtonProtect = bottomButtonProtect;
        this.windowProtect = windowProtect;
    }

    /** Looks up the views of activity_popup_window_new under the given root. */
    public static PopupLayoutAltBinding bind(View rootView) {
        // Throws ClassCastException if the given root is not a ConstraintLayout. The lookups run
        // left to right, and each id must sit at the same position as its parameter, because many
        // neighbours share a type and a shifted id would still compile.
        return new PopupLayoutAltBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.ad_view_popup_bottom),
                rootView.findViewById(R.id.ad_view_popup_bottom_protect),
                rootView.findViewById(R.id.ad_view_popup_bottom_screen),
                rootView.findViewById(R.id.ad_view_popup_bottom_screen_protect),
                rootView.findViewById(R.id.ad_view_popup_middle),
                rootView.findViewById(R.id.ad_view_popup_middle_top),
                rootView.findViewById(R.id.ad_view_popup_top),
                rootView.findViewById(R.id.ad_view_popup_top_protect),
                rootView.findViewById(R.id.ad_view_popup_top_screen),
                rootView.findViewById(R.id.ad_view_popup_top_screen_protect),
                rootView.findViewById(R.id.popup_app_open_button),
                rootView.findViewById(R.id.popup_close_button),
                rootView.findViewById(R.id.popup_container),
                rootView.findViewById(R.id.popup_hidden_message),
                rootView.findViewById(R.id.popup_name),
                rootView.findViewById(R.id.popup_previous_button),
                rootView.findViewById(R.id.popup_unlock_button),
                rootView.findViewById(R.id.popup_window),
                rootView.findViewById(R.id.popup_window_background_bottom),
                rootView.findViewById(R.id.popup_window_background_left),
                rootView.findViewById(R.id.popup_window_background_right),
                rootView.findViewById(R.id.popup_window_background_top),
                rootView.findViewById(R.id.popup_window_bottom_button_protect),
                rootView.findViewById(R.id.popup_window_protect));
    }

    @Override
    public final View getRoot() {
        // Returns the root captured at construction, not a fresh lookup.
        return rootLayout;
    }
}

package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for a popup layout. It holds references to the layout's views, with rootLayout as
 * the root. Every field is final and is set once in the constructor, and nothing here checks the
 * fields for null.
 */
public final class PopupLayoutBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final FrameLayout firstFrame;

    public final FrameLayout secondFrame;

    public final FrameLayout thirdFrame;

    public final FrameLayout fourthFrame;

    public final FrameLayout fifthFrame;

    public final FrameLayout sixthFrame;

    public final FrameLayout seventhFrame;

    public final FrameLayout eighthFrame;

    public final FrameLayout ninthFrame;

    public final FrameLayout tenthFrame;

    public final FrameLayout eleventhFrame;

    public final FrameLayout twelfthFrame;

    public final FrameLayout thirteenthFrame;

    public final FrameLayout fourteenthFrame;

    public final Button actionButtonPrimary;

    public final ImageButton closeButton;

    public final TextView captionText;

    public final ImageButton firstIconButton;

    public final ImageView iconImage;

    public final TextView subtitleText;

    public final TextView titleText;

    public final Button actionButtonSecondary;

    public final Button actionButtonTertiary;

    public final ImageView secondIconImage;

    public final LinearLayout bodyLayout;

    public final ImageButton secondIconButton;

    /**
     * fifteenthFrame through nineteenthFrame come after the named views in the parameter list, not
     * after fourteenthFrame. Their numbering therefore does not match their position in the
     * constructor.
     */
    public final FrameLayout fifteenthFrame;

    public final LinearLayout footerLayout;

    public final FrameLayout sixteenthFrame;

    public final LinearLayout firstRowLayout;

    public final LinearLayout secondRowLayout;

    public final LinearLayout thirdRowLayout;

    public final FrameLayout seventeenthFrame;

    public final FrameLayout eighteenthFrame;

    public final FrameLayout nineteenthFrame;

    /**
     * Arguments are positional and many share a type. Swapping two FrameLayout, TextView, Button
     * or ImageButton arguments still compiles but binds the wrong views, so callers must pass the
     * views in exactly this order.
     */
    public PopupLayoutBinding(ConstraintLayout rootLayout,
                              FrameLayout firstFrame,
                              FrameLayout secondFrame,
                              FrameLayout thirdFrame,
                              FrameLayout fourthFrame,
                              FrameLayout fifthFrame,
                              FrameLayout sixthFrame,
                              FrameLayout seventhFrame,
                              FrameLayout eighthFrame,
                              FrameLayout ninthFrame,
                              FrameLayout tenthFrame,
                              FrameLayout eleventhFrame,
                              FrameLayout twelfthFrame,
                              FrameLayout thirteenthFrame,
                              FrameLayout fourteenthFrame,
                              Button actionButtonPrimary,
                              ImageButton closeButton,
                              TextView captionText,
                              ImageButton firstIconButton,
                              ImageView iconImage,
                              TextView subtitleText,
                              TextView titleText,
                              Button actionButtonSecondary,
                              Button actionButtonTertiary,
                              ImageView secondIconImage,
                              LinearLayout bodyLayout,
                              ImageButton secondIconButton,
                              FrameLayout fifteenthFrame,
                              LinearLayout footerLayout,
                              FrameLayout sixteenthFrame,
                              LinearLayout firstRowLayout,
                              LinearLayout secondRowLayout,
                              LinearLayout thirdRowLayout,
                              FrameLayout seventeenthFrame,
                              FrameLayout eighteenthFrame,
                              FrameLayout nineteenthFrame) {
        this.rootLayout = rootLayout;
        this.firstFrame = firstFrame;
        this.secondFrame = secondFrame;
        this.thirdFrame = thirdFrame;
        this.fourthFrame = fourthFrame;
        this.fifthFrame = fifthFrame;
        this.sixthFrame = sixthFrame;
        this.seventhFrame = seventhFrame;
        this.eighthFrame = eighthFrame;
        this.ninthFrame = ninthFrame;
        this.tenthFrame = tenthFrame;
        this.eleventhFrame = eleventhFrame;
        this.twelfthFrame = twelfthFrame;
        this.thirteenthFrame = thirteenthFrame;
        this.fourteenthFrame = fourteenthFrame;
        this.actionButtonPrimary = actionButtonPrimary;
        this.closeButton = closeButton;
        this.captionText = captionText;
        this.firstIconButton = firstIconButton;
        this.iconImage = iconImage;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.actionButtonSecondary = actionButtonSecondary;
        this.actionButtonTertiary = actionButtonTertiary;
        this.secondIconImage = secondIconImage;
        this.bodyLayout = bodyLayout;
        this.secondIconButton = secondIconButton;
        this.fifteenthFrame = fifteenthFrame;
        this.footerLayout = footerLayout;
        this.sixteenthFrame = sixteenthFrame;
        this.firstRowLayout = firstRowLayout;
        this.secondRowLayout = secondRowLayout;
        this.thirdRowLayout = thirdRowLayout;
        this.seventeenthFrame = seventeenthFrame;
        this.eighteenthFrame = eighteenthFrame;
        this.nineteenthFrame = nineteenthFrame;
    }

    @Override
    public final View getRoot() {
        return rootLayout;
    }

}

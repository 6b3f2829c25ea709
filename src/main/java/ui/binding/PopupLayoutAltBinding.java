package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * A variant of PopupLayoutBinding with the same root, frames and row layouts but fewer named
 * views. It has no caption, no icon images and no tertiary button, and a single iconButton. The
 * two classes share no type beyond ViewBinding, so code written against one cannot take the other.
 */
public final class PopupLayoutAltBinding implements ViewBinding {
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

    public final LinearLayout bodyLayout;

    public final TextView subtitleText;

    public final TextView titleText;

    public final Button actionButtonSecondary;

    public final ImageButton iconButton;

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
     * The parameter order differs from PopupLayoutBinding: bodyLayout comes right after
     * closeButton here. Swapping same-typed arguments still compiles but binds the wrong views.
     */
    public PopupLayoutAltBinding(ConstraintLayout rootView,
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
                                 LinearLayout bodyLayout,
                                 TextView subtitleText,
                                 TextView titleText,
                                 Button actionButtonSecondary,
                                 ImageButton iconButton,
                                 FrameLayout fifteenthFrame,
                                 LinearLayout footerLayout,
                                 FrameLayout sixteenthFrame,
                                 LinearLayout firstRowLayout,
                                 LinearLayout secondRowLayout,
                                 LinearLayout thirdRowLayout,
                                 FrameLayout seventeenthFrame,
                                 FrameLayout eighteenthFrame,
                                 FrameLayout nineteenthFrame) {
        // The root arrives as rootView and is stored as rootLayout, which is what getRoot returns.
        this.rootLayout = rootView;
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
        this.bodyLayout = bodyLayout;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.actionButtonSecondary = actionButtonSecondary;
        this.iconButton = iconButton;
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

package bindings;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

/**
 * View binding of activity_recommended_app. kind (the caller passes 11) names the binding's kind
 * and is not needed here.
 */
public final class ActivityRecommendedAppBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final View discountCalcDownload;
    public final View phraseListDownload;

    public ActivityRecommendedAppBinding(LinearLayout rootView, View discountCalcDownload,
            View phraseListDownload, int kind) {
        this.rootView = rootView;
        this.discountCalcDownload = discountCalcDownload;
        this.phraseListDownload = phraseListDownload;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}

package app.popup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lorrevo.apps.popupnotifier.RecommendedAppActivity;

/**
 * index picks the recommended app whose store page opens: 0 the discount calculator, any other
 * value the phrase list. The store ids are not in the sources, so these stand for them.
 */
public final class RecommendedButtonClickListener implements View.OnClickListener {
    public final RecommendedAppActivity activity;
    public final int index;

    public RecommendedButtonClickListener(RecommendedAppActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        String appId = index == 0 ? "com.example.discountcalculator" : "com.example.phraselist";
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
        // Restricts the view to the store app instead of any browser.
        storeIntent.setPackage("com.android.vending");
        activity.startActivity(storeIntent);
    }
}

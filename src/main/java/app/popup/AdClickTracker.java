/*
 * Listens to banner ad events and keeps an ad click counter in shared preferences over a time
 * window. The window length, the click limit and the hidden-times threshold all come from the
 * host's remote config. Each ad open either restarts the window with a count of one or adds one to
 * the count. Reaching the click limit records the time of that click and may raise a hidden-times
 * counter.
 */
package app.popup;

import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public final class AdClickTracker extends AdListener {
    /**
     * When true, ad opens leave every stored counter untouched.
     */
    public final boolean skipClickCount;
    public final SharedPreferences prefs;
    public final BannerAdManager host;

    public AdClickTracker(boolean skipClickCount, SharedPreferences prefs, BannerAdManager host) {
        super();
        this.skipClickCount = skipClickCount;
        this.prefs = prefs;
        this.host = host;
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        AdView ownAdView = host.ownAdView;
    }

    @Override
    public final void onAdOpened() {
        super.onAdOpened();
        // Counts clicks within a time window and records when the click limit is reached.
        if (!skipClickCount) {
            long currentTimeMillis = System.currentTimeMillis();
            SharedPreferences prefs = this.prefs;
            // Whole minutes since the window started. A missing start time reads as 0, giving
            // minutes since the epoch, so the first open normally starts a fresh window.
            long elapsedMinutes = (currentTimeMillis - prefs.getLong("ads_first_clicked_time", 0L)) / 1000 / 60;
            BannerAdManager host = this.host;
            if (elapsedMinutes >= host.remoteConfig.getLong("all_adsClickCountMinutes")) {
                prefs.edit().putLong("ads_first_clicked_time", currentTimeMillis).apply();
                prefs.edit().putInt("ads_clicked_count", 1).apply();
                return;
            }
            // The default of 1 matches the count written when a window starts. Example: stored
            // count 2 becomes 3, and if the configured maximum is 3 the limit branch below runs.
            int clickCount = prefs.getInt("ads_clicked_count", 1) + 1;
            prefs.edit().putInt("ads_clicked_count", clickCount).apply();
            if (clickCount >= host.remoteConfig.getLong("all_adsMaxClickTimes")) {
                prefs.edit().putLong("ads_last_clicked_time", currentTimeMillis).apply();
                // This compares two config values, not the running count, so the hidden-times
                // counter rises on every limit hit only when max clicks is at least the
                // hidden-times threshold.
                if (host.remoteConfig.getLong("all_adsMaxClickTimes") >= host.remoteConfig.getLong("all_adsHiddenTimesCountThreshold")) {
                    prefs.edit().putLong("ads_hidden_times", prefs.getLong("ads_hidden_times", 0L) + 1L).apply();
                }
            }
        }
    }
}

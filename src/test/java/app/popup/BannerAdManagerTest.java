/*
 * Robolectric tests that put an ad container into a bare activity, create a BannerAdManager for it
 * and refresh its ads. They then read the "ads_preferences" file to check the impression and click
 * counters and which ad unit the banner uses. refreshed() drives the main looper until it is idle,
 * so work the refresh posts finishes before any assertion. Tests seed the same preferences to
 * start from a click limit or an ad-free licence.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrevo.apps.popupnotifier.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which banner BannerAdManager loads, from the remote-config defaults and the ads preferences. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest {
    private AppCompatActivity activity;
    private FrameLayout container;
    private SharedPreferences ads;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        container = new FrameLayout(activity);
        // The manager is given this id, so the container must carry it.
        container.setId(R.id.ad_view_container);
        activity.setContentView(container);
        // This is the preferences file the manager counts in, so tests can seed it before a
        // refresh and read it afterwards.
        ads = activity.getSharedPreferences("ads_preferences", Context.MODE_PRIVATE);
    }

    private BannerAdManager refreshed() {
        BannerAdManager manager = new BannerAdManager(activity, R.id.ad_view_container, null, "unit-main", false);
        // Without idling, work that refreshAds posts to the main looper would not have run when
        // the caller asserts.
        manager.refreshAds(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void countsImpressionsAndClicksAndShowsOwnBannerAtTheClickLimit() {
        BannerAdManager manager = refreshed();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(container, manager.getMainAdView().getParent());
        assertEquals("unit-main", manager.getMainAdView().getAdUnitId());
        // One refresh with the main unit adds one to both impression counters.
        assertEquals(1L, ads.getLong("ads_impression_count_auto", 0));
        assertEquals(1L, ads.getLong("ads_impression_count", 0));

        // all_adsMaxClickTimes is 3 in the defaults: the third click reaches the limit.
        for (int n = 0; n < 3; n++) manager.getMainAdView().performClick();
        assertEquals(3, ads.getInt("ads_clicked_count", 0));
        // Each of the three clicks also adds one to the hidden-times counter.
        assertEquals(3L, ads.getLong("ads_hidden_times", 0));

        manager.refreshAds(true, true);
        // Once the click limit is reached, a refresh loads the app's own banner unit, and the
        // automatic impression count stays at 1.
        assertEquals(activity.getString(R.string.banner_ad_own_unit_id), manager.getMainAdView().getAdUnitId());
        assertEquals(1L, ads.getLong("ads_impression_count_auto", 0));
    }

    @Test
    public void clickLimitEndsAfterTheHiddenPeriod() {
        // 3 hidden times reach all_adsHiddenTimesToStrict, so the strict period (1440 min) applies.
        ads.edit().putInt("ads_clicked_count", 3).putLong("ads_hidden_times", 3)
                .putLong("ads_last_clicked_time", System.currentTimeMillis() - 120 * 60_000L).apply();
        assertEquals(activity.getString(R.string.banner_ad_own_unit_id), refreshed().getMainAdView().getAdUnitId());

        // 1441 minutes is one minute past the strict period, so the next refresh resets the click
        // count to 0 and loads the main unit again.
        ads.edit().putLong("ads_last_clicked_time", System.currentTimeMillis() - 1441 * 60_000L).apply();
        BannerAdManager manager = refreshed();
        assertEquals(0, ads.getInt("ads_clicked_count", -1));
        assertEquals("unit-main", manager.getMainAdView().getAdUnitId());
    }

    @Test
    public void adFreeLicenceHidesTheContainer() {
        // With the ad-free flag set, the refresh hides the container, adds no ad view and counts
        // no impression.
        ads.edit().putBoolean("has_ad_free_license", true).apply();
        BannerAdManager manager = refreshed();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertNull(manager.getMainAdView());
        assertEquals(0L, ads.getLong("ads_impression_count", 0));
    }
}

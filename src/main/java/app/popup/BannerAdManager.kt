/*
 * Drives banner ads inside one FrameLayout of the host activity, deciding what to show from an
 * ad-free license flag, click and impression counters in the "ads_preferences" SharedPreferences,
 * Firebase Remote Config thresholds and the proximity sensor. refreshAds is the entry point: its
 * first call fetches Remote Config and mirrors it into the preferences, then it picks one of two
 * loadOwnAd calls. Each of these creates ownAdView, resolves consent and calls loadMainAd to build
 * and request mainAdView. The main view's click listener and onSensorChanged re-enter refreshAds,
 * while destroyAds and clearBannerViews null views so later loads recreate them.
 */
package app.popup

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.internal.consent_sdk.zza
import com.google.android.gms.internal.consent_sdk.zzj
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.lorrevo.apps.popupnotifier.R
import q5.ConsentInformationProvider
import r1.ConsentRequestSettings

class BannerAdManager(
    private val activity: AppCompatActivity,
    private val adViewContainerLayoutId: Int,
    private val disappearOnOwnAd: Int?,
    private val bannerAdOwnUnitId: String,
    private val forPopupNotifierManual: Boolean
) : SensorEventListener {
    /**
     * While non-null, loadMainAd refuses to build another view; pauseAds, resumeAds and
     * onSensorChanged do nothing while it is null.
     */
    var mainAdView: AdView? = null
    private var secondaryAdView: AdView? = null
    @JvmField
    var ownAdView: AdView? = null
    var consentRequested = false
    /**
     * refreshAds reads this to decide whether to clear views before switching paths, and
     * loadSecondaryAd passes it to selectAdSize.
     */
    private var isOwnAdDisplay = false//自社広告を表示したらtrue
    /**
     * Assigned in init and reassigned on the first refreshAds; every threshold and size lookup
     * reads it.
     */
    @JvmField
    var remoteConfig: FirebaseRemoteConfig
    private var isRemoteConfigFetched = false
    /**
     * Starts true so proximity-dependent checks pass before any sensor event; onSensorChanged sets
     * it from the latest reading.
     */
    private var isFirstPositionIsFar = true
    /**
     * Remembers the isAllowed of the last refreshAds call so sensor events and ad clicks can
     * re-run it with the same permission.
     */
    private var refreshAdsIsAllowed = true

    /**
     * Converts the container width to dp for the anchored adaptive size: 1080 px at density 2.625
     * gives 411 dp. Any exception, such as a missing container, falls back to the 320x50 BANNER
     * size.
     */
    fun adaptiveAdSize(): AdSize {
        return try {
            val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
            val display: Display = activity.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = adContainerView.width.toFloat()
            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
        } catch (e: java.lang.Exception) {
            AdSize.BANNER
        }
    }

    /**
     * The flag only chooses which Remote Config key is read. A value of 2 gives SMART_BANNER, 3
     * LARGE_BANNER and 4 BANNER; 1 or anything else, including 0 for an unset key, gives the
     * adaptive size.
     */
    fun selectAdSize(isAdaptiveAd: Boolean): AdSize {
        var bannerAdIsAdaptiveBanner = when (isAdaptiveAd) {
            false -> remoteConfig.getLong("ads_is_adaptive_banners")
            true -> remoteConfig.getLong("ads_own_is_adaptive_banners")
        }
        return when (bannerAdIsAdaptiveBanner) {
            1L -> adaptiveAdSize()
            2L -> AdSize.SMART_BANNER
            3L -> AdSize.LARGE_BANNER
            4L -> AdSize.BANNER
            else -> adaptiveAdSize()
        }
    }

    /**
     * Empties the container, destroys all three views and nulls them, so the next loadOwnAd and
     * loadMainAd calls build fresh ones.
     */
    fun destroyAds() {
        try {
            val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
            adContainerView.removeAllViews()
        } catch (e: Exception) {
        }
        mainAdView?.destroy()
        secondaryAdView?.destroy()
        ownAdView?.destroy()
        mainAdView = null
        secondaryAdView = null
        ownAdView = null
    }

    /**
     * Returns early when there is no main view; exceptions thrown by the ad views are swallowed.
     */
    fun pauseAds() {
        if (mainAdView == null) return
        try {
            mainAdView?.pause()
            secondaryAdView?.pause()
        } catch (e: java.lang.Exception) {
        }
    }

    fun resumeAds() {
        if (mainAdView == null) return
        try {
            mainAdView?.resume()
            secondaryAdView?.resume()
        } catch (e: java.lang.Exception) {
        }
    }


    /**
     * removeAllViews also detaches the secondary and own views from the container. The secondary
     * view is also destroyed, removed by reference and nulled, while ownAdView is not nulled here.
     */
    fun clearBannerViews() {
        if (mainAdView != null) {
            mainAdView?.pause()
            mainAdView?.destroy()
            try {
                val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
                adContainerView.removeAllViews()
            } catch (e: Exception) {
            }
            mainAdView = null
        }
        if (secondaryAdView != null) {
            secondaryAdView?.pause()
            secondaryAdView?.destroy()
        }
        if (secondaryAdView != null) {
            try {
                val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
                adContainerView.removeView(secondaryAdView)
            } catch (e: Exception) {
            }
            secondaryAdView = null
        }
    }

    /**
     * Creates ownAdView only on the first call, sized by selectAdSize, and adds it to the
     * container. Consent info is refreshed at most once per manager: while ads cannot be
     * requested, the first call asks for an update and loads the main ad only if the callback then
     * allows requests, and failures are ignored. Later calls go straight to loadMainAd, which
     * returns early while consent still blocks requests.
     */
    fun loadOwnAd(adUnitId: String, isAdaptiveBanner: Boolean) {
        if (ownAdView == null) {
            ownAdView = AdView(activity)
            ownAdView!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS//ボタンが反応しない
            ownAdView?.adSize = selectAdSize(isAdaptiveBanner)
            val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
            adContainerView.addView(ownAdView)
        }
        // Request a consent info update once while ads cannot be requested yet
        if (!ConsentInformationProvider.getConsentInformation().canRequestAds() && !consentRequested) {
            consentRequested = true
            val params = ConsentRequestSettings()
            activity.localClassName
            ConsentInformationProvider.getConsentInformation().requestConsentInfoUpdate(
                activity,
                params,
                {
                    if (ConsentInformationProvider.getConsentInformation().canRequestAds()) {
                        loadMainAd(adUnitId, isAdaptiveBanner)
                    }
                },
                {
                })
        } else {
            loadMainAd(adUnitId, isAdaptiveBanner)
            ConsentInformationProvider.getConsentInformation().consentStatus
            ConsentInformationProvider.getConsentInformation().canRequestAds()
        }
    }

    /**
     * Called from onAdLoaded on the UI thread; it builds at most one secondary view until
     * clearBannerViews or destroyAds nulls it, and swallows any exception while creating or adding
     * it.
     */
    fun loadSecondaryAd() {
        if (secondaryAdView == null) {
            try {
                secondaryAdView = AdView(activity)
                secondaryAdView!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS//ボタンが反応しない
                secondaryAdView?.adSize = selectAdSize(isOwnAdDisplay)
                val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
                adContainerView.addView(secondaryAdView)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Otherwise drops the secondary reference, initializes MobileAds, builds mainAdView with the
     * given unit id and size, attaches the listener, places it on top in the container and
     * requests an ad.
     */
    fun loadMainAd(adUnitId: String, isAdaptiveBanner: Boolean) {
        if (mainAdView != null || !ConsentInformationProvider.getConsentInformation().canRequestAds()) return
        secondaryAdView = null
        MobileAds.initialize(activity, AdInitListener())
        mainAdView = AdView(activity)
        mainAdView!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS//ボタンが反応しない
        mainAdView?.adUnitId = adUnitId
        val prefs = activity.getSharedPreferences("ads_preferences", Context.MODE_PRIVATE)
        val adSize = selectAdSize(isAdaptiveBanner)
        mainAdView?.adSize = adSize
        mainAdView?.adListener = object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
                // Each click raises the count checked against all_adsMaxClickTimes and the total
                // checked against all_adsHiddenTimesToStrict. It also stores the timestamp from
                // which refreshAds measures the hidden period.
                prefs.edit().putInt(
                    "ads_clicked_count",
                    prefs.getInt("ads_clicked_count", 0) + 1
                ).apply()
                prefs.edit()
                    .putLong(
                        "ads_hidden_times",
                        prefs.getLong("ads_hidden_times", 0) + 1
                    )
                    .apply()
                prefs.edit()
                    .putLong("ads_last_clicked_time", System.currentTimeMillis()).apply()
                // Only views built on the adaptive path re-run refreshAds on click, ignoring
                // proximity and reusing the last allowed flag.
                if (isAdaptiveBanner) refreshAds(refreshAdsIsAllowed, true)
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                activity.runOnUiThread {
                    // A secondary view is added only for the R.id.ad_view_container layout.
                    if (adViewContainerLayoutId == R.id.ad_view_container) loadSecondaryAd()
                }
            }
        }
        val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
        adContainerView.addView(mainAdView)
        mainAdView?.bringToFront()
        val adRequest = AdRequest.Builder().build()
        if (adRequest == null) {
            destroyAds()
            return
        }
        mainAdView?.loadAd(adRequest)
        // Impressions are counted when the request is made, not when an ad arrives, and only on
        // the non-adaptive path. The auto counter grows only when forPopupNotifierManual is false,
        // while ads_impression_count always grows.
        if (!isAdaptiveBanner) {
            if (!forPopupNotifierManual) {
                prefs.edit().putLong(
                    "ads_impression_count_auto",
                    prefs.getLong("ads_impression_count_auto", 0) + 1
                ).apply()
                prefs.getLong("ads_impression_count_auto", 0)
            }
            prefs.edit()
                .putLong("ads_impression_count", prefs.getLong("ads_impression_count", 0) + 1)
                .apply()
            prefs.getLong("ads_impression_count", 0)
        }
    }

    /** Loads the ads directly, whatever the proximity sensor says. */
    fun loadAds() = refreshAds(true, true)

    /**
     * isAllowed is stored for later sensor and click re-runs; ignoreProximity decides whether the
     * proximity reading matters.
     */
    fun refreshAds(isAllowed: Boolean, ignoreProximity: Boolean) {
        refreshAdsIsAllowed = isAllowed
        //==================================
        // For fetch remote config
        //==================================
        if (!isRemoteConfigFetched) {
            // The flag is set before fetching, so Remote Config is fetched once per manager even
            // if this attempt fails. The fetch is asynchronous, so the rest of this call reads
            // whatever values are active now.
            isRemoteConfigFetched = true
            val prefs = activity.getSharedPreferences("ads_preferences", Context.MODE_PRIVATE)
            try {
                FirebaseApp.initializeApp(activity)
                remoteConfig = Firebase.remoteConfig
                remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                remoteConfig.fetchAndActivate().addOnCompleteListener(activity) { task ->
                    if (task.isSuccessful) {
                        try {
                            for ((key, value) in remoteConfig.all) {
                                // Keys whose stored preference already has the same string form
                                // are skipped. Only remote and in-app default values are copied;
                                // static ones are not.
                                if (prefs.all.containsKey(key) && prefs.all[key].toString() == remoteConfig.all[key].toString()) continue
                                when (value.source) {
                                    FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> {
                                        // Each value is stored with the narrowest type that
                                        // parses: "true" becomes a Boolean, "15" a Long and
                                        // anything else a String, so readers must use the matching
                                        // getter.
                                        if (value.asString().toBooleanStrictOrNull() != null) {
                                            prefs.edit().putBoolean(key, value.asBoolean()).apply()
                                        } else if (value.asString().toLongOrNull() != null) {
                                            prefs.edit().putLong(key, value.asLong()).apply()
                                        } else {
                                            prefs.edit().putString(key, value.asString()).apply()
                                        }
                                    }
                                }
                            }
                        } catch (e: java.lang.Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        val prefs = activity.getSharedPreferences("ads_preferences", Context.MODE_PRIVATE)

        //有料ライセンスがあれば公式広告は表示しない
        val hasAdFreeLicense = prefs.getBoolean("has_ad_free_license", false)
        var showOwnAd = false//trueなら自社広告表示
        // With an ad-free license, all banner views are cleared and the container is hidden before
        // any threshold is checked.
        if (hasAdFreeLicense) {
            clearBannerViews()
            try {
                val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
                adContainerView.visibility = View.GONE
            } catch (e: Exception) {
            }
            return
        } else {
            try {
                val adContainerView = activity.findViewById<FrameLayout>(adViewContainerLayoutId)
                adContainerView.visibility = View.VISIBLE
            } catch (e: Exception) {
            }
        }

        //濫用防止の為の閾値を超えているか（条件を満たせば自社広告を表示）
        var adsHiddenMinutes = remoteConfig.getLong("all_adsHiddenMinutes")
        val adsMaxClickTimes = remoteConfig.getLong("all_adsMaxClickTimes")
        val adsHiddenTimes = prefs.getLong("ads_hidden_times", 0)
        val adsHiddenTimesToStrict = remoteConfig.getLong("all_adsHiddenTimesToStrict")
        // Once the hidden-times total reaches the strict threshold, the longer
        // all_adsHiddenMinuteStrict period replaces the normal one.
        if (adsHiddenTimes >= adsHiddenTimesToStrict) {
            //過去に規定回数以上非表示にしていたら、長めに非表示に
            adsHiddenMinutes = remoteConfig.getLong("all_adsHiddenMinuteStrict")
        }
        val time = System.currentTimeMillis()
        val lastClickedTime = prefs.getLong("ads_last_clicked_time", 0)
        val hiddenMinutes = (time - lastClickedTime) / 1000 / 60
        //前回の広告クリック後も、ある程度（設定）時間を超えていたらリセット
        if (prefs.getInt("ads_clicked_count", 0) >= adsMaxClickTimes) {
            // With all_adsMaxClickTimes 3 and a 30-minute period, a third click 45 minutes ago
            // resets the count to 0, so the next check passes. If that click was 20 minutes ago,
            // the count stays 3 and showOwnAd ends false.
            if (hiddenMinutes >= adsHiddenMinutes) {
                prefs.edit().putInt("ads_clicked_count", 0).apply()
            }
        }
        //誤クリック回数がそれを超えていなければ（設定回数未満なら）自社広告の表示可否へ
        if (prefs.getInt("ads_clicked_count", 0) < adsMaxClickTimes) {
            val impressionIntervalMinutes = remoteConfig.getLong("ads_impression_count_interval_minutes")

            // The manual and automatic variants keep separate maximum, counter and window-start
            // keys.
            val adsImpressionMaxTimesKey = when (forPopupNotifierManual) {
                false -> "ads_impression_max_auto_times"
                true -> "ads_impression_max_times_r183"
            }
            val adsImpressionCountKey = when (forPopupNotifierManual) {
                false -> "ads_impression_count_auto"
                true -> "ads_impression_count"
            }
            val adsImpressionCountStartTimeKey = when (forPopupNotifierManual) {
                false -> "ads_impression_count_auto_start_time"
                true -> "ads_impression_count_start_time"
            }
            // With a maximum of 5 and a 60-minute window, five counted impressions inside the
            // window make showOwnAd false until 60 minutes after the window start.
            val adsImpressionMaxTimesForThisTime = remoteConfig.getLong(adsImpressionMaxTimesKey)
            val time = System.currentTimeMillis()
            val lastClickedTime = prefs.getLong(adsImpressionCountStartTimeKey, 0)//最後にリセットした時刻を代入
            // A window start of 0 reads as a huge elapsed time, so the first call resets the
            // counter and starts the window at the current time.
            val hiddenMinutes = (time - lastClickedTime) / 1000 / 60
            // 集計開始から設定時間を超えていたらリセット
            if (hiddenMinutes >= impressionIntervalMinutes) {//設定分以上たっていたら
                //カウントを０に
                prefs.edit().putLong(adsImpressionCountKey, 0).apply()
                //タイマーをも最新に
                prefs.edit().putLong(adsImpressionCountStartTimeKey, time).apply()
            }
            //この機能を実行できなくさせるか否か
            if (prefs.getLong(adsImpressionCountKey, 0) < adsImpressionMaxTimesForThisTime) {
                //広告表示有効
                var forceOwnFlag = '1'
                try {
                    // The fourth character of the stored string is the flag. The default "f000"
                    // and a null value both give '0', while a shorter string or a non-string
                    // preference throws and leaves '1'.
                    forceOwnFlag = prefs.getString("remote_config_ads_force_own_from_service_r158", "f000")?.get(3) ?: '0'
                } catch (e: Exception) {
                }
                // With ignoreProximity only the allowed flag counts; a '0' flag uses only the
                // proximity state; any other flag needs both.
                showOwnAd = if (ignoreProximity) refreshAdsIsAllowed
                else if (forceOwnFlag == '0') isFirstPositionIsFar
                else refreshAdsIsAllowed && isFirstPositionIsFar
            } else {
                showOwnAd = false
            }
        } else {
            showOwnAd = false
        }


        // The two paths call loadOwnAd with different unit ids and adaptive flags, and
        // isOwnAdDisplay flips on each, so switching paths clears the old views first.
        if (showOwnAd) {
            if (isOwnAdDisplay || secondaryAdView != null) clearBannerViews()
            isOwnAdDisplay = false
            loadOwnAd(bannerAdOwnUnitId, false)
        } else disappearOnOwnAd?.let { viewId ->
            //popup_protect_funcの3文字目が"0"なら非表示
            if (remoteConfig.getString("popup_protect_func").let {
                    // A value shorter than three characters counts as '0'; "110" hides the
                    // disappearOnOwnAd view, "101" leaves it visible.
                    if (it.length > 2) remoteConfig.getString("popup_protect_func")[2].toString() else "0"
                } == "0"
            ) {
                activity.findViewById<FrameLayout>(viewId).visibility = View.GONE
            }
        }
        if (!showOwnAd) {
            if (!isOwnAdDisplay || secondaryAdView != null) clearBannerViews()
            isOwnAdDisplay = true
            // localClassName drops the package prefix, so "MainActivity" matches only an activity
            // in the application's package. A Remote Config unit id of 10 characters or fewer
            // falls back to the string resource.
            val ownUnitId = when (activity.localClassName) {
                "MainActivity" -> {
                    remoteConfig.getString("ads_r_banner_popup_own_main_unit_id").let {
                        if (it.length > 10) it else activity.getString(R.string.banner_ad_own_main_unit_id)
                    }
                }
                else -> {
                    when {
                        forPopupNotifierManual -> remoteConfig.getString("ads_r_banner_popup_own_manual_unit_id")
                        else -> remoteConfig.getString("ads_r_banner_popup_own_unit_id")
                    }.let {
                        if (it.length > 10) it else when {
                            forPopupNotifierManual -> activity.getString(R.string.banner_ad_own_manual_unit_id)
                            else -> activity.getString(R.string.banner_ad_own_unit_id)
                        }
                    }
                }
            }
            loadOwnAd(ownUnitId, true)
        }
    }

    /**
     * A reading above 0 counts as far and 0 as near. Either way refreshAds re-runs with the stored
     * allowed flag and proximity considered, so views may be rebuilt on any sensor event once a
     * main view exists.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY && mainAdView != null) {
            if (event.values[0] > 0) {
                isFirstPositionIsFar = true
                refreshAds(refreshAdsIsAllowed, false)
            } else {
                isFirstPositionIsFar = false
                refreshAds(refreshAdsIsAllowed, false)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * remoteConfig must be assigned here because it is not lateinit and every lookup reads it.
     * Each new manager overwrites the companion consentInformation.
     */
    init {
        remoteConfig = Firebase.remoteConfig
        consentInformation = zza.zza(activity.applicationContext).zzb()
    }

    companion object {
        /**
         * Shared by all instances; reading it before any manager is constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var consentInformation: zzj
    }
}

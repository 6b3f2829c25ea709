/*
 * Applies the saved theme, builds the two-tab pager, and ties the broadcast receiver and the
 * banner ads to the activity lifecycle. The theme is set before super.onCreate and setContentView
 * so that the layout inflates with it. The receiver registered in onCreate is unregistered in
 * onDestroy, and the ad manager is resumed, paused and destroyed in step with the activity.
 */
package com.lorrevo.apps.popupnotifier

import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.popup.BannerAdManager
import app.popup.EventReceiver
import app.popup.MainPagerAdapter
import app.popup.NotifyUtils
import com.google.android.material.tabs.TabLayout

/**
 * The launcher screen: tab 0 holds the chats (MessageFragment), tab 1 the menu (MainMenuFragment).
 * New-message broadcasts from the service refresh the open chat or the chat list.
 */
class MainActivity : AppCompatActivity() {
    lateinit var mTabsPagerAdapter: MainPagerAdapter
    private val eventReceiver = EventReceiver(this, 0)
    /**
     * Nullable, so each ?. call in the lifecycle methods skips ad work when no manager was
     * created.
     */
    private var adManager: BannerAdManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val pref = NotifyUtils.getDefaultPreferences(this)
        // The dark flag wins over theme_color; an unknown value gives the default theme.
        setTheme(if (pref.getBoolean("theme_color_dark", false)) R.style.AppTheme_Black_Dark
            else when (pref.getString("theme_color", "1")) {
                "2" -> R.style.AppTheme_Black
                "3" -> R.style.AppTheme_Blue
                "4" -> R.style.AppTheme_LightBlue
                "5" -> R.style.AppTheme_Orange
                "6" -> R.style.AppTheme_Pink
                "7" -> R.style.AppTheme_Purple
                else -> R.style.AppTheme_Default
            })
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mTabsPagerAdapter = MainPagerAdapter(supportFragmentManager)
        val pager = findViewById<ViewPager>(R.id.view_pager)
        pager.adapter = mTabsPagerAdapter
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)
        // "0" is the Messages tab, "1" the Menu tab.
        if (savedInstanceState == null) pager.currentItem = pref.getString("show_tab_on_startup", "0")?.toIntOrNull() ?: 0
        // Registered through LocalBroadcastManager, so only in-process broadcasts with this action
        // arrive. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, IntentFilter("UPDATE_ACTION_FROM_SERVICE"))
        adManager = BannerAdManager(this, R.id.ad_view_container, null, getString(R.string.banner_ad_own_main_unit_id), true)
        adManager?.refreshAds(true, true)
    }

    override fun onResume() {
        super.onResume()
        adManager?.resumeAds()
    }

    override fun onPause() {
        // Ads are paused before super.onPause. In onDestroy the receiver and the ads are released
        // before super.onDestroy.
        adManager?.pauseAds()
        super.onPause()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver)
        adManager?.destroyAds()
        super.onDestroy()
    }
}

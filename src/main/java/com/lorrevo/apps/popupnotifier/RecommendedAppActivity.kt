/*
 * Shows a page recommending two other apps, in the theme taken from the user's preferences.
 * onCreate sets the theme, inflates the layout and checks that six expected views exist. It then
 * builds the binding from the root and the two download buttons and sets the content. Each button
 * gets a RecommendedButtonClickListener with its own index, and the action bar's up arrow closes
 * the page.
 */
package com.lorrevo.apps.popupnotifier

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings

import app.popup.DialogResultListener
import app.popup.NotifyUtils
import app.popup.RecommendedButtonClickListener

import bindings.ActivityRecommendedAppBinding

class RecommendedAppActivity : AppCompatActivity(), DialogResultListener {

    private lateinit var binding: ActivityRecommendedAppBinding

    override fun onResult(tag: String, requestCode: Int, bundle: Bundle, dialog: Dialog?, resultBundle: Bundle?) {
        if (requestCode == 101) {
            bundle.getInt("result_bundle")
        }
    }

    override fun onDialogClose(tag: String) {

    }


    /**
     * Theme selection mirrors HelpActivity: the dark flag overrides theme_color, and any value
     * outside "1" to "7" uses the default theme. It runs before inflation so the views get the
     * chosen theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // テーマ設定
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("theme_color_dark", false)) {
            setTheme(R.style.AppTheme_Black_Dark)

        } else {

            val themeColor = NotifyUtils.getDefaultPreferences(this).getString("theme_color", "1")
            if (themeColor != null) {
                when (themeColor) {
                    "1" -> setTheme(R.style.AppTheme_Default)
                    "2" -> setTheme(R.style.AppTheme_Black)
                    "3" -> setTheme(R.style.AppTheme_Blue)
                    "4" -> setTheme(R.style.AppTheme_LightBlue)
                    "5" -> setTheme(R.style.AppTheme_Orange)
                    "6" -> setTheme(R.style.AppTheme_Pink)
                    "7" -> setTheme(R.style.AppTheme_Purple)
                    else -> setTheme(R.style.AppTheme_Default)
                }
            } else {
                setTheme(R.style.AppTheme_Default)
            }
        }

        // Viewバインディング
        val view = layoutInflater.inflate(R.layout.activity_recommended_app, null, false)
        // The layout root must be a LinearLayout, or this cast throws ClassCastException before
        // any view lookup.
        val layout = view as LinearLayout

        // 必須ビューを取得し、見つからなければ例外を投げる
        fun <T : View> findRequiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // A missing id throws NullPointerException with the resource name; the title and text
        // lookups are kept only to assert that those views exist.
        val discountCalcDownload: Button = findRequiredView(R.id.recommended_discount_calc_download)
        findRequiredView<TextView>(R.id.recommended_discount_calc_text)
        findRequiredView<TextView>(R.id.recommended_discount_calc_title)
        val phraseListDownload: Button = findRequiredView(R.id.recommended_phrase_list_download)
        findRequiredView<TextView>(R.id.recommended_phrase_list_text)
        findRequiredView<TextView>(R.id.recommended_phrase_list_title)

        // 11: バインディングの種別
        binding = ActivityRecommendedAppBinding(layout, discountCalcDownload, phraseListDownload, 11)

        // Listeners are attached after setContentView through the binding's button references:
        // index 0 is the discount calculator and index 1 the phrase list.
        setContentView(layout)

        // 割引計算アプリ
        binding.discountCalcDownload.setOnClickListener(RecommendedButtonClickListener(this, 0))

        // フレーズリストアプリ
        binding.phraseListDownload.setOnClickListener(RecommendedButtonClickListener(this, 1))



        // ActionBar有効化
        val supportActionBar = supportActionBar
        // Null when the theme has no action bar; failures while enabling the up arrow are caught
        // and dropped.
        if (supportActionBar != null) {
            try {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
            } catch (e: Exception) {

            }

        }
    }

    /**
     * The up arrow finishes the activity; other menu items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const val REQUEST_CODE = 0
    }
}

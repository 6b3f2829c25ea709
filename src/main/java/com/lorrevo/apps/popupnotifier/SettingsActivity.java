/*
 * Hosts the settings screen by placing a new SettingsFragment in the content root. It applies the
 * stored theme before super.onCreate so the window is created with it. The options menu offers an
 * up arrow and a GDPR item. The GDPR item passes this activity and a NoOpListener to the zza
 * chain. Both dialog callbacks are empty.
 */
package com.lorrevo.apps.popupnotifier;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.internal.consent_sdk.zza;

import app.popup.BannerAdManager;
import app.popup.DialogResultListener;
import app.popup.NoOpListener;
import app.popup.NotifyUtils;
import app.popup.SettingsFragment;

public class SettingsActivity extends AppCompatActivity implements DialogResultListener {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        // local preferences for interstitial ads
        final SharedPreferences preferences = getSharedPreferences("ads_preferences", MODE_PRIVATE);
        final SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        final int countForInterstitial = sharedPreferences.getInt("countForInterstitial", 1);


        // Here setTheme runs before super.onCreate, so the chosen style is in place before the
        // window is set up. Stored values "1" to "7" pick a style, and anything else or an
        // exception gives the default.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("theme_color_dark", false)) {

            setTheme(R.style.AppTheme_Black_Dark);

        } else {
            try {
                switch (NotifyUtils.getDefaultPreferences(this).getString("theme_color", "1")) {
                    case "1":
                        setTheme(R.style.AppTheme_Default);
                        break;

                    case "2":
                        setTheme(R.style.AppTheme_Black);
                        break;

                    case "3":
                        setTheme(R.style.AppTheme_Blue);
                        break;

                    case "4":
                        setTheme(R.style.AppTheme_LightBlue);
                        break;

                    case "5":
                        setTheme(R.style.AppTheme_Orange);
                        break;

                    case "6":
                        setTheme(R.style.AppTheme_Pink);
                        break;

                    case "7":
                        setTheme(R.style.AppTheme_Purple);
                        break;

                    default:
                        setTheme(R.style.AppTheme_Default);
                        break;
                }
            } catch (Exception ignored) {
                setTheme(R.style.AppTheme_Default);
            }
        }
        super.onCreate(savedInstanceState);


        // The framework fragment manager replaces whatever is in android.R.id.content. On
        // recreation, a fresh SettingsFragment therefore replaces any fragment that super.onCreate
        // restored.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        final ActionBar actionBar = getSupportActionBar();
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (final Exception ignored) {
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        // Home finishes the activity and the GDPR item returns true once the zza call is made.
        // Every other id falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.ads_option_gdpr:
                // Show GDPR setting
                final BannerAdManager bannerAdManager = new BannerAdManager(this, 0, null, "0", false);
                final NoOpListener listener = new NoOpListener();
                zza.zza(this).zzc().zze(this, listener);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDialogClose(String tag) {

    }

    @Override
    public final void onResult(String dialogTag, int requestCode, @Nullable Bundle extraData, @NonNull Dialog dialog, Bundle formData) {

    }
}

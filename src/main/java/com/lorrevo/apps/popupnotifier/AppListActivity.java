/*
 * Shows the app list screen together with a saved on/off preference for excluding running apps.
 * onCreate applies the theme stored in the default preferences, inflates the layout, and sets the
 * checkbox from the saved "running_app_exclusion_sw" value. It then shows the progress bar,
 * creates the adapter and starts a plain background thread running ThreadTask code 6. The app list
 * and adapter are static, so they outlive this activity and are shared with the listener and task
 * objects that receive it. onResult answers the usage-access dialog with request code 108.
 */
package com.lorrevo.apps.popupnotifier;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import listeners.ViewClickListener;

import tasks.ThreadTask;

import java.util.ArrayList;

import listeners.ItemClickListener;

import app.popup.AppEntry;
import app.popup.AppListAdapter;
import app.popup.DialogResultListener;
import app.popup.NotifyUtils;
import app.popup.SettingsStore;

public class AppListActivity extends AppCompatActivity implements DialogResultListener {

    /**
     * Static and final, so every instance of this activity and any code holding the class sees the
     * same list, and it stays alive after the activity is destroyed.
     */
    public static final ArrayList<AppEntry> appList = new ArrayList<>();
    public static AppListAdapter listAdapter = null;
    public SettingsStore prefs = null;
    public PackageManager packageManager = null;
    public ListView listView;
    public CheckBox exclusionCheckBox;
    public ProgressBar progressBar;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark flag takes priority over "theme_color", and setTheme must run before
        // setContentView so the inflated views pick up the chosen style.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("theme_color_dark", false)) {

            setTheme(R.style.AppTheme_Black_Dark);

        } else {
            try {
                // Stored values "1" to "7" each select one style, and any other string falls to
                // the default. Any exception thrown while reading or applying the choice also ends
                // at the default theme.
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
        setContentView(R.layout.activity_app_list);
        prefs = SettingsStore.getInstance(this);
        listView = findViewById(R.id.listView1);

        exclusionCheckBox = findViewById(R.id.running_app_exclusion_sw);
        //init exclusionCheckBox
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("running_app_exclusion_sw", false)) {exclusionCheckBox.setChecked(true);} else {exclusionCheckBox.setChecked(false);}

        final LinearLayout runningAppExclusionSwLayout = findViewById(R.id.running_app_exclusion_sw_layout);
        runningAppExclusionSwLayout.setOnClickListener(new ViewClickListener(this,1));



        progressBar = findViewById(R.id.progressbar);
        // The bar is made visible before the background thread starts, so it is already showing
        // while that work runs.
        progressBar.setVisibility(ProgressBar.VISIBLE);

        //setup listener
        packageManager = getApplicationContext().getPackageManager();
        // The adapter field is static, so each new instance of this activity replaces the adapter
        // that an earlier instance stored.
        listAdapter = new AppListAdapter(this);

        listView.setOnItemClickListener(new ItemClickListener(this,1));

        // The work runs on its own thread so that onCreate returns without waiting for it.
        final Thread savedPreferencesTask = new Thread(new ThreadTask(this,6));
        savedPreferencesTask.start();

        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar. The empty catch
        // then leaves the screen without an up arrow instead of crashing.
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (final Exception ignored) {
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // The up arrow simply finishes this activity rather than navigating to a declared parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResult(String dialogTag, int requestCode, @Nullable Bundle extraData, @NonNull Dialog dialog, Bundle formData) {

        // request code of the usage access dialog
        if (requestCode == 108) {
            final int res = extraData.getInt("result_bundle");
            // "result_bundle" carries the pressed button. Positive opens the system usage-access
            // settings and then dismisses, neutral only dismisses, and any other value leaves the
            // dialog open.
            switch (res) {

                case Dialog.BUTTON_POSITIVE:
                    //Open system setting screen
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    //Close permission dialog
                    dialog.dismiss();
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    //Close permission dialog
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onDialogClose(String tag) {

    }
}

/*
 * Runs one background job picked by an integer index; only index 6 does work, and any other index
 * returns at once. For 6 it reads the excluded package names from the host activity's settings
 * store and asks the package manager for every launcher activity. It then builds one AppEntry per
 * package, marks the excluded ones and sorts them by label. Only the swap into AppListActivity's
 * static list and the view updates are posted to the UI thread. For index 6 the host must be an
 * AppListActivity.
 */
package tasks;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;

import com.lorrevo.apps.popupnotifier.AppListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.popup.AppEntry;

/**
 * Background work picked by an index. 6 loads AppListActivity's list of launchable apps.
 */
public final class ThreadTask implements Runnable {
    public final Object host;
    public final int index;

    public ThreadTask(Object host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (index) {
            case 6: {
                // The cast throws ClassCastException if a task with index 6 was built with any
                // other host.
                final AppListActivity activity = (AppListActivity) host;
                // Excluded packages are the values of the running_app_exclusion_sw rows.
                activity.prefs.open();
                final HashSet<String> excluded = new HashSet<>();
                final Cursor cursor = activity.prefs.querySettings("preference_key",
                        new String[]{"value"}, new String[]{"running_app_exclusion_sw"});
                while (cursor.moveToNext()) {
                    excluded.add(cursor.getString(0));
                }
                cursor.close();

                final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> infos = activity.packageManager.queryIntentActivities(launcher, 0);
                final ArrayList<AppEntry> entries = new ArrayList<>();
                final HashSet<String> seen = new HashSet<>();
                // One row per app, even when it has several launcher activities.
                for (ResolveInfo info : infos) {
                    // Set.add returns false for a package already seen, so the first ResolveInfo
                    // of a package decides its label and icon.
                    if (seen.add(info.activityInfo.packageName)) {
                        final AppEntry entry = new AppEntry();
                        entry.packageName = info.activityInfo.packageName;
                        entry.label = info.loadLabel(activity.packageManager).toString();
                        entry.icon = info.loadIcon(activity.packageManager);
                        // The row starts checked when its package is one of the stored exclusions.
                        entry.checked = excluded.contains(entry.packageName);
                        entries.add(entry);
                    }
                }
                // The comparison ignores case, so "apple" sorts before "Banana", although a
                // case-sensitive compare would put it after.
                entries.sort((a, b) -> a.label.compareToIgnoreCase(b.label));

                // The shared list is swapped on the UI thread, where the adapter reads it.
                activity.runOnUiThread(() -> {
                    // Clearing and refilling keeps the same list object that the adapter reads,
                    // instead of replacing it.
                    AppListActivity.appList.clear();
                    AppListActivity.appList.addAll(entries);
                    // The adapter is set only after the list is filled, and the progress bar is
                    // hidden in the same UI-thread step.
                    activity.listView.setAdapter(AppListActivity.listAdapter);
                    activity.progressBar.setVisibility(View.GONE);
                });
                break;
            }
            default:
                break;
        }
    }
}

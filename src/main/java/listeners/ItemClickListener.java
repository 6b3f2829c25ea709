/*
 * Handles list item taps by switching on index. For index 1 it flips the tapped app's checked
 * flag, refreshes the shared adapter, and writes the change through the activity's prefs store.
 * Every other index does nothing.
 */
package listeners;

import android.view.View;
import android.widget.AdapterView;

import com.lorrevo.apps.popupnotifier.AppListActivity;

import app.popup.AppEntry;

/**
 * List item clicks picked by an index. 1 toggles an app's running-app exclusion in AppListActivity
 * and stores it in settings.db.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final Object host;
    public final int index;

    public ItemClickListener(Object host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (index) {
            case 1: {
                final AppListActivity activity = (AppListActivity) host;
                // position indexes the static appList directly, so the list on screen must be that
                // same list in the same order.
                final AppEntry entry = AppListActivity.appList.get(position);
                entry.checked = !entry.checked;
                AppListActivity.listAdapter.notifyDataSetChanged();
                activity.prefs.open();
                if (entry.checked) {
                    activity.prefs.insertExclusion(entry.packageName);
                } else {
                    activity.prefs.deleteExclusion(entry.packageName);
                }
                break;
            }
            default:
                break;
        }
    }
}

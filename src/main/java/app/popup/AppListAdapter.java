/*
 * Feeds the activity's static app list to a list view, one row per entry showing label, package
 * name, icon and checkbox state. The count, the items and the row binding all read that shared
 * static list directly. The rows shown therefore follow whatever the list holds when the list view
 * asks.
 */
package app.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrevo.apps.popupnotifier.AppListActivity;
import com.lorrevo.apps.popupnotifier.R;

public final class AppListAdapter extends BaseAdapter {
    public final AppListActivity activity;

    public AppListAdapter(AppListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return AppListActivity.appList.size();
    }

    @Override
    public final Object getItem(int position) {
        return AppListActivity.appList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so an entry's id changes if the list is reordered.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when no recycled view is offered. Reused views are rebound below.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the row root's XML layout parameters are not resolved
            // against the list.
            view = inflater.inflate(R.layout.activity_app_list_row, null);
        }
        AppEntry entry = AppListActivity.appList.get(position);
        // A null entry leaves a recycled view showing its previous contents.
        if (entry != null) {
            TextView labelView = (TextView) view.findViewById(R.id.textView1);
            TextView packageView = (TextView) view.findViewById(R.id.textView2);
            ImageView iconView = (ImageView) view.findViewById(R.id.imageView1);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            labelView.setText(entry.label);
            packageView.setText(entry.packageName);
            iconView.setImageDrawable(entry.icon);
            checkBox.setChecked(entry.checked);
        }
        return view;
    }
}

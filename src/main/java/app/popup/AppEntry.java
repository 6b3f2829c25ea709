/*
 * One app in the selectable list, with its package name, label, icon and checked state.
 */
package app.popup;

import android.graphics.drawable.Drawable;

public final class AppEntry {
    public String packageName;
    public String label;
    public Drawable icon;
    public boolean checked;
}

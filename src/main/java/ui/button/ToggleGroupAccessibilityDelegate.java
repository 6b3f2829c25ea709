/*
 * Tells accessibility services where each button sits in a MaterialButtonToggleGroup and whether
 * it is checked. Each button is described as an item in a single row, with its column set by its
 * position among the visible buttons. The group is captured at construction and read again on
 * every call, so added, removed or hidden children show up the next time node info is built.
 */
package ui.button;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class ToggleGroupAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final MaterialButtonToggleGroup toggleGroup;

    public ToggleGroupAccessibilityDelegate(MaterialButtonToggleGroup materialButtonToggleGroup) {
        super();
        toggleGroup = materialButtonToggleGroup;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        int columnIndex;
        if (host instanceof MaterialButton) {
            int childIndex = 0;
            columnIndex = 0;
            // Walks the children in order until it meets host. columnIndex counts only
            // MaterialButton children before host that are not GONE. Example: for children A
            // visible, B GONE and C, the loop counts only A for C, giving column 1.
            while (true) {
                ViewGroup viewGroup = this.toggleGroup;
                if (childIndex >= viewGroup.getChildCount()) {
                    break;
                }
                if (viewGroup.getChildAt(childIndex) == host) {
                    // Row 0, row span 1, the counted column, column span 1, not a heading, and
                    // selected when the button is checked.
                    info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(0, 1, columnIndex, 1, false, ((MaterialButton) host).isChecked()));
                    return;
                }
                // Only visible buttons count towards the index
                if (viewGroup.getChildAt(childIndex) instanceof MaterialButton && viewGroup.getChildAt(childIndex).getVisibility() != View.GONE) {
                    columnIndex++;
                }
                childIndex++;
            }
        }
        // Reached when the loop ends without finding host among the group's children; the column
        // is then reported as -1.
        columnIndex = -1;
        info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(0, 1, columnIndex, 1, false, ((MaterialButton) host).isChecked()));
    }
}

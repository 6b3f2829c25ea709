/*
 * Immutable pair of a bottom sheet behavior and a boolean flag, with no behaviour of its own.
 */
package app.sheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SheetHolder {
    public final BottomSheetBehavior sheet;
    public final boolean flag;

    public SheetHolder(BottomSheetBehavior sheet, boolean flag) {
        this.sheet = sheet;
        this.flag = flag;
    }
}

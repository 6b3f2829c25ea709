/*
 * Runnable that, when run, sets a bottom sheet to the state given at construction. This lets the
 * state change be posted and run later.
 */
package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SheetSettler implements Runnable {
    public final BottomSheetBehavior sheet;
    public final View view;
    /**
     * A bottom sheet state value, applied as is.
     */
    public final int state;

    public SheetSettler(BottomSheetBehavior sheet, View view, int state) {
        this.sheet = sheet;
        this.view = view;
        this.state = state;
    }

    @Override
    public final void run() {
        // Material 1.6.0 keeps startSettling private; setState settles the sheet's view to state.
        sheet.setState(state);
    }
}

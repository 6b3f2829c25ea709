/*
 * Accessibility action that moves a bottom sheet to the state given at construction and always
 * reports the action as handled.
 */
package app.sheet;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SheetCommand implements AccessibilityViewCommand {
    public final BottomSheetBehavior sheet;
    public final int action;

    public SheetCommand(BottomSheetBehavior sheet, int action) {
        this.sheet = sheet;
        this.action = action;
    }

    @Override
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        // action holds a bottom sheet state value and is passed on unchanged.
        sheet.setState(action);
        return true;
    }
}

/*
 * Unit tests for four UI helpers built on the Material and AndroidX libraries: a button background
 * made of shape layers, an accessibility delegate for toggle groups, bottom-sheet state commands,
 * and a keyboard-animation callback. Each test builds the helper on plain views under a Material
 * theme or in a bare activity, drives it directly, and checks the resulting padding, drawables,
 * accessibility info, sheet state or translation. Tests that animate advance Robolectric's main
 * looper by a fixed time so the animation can finish before the assertions.
 */
package ui.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.lorrevo.apps.popupnotifier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import app.sheet.ImeAnimationCallback;
import app.sheet.SheetCommand;
import app.sheet.SheetSettler;

@RunWith(RobolectricTestRunner.class)
public class MaterialHelpersTest {
    /**
     * MaterialButton requires a MaterialComponents theme and throws when inflated without one, so
     * every view here is built from this wrapper.
     */
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light);

    @Test
    public void buttonBackgroundBuildsLayersAndUpdatesThem() {
        MaterialButton button = new MaterialButton(ctx);
        MaterialButtonBackground bg = new MaterialButtonBackground(button,
                ShapeAppearanceModel.builder().setAllCornerSizes(8).build());
        bg.strokeWidth = 3;
        bg.strokeColor = ColorStateList.valueOf(Color.RED);
        bg.useSurfaceColor = true;
        bg.insetTop = 2;
        int paddingTop = button.getPaddingTop();
        // The top padding rises by 4, the new top inset of 6 minus the previous insetTop of 2, so
        // padding changes by the difference between old and new insets.
        bg.updateInsets(6, 0);
        assertEquals(paddingTop + 4, button.getPaddingTop());
        // The ripple drawable becomes the button's background, and the shape layers are reached
        // through it.
        assertSame(bg.rippleDrawable, button.getBackground());

        MaterialShapeDrawable fill = bg.getLayer(false);
        MaterialShapeDrawable surface = bg.getLayer(true);
        assertEquals(3f, fill.getStrokeWidth(), 0f);
        assertEquals(Color.RED, fill.getStrokeColor().getDefaultColor());
        // The surface layer takes its stroke colour from the theme's colorSurface rather than from
        // strokeColor, which only the fill layer uses.
        assertEquals(MaterialColors.getColor(button, R.attr.colorSurface), surface.getStrokeColor().getDefaultColor());

        bg.strokeWidth = 5;
        bg.strokeColor = ColorStateList.valueOf(Color.BLUE);
        // updateStroke applies the new width to both layers but the new colour to the fill layer
        // only.
        bg.updateStroke();
        assertEquals(5f, surface.getStrokeWidth(), 0f);
        assertEquals(Color.BLUE, fill.getStrokeColor().getDefaultColor());
        ShapeAppearanceModel round = ShapeAppearanceModel.builder().setAllCornerSizes(20).build();
        bg.shapeAppearanceModel = round;
        // The same model instance, not a copy, must reach both the fill layer and the ripple's
        // layer 1.
        bg.updateShape();
        assertSame(round, fill.getShapeAppearanceModel());
        assertSame(round, ((MaterialShapeDrawable) bg.rippleDrawable.getDrawable(1)).getShapeAppearanceModel());
    }

    @Test
    public void toggleGroupDelegateReportsVisibleColumnAndCheckedState() {
        // The group holds three buttons with the middle one GONE, so the host is the third child
        // but the second visible one.
        MaterialButtonToggleGroup group = new MaterialButtonToggleGroup(ctx);
        MaterialButton first = new MaterialButton(ctx);
        MaterialButton gone = new MaterialButton(ctx);
        MaterialButton host = new MaterialButton(ctx);
        gone.setVisibility(View.GONE);
        group.addView(first);
        group.addView(gone);
        group.addView(host);
        host.setCheckable(true);
        host.setChecked(true);
        ToggleGroupAccessibilityDelegate delegate = new ToggleGroupAccessibilityDelegate(group);

        AccessibilityNodeInfoCompat info = AccessibilityNodeInfoCompat.obtain();
        delegate.onInitializeAccessibilityNodeInfo(host, info);
        // Column index 1 shows that GONE children are skipped when counting the host's position.
        assertEquals(1, info.getCollectionItemInfo().getColumnIndex());
        // The host is reported as selected because it is checkable and checked.
        assertTrue(info.getCollectionItemInfo().isSelected());

        AccessibilityNodeInfoCompat outside = AccessibilityNodeInfoCompat.obtain();
        // A button outside the group gets column index -1 and is not selected.
        delegate.onInitializeAccessibilityNodeInfo(new MaterialButton(ctx), outside);
        assertEquals(-1, outside.getCollectionItemInfo().getColumnIndex());
        assertFalse(outside.getCollectionItemInfo().isSelected());
    }

    @Test
    public void sheetCommandAndSettlerMoveTheSheet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        FrameLayout sheet = new FrameLayout(activity);
        BottomSheetBehavior<FrameLayout> behavior = new BottomSheetBehavior<>();
        behavior.setPeekHeight(100);
        // The sheet is 400 px tall with a 100 px peek, so its collapsed and expanded positions
        // differ.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400);
        params.setBehavior(behavior);
        parent.addView(sheet, params);
        activity.setContentView(parent);
        // Draining the looper lets the layout pass attach the behavior to the sheet before any
        // state change.
        shadowOf(Looper.getMainLooper()).idle();

        // The command reports the action as handled; the state change animates, so two seconds of
        // looper time are run before it is checked.
        assertTrue(new SheetCommand(behavior, BottomSheetBehavior.STATE_EXPANDED).perform(sheet, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());

        // The settler is run directly, as a posted runnable would be, and moves the sheet back to
        // collapsed.
        new SheetSettler(behavior, sheet, BottomSheetBehavior.STATE_COLLAPSED).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
    }

    @Test
    public void imeCallbackHoldsTheViewThenEasesItIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        ImeAnimationCallback callback = new ImeAnimationCallback(view);
        // A keyboard animation of 100 ms with no interpolator.
        WindowInsetsAnimationCompat ime = new WindowInsetsAnimationCompat(WindowInsetsCompat.Type.ime(), null, 100);
        callback.onPrepare(ime);
        // The layout moves the view up by 200 px; onStart keeps it where it was.
        view.offsetTopAndBottom(-200);
        // onStart offsets the layout's 200 px jump with a translation of +200, so the view stays
        // where it was when onPrepare ran.
        callback.onStart(ime, null);
        assertEquals(200f, view.getTranslationY(), 0f);

        ime.setFraction(0.25f);
        WindowInsetsAnimationCompat bars = new WindowInsetsAnimationCompat(WindowInsetsCompat.Type.systemBars(), null, 100);
        callback.onProgress(WindowInsetsCompat.CONSUMED, List.of(bars));
        // Progress of an animation that is not the keyboard's (here the system bars) leaves the
        // translation unchanged.
        assertEquals(200f, view.getTranslationY(), 0f);
        callback.onProgress(WindowInsetsCompat.CONSUMED, List.of(ime));
        // At fraction 0.25 the translation is 200 × (1 − 0.25) = 150, easing the view toward its
        // new layout position.
        assertEquals(150f, view.getTranslationY(), 0f);
        callback.onEnd(ime);
        // onEnd clears the translation, leaving the view at its laid-out position.
        assertEquals(0f, view.getTranslationY(), 0f);
    }
}

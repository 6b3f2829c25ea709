/*
 * Moves a view along with the on-screen keyboard's inset animation. onPrepare records the view's
 * screen Y before the layout changes. onStart measures the new Y and offsets the view back by the
 * difference. onProgress eases that offset to zero using the keyboard animation's fraction, and
 * onEnd clears any remaining translation. startY and imeOffset carry state between these calls, so
 * the calls depend on arriving in that order.
 */
package app.sheet;

import android.view.View;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.animation.AnimationUtils;

import java.util.List;

public final class ImeAnimationCallback extends WindowInsetsAnimationCompat.Callback {
    public final View view;
    public final int[] location;
    public int startY;
    public int imeOffset;

    public ImeAnimationCallback(View view) {
        // Dispatch mode 0 is DISPATCH_MODE_CONTINUE_ON_SUBTREE, so child views also receive the
        // animation.
        super(0);
        // Reused buffer for getLocationOnScreen, so no array is allocated on each callback.
        this.location = new int[2];
        this.view = view;
    }

    @Override
    public final void onEnd(WindowInsetsAnimationCompat animation) {
        view.setTranslationY(0.0F);
    }

    @Override
    public final void onPrepare(WindowInsetsAnimationCompat animation) {
        View view = this.view;
        int[] location = this.location;
        view.getLocationOnScreen(location);
        startY = location[1];
    }

    @Override
    public final WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
        for (WindowInsetsAnimationCompat animation : runningAnimations) {
            // Only the first running animation that includes the keyboard inset drives the
            // translation.
            if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
                // Example: startY 1200 and new Y 900 give an offset of 300, so at fraction 0.5 the
                // view is translated by 150.
                view.setTranslationY(AnimationUtils.lerp(imeOffset, 0f, animation.getInterpolatedFraction()));
                break;
            }
        }
        return insets;
    }

    @Override
    public final WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat animation, WindowInsetsAnimationCompat.BoundsCompat bounds) {
        View view = this.view;
        int[] location = this.location;
        view.getLocationOnScreen(location);
        int y = location[1];
        // Keep the view at its pre-animation position; the offset is animated back to zero.
        view.setTranslationY(imeOffset = startY - y);
        return bounds;
    }
}

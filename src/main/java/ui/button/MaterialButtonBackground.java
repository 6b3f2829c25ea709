package ui.button;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import androidx.dynamicanimation.animation.SpringForce;

import com.google.android.material.button.MaterialButton;
import com.lorrevo.apps.popupnotifier.R;

import k1.c0_2;
import k1.h;
import k1.i;
import k1.k_2;
import k1.o_2;
import k1.z;

/**
 * Builds and updates a MaterialButton's background as a RippleDrawable. Its content is an
 * InsetDrawable wrapping a two-layer LayerDrawable, and maskDrawable is the ripple mask. getLayer
 * and updateShape rely on this exact nesting.
 */
public final class MaterialButtonBackground {

    public final MaterialButton button;

    public o_2 shapeAppearanceModel;

    public c0_2 shapeAppearance;

    public i shapeAppearanceOverlay;

    public k_2 maskDrawable;

    public int insetLeft;

    public int insetRight;

    public int insetTop;

    public int insetBottom;

    public int cornerRadius;

    public int strokeWidth;

    public PorterDuff.Mode tintMode;

    public ColorStateList tintList;

    public ColorStateList strokeColor;

    public ColorStateList rippleColor;

    public int rippleAlpha;

    public SpringForce springForce;

    public boolean toggled;

    public boolean useSurfaceColor = false;

    public boolean initialized = false;

    public boolean enabled = true;

    public RippleDrawable rippleDrawable;

    public boolean customized = false;

    public MaterialButtonBackground(MaterialButton materialButton, o_2 shapeAppearanceModel) {
        this.button = materialButton;
        this.shapeAppearanceModel = shapeAppearanceModel;
    }

    // Layer 0 of the inset background is the surface stroke layer, layer 1 the fill layer.
    public final k_2 getLayer(boolean foreground) {
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 0) {
            // The casts assume the structure built by rebuildBackground. A rippleDrawable with a
            // different first layer throws ClassCastException.
            return (k_2) ((LayerDrawable) ((InsetDrawable) rippleDrawable.getDrawable(0)).getDrawable()).getDrawable((!foreground) ? 1 : 0);
        }
        return null;
    }

    public final void updateInsets(int top, int bottom) {
        // Padding is read before any rebuild, because installing a new background can reset the
        // view's padding.
        int paddingStart = button.getPaddingStart();
        int paddingTop = button.getPaddingTop();
        int paddingEnd = button.getPaddingEnd();
        int paddingBottom = button.getPaddingBottom();
        int InsetTopPrev = insetTop;
        int InsetBottomPrev = insetBottom;
        insetBottom = bottom;
        insetTop = top;
        // A rebuild happens only while initialized is false. Otherwise the new insets are only
        // stored, and they take effect at the next rebuildBackground call.
        if (!initialized) {
            rebuildBackground();
        }

        // Shifts padding by the change in inset so the content stays in place. For example,
        // paddingTop 10, old insetTop 4 and new top 6 give 12.
        button.setPaddingRelative(
                paddingStart, (paddingTop + top - InsetTopPrev), paddingEnd, (paddingBottom + bottom - InsetBottomPrev));
    }

    public final void rebuildBackground() {
        k_2 fillDrawable = new k_2(shapeAppearanceModel);
        if (shapeAppearance != null) {
            fillDrawable.p(shapeAppearance);
        }
        if (springForce != null) {
            fillDrawable.m(springForce);
        }
        if (shapeAppearanceOverlay != null) {
            fillDrawable.P = shapeAppearanceOverlay;
        }

        fillDrawable.l(button.getContext());
        fillDrawable.setTintList(tintList);
        if (tintMode != null) {
            fillDrawable.setTintMode(tintMode);
        }

        // The stroke width is written into the state directly, so invalidateSelf is needed to
        // redraw.
        fillDrawable.b.k = strokeWidth;
        fillDrawable.invalidateSelf();
        h fillState = fillDrawable.b;
        // This is a reference comparison. A different list object triggers onStateChange so the
        // new colors resolve against the current drawable state.
        if (fillState.e != strokeColor) {
            fillState.e = strokeColor;
            fillDrawable.onStateChange(fillDrawable.getState());
        }

        k_2 surfaceDrawable = new k_2(shapeAppearanceModel);
        if (shapeAppearance != null) {
            surfaceDrawable.p(shapeAppearance);
        }
        if (springForce != null) {
            surfaceDrawable.m(springForce);
        }
        // Tint 0 is fully transparent, so this layer shows only its stroke.
        surfaceDrawable.setTint(0);

        // When useSurfaceColor is off, color 0 leaves the surface stroke transparent.
        int surfaceColor = useSurfaceColor ? a1.a.b(button, R.attr.colorSurface) : 0;
        surfaceDrawable.b.k = strokeWidth;
        surfaceDrawable.invalidateSelf();
        ColorStateList surfaceColorList = ColorStateList.valueOf(surfaceColor);
        h surfaceState = surfaceDrawable.b;
        if (surfaceState.e != surfaceColorList) {
            surfaceState.e = surfaceColorList;
            surfaceDrawable.onStateChange(surfaceDrawable.getState());
        }

        maskDrawable = new k_2(shapeAppearanceModel);
        if (shapeAppearance != null) {
            maskDrawable.p(shapeAppearance);
        }
        if (springForce != null) {
            maskDrawable.m(springForce);
        }
        // -1 is opaque white. The ripple mask uses only alpha, so the ripple covers the whole
        // shape.
        maskDrawable.setTint(-1);

        ColorStateList rippleColor2 = i1.a.b(rippleColor);
        // Order matters. The surface goes at index 0 and the fill at index 1, matching getLayer.
        InsetDrawable insetDrawable = new InsetDrawable(new LayerDrawable(new Drawable[] {surfaceDrawable, fillDrawable }), insetLeft, insetTop, insetRight, insetBottom);

        this.rippleDrawable = new RippleDrawable(rippleColor2, insetDrawable, maskDrawable);
        button.setInternalBackground(rippleDrawable);

        // This must follow the assignment of rippleDrawable, because getLayer reads that field.
        k_2 layer = getLayer(false);
        if (layer != null) {
            layer.n(rippleAlpha);
            layer.setState(button.getDrawableState());
        }
    }

    /**
     * Reapplies the shape to the fill, stroke and mask layers. Nothing changes before a background
     * has been built.
     */
    public final void updateShape() {
        k_2 fillLayer = getLayer(false);
        if (fillLayer != null) {
            if (shapeAppearance != null) {
                fillLayer.p(shapeAppearance);
            } else {
                fillLayer.setShapeAppearanceModel(shapeAppearanceModel);
            }
            if (springForce != null) {
                fillLayer.m(springForce);
            }
        }
        k_2 strokeLayer = getLayer(true);
        if (strokeLayer != null) {
            if (shapeAppearance != null) {
                strokeLayer.p(shapeAppearance);
            } else {
                strokeLayer.setShapeAppearanceModel(shapeAppearanceModel);
            }
            if (springForce != null) {
                strokeLayer.m(springForce);
            }
        }
        z rippleMaskDrawable;
        // The mask is taken as layer 2 when there are more than two layers, otherwise layer 1.
        // There is no mask with one layer or none.
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 1) {
            rippleMaskDrawable = (z) rippleDrawable.getDrawable((rippleDrawable.getNumberOfLayers() > 2 ? 2 : 1));
        } else {
            rippleMaskDrawable = null;
        }
        if (rippleMaskDrawable != null) {
            rippleMaskDrawable.setShapeAppearanceModel(shapeAppearanceModel);
            if (rippleMaskDrawable instanceof k_2) {
                k_2 maskLayer = (k_2) rippleMaskDrawable;
                if (shapeAppearance != null) {
                    maskLayer.p(shapeAppearance);
                }
                if (springForce != null) {
                    maskLayer.m(springForce);
                }
            }
        }
    }

    /**
     * Pushes strokeWidth and the colors into the existing layers without rebuilding. The stroke
     * layer is checked only inside the fill branch, since getLayer returns both layers or neither.
     */
    public final void updateStroke() {
        k_2 fillLayer = getLayer(false);
        k_2 strokeLayer = getLayer(true);
        if (fillLayer != null) {
            fillLayer.b.k = strokeWidth;
            fillLayer.invalidateSelf();
            h fillState = fillLayer.b;
            if (fillState.e != strokeColor) {
                fillState.e = strokeColor;
                fillLayer.onStateChange(fillLayer.getState());
            }
            if (strokeLayer != null) {

                // The surface color is recomputed on each call, so a change to useSurfaceColor
                // takes effect.
                int surfaceColor = useSurfaceColor ? a1.a.b(button, R.attr.colorSurface) : 0;

                strokeLayer.b.k = strokeWidth;
                strokeLayer.invalidateSelf();

                ColorStateList surfaceColorList = ColorStateList.valueOf(surfaceColor);
                h strokeState = strokeLayer.b;
                if (strokeState.e != surfaceColorList) {
                    strokeState.e = surfaceColorList;
                    strokeLayer.onStateChange(strokeLayer.getState());
                }
            }
        }
    }
}

/*
 * Builds and maintains the background drawable of one MaterialButton from a set of public style
 * fields. rebuildBackground reads those fields and installs a RippleDrawable. Its content is an
 * InsetDrawable around a two-layer LayerDrawable, with a surface-colored stroke layer under the
 * tinted fill layer, and a separate shape serves as the ripple mask. updateShape and updateStroke
 * push changed fields into the existing layers through getLayer instead of rebuilding. They do
 * nothing before the first rebuild, because rippleDrawable is still null. updateInsets changes the
 * top and bottom insets and shifts the button's padding by the same amount.
 */
package ui.button;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;
import com.lorrevo.apps.popupnotifier.R;

public final class MaterialButtonBackground {

    public final MaterialButton button;

    /**
     * One model is shared by the fill, surface and mask drawables. After changing it, call
     * updateShape or rebuildBackground so the drawables follow.
     */
    public ShapeAppearanceModel shapeAppearanceModel;

    /**
     * Replaced with a new drawable on every rebuildBackground; it becomes the ripple's mask layer.
     */
    public MaterialShapeDrawable maskDrawable;

    /**
     * Inset values go into the InsetDrawable at rebuild time; updateInsets changes only top and
     * bottom.
     */
    public int insetLeft;

    public int insetRight;

    public int insetTop;

    public int insetBottom;

    public int cornerRadius;

    /**
     * Applied to both layers, so the surface stroke is exactly as wide as the fill stroke it sits
     * beneath.
     */
    public int strokeWidth;

    public PorterDuff.Mode tintMode;

    public ColorStateList tintList;

    public ColorStateList strokeColor;

    public ColorStateList rippleColor;

    /**
     * Applied to the fill layer only at the end of rebuildBackground.
     */
    public int elevation;

    public boolean toggled;

    /**
     * When true, the surface layer's stroke takes the theme's colorSurface; otherwise it stays
     * transparent and cannot be seen.
     */
    public boolean useSurfaceColor = false;

    /**
     * Read only by updateInsets, where true makes it skip the rebuild.
     */
    public boolean backgroundOverwritten = false;

    public boolean enabled = true;

    /**
     * Null until rebuildBackground first runs. While it is null, getLayer returns null and
     * updateShape changes nothing.
     */
    public RippleDrawable rippleDrawable;

    public boolean customized = false;

    public MaterialButtonBackground(MaterialButton materialButton, ShapeAppearanceModel shapeAppearanceModel) {
        this.button = materialButton;
        this.shapeAppearanceModel = shapeAppearanceModel;
    }

    // Layer 0 of the inset background is the surface stroke layer, layer 1 the fill layer.
    public final MaterialShapeDrawable getLayer(boolean surface) {
        // getDrawable(0) is the ripple's content, the InsetDrawable, and the casts rely on the
        // exact nesting that rebuildBackground creates. surface true selects index 0; false
        // selects index 1.
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 0) {
            return (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) rippleDrawable.getDrawable(0)).getDrawable()).getDrawable((!surface) ? 1 : 0);
        }
        return null;
    }

    public final void updateInsets(int top, int bottom) {
        // Padding is read before rebuildBackground replaces the background, so the adjustment
        // below starts from the padding the caller had.
        int paddingStart = button.getPaddingStart();
        int paddingTop = button.getPaddingTop();
        int paddingEnd = button.getPaddingEnd();
        int paddingBottom = button.getPaddingBottom();
        // Old insets are kept to compute how far each edge moved.
        int InsetTopPrev = insetTop;
        int InsetBottomPrev = insetBottom;
        insetBottom = bottom;
        insetTop = top;
        // Rebuilds only while backgroundOverwritten is false. Otherwise the new insets are only
        // stored, and they take effect at the next rebuildBackground call.
        if (!backgroundOverwritten) {
            rebuildBackground();
        }

        // Padding shifts by the change in inset, so the content keeps its distance from the
        // visible shape. Example: paddingTop 20, old insetTop 6 and new top 10 give 20 + 10 - 6 =
        // 24.
        button.setPaddingRelative(
                paddingStart, (paddingTop + top - InsetTopPrev), paddingEnd, (paddingBottom + bottom - InsetBottomPrev));
    }

    public final void rebuildBackground() {
        MaterialShapeDrawable fillDrawable = new MaterialShapeDrawable(shapeAppearanceModel);

        // Prepares the elevation overlay from the button's context, which the setElevation call at
        // the end of this method depends on.
        fillDrawable.initializeElevationOverlay(button.getContext());
        fillDrawable.setTintList(tintList);
        // A null tintMode leaves the drawable's default mode in place.
        if (tintMode != null) {
            fillDrawable.setTintMode(tintMode);
        }

        // setStroke redraws, and a different color list object makes the new colors resolve
        // against the current drawable state.
        fillDrawable.setStroke(strokeWidth, strokeColor);

        MaterialShapeDrawable surfaceDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        // The fill is transparent, so only this layer's stroke can show.
        surfaceDrawable.setTint(Color.TRANSPARENT);

        // Resolved from the theme on every rebuild, so a theme change is picked up the next time
        // this runs.
        int surfaceColor = useSurfaceColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT;
        surfaceDrawable.setStroke(strokeWidth, ColorStateList.valueOf(surfaceColor));

        maskDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        // Opaque white. The ripple mask uses only alpha, so the ripple covers the whole
        // shape.
        maskDrawable.setTint(Color.WHITE);

        // Surface comes first so it is drawn beneath the fill; getLayer's indices 0 and 1 depend
        // on this order.
        InsetDrawable insetDrawable = new InsetDrawable(new LayerDrawable(new Drawable[] {surfaceDrawable, fillDrawable }), insetLeft, insetTop, insetRight, insetBottom);

        this.rippleDrawable = new RippleDrawable(RippleUtils.sanitizeRippleDrawableColor(rippleColor), insetDrawable, maskDrawable);
        button.setBackground(rippleDrawable);

        // Elevation and the button's current drawable state are applied after setBackground. They
        // go to the fill layer, reached through the newly built tree, so it shows the right state
        // colors without waiting for a state change.
        MaterialShapeDrawable layer = getLayer(false);
        if (layer != null) {
            layer.setElevation(elevation);
            layer.setState(button.getDrawableState());
        }
    }

    public final void updateShape() {
        // Updates the existing layers in place instead of rebuilding, so tints and ripple stay as
        // they are.
        MaterialShapeDrawable fillLayer = getLayer(false);
        if (fillLayer != null) {
            fillLayer.setShapeAppearanceModel(shapeAppearanceModel);
        }
        MaterialShapeDrawable strokeLayer = getLayer(true);
        if (strokeLayer != null) {
            strokeLayer.setShapeAppearanceModel(shapeAppearanceModel);
        }
        Shapeable rippleMaskDrawable;
        // The ripple built here has two layers, content and mask, so index 1 is maskDrawable; with
        // more than two layers, index 2 is used.
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 1) {
            rippleMaskDrawable = (Shapeable) rippleDrawable.getDrawable((rippleDrawable.getNumberOfLayers() > 2 ? 2 : 1));
        } else {
            rippleMaskDrawable = null;
        }
        if (rippleMaskDrawable != null) {
            rippleMaskDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    public final void updateStroke() {
        // Only the fill layer receives strokeColor. The stroke layer is touched only when the fill
        // layer exists, and it gets the surface color or transparent, recomputed on each call.
        MaterialShapeDrawable fillLayer = getLayer(false);
        MaterialShapeDrawable strokeLayer = getLayer(true);
        if (fillLayer != null) {
            fillLayer.setStroke(strokeWidth, strokeColor);
            if (strokeLayer != null) {

                int surfaceColor = useSurfaceColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT;

                strokeLayer.setStroke(strokeWidth, ColorStateList.valueOf(surfaceColor));
            }
        }
    }
}

package app.anim;

/**
 * Linear interpolation between two values by a fraction.
 */
public final class FractionInterpolator {
    private FractionInterpolator() {}

    /**
     * Returns start at fraction 0 and end at fraction 1.
     */
    public static float lerp(float fraction, float start, float end) {
        return start + fraction * (end - start);
    }
}

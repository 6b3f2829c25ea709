package app.popup;

public abstract class AttrIds {
    /**
     * Public final only fixes the reference. Callers can still change this single-entry array.
     */
    public static final int[] attrIds = new int[]{2130969461};
}

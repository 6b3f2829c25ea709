package app.popup;

import com.lorrevo.apps.popupnotifier.R;

public abstract class AttrIds {
    /**
     * The minLength attr CustomEditTextPreference reads. Public final only fixes the reference.
     * Callers can still change this single-entry array.
     */
    public static final int[] attrIds = new int[]{R.attr.minLength};
}

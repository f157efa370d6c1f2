/*
 * Holds the attribute id arrays that custom views pass to obtainStyledAttributes, so an index into
 * the returned TypedArray picks the attribute at that position in the array.
 */
package com.ge.haierapp.resources;

import com.ge.haierapp.R;

/**
 * Attribute arrays passed to obtainStyledAttributes, in place of R.styleable. The attributes are
 * declared in res/values/attrs.xml; each array lists them in the order of the indexes its readers
 * use.
 */
public final class StyleableAttributes {

    /**
     * Index 0: the font asset path without ".ttf". Read by StyledTextView, StyledButton,
     * StyledEditText and StyledRadioButton.
     */
    public static final int[] StyledTextView = { R.attr.fontName };

    /**
     * Index 0: the hole type; index 1: the extra circle radius. Read by OverlayLinearLayout.
     */
    public static final int[] OverlayLinearLayout = { R.attr.overlayHoleType, R.attr.overlayRadiusDelta };

    /**
     * Only constants live here, so the class is never instantiated.
     */
    private StyleableAttributes() {
    }
}

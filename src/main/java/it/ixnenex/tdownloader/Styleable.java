/*
 * Exposes two styleable attribute arrays of the generated R class under this package; both fields
 * refer to the very same arrays, not copies.
 */
package it.ixnenex.tdownloader;

import it.ixnenex.amerigo.R;

/**
 * Attribute arrays of the tintable widgets; index 0 is the tint.
 */
public final class Styleable {
    public static final int[] TintableImageView = R.styleable.TintableImageView;
    public static final int[] TintedImage = R.styleable.TintedImage;
}

/*
 * Subclass that adds only a constructor typed to NativeAdViewBinder; all rendering is inherited
 * unchanged.
 */
package it.ixnenex.tdownloader.nativeads;

/**
 * The renderer of NativeAdWrapper, taking a NativeAdViewBinder.
 */
public class NativeAdRenderer extends NativeAdWrapper {

    public NativeAdRenderer(NativeAdViewBinder binder) {
        super(binder);
    }
}

/*
 * AdRenderer that inflates config.layoutId for each new row and leaves it to the ad itself to fill
 * the inflated view.
 */
package it.ixnenex.tdownloader.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Renders the AppLovin ads of AppLovinNativeAdLoader in the row layout of a NativeAdConfig.
 */
public class NativeAdWrapper implements AdRenderer<NativeAd> {
    private final NativeAdConfig config;

    public NativeAdWrapper(NativeAdConfig config) {
        this.config = config;
    }

    @Override
    public boolean canRender(NativeAd nativeAd) {
        // Only the loader's own ad class is accepted; any other NativeAd type, or null, gives
        // false.
        return nativeAd instanceof AppLovinNativeAdLoader.AppLovinNativeAd;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        // With attachToRoot false the row itself is returned, unattached, with layout params taken
        // from parent.
        return LayoutInflater.from(context).inflate(config.layoutId, parent, false);
    }

    @Override
    public void bindView(View view, NativeAd nativeAd) {
        nativeAd.prepareView(view);
    }
}

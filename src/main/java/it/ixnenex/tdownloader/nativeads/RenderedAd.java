/*
 * Holder that pairs a loaded ad with its renderer, along with the context and placement id it was
 * loaded for; destroy passes straight through to the ad.
 */
package it.ixnenex.tdownloader.nativeads;

import android.content.Context;

/**
 * A loaded native ad together with the renderer chosen for it.
 */
public class RenderedAd {
    private final Context context;
    private final String placementId;
    private final NativeAd nativeAd;
    private final AdRenderer renderer;

    public RenderedAd(Context context, String placementId, NativeAd nativeAd, AdRenderer renderer) {
        this.context = context;
        this.placementId = placementId;
        this.nativeAd = nativeAd;
        this.renderer = renderer;
    }

    public AdRenderer getRenderer() {
        return renderer;
    }

    public void destroy() {
        // Releases only the ad; the renderer and context stay referenced.
        nativeAd.destroy();
    }
}

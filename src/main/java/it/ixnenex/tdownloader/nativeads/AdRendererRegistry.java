/*
 * Ordered list of renderers that picks one for each ad and maps renderers to 1-based positions,
 * with 0 meaning none.
 */
package it.ixnenex.tdownloader.nativeads;

import java.util.ArrayList;

public class AdRendererRegistry {
    private final ArrayList<AdRenderer> renderers = new ArrayList<>();

    public int getCount() {
        return renderers.size();
    }

    public AdRenderer findRenderer(NativeAd nativeAd) {
        Checks.requireNonNull(nativeAd);

        // The first renderer in registration order whose canRender accepts the ad wins; null when
        // none does.
        for (AdRenderer adRenderer : renderers) {
            if (adRenderer.canRender(nativeAd)) {
                return adRenderer;
            }
        }
        return null;
    }

    public AdRenderer getRenderer(int index) {
        try {
            // Takes a 1-based index: 1 returns the first renderer, while 0 or a value past the end
            // gives null.
            return renderers.get(index - 1);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public Iterable<AdRenderer> getRenderers() {
        return renderers;
    }

    public int getPositionOf(RenderedAd renderedAd) {
        Checks.requireNonNull(renderedAd);

        for (int i = 0; i < renderers.size(); ++i) {
            // Compares by identity, so only the exact registered instance matches.
            if (renderedAd.getRenderer() == renderers.get(i)) {
                return i + 1;
            }
        }
        return 0;
    }

    public void addRenderer(AdRenderer renderer) {
        renderers.add(renderer);
    }
}

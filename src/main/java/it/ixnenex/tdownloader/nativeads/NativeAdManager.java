/*
 * Drives ad loading for one placement. onPositionRequested leads through requestAd to loadNewAd,
 * which starts a NativeAdRequest; once an ad arrives, it is wrapped with a matching renderer into
 * a RenderedAd for the listener. The context is held weakly, and whenever getContext finds it
 * collected, clear destroys the current ad and swaps in emptyListener. At most one request is
 * pending at a time, because a new load times out the previous one first.
 */
package it.ixnenex.tdownloader.nativeads;

import android.content.Context;
import android.util.Log;

import it.ixnenex.tdownloader.download.DownloadTaskState;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

public class NativeAdManager {

    /**
     * Takes over after clear, so an ad that still arrives is destroyed instead of shown.
     */
    static final AdLoadListener emptyListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(RenderedAd nativeAd) {
            nativeAd.destroy();
        }
    };

    /**
     * The pending request; null when none is pending or once its ad has arrived.
     */
    private NativeAdRequest loader;
    private final String placementId;

    AdRendererRegistry renderers;
    private Map<String, Object> extras = new TreeMap<>();

    private RenderedAd currentAd;

    private final WeakReference<Context> contextRef;

    private AdLoadListener listener;

    public NativeAdManager(final Context context, final String placementId, final AdRendererRegistry renderers, final AdLoadListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.placementId = placementId;
        this.listener = listener;
        this.renderers = renderers;

    }

    public NativeAdManager(final Context context, final String placementId, final AdLoadListener listener) {
        this(context, placementId, new AdRendererRegistry(), listener);
    }


    private void onAdRequested(DownloadTaskState downloadTaskState, Integer position) {
        final Context context = getContext();
        if (null == context) {
            return;
        }

        requestAd("");

    }

    private void loadNewAd() {
        Log.d("APPLOVIN", "native load new adv");
        final Context context = getContext();
        if (null == context) {
            return;
        }

        final NativeAdLoader.LoadListener loadListener = new NativeAdLoader.LoadListener() {
            @Override
            public void onAdLoaded(final NativeAd nativeAd) {
                Log.d("APPLOVIN", "native loaded new adv");

                // Dropping the reference marks the request as finished, so the next loadNewAd has
                // nothing to time out.
                NativeAdManager.this.loader = null;
                Context context = getContext();
                if (null == context) {
                    return;
                }

                // The first registered renderer that accepts the ad is used; if none does, the ad
                // is not passed to the listener.
                AdRenderer<NativeAd> renderer = renderers.findRenderer(nativeAd);

                if (null == renderer) {
                    return;
                }

                currentAd = new RenderedAd(context, placementId, nativeAd, renderer);

                listener.onAdLoaded(currentAd);
            }
        };

        // Cancels a still-pending earlier request so its result can't arrive after the new one
        // starts.
        if (null != loader) {
            loader.onTimeout();
        }
        loader = new NativeAdRequest(loadListener);
        loader.load(context, extras);

    }

    /**
     * Clear the object and free up resources.
     */
    public void clear() {
        // Clearing the reference makes every later getContext return null, so new requests stop at
        // their context checks.
        contextRef.clear();
        if (null != currentAd) {
            currentAd.destroy();
            currentAd = null;
        }
        listener = emptyListener;
    }


    /**
     * @return The context, or <code>null</code> if it was garbage collected; in that case the
     * manager is cleared.
     */
    Context getContext() {
        final Context context = contextRef.get();

        if (null == context) {
            clear();
        }

        return context;
    }

    /**
     * Requests a new ad while the context is still available.
     */
    public void onPositionRequested(DownloadTaskState downloadTaskState, Integer position) {
        if (getContext() == null) {
            return;
        }
        onAdRequested(downloadTaskState, position);
    }


    /**
     * Registers a renderer used for loaded ads.
     */
    public void registerAdRenderer(AdRenderer adRenderer) {
        // When the check reports false, nothing is registered.
        if (!Checks.conditions.isNotNull(adRenderer, "Can't register a null adRenderer")) {
            return;
        }

        renderers.addRenderer(adRenderer);
    }


    //
    // Ad Loading
    //
    void requestAd(String clickTrackingUrl) {
        final Context context = getContext();
        if (null == context) {
            return;
        }
        loadNewAd();

    }

    //
    // Interfaces
    //

    public interface AdLoadListener {
        void onAdLoaded(RenderedAd nativeAd);
    }
}

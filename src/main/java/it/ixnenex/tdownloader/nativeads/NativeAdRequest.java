/*
 * Wraps one ad-network load in a cancellable request. load creates the loader by class name
 * through NativeAdLoaderFactory and starts it with a wrapped listener. cancel, reached from a
 * delivered ad or from onTimeout, sets destroyed once and invalidates the loader; after that, late
 * results are dropped.
 */
package it.ixnenex.tdownloader.nativeads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Map;

final class NativeAdRequest {
    private NativeAdLoader loader;
    private NativeAdLoader.LoadListener listener;
    private final Handler handler;
    /**
     * volatile, so callbacks on other threads see the flag that cancel sets.
     */
    private volatile boolean destroyed;
    private final Runnable timeoutTask;

    NativeAdRequest(final NativeAdLoader.LoadListener adListener) {
        Checks.requireNonNull(adListener);
        this.listener = adListener;
        this.destroyed = false;
        this.handler = new Handler();
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                onTimeout();
            }
        };
    }


    private NativeAdLoader.LoadListener wrapListener() {
        return new NativeAdLoader.LoadListener() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                if (destroyed) {
                    return;
                }
                // Cancelling first invalidates the loader. AppLovinNativeAdLoader.invalidate
                // destroys only an ad whose maxAd is still null, and maxAd is set before this
                // callback runs, so the delivered ad survives.
                cancel();

                listener.onAdLoaded(nativeAd);
            }

        };
    }

    private synchronized void cancel() {
        // Repeat calls return here, so invalidate runs at most once per request.
        if (destroyed) {
            return;
        }
        destroyed = true;

        handler.removeCallbacks(timeoutTask);

        if (null != loader) {
            try {
                loader.invalidate();
            } catch (Exception ignore) {
            }

            loader = null;
        }
    }


    public void load(Context context, Map<String, Object> extras) {
        Checks.requireNonNull(context);
        NativeAdLoader adLoader;
        try {
            // If the factory fails, load returns quietly and the listener is never called.
            adLoader = loader = NativeAdLoaderFactory.create(AppLovinNativeAdLoader.class.getName());
        } catch (Exception e) {
            return;
        }
        try {
            adLoader.load(context, wrapListener());
        } catch (Exception e) {
            // A throwing load is only logged; the listener isn't called from here.
            Log.e("APPLOVIN NATIVE", "error load native");
        }
    }


    void onTimeout() {
        try {
            if (loader != null && destroyed) {
                loader.invalidate();
            }
        } catch (Exception ignore) {
        }
        cancel();
    }
}

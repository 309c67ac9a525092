/*
 * Base for ad-network loaders: load starts a request that reports through LoadListener, and
 * invalidate, a no-op unless overridden, cancels it.
 */
package it.ixnenex.tdownloader.nativeads;

import android.content.Context;

public abstract class NativeAdLoader {


    protected abstract void load(
            final Context context, final LoadListener listener);


    protected void invalidate() {

    }


    //
    // Interfaces
    //

    public interface LoadListener {
        void onAdLoaded(NativeAd nativeAd);
    }
}

/*
 * canRender picks a renderer for an ad, createView builds an empty view, and bindView fills that
 * view with a typed ad.
 */
package it.ixnenex.tdownloader.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface AdRenderer<T extends NativeAd> {
    boolean canRender(NativeAd nativeAd);

    View createView(Context context, ViewGroup parent);

    void bindView(View view, T nativeAd);
}

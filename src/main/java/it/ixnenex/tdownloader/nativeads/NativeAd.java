/*
 * Base type for a loaded ad: subclasses prepare and clear a view for it and release it in destroy,
 * while setEventListener does nothing by default.
 */
package it.ixnenex.tdownloader.nativeads;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public abstract class NativeAd {
    private final Set<String> assetNames = new HashSet<>();


    protected NativeAd() {
        new HashSet<>();
    }

    public abstract void prepareView(View view);

    public abstract void clearView(View view);


    public void setEventListener(Listener listener) {

    }

    public abstract void destroy();


    Set<String> getAssetNames() {
        // Hands out a copy, so callers can't alter the ad's own set.
        return new HashSet<>(assetNames);
    }

    public interface Listener {

    }
}

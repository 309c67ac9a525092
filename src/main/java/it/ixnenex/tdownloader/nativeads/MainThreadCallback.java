/*
 * Answers ad requests with fixed placement settings, delivered asynchronously through a Handler.
 */
package it.ixnenex.tdownloader.nativeads;

import android.os.Handler;

class MainThreadCallback implements AdRequester {
    /**
     * new Handler() binds to the looper of the thread that constructs this object, so callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private final AdPlacementSettings.Builder settings;

    MainThreadCallback(final AdPlacementSettings.Builder settings) {
        // Because the settings are copied, later changes to the caller's builder don't reach
        // callbacks.
        this.settings = AdPlacementSettings.copy(settings);

    }

    @Override
    public void requestAd(String requestUrl,
                          final Callback callback) {
        // The request URL is not used; the callback runs later from the handler's queue, not
        // inside requestAd.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSettingsReady(MainThreadCallback.this.settings);
            }
        });
    }
}

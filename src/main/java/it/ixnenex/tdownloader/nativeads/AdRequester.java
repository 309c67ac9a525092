/*
 * Callback contract: requestAd takes a request URL and later hands a settings builder to
 * onSettingsReady.
 */
package it.ixnenex.tdownloader.nativeads;

/**
 * Asks for the placement settings of a native ad and answers them through Callback.
 */
interface AdRequester {
    void requestAd(String requestUrl, Callback callback);

    interface Callback {
        void onSettingsReady(AdPlacementSettings.Builder settings);
    }
}

/*
 * Loads one MREC banner through the AppLovin MAX SDK and exposes it as a NativeAd. load creates an
 * AppLovinNativeAd, which builds a MaxAdView, attaches a listener and starts the request. A
 * successful load records the MaxAd, reports the ad to the LoadListener and stops auto-refresh.
 * The loader's adView field is shared with its inner ads, while each ad keeps its own view in
 * ownAdView, so destroy tears down only what that ad created.
 */
package it.ixnenex.tdownloader.nativeads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import com.orhanobut.logger.Logger;

import it.ixnenex.amerigo.R;

public class AppLovinNativeAdLoader extends NativeAdLoader {


    private AppLovinNativeAd nativeAd;
    /**
     * Holds the view from the most recent loadAdView; an ad's destroy or a failed load sets it
     * back to null.
     */
    private MaxAdView adView;

    @Override
    protected void load(final Context context, final LoadListener loadListener) {

        nativeAd = new AppLovinNativeAd(loadListener);
        nativeAd.loadAdView(context);
    }

    @Override
    protected void invalidate() {
        Log.d("APPLOVIN", "native event invalidate");
        // Forwards to the current ad's destroy while its load is still pending. A loaded ad is
        // handed on (the request cancels, and so invalidates, on each load) and its holder
        // destroys it.
        if (nativeAd != null && nativeAd.maxAd == null)
            nativeAd.destroy();
    }

    /**
     * Inner class, so it reads and writes the loader's adView field directly.
     */
    public class AppLovinNativeAd extends NativeAd {

        private final LoadListener loadListener;
        /**
         * Stays null until onAdLoaded, which lets invalidate tell a pending load from a finished
         * one.
         */
        private MaxAd maxAd;
        private MaxAdView ownAdView;


        public AppLovinNativeAd(LoadListener loadListener) {
            this.loadListener = loadListener;
        }

        @Override
        public void prepareView(View view) {
            Log.d("APPLOVIN", "prepare");
        }

        @Override
        public void clearView(View view) {
            Log.d("APPLOVIN", "clear");
        }

        @Override
        public void destroy() {
            Log.d("APPLOVIN", "destroy");
            if (ownAdView != null) {
                ownAdView.stopAutoRefresh();
                ownAdView.destroy();
                ownAdView.setListener(null);
                // Clears the shared field only if no newer ad has replaced it.
                if (adView == ownAdView)
                    adView = null;
                ownAdView = null;
            }
        }

        /**
         * Returns the loader's current view, which is this ad's view unless a later load replaced
         * it.
         */
        public MaxAdView getAdView() {
            return adView;
        }


        public void loadAdView(Context context) {
            adView = new MaxAdView(context.getString(R.string.mopub_ad_unit_id_mrect), MaxAdFormat.MREC, context);
            ownAdView = adView;
            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(final MaxAd ad) {

                }

                @Override
                public void onAdCollapsed(final MaxAd ad) {

                }

                @Override
                public void onAdLoaded(final MaxAd ad) {
                    Logger.d("APPLOVIN LOAED");
                    maxAd = ad;

                    loadListener.onAdLoaded(AppLovinNativeAd.this);
                    // Stopping refresh keeps the delivered ad in the view, so the SDK doesn't swap
                    // it on its timer.
                    adView.stopAutoRefresh();
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {

                }

                @Override
                public void onAdHidden(final MaxAd ad) {

                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                    Logger.d("APPLOVIN " + error);
                    // On failure the view is torn down and the LoadListener is not called, so no
                    // ad is delivered for this request.
                    adView.stopAutoRefresh();
                    adView.destroy();
                    adView.setListener(null);
                    adView = null;
                    ownAdView = null;
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {

                }

                @Override
                public void onAdClicked(final MaxAd ad) {

                }
            });

            // 300 by 250 dp is the MREC size, converted to pixels for the layout params.
            int width = AppLovinSdkUtils.dpToPx(context, 300);
            int height = AppLovinSdkUtils.dpToPx(context, 250);
            adView.setLayoutParams(new android.view.ViewGroup.LayoutParams(width, height));
            adView.loadAd();
        }
    }
}

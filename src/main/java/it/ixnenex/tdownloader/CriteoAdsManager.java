/*
 * Lazily created singleton that registers a 320x50 banner unit and an interstitial unit with the
 * Criteo SDK, taking their ids from string resources. The constructor runs initAds, and the
 * initialized flag turns every later initAds call into a no-op.
 */
package it.ixnenex.tdownloader;

import com.criteo.publisher.CriteoInitException;
import com.criteo.publisher.Criteo;
import com.criteo.publisher.model.AdSize;
import com.criteo.publisher.model.AdUnit;
import com.criteo.publisher.model.BannerAdUnit;
import com.criteo.publisher.model.InterstitialAdUnit;

import it.ixnenex.amerigo.R;
import it.ixnenex.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class CriteoAdsManager {

    private static CriteoAdsManager instance;
    private final TDownloadedApplication application;
    private BannerAdUnit bannerAdUnit;
    private InterstitialAdUnit interstitialAdUnit;
    private boolean initialized = false;

    /**
     * Created on first use with the application object, without locking.
     */
    public static CriteoAdsManager getInstance() {
        if (instance == null)
            instance = new CriteoAdsManager(TDownloadedApplication.getInstance());
        return instance;
    }

    private CriteoAdsManager(TDownloadedApplication application) {
        this.application = application;
        initAds();
    }

    public void initAds() {
        if (initialized)
            return;

        bannerAdUnit = new BannerAdUnit(application.getString(R.string.mopub_ad_unit_id_banner), new AdSize(320, 50));
        interstitialAdUnit = new InterstitialAdUnit(application.getString(R.string.mopub_ad_unit_id_interstitial));
        List<AdUnit> adUnits = new ArrayList<>();
        adUnits.add(bannerAdUnit);
        adUnits.add(interstitialAdUnit);
        // Initialize Criteo with the AdUnits defined above
        try {
            Criteo.Builder builder = new Criteo.Builder(application, "YOUR_CRITEO_PUBLISHER_ID");
            builder.adUnits(adUnits);
            builder.init();
        } catch (CriteoInitException exc) {
            CrashReporter.logException(exc);
        }
        initialized = true;
    }


}

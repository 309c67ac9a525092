/*
 * Wraps one MAX rewarded ad for the app. initAd creates the ad object bound to the current
 * activity, and showAdIfReady either shows the ad or schedules a reload. The MaxRewardedAdListener
 * callbacks reset or advance a retry counter and forward events to a single RewardedAdListener.
 * The shared instance, its activity and the retry state are reused across screens, so getInstance
 * must set the context before the ad is created.
 */
package it.ixnenex.tdownloader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import com.orhanobut.logger.Logger;

import it.ixnenex.amerigo.R;
import it.ixnenex.CrashReporter;

import java.util.concurrent.TimeUnit;

public class RewardedAdManager implements MaxRewardedAdListener {
    private static volatile RewardedAdManager instance;
    private Context context;
    /**
     * True while a scheduled load is waiting for a result; showAdIfReady checks it so it does not
     * stack another retry.
     */
    private Boolean adLoading = false;
    /**
     * Counts consecutive retries to set the backoff delay; cleared when an ad loads.
     */
    private int retryCount;
    private RewardedAdListener listener;
    private MaxRewardedAd rewardedAd;

    private RewardedAdManager(Activity activity) {
        this.context = activity;
    }

    /**
     * Each call stores the activity passed in, replacing the one from earlier calls.
     */
    public static RewardedAdManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (RewardedAdManager.class) {
                instance = new RewardedAdManager(activity);
            }
        }
        instance.context = activity;
        return instance;
    }

    /**
     * Creates the ad only once, so later calls do nothing, even with onlyInit false. The ad is
     * tied to the activity held in context at that moment, which means getInstance must already
     * have been called with an activity.
     */
    public void initAd(boolean onlyInit) {
        Logger.d("LAST CALL INIT REWARDED , only Init" + onlyInit);

        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(context.getString(R.string.mopub_ad_unit_id_rewarded), (Activity) context);
            rewardedAd.setListener(this);
            if (!onlyInit) {
                showAdIfReady();
            }
        }
    }

    /**
     * Each call raises the counter and delays the next load by 2^min(6, retryCount) seconds. The
     * first retry waits 2 s, then 4 and 8, and from the sixth retry on every retry waits 64 s.
     */
    public void scheduleRetry() {
        retryCount++;
        // exponential backoff, capped at 64 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));

        // The no-argument Handler binds to the calling thread's Looper, so this has to run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(() -> {
            adLoading = true;
            rewardedAd.loadAd();
        }, delayMillis);
    }

    public void setListener2(RewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * If no ad exists yet, initAd(false) builds it and calls back into this method once, so this
     * call returns after that nested attempt.
     */
    void showAdIfReady() {
        try {
            Logger.d("LAST CALL showNewIntertistialIfCan");
            if (rewardedAd == null) {
                initAd(false);
                return;
            }
            if (rewardedAd.isReady()) {
                Logger.d("LAST CALL show");
                rewardedAd.showAd();
            } else if (!adLoading) {
                scheduleRetry();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        adLoading = false;
        retryCount = 0;
        if (this.listener != null) {
            this.listener.onRewardedAdLoaded();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        if (this.listener != null) {
            this.listener.onAdDisplayed2();
        }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // A shown ad is used up, so a reload is queued as soon as it is hidden.
        scheduleRetry();
        if (this.listener != null) {
            this.listener.onAdHidden2();
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        adLoading = false;
        if (this.listener != null) {
            this.listener.onAdFailed();
        }
        // The listener is told first; then a retry is queued with a longer delay than the last
        // one.
        scheduleRetry();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        scheduleRetry();
    }

    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {
        if (listener != null) {
            this.listener.onVideoStarted();
        }
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {
        if (listener != null) {
            this.listener.onVideoCompleted();
        }

    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {

    }

    public interface RewardedAdListener {

        void onAdFailed();
        void onVideoStarted();
        void onAdDisplayed2();
        void onAdHidden2();
        void onVideoCompleted();
        void onRewardedAdLoaded();
    }
}

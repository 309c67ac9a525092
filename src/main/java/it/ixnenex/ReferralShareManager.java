/*
 * Shares this device's referral link as a short dynamic link. Both methods build the long link
 * with ReferralManager.buildReferralLink from the device's ANDROID_ID and ask Firebase Dynamic
 * Links to shorten it. They share the short link on success and this package's Play Store page on
 * failure. The chooser variant also passes a broadcast sender to the share sheet and dismisses the
 * controller's wait dialog when the request finishes.
 */
package it.ixnenex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.dynamiclinks.DynamicLink.Builder;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

public class ReferralShareManager {

    private static ReferralShareManager instance;

    private ReferralShareManager() {

    }

    public static ReferralShareManager getInstance() {
        if (instance == null) {
            instance = new ReferralShareManager();
        }
        return instance;
    }

    public void shareReferralLink(Context context) {
        String android_id = Settings.Secure.getString(TDownloadedApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        final String buildReferralLink = ReferralManager.buildReferralLink(android_id);
        builder.setLink(Uri.parse(buildReferralLink));
        // The complete listener also runs after a success, but its exception is null then, so only
        // one share happens. logReferralFromSettings is logged on every completion, while
        // logShareAppFromReview is logged only on the fallback.
        builder.buildShortDynamicLink().addOnSuccessListener(shortDynamicLink -> {
            ActivityLauncher.shareText(context, shortDynamicLink.getShortLink().toString(), context.getString(R.string.recommend_app_content_referral), context.getResources().getString(io.presage.R.string.app_name));
        }).addOnCompleteListener(e -> {

            if (e.getException() != null) {
                CrashReporter.logException(e.getException());
                AnalyticsTracker.getInstance(context).logShareAppFromReview();
                ActivityLauncher.shareText(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName(), context.getString(R.string.recommend_app_content_referral), context.getResources().getString(io.presage.R.string.app_name));
            }
            AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext()).logReferralFromSettings();
        });
    }

    public void shareReferralLinkWithChooser(Context context, BaseController controller) {
        // The body runs on the io scheduler when the Completable is subscribed at the end of this
        // method. dismissWaitDialog is called on every completion, success or failure.
        io.reactivex.Completable completable = io.reactivex.Completable.fromAction(() -> {
            // A fixed request code of 6000 with FLAG_UPDATE_CURRENT means repeated shares update
            // one pending broadcast instead of creating new ones. Its IntentSender is handed to
            // shareTextWithChooser.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 6000, new Intent("amerigo_choose_app_share_link"), PendingIntent.FLAG_UPDATE_CURRENT);
            String android_id = Settings.Secure.getString(TDownloadedApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink();
            final String buildReferralLink = ReferralManager.buildReferralLink(android_id);
            builder.setLink(Uri.parse(buildReferralLink));
            builder.buildShortDynamicLink().addOnSuccessListener(shortDynamicLink -> {
                ActivityLauncher.shareTextWithChooser(context, shortDynamicLink.getShortLink().toString(), context.getString(R.string.recommend_app_content_referral), context.getResources().getString(io.presage.R.string.app_name), pendingIntent.getIntentSender());
            }).addOnCompleteListener(e -> {

                if (e.getException() != null) {
                    CrashReporter.logException(e.getException());
                    // fall back to sharing the Play Store link
                    io.reactivex.Completable.fromAction(() -> {
                        ActivityLauncher.shareText(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName(), context.getString(R.string.recommend_app_content_referral), context.getResources().getString(io.presage.R.string.app_name));
                    }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
                }
                AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext()).logReferralFromSettings();
                // Both the fallback share and the dialog dismissal are scheduled on the
                // main-thread scheduler.
                io.reactivex.Completable.fromAction(controller::dismissWaitDialog).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
            });
        });
        completable.subscribeOn(SchedulerProvider.getInstance().ioScheduler()).subscribe();
    }
}

/*
 * Funnels every app event into one FirebaseAnalytics instance held by a process-wide singleton.
 * Callers get the tracker with getInstance and call one named method per event. Each method goes
 * to logEvent with no parameters, with a single string parameter, or, for the download events,
 * with url and source together. refresh replaces the held Firebase instance, and every later call
 * uses the new one.
 */
package it.ixnenex;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics events, each handed on to Firebase Analytics under its own event name.
 * Every call is fire-and-forget.
 */
public class AnalyticsTracker {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static AnalyticsTracker instance;

    private final Context context;
    /**
     * Not final so refresh can replace it; each log method reads the field at call time.
     */
    private FirebaseAnalytics analytics;

    private AnalyticsTracker(Context context) {
        // The application context keeps the singleton from holding on to an Activity; the given
        // context is kept only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.analytics = FirebaseAnalytics.getInstance(this.context);
    }

    /**
     * Synchronized so two first calls cannot each create a tracker; once the tracker exists, the
     * context argument of later calls is ignored.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    /**
     * Takes the Firebase Analytics instance again.
     */
    public void refresh() {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    private void log(String event) {
        // A null bundle sends the bare event with no parameters.
        analytics.logEvent(event, null);
    }

    /**
     * Sends one string under one key; the public methods below pick the key, such as "device",
     * "screen_name" or "cpa".
     */
    private void log(String event, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        analytics.logEvent(event, params);
    }

    /**
     * Each parameterless event is known only by its name string, so changing a string reports a
     * different event from then on.
     */
    public void logConsentGdprAccepted() {
        log("consent_gdpr_accepted");
    }

    public void logConsentGdprBuy() {
        log("consent_gdpr_buy");
    }

    public void logConsentGdprError() {
        log("consent_gdpr_error");
    }

    public void logConsentGdprNotAccepted() {
        log("consent_gdpr_not_accepted");
    }

    public void logMigrationShowError() {
        log("migration_show_error");
    }

    public void logMigrationStorageEnd() {
        log("migration_storage_end");
    }

    public void logMigrationStorageError() {
        log("migration_storage_error");
    }

    public void logMigrationStorageStart() {
        log("migration_storage_start");
    }

    public void logNewReferralCreated() {
        log("new_referral_created");
    }

    public void logNoSpaceLeft() {
        log("no_space_left");
    }

    public void logOkStateBuy() {
        log("ok_state_buy");
    }

    public void logRealmMoveError() {
        log("realm_move_error");
    }

    public void logRealmMoveOk() {
        log("realm_move_ok");
    }

    public void logReferralFromRemoveAdvView() {
        log("referral_from_remove_adv_view");
    }

    public void logReferralFromSettings() {
        log("referral_from_settings");
    }

    public void logReferralUserNotInterested() {
        log("referral_user_not_interested");
    }

    public void logReferralUserNotInterestedPop() {
        log("referral_user_not_interested_pop");
    }

    public void logRefundAckStateBuy() {
        log("refund_ack_state_buy");
    }

    public void logRefundStateBuy() {
        log("refund_state_buy");
    }

    public void logReminderReferralDialogAsk() {
        log("reminder_referral_dialog_ask");
    }

    public void logReminderReferralDialogDetails() {
        log("reminder_referral_dialog_details");
    }

    public void logServiceCheckOff() {
        log("service_check_off");
    }

    public void logServiceCheckOn() {
        log("service_check_on");
    }

    public void logShareAppFromReview() {
        log("share_app_from_review");
    }

    public void logStartPlaylist() {
        log("start_playlist");
    }

    public void logSurveyCompletedError() {
        log("survey_completed_error");
    }

    public void logSurveyNotStarted() {
        log("survey_not_started");
    }

    public void logSurveyStarted() {
        log("survey_started");
    }

    public void logSurveyStartedIfPresent() {
        log("survey_started_if_present");
    }

    public void logSurveyUserNotEligible() {
        log("survey_user_not_eligible");
    }

    public void logTryUseDbOnMigration() {
        log("try_use_db_on_migration");
    }

    public void logUpdateRealmAfterMove() {
        log("update_realm_after_move");
    }

    public void logUserCompletedReferralDialog() {
        log("user_completed_referral_dialog");
    }

    public void logUserCompletedReferralFiveUsers() {
        log("user_completed_referral_five_users");
    }

    /**
     * Download, conversion, cast and track-picking events, likewise without parameters.
     */
    public void logDownloadOnlyAudioStarted() {
        log("download_only_audio_started");
    }

    public void logDownloadOnlyAudioNoConv() {
        log("download_only_audio_no_conv");
    }

    public void logConvertVideoToAudio() {
        log("convert_video_to_audio");
    }

    public void logCastPlayInPlaylist() {
        log("cast_play_in_playlist");
    }

    public void logPickTrackFromLocal() {
        log("pick_track_from_local");
    }

    public void logPickTrackFromCloud() {
        log("pick_track_from_cloud");
    }

    /**
     * The value goes under the key "device", which the two realm error events below share.
     */
    public void logDatabaseReset(String value) {
        log("database_reset", "device", value);
    }

    public void logRealmConfigError(String value) {
        log("realm_config_error", "device", value);
    }

    public void logRealmDbError(String value) {
        log("realm_db_error", "device", value);
    }

    public void logReferralAppChosen(String value) {
        log("referral_app_chosen", "package_name", value);
    }

    public void logScreenView(String value) {
        log("screen_view", "screen_name", value);
    }

    public void logNewCloudAccountCreation(String value) {
        log("new_cloud_account_creation", "service", value);
    }

    /**
     * The count travels as its decimal string, e.g. 25 becomes "25", because the helper takes only
     * strings.
     */
    public void logSurveyCompleted(int cpa) {
        log("survey_completed", "cpa", String.valueOf(cpa));
    }

    /**
     * Same string conversion for a long, e.g. -3 becomes "-3".
     */
    public void logVoteNormalized(long vote) {
        log("vote_normalized", "vote", String.valueOf(vote));
    }

    /**
     * Builds its own bundle so that url and source both ride on one event.
     */
    public void trackDownloadStarted(String url, String source) {
        Bundle params = new Bundle();
        params.putString("url", url);
        params.putString("source", source);
        analytics.logEvent("download_started", params);
    }

    public void trackDownloadFromSourceStarted(String url, String source) {
        Bundle params = new Bundle();
        params.putString("url", url);
        params.putString("source", source);
        analytics.logEvent("download_from_source_started", params);
    }

    /**
     * Takes (source, url), the reverse order of the two methods above, yet stores each value under
     * the same key as they do.
     */
    public void trackM3u8DownloadStarted(String source, String url) {
        Bundle params = new Bundle();
        params.putString("url", url);
        params.putString("source", source);
        analytics.logEvent("m3u8_download_started", params);
    }
}

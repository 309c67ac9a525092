/*
 * Tracks the state of Pollfish surveys and records completed ones in the Realtime Database. The
 * Pollfish callbacks update a status string, an availability flag and a PublishSubject that
 * streams each new status. A completed survey is written under surveyNoAdvStatus by
 * saveSurveyCompletion. That call then resets the local cache, so fetchSurveyDoneStatus asks the
 * database on its next call instead of trusting the cached flag.
 */
package it.ixnenex;

import android.content.Context;
import android.provider.Settings;

import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;

import io.reactivex.Observable;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.SurveyStatusCompleted;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.Calendar;
import java.util.Date;

public class SurveyManager implements PollfishSurveyNotAvailableListener, PollfishSurveyReceivedListener, PollfishOpenedListener, PollfishUserNotEligibleListener, PollfishUserRejectedSurveyListener, PollfishSurveyCompletedListener, PollfishClosedListener {

    private static SurveyManager instance;
    /**
     * A PublishSubject replays nothing, so late subscribers must read getStatus for the current
     * value.
     */
    private io.reactivex.subjects.PublishSubject<String> statusSubject = io.reactivex.subjects.PublishSubject.create();
    private String status = "STATUS_SURVEY_NOT_AVAILABLE";
    /**
     * Set only by the received, not-available and not-eligible callbacks; rejection and completion
     * leave it unchanged.
     */
    private boolean available;

    /**
     * Taken from the application at construction, so it is not tied to any activity.
     */
    Context context = TDownloadedApplication.getAppContext();

    private SurveyManager() {
    }

    public static SurveyManager getInstance() {
        if (instance == null) {
            instance = new SurveyManager();
        }
        return instance;
    }

    private void clearLocalSurveyState() {
        // Zeroing the last check makes the next fetchSurveyDoneStatus go to the database, and the
        // local flag marks the survey as done until then.
        PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_check_survey", new Long(0));
        PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_survey_done_status_local", true);
    }

    @Override
    public void onPollfishSurveyCompleted(com.pollfish.classes.SurveyInfo surveyResult) {
        // The stream receives the new status before the field is set, so a subscriber that reads
        // getStatus inside onNext still sees the previous value. The other callbacks follow the
        // same order.
        statusSubject.onNext("STATUS_SURVEY_COMPLETED");
        status = "STATUS_SURVEY_COMPLETED";
        //upload to firebase this evet
        saveSurveyCompletion().subscribeOn(SchedulerProvider.getInstance().ioScheduler()).subscribe((result, throwable) -> {
            if (throwable == null && result) {
                //success
                AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext()).logSurveyCompleted(surveyResult.getSurveyCPA());

            } else {
                //error
                AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext()).logSurveyCompletedError();
                // A failed upload overrides the completed status with an error, so the stream can
                // emit completed and then error for one survey.
                status = "STATUS_SURVEY_ERROR";
                statusSubject.onNext("STATUS_SURVEY_ERROR");
            }
        });

    }

    @Override
    public void onPollfishClosed() {

    }

    @Override
    public void onPollfishSurveyNotAvailable() {
        available = false;
        statusSubject.onNext("STATUS_SURVEY_NOT_AVAILABLE");
        status = "STATUS_SURVEY_NOT_AVAILABLE";
    }

    @Override
    public void onPollfishOpened() {

    }

    @Override
    public void onUserRejectedSurvey() {
        statusSubject.onNext("STATUS_SURVEY_USER_REJECT_SURVEY");
        status = "STATUS_SURVEY_USER_REJECT_SURVEY";
    }

    @Override
    public void onPollfishSurveyReceived(com.pollfish.classes.SurveyInfo surveyInfo) {
        available = true;
        statusSubject.onNext("STATUS_SURVEY_AVAILABLE");
        status = "STATUS_SURVEY_AVAILABLE";
    }

    @Override
    public void onUserNotEligible() {
        available = false;
        statusSubject.onNext("STATUS_SURVEY_USER_NOT_ELIGIBILE");
        status = "STATUS_SURVEY_USER_NOT_ELIGIBILE";
    }

    public String getStatus() {
        return status;
    }

    public Observable<String> getStatusStream() {
        return statusSubject;
    }

    public io.reactivex.Single<Boolean> fetchSurveyDoneStatus() {
        return io.reactivex.Single.create(emitter -> {
            try {

                Date currentTime;
                // TrueTime gives network time once initialised; until then the device clock is
                // used.
                if (!com.instacart.library.truetime.TrueTime.isInitialized()) {
                    currentTime = Calendar.getInstance().getTime();
                } else {
                    currentTime = com.instacart.library.truetime.TrueTime.now();
                }
                boolean statusSurvey = (boolean) PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_survey_done_status_local", Boolean.class, false);
                long lastCheck = (long) PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_last_check_survey", Long.class, 0L);
                // The stored time is updated, but the local lastCheck stays 0 for the test below.
                // So the first call always goes to the database, because now minus 0 is far above
                // the 86,400,000 ms day.
                if (lastCheck == 0) {
                    PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_check_survey", currentTime.getTime());
                }
                // Example: a last check 12 hours ago gives 43,200,000 ms, below 86,400,000, so the
                // cached flag is returned. 25 hours gives 90,000,000 ms and a database read.
                com.orhanobut.logger.Logger.d("survey check? , statuslocal: " + statusSurvey + " timestamp: " + (currentTime.getTime() - lastCheck));
                // check the remote status at most once a day
                if (currentTime.getTime() - lastCheck >= 24 * (60 * 60 * 1000)) {
                    com.orhanobut.logger.Logger.d("premium check: " + currentTime.getTime());
                    PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_last_check_survey", currentTime.getTime());
                    String android_id = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // On this path only SurveyStatusCallback receives the emitter, so any result
                    // must come from it.
                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("surveyNoAdvStatus").child(android_id).addListenerForSingleValueEvent(new SurveyStatusCallback(this, emitter, currentTime));
                } else {
                    //check on local cache
                    emitter.onSuccess(statusSurvey);
                }
            } catch (Exception e) {
                // Covers only the synchronous part; errors reported later by the database listener
                // do not reach this catch.
                CrashReporter.logException(e);
                emitter.onError(e);
            }
        });
    }

    public boolean isSurveyAvailable() {
        return available;
    }

    io.reactivex.Single<Boolean> saveSurveyCompletion() {
        return io.reactivex.Single.create(emitter -> {
            try {

                Date currentTime;
                if (!com.instacart.library.truetime.TrueTime.isInitialized()) {
                    currentTime = Calendar.getInstance().getTime();
                } else {
                    currentTime = com.instacart.library.truetime.TrueTime.now();
                }

                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);


                // The same node that fetchSurveyDoneStatus reads, keyed by this device's
                // ANDROID_ID.
                com.google.firebase.database.DatabaseReference firebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("surveyNoAdvStatus").child(android_id);

                SurveyStatusCompleted surveyStatusCompleted = new SurveyStatusCompleted();
                surveyStatusCompleted.setCompleted(true);
                surveyStatusCompleted.setTimeStampCompleted(currentTime.getTime());

                firebaseDatabase.setValue(surveyStatusCompleted, (databaseError, databaseReference) -> {

                    if (databaseError != null) {
                        emitter.onError(databaseError.toException());
                    } else {
                        // Local state is reset only after the write succeeds. On failure it is
                        // left untouched, and onPollfishSurveyCompleted switches the status to
                        // error.
                        clearLocalSurveyState();
                        emitter.onSuccess(true);
                    }
                });
            } catch (Exception e) {
                CrashReporter.logException(e);
                emitter.onError(e);
            }
        });
    }


}

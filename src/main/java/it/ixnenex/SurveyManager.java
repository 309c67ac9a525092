package it.ixnenex;

import android.content.Context;
import android.provider.Settings;

import e.g.h.a;
import e.g.h.b;
import e.g.h.c_2;
import e.g.h.d_2;
import e.g.h.e_2;
import e.g.h.f_2;
import e.g.h.g_2;

import i.a.q;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.SurveyStatusCompleted;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.Calendar;
import java.util.Date;

public class SurveyManager implements d_2, e_2, b, f_2, g_2, c_2, a {

    private static SurveyManager instance;
    private i.a.n0.b<String> statusSubject = i.a.n0.b.d();
    private String status = "STATUS_SURVEY_NOT_AVAILABLE";
    private boolean available;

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
        PreferenceStore.open(context, "tdownloader_preference").put("tdownloader_last_check_survey", new Long(0));
        PreferenceStore.open(context, "tdownloader_preference").put("tdownloader_survey_done_status_local", true);
    }

    @Override
    public void a(e.g.d.a surveyResult) {
        statusSubject.onNext("STATUS_SURVEY_COMPLETED");
        status = "STATUS_SURVEY_COMPLETED";
        //upload to firebase this evet
        saveSurveyCompletion().D(SchedulerProvider.getInstance().backgroundScheduler()).z((result, throwable) -> {
            if (throwable == null && result) {
                //success
                AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext()).logSurveyCompleted(surveyResult.a());

            } else {
                //error
                AnalyticsTracker.getInstance(TDownloadedApplication.getAppContext()).logSurveyCompletedError();
                status = "STATUS_SURVEY_ERROR";
                statusSubject.onNext("STATUS_SURVEY_ERROR");
            }
        });

    }

    @Override
    public void b() {

    }

    @Override
    public void c() {
        available = false;
        statusSubject.onNext("STATUS_SURVEY_NOT_AVAILABLE");
        status = "STATUS_SURVEY_NOT_AVAILABLE";
    }

    @Override
    public void d() {

    }

    @Override
    public void e() {
        statusSubject.onNext("STATUS_SURVEY_USER_REJECT_SURVEY");
        status = "STATUS_SURVEY_USER_REJECT_SURVEY";
    }

    @Override
    public void f(e.g.d.a surveyInfo) {
        available = true;
        statusSubject.onNext("STATUS_SURVEY_AVAILABLE");
        status = "STATUS_SURVEY_AVAILABLE";
    }

    @Override
    public void g() {
        available = false;
        statusSubject.onNext("STATUS_SURVEY_USER_NOT_ELIGIBILE");
        status = "STATUS_SURVEY_USER_NOT_ELIGIBILE";
    }

    public String getStatus() {
        return status;
    }

    public q<String> getStatusStream() {
        return statusSubject;
    }

    public i.a.z<Boolean> fetchSurveyDoneStatus() {
        return i.a.z.e(emitter -> {
            try {

                Date currentTime;
                if (!com.instacart.library.truetime.f_2.e()) {
                    currentTime = Calendar.getInstance().getTime();
                } else {
                    currentTime = com.instacart.library.truetime.f_2.f();
                }
                boolean statusSurvey = (boolean) PreferenceStore.open(context, "tdownloader_preference").get("tdownloader_survey_done_status_local", Boolean.class, false);
                long lastCheck = (long) PreferenceStore.open(context, "tdownloader_preference").get("tdownloader_last_check_survey", Long.class, 0L);
                if (lastCheck == 0) {
                    PreferenceStore.open(context, "tdownloader_preference").put("tdownloader_last_check_survey", currentTime.getTime());
                }
                e.f.a.f_2.b("survey check? , statuslocal: " + statusSurvey + " timestamp: " + (currentTime.getTime() - lastCheck));
                // check the remote status at most once a day
                if (currentTime.getTime() - lastCheck >= 24 * (60 * 60 * 1000)) {
                    e.f.a.f_2.b("premium check: " + currentTime.getTime());
                    PreferenceStore.open(context, "tdownloader_preference").put("tdownloader_last_check_survey", currentTime.getTime());
                    String android_id = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    com.google.firebase.database.f_2.b().d().g("surveyNoAdvStatus").g(android_id).b(new SurveyStatusCallback(this, emitter, currentTime));
                } else {
                    //check on local cache
                    emitter.onSuccess(statusSurvey);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                emitter.onError(e);
            }
        });
    }

    public boolean isSurveyAvailable() {
        return available;
    }

    i.a.z<Boolean> saveSurveyCompletion() {
        return i.a.z.e(emitter -> {
            try {

                Date currentTime;
                if (!com.instacart.library.truetime.f_2.e()) {
                    currentTime = Calendar.getInstance().getTime();
                } else {
                    currentTime = com.instacart.library.truetime.f_2.f();
                }

                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);


                com.google.firebase.database.c_2 firebaseDatabase = com.google.firebase.database.f_2.b().d().g("surveyNoAdvStatus").g(android_id);

                SurveyStatusCompleted surveyStatusCompleted = new SurveyStatusCompleted();
                surveyStatusCompleted.setCompleted(true);
                surveyStatusCompleted.setTimeStampCompleted(currentTime.getTime());

                firebaseDatabase.l(surveyStatusCompleted, (databaseError, databaseReference) -> {

                    if (databaseError != null) {
                        emitter.onError(databaseError.g());
                    } else {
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

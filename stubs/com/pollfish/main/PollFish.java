// Stand-in for the Pollfish survey SDK: never offers a survey (initWith reports "not available").
package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;

public class PollFish {

    public static class ParamsBuilder {
        private final String apiKey;
        private boolean customMode;
        private boolean rewardMode;
        private PollfishClosedListener closedListener;
        private PollfishOpenedListener openedListener;
        private PollfishSurveyCompletedListener surveyCompletedListener;
        private PollfishSurveyNotAvailableListener surveyNotAvailableListener;
        private PollfishSurveyReceivedListener surveyReceivedListener;
        private PollfishUserNotEligibleListener userNotEligibleListener;
        private PollfishUserRejectedSurveyListener userRejectedSurveyListener;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder customMode(boolean customMode) {
            this.customMode = customMode;
            return this;
        }

        public ParamsBuilder rewardMode(boolean rewardMode) {
            this.rewardMode = rewardMode;
            return this;
        }

        public ParamsBuilder pollfishClosedListener(PollfishClosedListener listener) {
            this.closedListener = listener;
            return this;
        }

        public ParamsBuilder pollfishOpenedListener(PollfishOpenedListener listener) {
            this.openedListener = listener;
            return this;
        }

        public ParamsBuilder pollfishSurveyCompletedListener(PollfishSurveyCompletedListener listener) {
            this.surveyCompletedListener = listener;
            return this;
        }

        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener listener) {
            this.surveyNotAvailableListener = listener;
            return this;
        }

        public ParamsBuilder pollfishSurveyReceivedListener(PollfishSurveyReceivedListener listener) {
            this.surveyReceivedListener = listener;
            return this;
        }

        public ParamsBuilder pollfishUserNotEligibleListener(PollfishUserNotEligibleListener listener) {
            this.userNotEligibleListener = listener;
            return this;
        }

        public ParamsBuilder pollfishUserRejectedSurveyListener(PollfishUserRejectedSurveyListener listener) {
            this.userRejectedSurveyListener = listener;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }

    public static void initWith(Activity activity, ParamsBuilder params) {
        // Only the not-available listener is read; the key, the modes and the other listeners are
        // kept but never used, so no received, opened, closed or completed callback ever comes,
        // unlike Pollfish, where initWith can lead to a survey.
        final PollfishSurveyNotAvailableListener listener = params.surveyNotAvailableListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPollfishSurveyNotAvailable();
                }
            });
        }
    }

    /**
     * Empty here; Pollfish hides or shows its survey panel with these.
     */
    public static void hide() {
    }

    public static void show() {
    }
}

// Stand-in for the Ogury consent manager: no consent form can be loaded here, so ask/edit report
// an error; nobody has paid and there is no IAB consent string.
package com.ogury.cm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;

public class OguryChoiceManager {

    public enum Answer {
        FULL_APPROVAL, PARTIAL_APPROVAL, REFUSAL, NO_ANSWER
    }

    public static class TcfV2 {
        public static String getIabString() {
            return "";
        }
    }

    public static void ask(Activity activity, OguryConsentListener listener) {
        reportUnavailable(listener);
    }

    public static void edit(Activity activity, OguryConsentListener listener) {
        reportUnavailable(listener);
    }

    public static boolean hasPaid() {
        return false;
    }

    private static void reportUnavailable(final OguryConsentListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new OguryError("consent form unavailable"));
            }
        });
    }
}

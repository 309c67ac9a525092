/*
 * Sends log lines, exceptions and custom keys to Firebase Crashlytics through static methods. init
 * enables collection and stores the instance; until it has run, every other method does nothing.
 */
package it.ixnenex;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.ixnenex.tdownloader.TDownloadedApplication;

public class CrashReporter {
    static FirebaseCrashlytics crashlytics;

    public static void init(TDownloadedApplication app) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    public static void log(String message) {
        if (crashlytics != null) {
            crashlytics.log(message);
        }
    }

    public static void logException(Throwable exception) {
        if (crashlytics != null) {
            crashlytics.recordException(exception);
        }
    }

    public static void logKeyValue(String key, String value) {
        if (crashlytics != null) {
            crashlytics.setCustomKey(key, value);
        }
    }
}

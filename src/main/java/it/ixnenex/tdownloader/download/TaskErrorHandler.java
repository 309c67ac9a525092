/*
 * Passes every error straight to CrashReporter.logException; nothing is rethrown or retried here.
 */
package it.ixnenex.tdownloader.download;

import it.ixnenex.CrashReporter;

/**
 * Receives the errors that RethrowConsumer is handed.
 */
public final class TaskErrorHandler {

    public static final class Delegate {

        public static void handleError(Throwable error) {
            CrashReporter.logException(error);
        }
    }
}

/*
 * Static pass-throughs to Logger with two names for each level; the Throwable variants differ only
 * in argument order.
 */
package it.ixnenex;

import com.orhanobut.logger.Logger;

/**
 * The app's log calls, handed on to Logger like the rest of the app.
 */
public class AppLogger {

    public static void log(String message) {
        // The cast to Object picks Logger.d(Object) instead of the overload that takes a String
        // with arguments.
        Logger.d((Object) message);
    }

    public static void debug(String message) {
        Logger.d((Object) message);
    }

    public static void logError(String message) {
        Logger.e(message);
    }

    public static void error(String message) {
        Logger.e(message);
    }

    public static void error(String message, Throwable cause) {
        Logger.e(cause, message);
    }

    public static void errorWithCause(Throwable cause, String message) {
        Logger.e(cause, message);
    }
}

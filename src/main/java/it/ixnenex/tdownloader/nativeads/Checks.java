/*
 * Static helpers for this package; callers share the single Conditions instance in
 * Checks.conditions rather than creating their own.
 */
package it.ixnenex.tdownloader.nativeads;

/**
 * Argument checks of the native-ad classes. requireNonNull throws; the conditions answer false
 * instead of throwing, so callers skip the step.
 */
final class Checks {

    static final Conditions conditions = new Conditions();

    static void requireNonNull(Object value) {
        if (value == null) {
            // Thrown without a message.
            throw new NullPointerException();
        }
    }

    static final class Conditions {

        boolean isTrue(boolean condition) {
            return condition;
        }

        /**
         * Each condition returns its test as is, whatever message is passed.
         */
        boolean isTrue(boolean condition, String message) {
            return condition;
        }

        boolean isNotNull(Object value, String message) {
            return value != null;
        }
    }
}

// Stand-in for Google Play services' Task: an already finished result or failure; listeners run at once.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Used by the other stand-ins to hand out a finished task. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /** Used by the other stand-ins to hand out a failed task. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            // Runs inside this call on the caller's thread; the real Task posts it to the main
            // thread.
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Exception getException() {
        return exception;
    }
}

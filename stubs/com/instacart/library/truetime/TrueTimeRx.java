// Stand-in for TrueTime's Rx initialiser: no NTP server is reached, so initializeRx fails.
package com.instacart.library.truetime;

import android.content.Context;

import java.io.IOException;
import java.util.Date;

import io.reactivex.Single;

public class TrueTimeRx extends TrueTime {

    private int connectionTimeoutMs;
    private int retryCount;
    private boolean loggingEnabled;

    public static TrueTimeRx build() {
        return new TrueTimeRx();
    }

    public TrueTimeRx withConnectionTimeout(int timeoutInMillis) {
        this.connectionTimeoutMs = timeoutInMillis;
        return this;
    }

    public TrueTimeRx withRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public TrueTimeRx withSharedPreferencesCache(Context context) {
        // The context is ignored; TrueTime would cache its result in shared preferences.
        return this;
    }

    public TrueTimeRx withLoggingEnabled(boolean isLoggingEnabled) {
        this.loggingEnabled = isLoggingEnabled;
        return this;
    }

    public Single<Date> initializeRx(String ntpPool) {
        return Single.error(new IOException("NTP server " + ntpPool + " not reachable"));
    }
}

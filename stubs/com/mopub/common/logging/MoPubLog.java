// Stand-in for MoPub's MoPubLog: writes adapter events to the Android log.
package com.mopub.common.logging;

import android.util.Log;

import java.util.Arrays;

public class MoPubLog {
    public enum AdapterLogEvent {
        LOAD_ATTEMPTED, LOAD_SUCCESS, LOAD_FAILED, SHOW_ATTEMPTED, SHOW_SUCCESS, CLICKED, DID_DISAPPEAR
    }

    public static void log(AdapterLogEvent event, Object... args) {
        Log.d("MoPub", event + " " + Arrays.toString(args));
    }
}

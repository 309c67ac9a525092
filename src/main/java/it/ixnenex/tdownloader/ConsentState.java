/*
 * Defines integer codes for the consent states and writes a chosen code under "state_consent" in
 * the default shared preferences; apply() writes to disk asynchronously.
 */
package it.ixnenex.tdownloader;

import android.content.Context;
import android.preference.PreferenceManager;

public class ConsentState  {
    public static final Integer STATE_UNKNOWN = 0;
    public static final Integer STATE_ACCEPTED = 1;
    public static final Integer STATE_REJECTED = 2;
    public static final Integer STATE_NOT_REQUIRED = 3;

    public static void saveConsentState(Context context, Integer state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("state_consent", state).apply();
    }
}

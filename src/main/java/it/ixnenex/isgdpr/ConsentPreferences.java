/*
 * Static helpers that read and write consent values in the app's default SharedPreferences under
 * fixed IAB key names. Every setter commits with apply, so the in-memory value changes at once
 * while the disk write happens in the background.
 */
package it.ixnenex.isgdpr;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Questa classe legge e memorizza le preferenze IAB del consenso.
 */
public class ConsentPreferences {
    //--------------------------------------------------------------
    // GETTERS & SETTERS
    //--------------------------------------------------------------

    public static CmpGdprStatus getGdprStatus(Context context) {
        // A missing key falls back to the unknown status value before conversion.
        String status = PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_SubjectToGDPR", CmpGdprStatus.CMPGDPRUnknown.getValue());
        return CmpGdprStatus.fromValue(status);
    }

    public static void setCmpPresent(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IABConsent_CMPPresent",enabled).apply();
    }

    /**
     * Salva la stringa di consenso ottenuta dalla webview.
     *
     * @param context la {@link Context} di chiamata
     * @param string  la stringa di consenso
     */
    public static void setConsentString(Context context, String string) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_ConsentString", string).apply();
    }

    /**
     * ConsentDecoder passes one character per purpose here.
     */
    public static void setPurposeConsents(Context context, String string){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_ParsedPurposeConsents", string).apply();
    }

    public static void setGdprStatus(Context context, CmpGdprStatus status){
        String statusValue = null;
        // Only the enabled and disabled statuses are stored; any other status leaves statusValue
        // null, and putString with null removes the key, so later reads return the unknown status.
        if(status == CmpGdprStatus.CMPGDPRDisabled || status == CmpGdprStatus.CMPGDPREnabled){
            statusValue = status.getValue();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_SubjectToGDPR", statusValue).apply();
    }

    public static void setVendorConsents(Context context, String string){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_ParsedVendorConsents", string).apply();
    }

}

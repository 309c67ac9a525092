package it.ixnenex.isgdpr;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Questo componente indica lo stato di default per far apparire o meno la finestra di consenso, oltre a fornire
 * alcuni micro-metodi di ausilio al componente.
 */
public class ConsentManager {
    private static ConsentManager instance;
    private Context context;

    public ConsentManager(Context context) {
        this.context = context;
    }

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the instance does not keep the caller's activity
            // alive.
            instance = new ConsentManager(context.getApplicationContext());
        }
        return instance;
    }

    /*
     * Determina se possiamo mostrare l'advertising personalizzato oppure no: sempre se il GDPR non e' abilitato,
     * altrimenti solo se la preferenza user_preference_consent_gdpr e' impostata a true.
     * */
    public boolean canShowPersonalized() {
        // True whenever GDPR is not Enabled, including Unknown. Otherwise true only when the
        // stored flag is true, and a missing flag counts as no.
        boolean gdprActive = isGdprEnabled();
        Boolean personalized = null;
        if (PreferenceManager.getDefaultSharedPreferences(context).contains("user_preference_consent_gdpr")) {
            personalized = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_preference_consent_gdpr", false);
        }
        Log.d("ISGdpr", "can show personalized: " + personalized);
        return !gdprActive || (personalized != null && personalized);
    }



    /**
     * Indica la presenza di un GDPR attivato in modo esplicito
     *
     * @return <code>true</code> se l'utente e' sotto il controllo di un GDPR o <code>false</code> se l'utente
     * e' fuori da controllo
     */
    public boolean isGdprEnabled() {
        String subjectToGDPR = ConsentPreferences.getGdprStatus(context).getValue();
        // Unknown and Disabled both count as not enabled.
        return subjectToGDPR.equalsIgnoreCase(CmpGdprStatus.CMPGDPREnabled.getValue());
    }

    /**
     * Segna la presenza di un CMP
     */
    public void markCmpPresent() {
        ConsentPreferences.setCmpPresent(context,true);
    }

    /**
     * Salva il consenso dell'utente alla pubblicita' personalizzata
     */
    public void setPersonalizedConsent(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_preference_consent_gdpr", value).apply();
    }

    public void setGdprStatusFlag(boolean bValue) {
        // Maps true to "1" and false to "0" through fromValue. setGdprStatus stores only Enabled
        // or Disabled and removes the key otherwise.
        String value = bValue ? "1" : "0";
        ConsentPreferences.setGdprStatus(context,CmpGdprStatus.fromValue(value));
    }

    /**
     * Indica se necessita ancora del consenso oppure no.
     *
     * @return <code>true</code> se il GDPR e' abilitato e l'utente non ha ancora fornito il consenso,
     * <code>false</code> altrimenti
     */
    public boolean needsConsent() {
        // Null means no answer is stored yet; either granted or denied clears the need for
        // consent.
        Boolean personalized = PreferenceManager.getDefaultSharedPreferences(context).contains("user_preference_consent_gdpr") ?
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_preference_consent_gdpr", false) : null;
        Boolean gdpr = isGdprEnabled();
        return personalized == null && gdpr;
    }
}

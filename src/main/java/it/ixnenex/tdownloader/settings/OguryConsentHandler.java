/*
 * Applies the answer from the advertising-consent editor that the settings screen opens. On
 * completion it first starts the Presage SDK with the app id from resources. It then maps the
 * answer onto stored personalized consent and a matching analytics event. On error it only logs
 * the message. Every step reads the context of the SettingsViewController passed in, so that
 * controller's context must already be set when a callback arrives.
 */
package it.ixnenex.tdownloader.settings;

import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;

import com.orhanobut.logger.Logger;

import io.presage.Presage;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.amerigo.R;
import it.ixnenex.isgdpr.ConsentManager;

class OguryConsentHandler implements OguryConsentListener {
    final SettingsViewController controller;

    OguryConsentHandler(SettingsViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onComplete(OguryChoiceManager.Answer answer) {
        // Presage starts before the answer is examined, so it starts for every answer, including
        // answers that fall to the default branch.
        Presage.getInstance().start(controller.context.getString(R.string.ogury_app_id), controller.context);

        switch(answer) {
            case FULL_APPROVAL:
            case PARTIAL_APPROVAL:
                // Full or partial approval sets personalized consent and a refusal revokes it, as
                // at start. No answer leaves the stored consent unchanged.
                ConsentManager.getInstance(controller.context).setPersonalizedConsent(true);
                AnalyticsTracker.getInstance(controller.context).logConsentGdprAccepted();
                break;
            case REFUSAL:
                ConsentManager.getInstance(controller.context).setPersonalizedConsent(false);
                AnalyticsTracker.getInstance(controller.context).logConsentGdprNotAccepted();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(OguryError error) {
        // An error changes no stored consent and sends no analytics event; only the message is
        // logged.
        Logger.e("Ogury error: " + error.getMessage());
    }


}

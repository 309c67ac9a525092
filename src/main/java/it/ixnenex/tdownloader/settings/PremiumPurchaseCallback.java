/*
 * Reports the outcome of the premium purchase launched from the settings screen. Success does
 * nothing here, and failure shows an error toast only while the controller still has an activity.
 */
package it.ixnenex.tdownloader.settings;

import es.dmoral.toasty.Toasty;

import it.ixnenex.PurchaseManager;
import it.ixnenex.amerigo.R;

class PremiumPurchaseCallback implements PurchaseManager.PurchaseCallback {
    final SettingsViewController controller;

    PremiumPurchaseCallback(SettingsViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure() {
        if(controller.getActivity() != null) {
            Toasty.error(controller.getActivity(), controller.context.getResources().getString(R.string.error_start_purchase)).show();
        }
    }
}

/*
 * Purchase callback for the remove-ads controller: success does nothing, and failure shows an
 * error toast.
 */
package it.ixnenex.tdownloader.removeadv;

import es.dmoral.toasty.Toasty;

import it.ixnenex.PurchaseManager;
import it.ixnenex.amerigo.R;

class RemoveAdvPurchaseListener implements PurchaseManager.PurchaseCallback {

    final RemoveAdvViewController controller;

    RemoveAdvPurchaseListener(RemoveAdvViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure() {
        // The toast needs the activity, so it is skipped when the controller has none; the message
        // text comes from controller.context.
        if (controller.getActivity() != null)
            Toasty.error(controller.getActivity(), controller.context.getResources().getString(R.string.error_start_purchase)).show();
    }
}

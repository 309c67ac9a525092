package it.ixnenex.tdownloader.referral;

import es.dmoral.toasty.Toasty;

import it.ixnenex.PurchaseManager;
import it.ixnenex.amerigo.R;

/**
 * Purchase callback for ReferralController: shows an error message when the purchase fails.
 */
class ReferralPurchaseListener implements PurchaseManager.PurchaseCallback {
	final ReferralController controller;
	
	
	ReferralPurchaseListener(ReferralController controller) {
		this.controller = controller;
	}
	
	
	@Override
	public void onFailure() {
		// With no activity, the error message is skipped. The text comes from context, not
		// from the activity.
		if (controller.getActivity() != null) Toasty.error(controller.getActivity(), controller.context.getResources().getString(R.string.error_start_purchase)).show();
	}
	
	
	@Override
	public void onSuccess() {
	}
}

package it.ixnenex;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import e.f.a.f_2;

import i.a.c_2;

/**
 * Finishes one connect attempt. completion.onComplete runs after setup success, setup failure and
 * disconnect alike.
 */
class SetupListener implements BillingClientStateListener {
    final PurchaseManager owner;
    final c_2 completion;

    SetupListener(PurchaseManager owner, c_2 completion) {
        this.owner = owner;
        this.completion = completion;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResponse) {
        // BILLING_UNAVAILABLE also counts as connected, so connected becomes true and purchases
        // are queried even then.
        if (billingResponse.getResponseCode() == BillingClient.BillingResponseCode.OK ||
                billingResponse.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){

            owner.connected.set(true);
            f_2.b("end setup iap");
            owner.statusSubject.onNext(true);
            owner.queryPurchases();
        }
        else{
            owner.statusSubject.onNext(false);
        }
        completion.onComplete();
    }
    @Override
    public void onBillingServiceDisconnected() {
        owner.connected.set(false);
        f_2.b("disconnected iap");
        completion.onComplete();
    }
}

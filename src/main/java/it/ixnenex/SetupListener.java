/*
 * Connects billing setup callbacks to PurchaseManager's connection Completable. OK and
 * BILLING_UNAVAILABLE both mark the manager connected, push true to statusSubject and query owned
 * purchases, while other setup codes push false. Every path, including a service disconnect,
 * completes the emitter, so waiting checkPremium calls proceed either way.
 */
package it.ixnenex;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import com.orhanobut.logger.Logger;

import io.reactivex.CompletableEmitter;

class SetupListener implements BillingClientStateListener {
    final PurchaseManager owner;
    final CompletableEmitter completion;

    SetupListener(PurchaseManager owner, CompletableEmitter completion) {
        this.owner = owner;
        this.completion = completion;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResponse) {
        // BILLING_UNAVAILABLE is handled like OK here, so connected becomes true even when billing
        // itself is unavailable.
        if (billingResponse.getResponseCode() == BillingClient.BillingResponseCode.OK ||
                billingResponse.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){

            owner.connected.set(true);
            Logger.d("end setup iap");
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
        // Clears the connected flag, so launchPurchase and querySkus then fail fast; the cached
        // Completable still replays its earlier completion.
        owner.connected.set(false);
        Logger.d("disconnected iap");
        completion.onComplete();
    }
}

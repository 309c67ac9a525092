/*
 * Tracks whether the premium in-app product is owned and decides premium status for the app. The
 * constructor builds the BillingClient and a cached connection Completable that SetupListener
 * completes. After a successful setup, SetupListener calls queryPurchases, which sets the
 * purchased and pending flags. checkPremium waits for that connection, then consults purchase
 * history, then falls back in turn to the consent manager, referrals and the survey status.
 * launchPurchase and querySkus fail at once while not connected, and purchase results come back
 * through purchasesListener.
 */
package it.ixnenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.ogury.cm.OguryChoiceManager;

import com.orhanobut.logger.Logger;

import io.reactivex.subjects.PublishSubject;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.reflection.PurchaseVerifier;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PurchaseManager{

    /**
     * Compared case-insensitively with purchase and history SKUs; only this SKU sets purchased
     * through those paths.
     */
    public static String premiumSku = "premium_unlock";

    public interface PurchaseCallback{
        void onFailure();
        void onSuccess();
    }

    private static PurchaseManager instance;

    public static PurchaseManager getInstance(){
        if (instance==null){
            instance = new PurchaseManager();
        }
        return instance;
    }

    /**
     * Set only after a successful history query, so a failed query is retried on the next
     * checkPremium.
     */
    private boolean historyLoaded;
    AtomicBoolean connected  = new AtomicBoolean(false);
    private boolean purchased = false;
    private boolean pending = false;
    /**
     * Initialised before the constructor body runs, so the builder below receives a non-null
     * listener.
     */
    private PurchasesUpdatedListener purchasesListener = createPurchasesListener();
    private Context appContext;
    private PublishSubject<String> purchaseSubject;
    io.reactivex.subjects.BehaviorSubject<Boolean> statusSubject;
    private BillingClient billingClient;
    private io.reactivex.Completable connectObservable;


    private PurchaseManager(){
        appContext = TDownloadedApplication.getAppContext();
        purchaseSubject = PublishSubject.create();
        statusSubject = io.reactivex.subjects.BehaviorSubject.create();
        billingClient = BillingClient.newBuilder(appContext)
                .enablePendingPurchases()
                .setListener(purchasesListener)
                .build();

        // cached connection: completes at once when already connected
        connectObservable = io.reactivex.Completable.create(emitter -> {
            if (connected.get()){
                emitter.onComplete();
            }
            else{
                billingClient.startConnection(new SetupListener(PurchaseManager.this,
                        emitter));
            }
        }).cache();
        // Subscribing here starts the connection eagerly, so checkPremium usually finds it already
        // completed.
        connectObservable.subscribeOn(SchedulerProvider.getInstance().computationScheduler()).subscribe();
    }

    private List<SkuItem> toSkuItems(List<SkuDetails> items){
        List<SkuItem> listItems = new ArrayList<>();

        for (SkuDetails item: items){
            listItems.add(new SkuItem(item));
        }

        return listItems;
    }


    /**
     * A null list only logs; a non-null list, even an empty one, goes to handlePurchases.
     */
    private void processPurchases(List<Purchase> allPurchases) {
        if (allPurchases != null) {
            Logger.d("processPurchases: " + allPurchases.size()
                    + " purchase(s)");
        } else {
            Logger.d("processPurchases: with no purchases");
        }
        if (allPurchases != null) {
            handlePurchases(allPurchases);
        }
    }

    final void queryPurchases() {

        if (!billingClient.isReady()) {
            Logger.e("queryPurchases: BillingClient is not ready");
        }
        Logger.d("queryPurchases: SUBS");

        // Queries owned in-app products synchronously; a null result and a null list are both
        // treated as no purchases.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult == null) {
            Logger.i("queryPurchases: null purchase result");
            processPurchases(null);
        } else {
            if (purchasesResult.getPurchasesList() == null) {
                Logger.i("queryPurchases: null purchase list");
                processPurchases(null);

            } else {
                processPurchases(purchasesResult.getPurchasesList());
            }
        }
    }


    /**
     * The first argument is the value returned by EncodedStrings.decodeString, followed by the
     * purchase JSON and signature. Any exception or AssertionError counts as an invalid purchase
     * and is reported, so a failed check never throws to callers.
     */
    private boolean isValidPurchase(String json, String signature)
    {
        try{
            return PurchaseVerifier.invokeBoolean((String) EncodedStrings.decodeString(EncodedStrings.XorBlock392.getData()), json, signature);
        }catch (Exception | AssertionError ex){
            CrashReporter.logException(ex);
            Logger.e("Got an exception trying to validate a purchase: " + ex);
            return false;
        }
    }

    private PurchasesUpdatedListener createPurchasesListener(){
        return (billingResult, purchases) -> {
            Logger.d("update Purchases ");
            if (purchases!=null)
                Logger.d("purchases size " + purchases.size());

            // On OK, handlePurchase first marks premium and notifies subscribers, then
            // processPurchases applies the state rules; those rules can override the flag, for
            // example setting purchased back to false for an unacknowledged purchase in
            // UNSPECIFIED_STATE.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                    processPurchases(purchases);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // user cancelled: nothing to do
            } else {
                // other errors are ignored
            }
        };
    }

    /**
     * Skips purchases that fail verification and acknowledges valid unacknowledged ones. The flag
     * mapping is: PURCHASED gives purchased and not pending; UNSPECIFIED_STATE and unacknowledged
     * gives pending and not purchased; UNSPECIFIED_STATE and acknowledged gives purchased. Any
     * other state leaves both flags as they were.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (!isValidPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                continue;
            }
            if (!purchase.isAcknowledged()) {
                    String purchaseToken = purchase.getPurchaseToken();
                    acknowledgePurchase(purchaseToken);
            }
            try {
                int purchaseState = purchase.getPurchaseState();
                // Read from the loaded Purchase, so this still reflects the state before the
                // acknowledge request just sent.
                boolean isAcknowledged = purchase.isAcknowledged();
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    AnalyticsTracker.getInstance(appContext).logOkStateBuy();
                    purchased = true;
                    pending = false;

                }else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE && !isAcknowledged) {
                    AnalyticsTracker.getInstance(appContext).logRefundStateBuy();
                    purchased = false;
                    pending = true;
                }else if(purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE && isAcknowledged){
                    AnalyticsTracker.getInstance(appContext).logRefundAckStateBuy();
                    purchased = true;
                    pending = false;
                }
            }catch (Exception ex){
                CrashReporter.logException(ex);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        Logger.d("handle purchase");

        Logger.d(purchase.getOriginalJson());

        if (!isValidPurchase(purchase.getOriginalJson(), purchase.getSignature())){
            return;
        }

        if (purchase.getSku().equalsIgnoreCase( 	premiumSku)){
            Logger.d("json purchase: "+purchase.getOriginalJson());
            purchased = true;
            // A PublishSubject drops values that have no observers, so the SKU is only emitted
            // when someone is listening.
            if (purchaseSubject!=null && purchaseSubject.hasObservers()) {
                purchaseSubject.onNext(purchase.getSku());
            }
        }
    }
    private void handleHistoryRecord(PurchaseHistoryRecord record, boolean notify){
        Logger.d("handle purchase");

        Logger.d(record.getOriginalJson());

        if (!isValidPurchase(record.getOriginalJson(), record.getSignature())){
            return;
        }

        if (record.getSku().equalsIgnoreCase(premiumSku)){
            Logger.d("json purchase: "+record.getOriginalJson());
            // A pending flag set by queryPurchases takes precedence over history, so history alone
            // cannot mark a pending purchase as owned.
            if (!pending)
                purchased = true;

            if (purchaseSubject!=null && purchaseSubject.hasObservers() && notify) {
                purchaseSubject.onNext(record.getSku());
            }
        }
    }

    /**
     * onSuccess means only that the billing flow was started, using the first SKU details
     * returned; the purchase outcome arrives later through purchasesListener.
     */
    public void launchPurchase(Activity activity, String sku, PurchaseCallback callback){
       if (connected.get()){
           List<String> skuList = new ArrayList<> ();
           skuList.add(sku);
           SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
           billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
               if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                   BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                   BillingResult handledResult = billingClient.launchBillingFlow(activity, flowParams);

                   Logger.d("resul billing request: " + handledResult.getResponseCode());
                   callback.onSuccess();
               }else {
                   callback.onFailure();
               }
           });
       }else{
           callback.onFailure();
       }
    }

    public void acknowledgePurchase(String purchaseToken) {

        Logger.d("acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // The acknowledge result is only logged; the flags are not changed here.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
            Logger.d("acknowledgePurchase: " + result.getResponseCode()
                    + " " + result.getDebugMessage());
        });
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getStatusSubject(){
        return statusSubject;
    }

    public PublishSubject<String> getPurchaseSubject(){
        return purchaseSubject;
    }

    /**
     * Lazy: the SKU query runs on each subscription and emits the premium SKU details, or an error
     * when the query fails or the client is not connected.
     */
    public io.reactivex.Single<List<SkuItem>> querySkus(){
        return io.reactivex.Single.create(emitter -> {
            final List<SkuItem> itemsList = new ArrayList<>();
            if (connected.get()){
                    List<String> premiumSkuList = new ArrayList<>();
                    premiumSkuList.add(premiumSku);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(premiumSkuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                itemsList.addAll(toSkuItems(skuDetailsList));
                                emitter.onSuccess(itemsList);
                            }else if (!emitter.isDisposed()){
                                emitter.onError(new Exception("error recover items sku details"));
                            }
                    });
            }else if (!emitter.isDisposed()){
                emitter.onError(new Exception("client not ready"));
            }
        });
    }

    public void onActivityIntent(Intent data) {
    }

    public boolean isPending(){
        return pending;
    }
    /**
     * Each stage short-circuits on the first true. The purchase result is reused once history has
     * loaded, a failed history query yields false, then consent manager hasPaid (any error becomes
     * false), then referral activation, and finally the survey status.
     */
    public io.reactivex.Single<Boolean> checkPremium(){
        return connectObservable.subscribeOn(SchedulerProvider.getInstance().
                computationScheduler()).
                andThen((io.reactivex.SingleSource<Boolean>) observer -> {
                        if (historyLoaded){
                            observer.onSuccess(purchased);
                        }else{
                            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchasesHistoryList) -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (purchasesHistoryList !=  null) {
                                        for (PurchaseHistoryRecord record : purchasesHistoryList) {
                                            PurchaseManager.this.handleHistoryRecord(record, false);
                                        }
                                    }
                                    historyLoaded = true;
                                    observer.onSuccess(purchased);
                                }else{
                                    observer.onSuccess(false);
                                }
                            });
                        }
                }).flatMap(result -> {
                    if (result){
                        return io.reactivex.Single.just(true);
                    }else{
                        return io.reactivex.Single.fromCallable(()-> {
                            try {
                                return OguryChoiceManager.hasPaid();
                            }catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception ex){
                                CrashReporter.logException(ex);
                                return Boolean.FALSE;
                            }
                        });
                    }
                }).flatMap(result -> {
                    if (result)
                        return io.reactivex.Single.just(true);
                    else
                        return ReferralManager.getInstance(appContext).isReferralActivated();
                }).flatMap(result -> {
                    if (result){
                        return io.reactivex.Single.just(true);
                    }else{
                        return SurveyManager.getInstance().fetchSurveyDoneStatus();
                    }
                });
    }
}

/*
 * Places two premium_unlock purchases with purchaseState 0 in BillingClient's test hook. One
 * carries a well-formed Base64 signature of 256 bytes and the other a signature that is not
 * Base64. The test then runs PurchaseManager.queryPurchases. Neither purchase may end up
 * acknowledged and the manager must not report pending, so both rejected purchases have to pass
 * without side effects.
 */
package it.ixnenex;

import android.app.Application;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseCheckTest {

    @Test
    public void aPurchaseNotSignedWithTheLicenceKeyIsIgnoredAndNotAcknowledged() throws Exception {
        // one signature of the right size that the key did not make, one that is not Base64 at all
        Purchase forged = new Purchase("{\"productId\":\"premium_unlock\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}",
                Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        Purchase garbled = new Purchase("{\"productId\":\"premium_unlock\",\"purchaseState\":0,\"purchaseToken\":\"t2\"}", "%%");
        // putPurchaseForTest supplies the purchases that queryPurchases will see.
        BillingClient.putPurchaseForTest(forged);
        BillingClient.putPurchaseForTest(garbled);

        PurchaseManager manager = PurchaseManager.getInstance();
        // The assertions follow directly, with no looper idling, so anything queryPurchases defers
        // to later would go unseen.
        manager.queryPurchases();

        assertFalse(forged.isAcknowledged());
        assertFalse(garbled.isAcknowledged());
        assertFalse(manager.isPending());
    }
}

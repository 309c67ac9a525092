/*
 * Wraps a Play Billing SkuDetails and exposes only its price text and product id.
 */
package it.ixnenex;

import com.android.billingclient.api.SkuDetails;

public class SkuItem {
    public SkuItem(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    private final SkuDetails skuDetails;

    public String getPrice() {
        return skuDetails.getPrice();
    }

    public String getSku() {
        return skuDetails.getSku();
    }
}

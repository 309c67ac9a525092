// Stand-in for Google Play Billing's product details (never answered: no product catalogue here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject parsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsed = new JSONObject(jsonSkuDetails);
    }

    public String getPrice() {
        return parsed.optString("price");
    }

    public String getSku() {
        return parsed.optString("productId");
    }
}

/*
 * Wraps a Play Billing Purchase with the product type of the query that found it, since the JSON
 * gives the type next to the token. RequestPurchases makes one per returned purchase; toListJSON
 * gives a single purchase in BillingJSON's result shape.
 */
package com.valtavik.googleplay.billing;

import com.android.billingclient.api.Purchase;
import com.valtavik.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase with what the caller needs to finish it: product id, product type, purchase token
 * and the purchase's state.
 */
public class BillingPurchase {
    private final String productType;
    private final Purchase purchase;

    public BillingPurchase(String productType, Purchase purchase) {
        this.productType = productType;
        this.purchase = purchase;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Only the first product id is reported; a multi-product purchase lists just that one.
            json.put("productId", purchase.getProducts().get(0))
                    .put("type", productType)
                    .put("purchaseToken", purchase.getPurchaseToken())
                    .put("purchaseState", purchase.getPurchaseState());
        } catch (JSONException e) {
            Log.e("[BillingPurchase] toJSON: Failed to create JSON. Exception: " + e.getMessage());
        }
        return json;
    }

    public JSONObject toListJSON() {
        // The purchase is the only entry of purchases; products and errors stay empty, restored
        // false.
        return BillingJSON.list(new JSONArray(), new JSONArray().put(toJSON()), new JSONArray(), false);
    }
}

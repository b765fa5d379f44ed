/*
 * Counts down the answers of purchase queries, one per product type. getRequest makes a listener
 * that remembers its type, so each purchase records the type it was found under. Every listener
 * locks this collector, adds purchases or one error and lowers the shared count; the answer
 * reaching zero calls the callback inside the lock. toJSON then renders everything, with the
 * restored flag chosen by the caller.
 */
package com.valtavik.googleplay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the answers of count purchase queries, one listener per product type, then calls the
 * callback once.
 */
public class RequestPurchases {

    public interface Callback {
        void onComplete(RequestPurchases requestPurchases);
    }

    private final Callback callback;
    private int remaining;
    private final List<BillingPurchase> purchases = new ArrayList<>();
    private final List<BillingError> errors = new ArrayList<>();

    public RequestPurchases(int count, Callback callback) {
        this.remaining = count;
        this.callback = callback;
    }

    public PurchasesResponseListener getRequest(String productType) {
        return (billingResult, list) -> {
            // this is the RequestPurchases, since a lambda has no this of its own, so all
            // listeners share one lock.
            synchronized (this) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : list) {
                        purchases.add(new BillingPurchase(productType, purchase));
                    }
                } else {
                    // A failed type adds one error with an empty productId; its purchases, if any,
                    // are not read.
                    errors.add(new BillingError("", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                }
                // e.g. count 2 for two product types completes after both answer, in any order.
                if (--remaining == 0) {
                    callback.onComplete(this);
                }
            }
        };
    }

    /**
     * restored goes into the result's flag unchanged; products are always empty here.
     */
    public JSONObject toJSON(boolean restored) {
        JSONArray purchaseList = new JSONArray();
        for (BillingPurchase purchase : purchases) purchaseList.put(purchase.toJSON());
        JSONArray errorList = new JSONArray();
        for (BillingError error : errors) errorList.put(error.toJSON());
        return BillingJSON.list(new JSONArray(), purchaseList, errorList, restored);
    }
}

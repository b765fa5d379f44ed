/*
 * Counts down the answers of product-detail queries: the caller makes it with the number of
 * queries it will start and passes it as each query's listener. Every answer, success, failure or
 * exception, adds products or one error and lowers the count under the object's lock. The answer
 * that reaches zero calls the callback on that answer's thread, still inside the lock; the
 * callback then reads getProducts or toJSON.
 */
package com.valtavik.googleplay.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the answers of count product queries, then calls the callback once.
 */
public class RequestProducts implements ProductDetailsResponseListener {

    public interface Callback {
        void onComplete(RequestProducts requestProducts);
    }

    private final Callback callback;
    /**
     * Queries still unanswered; a count of 0 at construction never completes, since the first
     * answer takes it to -1.
     */
    private int remaining;
    private final List<BillingProduct> products = new ArrayList<>();
    private final List<BillingError> errors = new ArrayList<>();

    public RequestProducts(int count, Callback callback) {
        this.remaining = count;
        this.callback = callback;
    }

    @Override
    public synchronized void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult result) {
        // A successful answer adds every returned product; it adds no error.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (ProductDetails details : result.getProductDetailsList()) {
                products.add(new BillingProduct(details));
            }
        } else {
            // The error has an empty productId because the response names no product; the code is
            // the library's response code.
            errors.add(new BillingError("", billingResult.getResponseCode(), billingResult.getDebugMessage()));
        }
        answered();
    }

    // A query that could not be made counts as one answer.
    public synchronized void onException(Exception e) {
        // The exception's text is the message, under the generic ERROR code.
        errors.add(new BillingError("", BillingClient.BillingResponseCode.ERROR, String.valueOf(e)));
        answered();
    }

    private void answered() {
        // Runs inside the caller's lock, so exactly one answer sees zero; e.g. count 2 finishes on
        // the second answer, whichever kind it is.
        if (--remaining == 0) {
            callback.onComplete(this);
        }
    }

    /**
     * Returns the live list itself; read it after the callback.
     */
    public List<BillingProduct> getProducts() {
        return products;
    }

    // Products that can't be described (an empty object) are left out.
    public JSONObject toJSON() {
        JSONArray productList = new JSONArray();
        for (BillingProduct product : products) {
            JSONObject json = product.toJSON();
            if (json.length() > 0) productList.put(json);
        }
        JSONArray errorList = new JSONArray();
        // Errors keep their order of arrival.
        for (BillingError error : errors) errorList.put(error.toJSON());
        // Purchases stay empty and restored false in a product result.
        return BillingJSON.list(productList, new JSONArray(), errorList, false);
    }
}

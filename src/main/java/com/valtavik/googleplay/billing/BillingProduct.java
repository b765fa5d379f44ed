/*
 * Wraps a Play Billing ProductDetails and turns it into the JSON object sent to Unity, with price
 * currency, price in micros, id, title, description and type. A one-time product's price comes
 * from the offer chosen by getOneTimeDetails, a subscription's from its only offer's only pricing
 * phase. Any shape toJSON cannot express is logged and yields an empty object rather than an
 * exception.
 */
package com.valtavik.googleplay.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.valtavik.utils.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingProduct {
    private final ProductDetails productDetails;

    public BillingProduct(@NonNull ProductDetails details) {
        productDetails = details;
    }

    @Nullable
    public ProductDetails.OneTimePurchaseOfferDetails getOneTimeDetails() {
        // The list of one-time offers is preferred; the single-offer getter is the fallback when
        // the list is missing or empty.
        List<ProductDetails.OneTimePurchaseOfferDetails> details = getProductDetails().getOneTimePurchaseOfferDetailsList();

        if (details == null || details.isEmpty()) {
            return getProductDetails().getOneTimePurchaseOfferDetails();
        }

        // Returns the first offer whose purchase option is not "legacy-base"; a "legacy-base"
        // entry is returned only when it is last. For example [legacy-base, A] gives A, [A,
        // legacy-base] gives A and [legacy-base] gives legacy-base, so a non-empty list always
        // yields an offer.
        for (int i = 0; i < details.size();i++) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.get(i);
            if ("legacy-base".equals(offerDetails.getPurchaseOptionId()))
            {
                if (i < details.size()-1) continue;
            }

            return offerDetails;
        }

        return null;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    @NonNull
    public JSONObject toJSON() {
        JSONObject product = new JSONObject();
        try {
            // Arrow cases do not fall through, so each branch either stores the two price fields
            // or returns early.
            switch (productDetails.getProductType()) {
                case BillingClient.ProductType.SUBS-> {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                    if (subscriptionOfferDetails == null) {
                        Log.e("[BillingProduct] toJSON: Failed to create JSON. SUBS product has no SubscriptionOfferDetails");
                        return product;
                    }
                    // The JSON holds a single price, so only exactly one offer with at most one
                    // pricing phase is accepted; other shapes leave the object empty.
                    if (subscriptionOfferDetails.size() != 1) {
                        Log.e(String.format("[BillingProduct] toJSON: Failed to create JSON. SUBS product has %s SubscriptionOfferDetails", subscriptionOfferDetails.size()));
                        return product;
                    }

                    List<ProductDetails.PricingPhase> phases = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
                    if (phases.size() > 1) {
                        Log.e(String.format("[BillingProduct] toJSON: Failed to create JSON. SUBS product has %s PricingPhases", phases.size()));
                        return product;
                    }

                    ProductDetails.PricingPhase pricingPhase = phases.get(0);
                    product.put("price_currency_code", pricingPhase.getPriceCurrencyCode());
                    // Micros are millionths of the currency unit, so a price of 1.99 is stored as
                    // 1990000.
                    product.put("price_amount_micros", pricingPhase.getPriceAmountMicros());
                }
                case BillingClient.ProductType.INAPP -> {
                    // A null here can come only from the single-offer fallback, since a non-empty
                    // offer list always yields an offer.
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = getOneTimeDetails();

                    if (oneTimePurchaseOfferDetails == null) {
                        Log.e("[BillingProduct] toJSON: Failed to create JSON. INAPP product has no OneTimePurchaseOfferDetails");
                        return product;
                    }

                    product.put("price_currency_code", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                    product.put("price_amount_micros", oneTimePurchaseOfferDetails.getPriceAmountMicros());
                }
                default -> {
                    Log.e("[BillingProduct] toJSON: Failed to create JSON. Unsupported ProductType: " + productDetails.getProductType());
                    return product;
                }
            }

            // The shared fields are added only after a price has been stored, so an early return
            // never leaves a product with a name but no price.
            product.put("productId", productDetails.getProductId());
            product.put("title", productDetails.getTitle());
            product.put("description", productDetails.getDescription());
            product.put("type", productDetails.getProductType());
        } catch (JSONException e) {
            String error = String.format("[BillingProduct] toJSON: Failed to create JSON. Exception: %s", e.getMessage());
            Log.e(error);
        }
        return product;
    }
}

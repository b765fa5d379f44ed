/*
 * Stand-in for Play Billing (com.android.billingclient), which only works against the store's
 * billing service on a device: BillingClient does the store's work on its own data here.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        /**
         * Unlike the library's, this build never requires enableOneTimeProducts.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}

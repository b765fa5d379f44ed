/*
 * Stand-in for Play Billing (com.android.billingclient), which only works against the store's
 * billing service on a device: BillingClient does the store's work on its own data here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The client and the store behind it. The store answers on the main thread, as the service does.
 * It answers unpaid: its catalogue and the owned purchases are empty, and a purchase flow ends
 * without a purchase (USER_CANCELED), unless a test's own call adds a product (addProduct) or lets
 * the next flow pay (payNextFlow). A test may also make setup fail, turn subscriptions off or drop
 * the connection; reset empties the store between tests.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // The store: products by type and id, owned purchases by type, the connected clients.
    private static final Map<String, ProductDetails> catalogue = new HashMap<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static boolean nextFlowPays;
    private static int setupResponseCode = BillingResponseCode.OK;
    private static boolean subscriptionsSupported = true;

    public static void reset() {
        catalogue.clear();
        owned.clear();
        connected.clear();
        nextFlowPays = false;
        setupResponseCode = BillingResponseCode.OK;
        subscriptionsSupported = true;
    }

    public static void addProduct(ProductDetails productDetails) {
        catalogue.put(productDetails.getProductType() + ":" + productDetails.getProductId(), productDetails);
    }

    public static void payNextFlow() {
        nextFlowPays = true;
    }

    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static void setSubscriptionsSupported(boolean supported) {
        subscriptionsSupported = supported;
    }

    public static void disconnect() {
        for (BillingClient client : new ArrayList<>(connected)) {
            client.endConnection();
            client.stateListener.onBillingServiceDisconnected();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while the library's client binds to the Play Store's
        // billing service through it.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Nothing is checked here; the library's build throws without a purchases listener or
         * without enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static List<Purchase> owned(String productType) {
        List<Purchase> purchases = owned.get(productType);
        if (purchases == null) owned.put(productType, purchases = new ArrayList<>());
        return purchases;
    }

    private BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected.");
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        mainHandler.post(() -> {
            ready = setupResponseCode == BillingResponseCode.OK;
            if (ready) connected.add(this);
            listener.onBillingSetupFinished(result(setupResponseCode, ready ? "" : "Billing setup failed."));
        });
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return disconnected();
        // Only subscriptions can be reported as supported and every other feature gets
        // FEATURE_NOT_SUPPORTED, where the library asks the Play Store about each one.
        boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature) && subscriptionsSupported;
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        for (Purchase purchase : owned(product.getProductType())) {
            if (purchase.getProducts().contains(product.getProductId())) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED, "The product is already owned.");
            }
        }
        boolean pays = nextFlowPays;
        nextFlowPays = false;
        mainHandler.post(() -> {
            if (!pays) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase flow ended without a purchase."), null);
                return;
            }
            try {
                // Purchase state 1: purchased.
                JSONObject json = new JSONObject()
                        .put("productIds", new org.json.JSONArray().put(product.getProductId()))
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", 1);
                // The purchase JSON holds only the product id, token and state, with an empty
                // signature; the store's also carries fields such as orderId, purchaseTime and
                // acknowledged.
                Purchase purchase = new Purchase(json.toString(), "");
                owned(product.getProductType()).add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            } catch (JSONException e) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ERROR, e.toString()), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        boolean wasReady = ready;
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalogue.get(product.productType + ":" + product.productId);
                if (wasReady && details != null) found.add(details);
            }
            listener.onProductDetailsResponse(wasReady ? result(BillingResponseCode.OK, "") : disconnected(), new QueryProductDetailsResult(found));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        boolean wasReady = ready;
        mainHandler.post(() -> listener.onQueryPurchasesResponse(wasReady ? result(BillingResponseCode.OK, "") : disconnected(),
                wasReady ? new ArrayList<>(owned(params.productType)) : new ArrayList<>()));
    }

    private static Purchase findOwned(String productType, String purchaseToken) {
        for (Purchase purchase : owned(productType)) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    private BillingResult tokenResult(boolean wasReady, boolean owned) {
        if (!wasReady) return disconnected();
        return owned ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
    }

    // Consuming takes an owned one-time purchase off the owned ones, so it can be bought again.
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean wasReady = ready;
        mainHandler.post(() -> {
            Purchase purchase = findOwned(ProductType.INAPP, params.purchaseToken);
            if (wasReady && purchase != null) owned(ProductType.INAPP).remove(purchase);
            listener.onConsumeResponse(tokenResult(wasReady, purchase != null), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean wasReady = ready;
        // This only checks that the token is owned and marks nothing, unlike the library, whose
        // later queries report the purchase as acknowledged.
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(tokenResult(wasReady,
                findOwned(ProductType.INAPP, params.purchaseToken) != null || findOwned(ProductType.SUBS, params.purchaseToken) != null)));
    }
}

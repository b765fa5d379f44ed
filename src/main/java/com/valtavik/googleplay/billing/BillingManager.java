/*
 * Wraps a Play Billing client for Unity: it connects, queries product details and purchases,
 * launches purchase flows and finishes transactions, reporting results as JSON strings through
 * BillingListener callbacks. initialize stores the account id and listeners and starts the
 * connection; a failed setup or lost service schedules a reconnect with a doubling delay until
 * uninitialize disables it. requestProducts fills the product cache that purchaseProduct depends
 * on, and pendingProduct links a launched flow to the purchase update that answers it. Consume and
 * acknowledge results are only logged.
 */
package com.valtavik.googleplay.billing;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager
        implements PurchasesUpdatedListener, BillingClientStateListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {


    public interface ConnectionListener {
        void connectionSuccess();

        void connectionFailed(int responseCode, String debugMessage);

        void disconnected();
    }

    public interface BillingListener {
        void invoke(String json);
    }

    /**
     * Set by initialize and cleared by uninitialize; startConnection checks it, so reconnects
     * posted earlier do nothing after uninitialize. It starts unset, so initialize has to run
     * before any connection attempt.
     */
    private volatile Boolean billingEnabled;
    /**
     * True only between a successful setup and the next endConnection; purchaseProduct,
     * requestPurchases and restorePurchases refuse to run while it is false.
     */
    private volatile boolean ready;

    /**
     * Milliseconds to wait before the next reconnect: set to 1000 by initialize and by each
     * successful setup, doubled after each scheduled retry, up to 600000.
     */
    private long retryDelay;
    private String obfuscatedAccountId;
    private ConnectionListener connectionListener;
    private BillingListener billingListener;
    /**
     * Product of the flow currently launched, or null; onPurchasesUpdated uses it to pick the
     * matching purchase and clears it once an outcome is reported.
     */
    private BillingProduct pendingProduct;
    /**
     * Filled only from product-detail responses, so a product can be bought only after
     * requestProducts has returned it; a later response for the same id replaces the earlier
     * entry.
     */
    private final Map<String, BillingProduct> productsById = new HashMap<>();
    private volatile BillingClient billingClient;

    /**
     * Reconnect attempts are posted here so that they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private void endConnection() {
        Log.d("[BillingManager] endConnection");
        // Guards the first connection attempt, when no client has been built yet.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        ready = false;
    }

    private boolean isSubscriptionSupported() {
        // False when there is no client or it is not connected, so callers treat an unconnected
        // client as lacking subscription support.
        return billingClient != null
                && billingClient.isReady()
                && billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private void launchPurchaseFlow(BillingProduct product, String productId) {
        // Set before the flow is launched so that onPurchasesUpdated, which can fire during or
        // after the flow, can match the resulting purchase.
        pendingProduct = product;

        BillingFlowParams.ProductDetailsParams.Builder pdpBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pendingProduct.getProductDetails());
        if (BillingClient.ProductType.SUBS.equals(pendingProduct.getProductDetails().getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = pendingProduct.getProductDetails().getSubscriptionOfferDetails();

            // The flow needs exactly one offer token, so a subscription with zero or several
            // offers is reported with code -2 and the pending product is cleared.
            if (offers == null || offers.size() != 1) {
                String error = String.format("[BillingManager] purchaseProduct: ProductId: %s, Error: SUBS product with multiple plans not supported", productId);
                Log.e(error);
                BillingError billingError = new BillingError(productId, -2,"Google play subscription products with multiple plans are not supported.");
                billingListener.invoke(billingError.toListJSON().toString());
                pendingProduct = null;
                return;
            }
            pdpBuilder.setOfferToken(offers.get(0).getOfferToken());
        } else {
            // A one-time product may have no offer or no token, in which case the flow is built
            // from the product details alone.
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimeDetails();
            if (offerDetails != null && offerDetails.getOfferToken() != null) {
                pdpBuilder.setOfferToken(offerDetails.getOfferToken());
            }
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(pdpBuilder.build()))
                .setObfuscatedAccountId(obfuscatedAccountId)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        // On OK the outcome arrives later through onPurchasesUpdated; only a failed launch is
        // reported here, and clearing pendingProduct sends later updates down the refresh path.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            BillingError error = new BillingError(productId, responseCode, debugMessage);
            billingListener.invoke(error.toListJSON().toString());
            pendingProduct = null;
        }
    }

    private void handleProductsResponse(BillingListener listener, RequestProducts requestProducts) {
        // Products are cached before the listener is notified, so purchaseProduct can find them as
        // soon as the listener sees the list.
        for (BillingProduct product : requestProducts.getProducts()) {
            productsById.put(product.getProductDetails().getProductId(), product);
        }
        listener.invoke(requestProducts.toJSON().toString());
    }

    private static void notifyPurchases(BillingListener listener, RequestPurchases requestPurchases) {
        // The only difference from notifyRestoredPurchases is the flag passed to toJSON, which is
        // true there.
        listener.invoke(requestPurchases.toJSON(false).toString());
    }

    private static void notifyRestoredPurchases(BillingListener listener, RequestPurchases requestPurchases) {
        listener.invoke(requestPurchases.toJSON(true).toString());
    }


    private void startConnection() {
        Log.d("[BillingManager] startConnection");

        if (!billingEnabled) {
            return;
        }

        // Closes any previous client and clears ready before a new client replaces it, so a
        // reconnect does not leave two clients connected.
        endConnection();

        // The new client delivers purchase updates to this object and accepts pending one-time
        // purchases; the connection outcome arrives in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        billingClient.startConnection(this);
    }

    private void scheduleReconnect() {
        // The current delay is used before it is doubled: retries come after 1 s, 2 s, 4 s and so
        // on, 512 s on the tenth, and then every 600 s once 1024000 ms is capped to 10 * 60 *
        // 1000.
        mainHandler.postDelayed(this::startConnection, retryDelay);
        retryDelay = Math.min(retryDelay * 2, 10 * 60 * 1000L);
    }

    public void finishTransaction(String productType, String purchaseToken) {
        Log.d("[BillingManager] finishTransaction. Type: " + productType);

        // productType must equal BillingClient.ProductType.INAPP or SUBS exactly; any other value
        // is only logged, and a built client is required for both branches.
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            // Consuming a one-time product allows it to be bought again, while subscriptions are
            // only acknowledged; both results go to callbacks that just log them.
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            billingClient.consumeAsync(consumeParams, this);
        } else if (BillingClient.ProductType.SUBS.equals(productType)) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        } else {
            Log.e("[BillingManager] finishTransaction. Error: Unknown product type.");
        }
    }

    public void initialize(String obfuscatedAccountId, ConnectionListener connectionListener, BillingListener billingListener) {
        Log.d("[BillingManager] initialize.");

        this.obfuscatedAccountId = obfuscatedAccountId;
        this.connectionListener = connectionListener;
        this.billingListener = billingListener;
        billingEnabled = true;
        // The backoff starts at one second before the first connection attempt.
        retryDelay = 1000L;

        startConnection();
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("[BillingManager] onAcknowledgePurchaseResponse: Success.");
        } else {
            String error = String.format("[BillingManager] onAcknowledgePurchaseResponse: Failed. Code: %s, Message: %s", responseCode, debugMessage);
            Log.e(error);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("[BillingManager] onBillingServiceDisconnected.");
        // The listener is told first, then a reconnect is scheduled with the current delay.
        connectionListener.disconnected();
        scheduleReconnect();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("[BillingManager] onBillingSetupFinished. Success.");
            ready = true;
            // Resetting here means a later disconnect starts retrying after one second again
            // rather than after the last backed-off delay.
            retryDelay = 1000L;
            connectionListener.connectionSuccess();
        } else {
            Log.d("[BillingManager] onBillingSetupFinished. Error.");
            connectionListener.connectionFailed(responseCode, debugMessage);
            scheduleReconnect();
        }
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("[BillingManager] onConsumeResponse: Success.");
        } else {
            String error = String.format("[BillingManager] onConsumeResponse: Failed. Code: %s, Message: %s", responseCode, debugMessage);
            Log.e(error);
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.d("[BillingManager] onPurchasesUpdated.");
        // Updates that no launched flow is waiting for are not matched; the full purchase list is
        // re-queried and sent to billingListener instead.
        if (pendingProduct == null) {
            requestPurchases(billingListener);
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        // A failed result is reported against the pending product, which is then cleared;
        // purchases still delivered with the failure are picked up by a full refresh.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            BillingError error = new BillingError(pendingProduct.getProductDetails().getProductId(), responseCode, debugMessage);
            billingListener.invoke(error.toListJSON().toString());
            pendingProduct = null;
            if (list != null && !list.isEmpty()) {
                requestPurchases(billingListener);
            }
            return;
        }

        // With OK and a null or empty list, nothing is reported and pendingProduct stays set.
        if (list != null && !list.isEmpty()) {
            boolean updateRequired = false;
            Purchase lastPurchase = null;

            for (Purchase p : list) {
                List<String> products = p.getProducts();

                // A purchase counts as the pending one only if it holds exactly that one product;
                // multi-product purchases and purchases of other products trigger a refresh. If
                // several purchases match, the last in the list is reported.
                if (products.contains(pendingProduct.getProductDetails().getProductId()) && products.size() == 1) {
                    lastPurchase = p;
                } else {
                    updateRequired = true;
                }
            }

            if (lastPurchase != null) {
                BillingPurchase purchase = new BillingPurchase(pendingProduct.getProductDetails().getProductType(), lastPurchase);
                billingListener.invoke(purchase.toListJSON().toString());
                // Cleared only when a match was found, so an OK update without a match leaves the
                // flow pending.
                pendingProduct = null;
            }

            if (updateRequired) {
                requestPurchases(billingListener);
            }
        }
    }

    public void purchaseProduct(String productId) {
        Log.d("[BillingManager] purchaseProduct: ProductId: " + productId);

        if (!ready) {
            Log.e("[BillingManager] purchaseProduct: Error: Billing is not ready.");
            // An empty product id with code -1 marks the not-ready error, the same pair
            // requestPurchases and restorePurchases send.
            BillingError error = new BillingError("", -1, "Billing is not ready.");
            billingListener.invoke(error.toListJSON().toString());
            return;
        }

        BillingProduct product = productsById.get(productId);

        if (product == null) {
            String error = String.format("[BillingManager] purchaseProduct: ProductId: %s, Error: No product.", productId);
            Log.e(error);
            BillingError billingError = new BillingError(productId, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No product.");
            billingListener.invoke(billingError.toListJSON().toString());
            return;
        }

        // isSubscriptionSupported also rechecks the connection, so a subscription purchase fails
        // with -2 when the client is no longer ready.
        if (BillingClient.ProductType.SUBS.equals(product.getProductDetails().getProductType()) && !isSubscriptionSupported()) {
            String error = String.format("[BillingManager] purchaseProduct: ProductId: %s, Error: Google play not support subscriptions.", productId);
            Log.e(error);
            BillingError billingError = new BillingError(productId, -2, "Google play not support subscriptions.");
            billingListener.invoke(billingError.toListJSON().toString());
            return;
        }

        // The checks above run on the caller's thread; only the flow launch is moved to the UI
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> launchPurchaseFlow(product, productId));
    }

    public void requestProducts(String[] productIds, BillingListener listener) {
        Log.d("[BillingManager] requestProducts.");

        boolean isSubsSupported = isSubscriptionSupported();
        // The first argument, 2 or 1, equals the number of detail queries sent below, one per
        // product type; the callback caches the products and then sends the JSON to listener.
        RequestProducts requestProducts = new RequestProducts(isSubsSupported ? 2 : 1, requestProductsResult -> handleProductsResponse(listener, requestProductsResult));

        // Each id is queried as a one-time product and, when supported, also as a subscription, so
        // ids of either type can be mixed in productIds.
        try {
            List<QueryProductDetailsParams.Product> productQueryList = new ArrayList<>();
            for (String id : productIds) {
                productQueryList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }

            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productQueryList)
                    .build();
            billingClient.queryProductDetailsAsync(productDetailsParams, requestProducts);
        } catch (Exception e) {
            // An exception while building or sending a query, including one from a client that was
            // never built, goes to onException instead of escaping to the caller.
            requestProducts.onException(e);
        }

        if (isSubsSupported) {
            try {
                List<QueryProductDetailsParams.Product> productQueryList = new ArrayList<>();

                for (String id : productIds) {
                    productQueryList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(id)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                }
                QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productQueryList)
                        .build();
                billingClient.queryProductDetailsAsync(productDetailsParams, requestProducts);
            } catch (Exception e) {
                requestProducts.onException(e);
            }
        }
    }

    public void requestPurchases(BillingListener listener) {
        Log.d("[BillingManager] requestPurchases.");

        if (!ready) {
            Log.e("[BillingManager] requestPurchases: Error: Billing is not ready.");
            listener.invoke(new BillingError("", -1, "Billing is not ready.").toListJSON().toString());
            return;
        }

        boolean isSubsSupported = isSubscriptionSupported();

        // The count again matches the queries sent: one for INAPP plus one for SUBS when
        // supported; getRequest supplies the response handler for each type.
        RequestPurchases requestPurchases = new RequestPurchases(isSubsSupported ? 2 : 1, requestPurchasesResult -> notifyPurchases(listener, requestPurchasesResult));

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                requestPurchases.getRequest(BillingClient.ProductType.INAPP));
        if (isSubsSupported) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    requestPurchases.getRequest(BillingClient.ProductType.SUBS));
        }
    }

    public void restorePurchases(BillingListener listener) {
        Log.d("[BillingManager] restorePurchases.");

        if (!ready) {
            Log.e("[BillingManager] restorePurchases: Error: Billing is not ready.");
            listener.invoke(new BillingError("", -1, "Billing is not ready.").toListJSON().toString());
            return;
        }

        // Restore covers subscriptions only, so it is refused with -2 when the client does not
        // support them.
        if (!isSubscriptionSupported()) {
            Log.e("[BillingManager] restorePurchases: Error: Google play not support subscriptions.");
            listener.invoke(new BillingError("", -2, "Google play not support subscriptions.").toListJSON().toString());
            return;
        }

        // The count of 1 matches the single SUBS query sent below.
        RequestPurchases requestPurchases = new RequestPurchases(1, requestPurchasesResult -> notifyRestoredPurchases(listener, requestPurchasesResult));
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                requestPurchases.getRequest(BillingClient.ProductType.SUBS));
    }

    public void uninitialize() {
        Log.d("[BillingManager] uninitialize.");
        // Ending the connection first clears ready; disabling afterwards makes any reconnect
        // already posted to mainHandler return early.
        endConnection();
        billingEnabled = false;
    }
}

/*
 * Stand-in for the anjlab in-app billing library's BillingProcessor, which works over Google Play's billing
 * service; that service is not here. Its store holds the app's three subscription products with their prices.
 * It answers unpaid: it owns no purchase and subscribe() starts no payment. Only a test's own call to
 * addOwnedSubscription() adds an owned subscription.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {

    public interface IBillingHandler {
        void onBillingInitialized();
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    private static final Map<String, String> STORE_PRICES = new LinkedHashMap<>();

    static {
        STORE_PRICES.put("com.monthly.sub", "$4.99");
        STORE_PRICES.put("com.halfyearly.sub", "$24.99");
        STORE_PRICES.put("com.yearly.sub", "$44.99");
    }

    private final IBillingHandler handler;
    private final Map<String, PurchaseInfo> ownedSubscriptions = new LinkedHashMap<>();
    private boolean initialized;
    private String lastSubscribeRequest;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /**
     * Reports initialization before returning, unlike the library, which calls
     * onBillingInitialized only after Play's billing service connects.
     */
    public void initialize() {
        initialized = true;
        handler.onBillingInitialized();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean subscribe(Activity activity, String productId) {
        lastSubscribeRequest = productId;
        return false;
    }

    /**
     * Always succeeds at once without asking Google Play, unlike the library.
     */
    public void loadOwnedPurchasesFromGoogleAsync(IPurchasesResponseListener listener) {
        listener.onPurchasesSuccess();
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(ownedSubscriptions.keySet());
    }

    public PurchaseInfo getSubscriptionPurchaseInfo(String productId) {
        return ownedSubscriptions.get(productId);
    }

    public void getSubscriptionsListingDetailsAsync(ArrayList<String> productIds, ISkuDetailsResponseListener listener) {
        List<SkuDetails> products = new ArrayList<>();
        for (String productId : productIds) {
            if (STORE_PRICES.containsKey(productId)) {
                products.add(new SkuDetails(productId, STORE_PRICES.get(productId)));
            }
        }
        listener.onSkuDetailsResponse(products);
    }

    // For tests: an owned subscription, as if the user had bought it
    public void addOwnedSubscription(String productId, boolean autoRenewing) {
        ownedSubscriptions.put(productId, new PurchaseInfo(new PurchaseData(productId, autoRenewing)));
    }

    // For tests: the product that subscribe() was last asked for
    public String getLastSubscribeRequest() {
        return lastSubscribeRequest;
    }
}

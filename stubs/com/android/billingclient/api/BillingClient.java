// Stand-in for Play Billing (com.android.billingclient:billing 3.x): BillingClient, its Builder and the
// response-code / SKU-type / feature-type constants. The client built here (BillingClientImpl) talks to no
// store and answers as for a user who has paid nothing: no SKU details, no purchases. Only a test's own
// call to the static setPurchasesForTesting puts purchases in the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BillingClient {
    /** Owned purchases per SKU type; empty unless a test set some. */
    static final Map<String, List<Purchase>> OWNED_PURCHASES = Collections.synchronizedMap(new HashMap<>());

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
        String SUBSCRIPTIONS_ON_VR = "subscriptionsOnVr";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
    }

    /** Test hook (not in the library): the purchases queryPurchases(skuType) returns; null for none. */
    public static void setPurchasesForTesting(String skuType, List<Purchase> purchases) {
        if (purchases == null) OWNED_PURCHASES.remove(skuType);
        else OWNED_PURCHASES.put(skuType, new ArrayList<>(purchases));
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract BillingResult isFeatureSupported(String feature);

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public static final class Builder {
        private final Context context;
        private boolean enablePendingPurchases;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            enablePendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!enablePendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by "
                        + "calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClientImpl(context, listener);
        }
    }
}

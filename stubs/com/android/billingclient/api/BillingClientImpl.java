// Stand-in for Play Billing (com.android.billingclient:billing 3.x): BillingClientImpl, the client behind
// BillingClient. There is no Play Store service: connecting succeeds, the store knows no SKU (empty SKU
// details, so no purchase can be launched: ITEM_UNAVAILABLE), and the owned purchases are only those a
// test set with BillingClient.setPurchasesForTesting. Asynchronous answers arrive on the main thread, and
// parameter errors are answered at once, as in the library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BillingClientImpl extends BillingClient {
    private static final String TAG = "BillingClient";
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int clientState = DISCONNECTED;

    BillingClientImpl(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    @Override
    public boolean isReady() {
        return clientState == CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) return disconnected();
        switch (feature) {
            case FeatureType.SUBSCRIPTIONS:
            case FeatureType.SUBSCRIPTIONS_UPDATE:
            case FeatureType.PRICE_CHANGE_CONFIRMATION:
                return result(BillingResponseCode.OK, "");
            case FeatureType.IN_APP_ITEMS_ON_VR:
            case FeatureType.SUBSCRIPTIONS_ON_VR:
                return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support the feature.");
            default:
                Log.w(TAG, "Unsupported feature: " + feature);
                return result(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature");
        }
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        if (isReady()) {
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            return;
        }
        if (clientState == CONNECTING) {
            listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client is already in the process of connecting to billing service."));
            return;
        }
        if (clientState == CLOSED) {
            listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance."));
            return;
        }
        clientState = CONNECTING;
        mainHandler.post(() -> {
            if (clientState != CONNECTING) return;
            clientState = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        clientState = CLOSED;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult;
        if (!isReady()) {
            billingResult = disconnected();
        } else {
            // The store has no SKU to sell.
            billingResult = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        purchasesUpdatedListener.onPurchasesUpdated(billingResult, null);
        return billingResult;
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) return new Purchase.PurchasesResult(disconnected(), null);
        if (TextUtils.isEmpty(skuType)) {
            Log.w(TAG, "Please provide a valid SKU type.");
            return new Purchase.PurchasesResult(result(BillingResponseCode.DEVELOPER_ERROR, "Invalid SKU type."), null);
        }
        List<Purchase> owned = OWNED_PURCHASES.get(skuType);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""),
                owned == null ? new ArrayList<>() : new ArrayList<>(owned));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        if (TextUtils.isEmpty(params.getSkuType())) {
            Log.w(TAG, "Please fix the input params. SKU type can't be empty.");
            listener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, "SKU type can't be empty."), null);
            return;
        }
        if (params.getSkusList() == null) {
            Log.w(TAG, "Please fix the input params. The list of SKUs can't be empty.");
            listener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, "The list of SKUs can't be empty."), null);
            return;
        }
        // The store knows none of the requested SKUs.
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""),
                new ArrayList<>(Collections.<SkuDetails>emptyList())));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!isReady()) {
            listener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        if (TextUtils.isEmpty(params.getPurchaseToken())) {
            Log.w(TAG, "Please provide a valid purchase token.");
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token."));
            return;
        }
        String token = params.getPurchaseToken();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(acknowledge(token)));
    }

    /** Marks the owned purchase with this token acknowledged. */
    private static BillingResult acknowledge(String token) {
        synchronized (OWNED_PURCHASES) {
            for (List<Purchase> purchases : OWNED_PURCHASES.values()) {
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    if (!token.equals(purchase.getPurchaseToken())) continue;
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson());
                        json.put("acknowledged", true);
                        purchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                    } catch (JSONException e) {
                        return result(BillingResponseCode.ERROR, "Could not update the purchase.");
                    }
                    return result(BillingResponseCode.OK, "");
                }
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }
}

/*
 * Runs an ad-removal in-app purchase through the Play Billing client and records the outcome in
 * preferences. launchRemovalFlow builds a BillingHelper, whose constructor wires a new client to a
 * PurchaseUpdateListener, then connects with a SkuQueryListener; when setup finishes it queries
 * SKU details, and a PurchaseLauncher starts the purchase, or a SuperDiscountListener shows an
 * offer dialog that starts a new flow. Purchases from the flow, or from PurchaseVerifier's query
 * of owned items, go to handlePurchase, which records a pending state, acknowledges, or resets the
 * status. The helper's onDone runnable is shared with its listeners and runs at several end
 * points. Listeners hold weak references, so a collected activity, helper or client ends the chain
 * quietly.
 */
package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance owns one BillingClient; every launch of the flow creates a new instance rather
 * than reusing one.
 */
public class BillingHelper {
    /**
     * Application context, used for preference writes that must still work after the activity is
     * gone.
     */
    public final Context appContext;
    /**
     * Weakly held so a pending billing callback does not keep a finished activity alive.
     */
    public final WeakReference<Activity> activityRef;
    /**
     * Completion callback, also handed to every listener created from this helper.
     */
    public Runnable onDone;
    public final BillingClient billingClient;

    /**
     * Returns a constant string; the same value is passed as the log tag when the discount dialog
     * fails.
     */
    public static String tag() {
        return "zu";
    }

    /**
     * Receives the results of launched billing flows for the client built in the BillingHelper
     * constructor.
     */
    public static final class PurchaseUpdateListener implements PurchasesUpdatedListener {
        public final Context appContext;
        public final WeakReference<BillingHelper> managerRef;
        public final Runnable onDone;

        public PurchaseUpdateListener(Context context, BillingHelper billingHelper, Runnable runnable) {
            this.appContext = context.getApplicationContext();
            this.managerRef = new WeakReference<>(billingHelper);
            this.onDone = runnable;
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            String message = new StringBuilder("onPurchasesUpdated this = ").append(this).append(" billingResult = ").append(result.getResponseCode()).append(" '").append(result.getDebugMessage()).append("' list = ").append(purchases).toString();
            // The status is set to 2 from the response code alone, without going through
            // handlePurchase.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Preferences.setAdsRemStatus(this.appContext, 2);
            }
            // On OK, each purchase is handled with allowDialog true, so a pending payment shows a
            // dialog or toast. The helper is looked up for each purchase; if it has been
            // collected, the purchases are skipped but onDone still runs.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    BillingHelper billingHelper = this.managerRef.get();
                    if (billingHelper != null) {
                        handlePurchase(billingHelper, purchase, true);
                    }
                }
            }
            // Runs for every response code, including cancellations and errors.
            AppUtils.runIfNotNull(this.onDone);
        }
    }

    /**
     * Connection listener that, once setup finishes, re-reads owned in-app purchases and replays
     * the ad-removal ones through handlePurchase with dialogs turned off.
     */
    public static final class PurchaseVerifier implements BillingClientStateListener {
        public final WeakReference<BillingClient> clientRef;
        public final WeakReference<BillingHelper> managerRef;
        public final Runnable onDone;

        public PurchaseVerifier(BillingClient billingClient, BillingHelper billingHelper, Runnable runnable) {
            this.clientRef = new WeakReference<>(billingClient);
            this.managerRef = new WeakReference<>(billingHelper);
            this.onDone = runnable;
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            String message = new StringBuilder("onBillingSetupFinished this = ").append(this).append("billingResult = ").append(result.getResponseCode()).toString();
            // The query below runs whatever response code setup reported.
            BillingClient client = this.clientRef.get();
            if (client == null) {
                return;
            }
            // Queries the owned in-app purchases
            Purchase.PurchasesResult result1 = client.queryPurchases(BillingClient.SkuType.INAPP);
            String message2 = new StringBuilder("verifyPurchase result = ").append(result1 == null ? "null" : result1.getPurchasesList()).toString();
            // These early returns, and the one for a missing client, skip onDone.
            if (result1 == null) return;
            List<Purchase> purchases = result1.getPurchasesList();
            if (purchases == null) return;
            purchases.size();
            for (Purchase purchase : purchases) {
                String message3 = new StringBuilder("Item purchased: ").append(purchase).toString();
                // Only the two ad-removal SKUs are handled; any other owned item is ignored.
                if ("dalnonia_ads_remover".equals(purchase.getSku()) || "ads_removal_super_discount".equals(purchase.getSku())) {
                    BillingHelper billingHelper = this.managerRef.get();
                    if (billingHelper != null) {
                        handlePurchase(billingHelper, purchase, false);
                    }
                }
            }
            // Reached only when the client, the query result and its list are all non-null.
            AppUtils.runIfNotNull(this.onDone);
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Only a message is built here: no reconnect is attempted and onDone is not run.
            String message = new StringBuilder("onBillingServiceDisconnected this = ").append(this).toString();
        }
    }

    // Launches the billing flow for the first SKU returned by the query
    public static final class PurchaseLauncher implements SkuDetailsResponseListener {
        public final WeakReference<BillingClient> managerRef;
        public final WeakReference<Activity> activityRef;
        public final Runnable onDone;

        public PurchaseLauncher(BillingClient billingClient, Activity activity, Runnable runnable) {
            this.managerRef = new WeakReference<>(billingClient);
            this.activityRef = new WeakReference<>(activity);
            this.onDone = runnable;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            String message = new StringBuilder("onSkuDetailsResponse skuDetailsList = ").append(skuDetailsList).toString();
            // If the activity is gone, the flow stops without running onDone.
            Activity activity = this.activityRef.get();
            if (activity == null) return;
            // A null or empty details list also returns without running onDone.
            if (skuDetailsList == null || skuDetailsList.size() <= 0) return;
            // SkuQueryListener queries a single SKU for this listener, so the first entry is that
            // SKU.
            SkuDetails skuDetails = skuDetailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            BillingClient billingClient = this.managerRef.get();
            if (billingClient == null) return;
            // A failed launch is reported to the purchases listener by the client; onDone runs
            // for every result other than OK.
            BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                AppUtils.runIfNotNull(this.onDone);
            }
        }
    }

    /**
     * Shows a bottom offer dialog comparing the regular and discounted ad-removal prices. The
     * purchase is made only if the user accepts.
     */
    public static final class SuperDiscountListener implements SkuDetailsResponseListener {
        public final WeakReference<Activity> activityRef;

        public SuperDiscountListener(BillingClient billingClient, Activity activity, Runnable runnable) {
            new WeakReference<>(billingClient);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            String message = new StringBuilder("onSkuDetailsResponse skuDetailsList = ").append(skuDetailsList).toString();
            // With no activity left there is nothing to attach the dialog to.
            Activity activity = this.activityRef.get();
            if (activity == null) return;
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                SkuDetails adsRemoverSku = null;
                SkuDetails superDiscountSku = null;
                // Both SKUs are picked out by id, so their order in the list does not matter; a
                // repeated id keeps its last entry.
                for (SkuDetails sku : skuDetailsList) {
                    if ("dalnonia_ads_remover".equals(sku.getSku())) {
                        adsRemoverSku = sku;
                    } else if ("ads_removal_super_discount".equals(sku.getSku())) {
                        superDiscountSku = sku;
                    }
                }
                // Both prices are needed for the comparison, so a missing SKU means no dialog.
                if (adsRemoverSku == null || superDiscountSku == null) return;
                try {
                    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
                    ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.welcome_offer_ads_removal, null);
                    TextView priceTextView = (TextView) dialogView.findViewById(R.id.price);
                    priceTextView.setText(activity.getString(R.string.sd_text_price, superDiscountSku.getPrice()));
                    TextView regularPriceTextView = (TextView) dialogView.findViewById(R.id.regular_price);
                    regularPriceTextView.setText(activity.getString(R.string.sd_text_regular_price, adsRemoverSku.getPrice()));
                    // Prices in micros, converted to float for the percentage below.
                    float regularPrice = adsRemoverSku.getPriceAmountMicros();
                    float superDiscountPrice = superDiscountSku.getPriceAmountMicros();
                    // A zero price would make the percentage meaningless or divide by zero, so no
                    // dialog is shown.
                    if (regularPrice == 0.0f || superDiscountPrice == 0.0f) return;
                    // Rounded down. Example: regular 2,000,000 and discounted 500,000 micros give
                    // (1,500,000 × 100) / 2,000,000 = 75.
                    int discountPercentage = (int) Math.floor(((regularPrice - superDiscountPrice) * 100.0f) / regularPrice);
                    TextView discountTextView = (TextView) dialogView.findViewById(R.id.discount);
                    discountTextView.setText(activity.getString(R.string.sd_discount, discountPercentage));
                    dialogBuilder.setView(dialogView);
                    DialogInterface.OnCancelListener noDealListener = (dialog) -> dialog.dismiss();
                    dialogBuilder.setOnCancelListener(noDealListener);
                    // Back presses and outside touches do not cancel, so the two buttons are the
                    // usual way to close the dialog.
                    dialogBuilder.setCancelable(false);
                    Dialog dialog = dialogBuilder.create();
                    // Accepting starts a new helper and connection for the discounted SKU with
                    // superDiscount false, so SkuQueryListener goes straight to the
                    // PurchaseLauncher. When that flow's onDone runs it sets bit flag 1, so later
                    // calls to launchRemovalFlow offer the regular SKU.
                    AppUtils.setClickListenerWithLog(dialogView.findViewById(R.id.yes_deal_button), "yesDeal", (view) -> {
                        BillingHelper.tag();
                        Runnable onDone = () -> {
                            Preferences.addBitFlagsBackup(view.getContext(), 1L);
                            AppUtils.dismissDialog(dialog);
                        };
                        BillingHelper billingHelper = new BillingHelper(activity, onDone);
                        BillingClient billingClient = billingHelper.billingClient;
                        boolean superDiscount = false;
                        SkuQueryListener skuQueryListener = new SkuQueryListener(billingHelper, activity, "ads_removal_super_discount", superDiscount);
                        billingClient.startConnection(skuQueryListener);
                    });
                    // Declining sets the same bit flag right away, so the discount is not offered
                    // again through launchRemovalFlow.
                    AppUtils.setClickListenerWithLog(dialogView.findViewById(R.id.no_deal_button), "noDeal", (view) -> {
                        BillingHelper.tag();
                        Preferences.addBitFlagsBackup(view.getContext(), 1L);
                        AppUtils.dismissDialog(dialog);
                    });
                    // The background is replaced before showing, so only the inflated layout's own
                    // drawing is visible.
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(0));
                    }
                    Analytics.logDebug(Analytics.appContext, "dlg:superDiscount");
                    AppUtils.showDialogSafe(dialog, null);
                    // The window is fetched again after showing; its width is set to MATCH_PARENT
                    // (-1) and its height to WRAP_CONTENT (-2), and its gravity is changed.
                    window = dialog.getWindow();
                    if (window != null) {
                        window.setLayout(-1, -2);
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        layoutParams.gravity = 80;
                        window.setAttributes(layoutParams);
                    }
                } catch (Exception ex) {
                    CrashLogger.logException(ex, "zu", "superDiscountDialog", null);
                }
            }
        }
    }

    /**
     * Connection listener that chooses the next step once setup finishes. It holds the helper
     * strongly, which keeps the helper and its client alive while the connection is pending.
     */
    public static final class SkuQueryListener implements BillingClientStateListener {
        public final BillingHelper manager;
        public final WeakReference<Activity> activityRef;
        public final String sku;
        public final boolean superDiscount;

        public SkuQueryListener(BillingHelper billingHelper, Activity activity, String string, boolean bool) {
            this.manager = billingHelper;
            this.activityRef = new WeakReference<>(activity);
            this.sku = string;
            this.superDiscount = bool;
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            int responseCode = result.getResponseCode();
            Activity activity = this.activityRef.get();
            // A collected activity ends the flow here without running onDone.
            if (activity == null) return;
            // The true branch asks for both SKUs so the discount dialog can compare prices. The
            // false branch asks only for the requested SKU and launches the purchase for it.
            if (this.superDiscount) {
                BillingHelper billingHelper = this.manager;
                if (billingHelper.billingClient == null) {
                    AppUtils.runIfNotNull(billingHelper.onDone);
                } else {
                    // The same list is built as with the false branch below, except that both
                    // ad-removal SKUs are added.
                    ArrayList<String> skus = new ArrayList<>();
                    skus.add("dalnonia_ads_remover");
                    skus.add("ads_removal_super_discount");
                    ArrayList<String> skuList = new ArrayList<>(skus);
                    BillingClient billingClient = billingHelper.billingClient;
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
                    SuperDiscountListener listener = new SuperDiscountListener(billingHelper.billingClient, activity, billingHelper.onDone);
                    billingClient.querySkuDetailsAsync(params, listener);
                }
            } else {
                BillingHelper billingHelper = this.manager;
                String sku = this.sku;
                if (billingHelper.billingClient == null) {
                    AppUtils.runIfNotNull(billingHelper.onDone);
                } else {
                    ArrayList<String> skus = new ArrayList<>();
                    skus.add(sku);
                    ArrayList<String> skuList = new ArrayList<>(skus);
                    BillingClient billingClient = billingHelper.billingClient;
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
                    PurchaseLauncher launcher = new PurchaseLauncher(billingHelper.billingClient, activity, billingHelper.onDone);
                    billingClient.querySkuDetailsAsync(params, launcher);
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // A lost connection runs onDone, so callers are not left waiting.
            AppUtils.runIfNotNull(this.manager.onDone);
        }
    }

    public BillingHelper(Activity mainActivity, Runnable runnable) {
        this.appContext = mainActivity.getApplicationContext();
        this.activityRef = new WeakReference<>(mainActivity);
        this.onDone = runnable;
        // The listener is built first because the client must be given it when built; it keeps the
        // helper only weakly.
        PurchaseUpdateListener listener = new PurchaseUpdateListener(mainActivity, this, runnable);
        Context context = mainActivity.getApplicationContext();
        BillingClient billingClient;
        // The application context is checked for null before it is given to the client builder.
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Pending purchases are enabled, so purchases can arrive in the PENDING state handled by
        // handlePurchase. The client is not connected yet; callers must call startConnection.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build();
        this.billingClient = billingClient;
    }

    /**
     * True when the status is 1 and the stored timestamp is more recent than the remote-configured
     * ttwfcart window.
     */
    public static boolean isRemovalPending(Context context) {
        long nowTime = System.currentTimeMillis();
        String timestampStr = Preferences.getPref(context, "adsRemTsPen");
        // A missing timestamp counts as 0, so the elapsed time becomes the whole current epoch
        // time and the check fails. Example: stored 10,000 ms ago with ttwfcart 60,000 gives
        // 10,000 < 60,000. A non-numeric stored value makes parseLong throw NumberFormatException.
        long remPenTm = nowTime - (timestampStr == null ? 0 : Long.parseLong(timestampStr));
        return (Preferences.getAdsRemStatus(context) == 1) && (remPenTm < RemoteConfigManager.ttwfcart.get());
    }

    /**
     * Maps a purchase state to the ad-removal status: PENDING sets 1 and records the purchase
     * time, acknowledged PURCHASED sets 2, UNSPECIFIED_STATE sets 0. allowDialog is true only for
     * purchases from a live flow.
     */
    public static void handlePurchase(BillingHelper billingHelper, Purchase purchase, boolean allowDialog) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Analytics.logDebug(Analytics.appContext, "purchAdPen");
            if (allowDialog) {
                Activity activity = billingHelper.activityRef.get();
                // A missing or destroyed activity cannot host a dialog, so the pending notice
                // falls back to a long toast on the application context.
                if (activity != null && !activity.isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(R.layout.ads_removal_is_pending_payment);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                    AlertDialog dialog = builder.create();
                    AppUtils.showDialogSafe(dialog, null);
                } else {
                    AppUtils.showToast(billingHelper.appContext, R.string.ads_removal_pending, Toast.LENGTH_LONG);
                }
            }
            // The time and status are stored even when no notice is shown, for example when
            // PurchaseVerifier replays a purchase.
            Preferences.setAdsRemTsPen(billingHelper.appContext, purchase.getPurchaseTime());
            Preferences.setAdsRemStatus(billingHelper.appContext, 1);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // An unacknowledged purchase does not change the status here; the result goes to an
            // EventForwarder built around this helper, and onPurchaseAcknowledged sets the status
            // to 2 only on OK.
            if (!purchase.isAcknowledged()) {
                String purchaseToken = purchase.getPurchaseToken();
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                BillingClient billingClient = billingHelper.billingClient;
                EventForwarder listener = new EventForwarder(billingHelper);
                // The listener gets the result in every case, including a disconnected client.
                billingClient.acknowledgePurchase(params, listener);
            } else {
                Preferences.setAdsRemStatus(billingHelper.appContext, 2);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Analytics.logDebug(Analytics.appContext, "purchAdRemUnsp");
            Preferences.setAdsRemStatus(billingHelper.appContext, 0);
            // The GDPR status is reset to 0 unless it is currently 1.
            if (Preferences.getGdprStatus(billingHelper.appContext) != 1) {
                Preferences.setGdprStatus(billingHelper.appContext, 0);
            }
        }
    }

    // Offers the discounted SKU until bit flag 1 is set, the regular one afterwards
    public static void launchRemovalFlow(Activity mainActivity, Runnable runnable) {
        // The discounted SKU is chosen when bit flag 1 is unset; the decline and accept handlers
        // of the discount dialog set that flag.
        String superDiscount = null;
        if (!Preferences.isBitFlagSetBackup(mainActivity, 1L)) {
            superDiscount = "ads_removal_super_discount";
        } else {
            superDiscount = "dalnonia_ads_remover";
        }

        BillingHelper billingHelper = new BillingHelper(mainActivity, runnable);
        BillingClient billingClient = billingHelper.billingClient;
        // superDiscount is false, so once connected this goes straight to querying one SKU and
        // launching the purchase.
        SkuQueryListener listener = new SkuQueryListener(billingHelper, mainActivity, superDiscount, false);
        billingClient.startConnection(listener);
    }

    /**
     * Ends the client connection; a new BillingHelper is needed to start another flow.
     */
    public void endConnection() {
        BillingClient client = this.billingClient;
        if (client == null) throw null;
        client.endConnection();
    }

    /**
     * Any response other than OK leaves the stored status unchanged, so the purchase is
     * acknowledged again the next time it is seen unacknowledged.
     */
    public void onPurchaseAcknowledged(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Analytics.logDebug(Analytics.appContext, "purchAdRem");
            Preferences.setAdsRemStatus(this.appContext, 2);
        }
    }
}

package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import b.b.a.a.c_2;
import b.b.a.a.d0;
import b.b.a.a.d_2;
import b.b.a.a.e_2;
import b.b.a.a.f_2;
import b.b.a.a.g_2;
import b.b.a.a.h0;
import b.b.a.a.h_2;
import b.b.a.a.i_2;
import b.b.a.a.j0;
import b.b.a.a.j_2;
import b.b.a.a.k;
import b.b.a.a.k0;
import b.b.a.a.l;
import b.b.a.a.n;
import b.b.a.a.o;
import b.b.a.a.w;

import com.android.billingclient.api.ProxyBillingActivity;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    public final Context appContext;
    public final WeakReference<Activity> activityRef;
    public Runnable onDone;
    public final c_2 billingClient;

    public static String tag() {
        return "zu";
    }

    public static final class PurchaseUpdateListener implements i_2 {
        public final Context appContext;
        public final WeakReference<BillingHelper> managerRef;
        public final Runnable onDone;

        public PurchaseUpdateListener(Context context, BillingHelper billingHelper, Runnable runnable) {
            this.appContext = context.getApplicationContext();
            this.managerRef = new WeakReference<>(billingHelper);
            this.onDone = runnable;
        }

        public void a(g_2 result, List<h_2> purchases) {
            String message = new StringBuilder("onPurchasesUpdated this = ").append(this).append(" billingResult = ").append(result.a).append(" '").append(result.b).append("' list = ").append(purchases).toString();
            if (result.a == 7) {
                Preferences.setAdsRemStatus(this.appContext, 2);
            }
            if (result.a == 0 && purchases != null) {
                for (h_2 purchase : purchases) {
                    BillingHelper billingHelper = this.managerRef.get();
                    if (billingHelper != null) {
                        handlePurchase(billingHelper, purchase, true);
                    }
                }
            }
            AppUtils.runIfNotNull(this.onDone);
        }
    }

    public static final class PurchaseVerifier implements e_2 {
        public final WeakReference<c_2> clientRef;
        public final WeakReference<BillingHelper> managerRef;
        public final Runnable onDone;

        public PurchaseVerifier(c_2 billingClient, BillingHelper billingHelper, Runnable runnable) {
            this.clientRef = new WeakReference<>(billingClient);
            this.managerRef = new WeakReference<>(billingHelper);
            this.onDone = runnable;
        }

        @Override
        public void a(g_2 result) {
            String message = new StringBuilder("onBillingSetupFinished this = ").append(this).append("billingResult = ").append(result.a).toString();
            c_2 client = this.clientRef.get();
            if (client == null) {
                return;
            }
            d_2 clientImpl = (d_2) client;
            // Queries the owned in-app purchases
            h_2.a result1;
            if (!clientImpl.c()) {
                result1 = new h_2.a(w.m, null);
            } else if (TextUtils.isEmpty("inapp")) {
                b.f.b.c.j.p.a.g("BillingClient", "Please provide a valid SKU type.");
                result1 = new h_2.a(w.g, null);
            } else {
                Future future = clientImpl.e(new n(clientImpl, "inapp"), 5000L, null);
                try {
                    result1 = (h_2.a) future.get(5000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException | CancellationException e) {
                    result1 = new h_2.a(w.n, null);
                } catch (Exception e) {
                    result1 = new h_2.a(w.k, null);
                }
            }
            String message2 = new StringBuilder("verifyPurchase result = ").append(result1 == null ? "null" : result1.a).toString();
            if (result1 == null) return;
            List<h_2> purchases = result1.a;
            if (purchases == null) return;
            purchases.size();
            for (h_2 purchase : result1.a) {
                String message3 = new StringBuilder("Item purchased: ").append(purchase).toString();
                if ("dalnonia_ads_remover".equals(purchase.c.optString("productId")) || "ads_removal_super_discount".equals(purchase.c.optString("productId"))) {
                    BillingHelper billingHelper = this.managerRef.get();
                    if (billingHelper != null) {
                        handlePurchase(billingHelper, purchase, false);
                    }
                }
            }
            AppUtils.runIfNotNull(this.onDone);
        }

        @Override
        public void b() {
            String message = new StringBuilder("onBillingServiceDisconnected this = ").append(this).toString();
        }
    }

    // Launches the billing flow for the first SKU returned by the query
    public static final class PurchaseLauncher implements l {
        public final WeakReference<c_2> managerRef;
        public final WeakReference<Activity> activityRef;
        public final Runnable onDone;

        public PurchaseLauncher(c_2 billingClient, Activity activity, Runnable runnable) {
            this.managerRef = new WeakReference<>(billingClient);
            this.activityRef = new WeakReference<>(activity);
            this.onDone = runnable;
        }

        @Override
        public void a(g_2 result, List<j_2> skuDetailsList) {
            String message = new StringBuilder("onSkuDetailsResponse skuDetailsList = ").append(skuDetailsList).toString();
            Activity activity = this.activityRef.get();
            if (activity == null) return;
            if (skuDetailsList == null || skuDetailsList.size() <= 0) return;
            j_2 skuDetails = skuDetailsList.get(0);
            ArrayList<j_2> skuDetailsArray = new ArrayList<>();
            skuDetailsArray.add(skuDetails);
            if (skuDetailsArray.isEmpty()) throw new IllegalArgumentException("SkuDetails must be provided.");
            for (j_2 item : skuDetailsArray) {
                if (item == null) throw new IllegalArgumentException("SKU cannot be null.");
            }
            if (skuDetailsArray.size() > 1) {
                j_2 firstItem = skuDetailsArray.get(0);
                String firstItemType = firstItem.b();
                for (j_2 item : skuDetailsArray) {
                    if (!firstItemType.equals(item.b())) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                }
                String firstItemPackage = firstItem.c();
                for (j_2 item : skuDetailsArray) {
                    if (!firstItemPackage.equals(item.c())) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                }
            }
            f_2 builder = new f_2(null);
            builder.a = !skuDetailsArray.get(0).c().isEmpty();
            builder.b = null;
            builder.e = null;
            builder.c = null;
            builder.d = null;
            builder.f = 0;
            builder.g = skuDetailsArray;
            builder.h = false;
            c_2 billingClient = this.managerRef.get();
            if (billingClient == null) return;
            d_2 client = (d_2) billingClient;
            g_2 billingResult;
            if (!client.c()) {
                billingResult = w.m;
                client.d(billingResult);
                if (billingResult.a != 0) {
                    AppUtils.runIfNotNull(this.onDone);
                }
            } else {
                ArrayList<j_2> skuDetailsList2 = new ArrayList<>();
                skuDetailsList2.addAll(builder.g);
                j_2 skuDetails2 = (j_2) skuDetailsList2.get(0);
                String skuType = skuDetails2.b();
                if (skuType.equals("subs") && !client.i) {
                    b.f.b.c.j.p.a.g("BillingClient", "Current client doesn't support subscriptions.");
                    billingResult = w.o;
                    client.d(billingResult);
                    if (billingResult.a != 0) {
                        AppUtils.runIfNotNull(this.onDone);
                    }
                } else if (((builder.c != null ? 1 : 0) != 0) && !client.j) {
                    b.f.b.c.j.p.a.g("BillingClient", "Current client doesn't support subscriptions update.");
                    billingResult = w.p;
                    client.d(billingResult);
                    if (billingResult.a != 0) {
                        AppUtils.runIfNotNull(this.onDone);
                    }
                } else if (((!builder.h && builder.b == null && builder.e == null && builder.f == 0 && !builder.a) ? 0 : 1) != 0 && !client.l) {
                    b.f.b.c.j.p.a.g("BillingClient", "Current client doesn't support extra params for buy intent.");
                    billingResult = w.h;
                    client.d(billingResult);
                    if (billingResult.a != 0) {
                        AppUtils.runIfNotNull(this.onDone);
                    }
                } else if (skuDetailsList2.size() <= 1 || client.r) {
                    String sku = "";
                    for (int index = 0; index < skuDetailsList2.size(); index++) {
                        sku = String.valueOf(sku) + String.valueOf(skuDetailsList2.get(index));
                        if (index < skuDetailsList2.size() - 1) {
                            sku = String.valueOf(sku) + ", ";
                        }
                    }
                    b.f.b.c.j.p.a.d("BillingClient", new StringBuilder(41 + sku.length() + skuType.length()).append("Constructing buy intent for ").append(sku).append(", item type: ").append(skuType).toString());
                    Callable buyIntentBundle;
                    if (client.l) {
                        boolean enablePendingPurchases = client.n;
                        boolean pendingPurchasesSupported = client.s;
                        String playBillingLibraryVersion = client.b_4;
                        Bundle buyIntentArgs = new Bundle();
                        buyIntentArgs.putString("playBillingLibraryVersion", playBillingLibraryVersion);
                        if (builder.f != 0) buyIntentArgs.putInt("prorationMode", builder.f);
                        if (!TextUtils.isEmpty(builder.b)) buyIntentArgs.putString("accountId", builder.b);
                        if (!TextUtils.isEmpty(builder.e)) buyIntentArgs.putString("obfuscatedProfileId", builder.e);
                        if (builder.h) buyIntentArgs.putBoolean("vr", true);
                        if (!TextUtils.isEmpty(builder.c)) buyIntentArgs.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(builder.c)));
                        if (!TextUtils.isEmpty(builder.d)) buyIntentArgs.putString("oldSkuPurchaseToken", builder.d);
                        if (enablePendingPurchases && pendingPurchasesSupported) buyIntentArgs.putBoolean("enablePendingPurchases", true);
                        if (!skuDetails2.d().isEmpty()) buyIntentArgs.putString("skuDetailsToken", skuDetails2.d());
                        ArrayList<String> skuDetailsTokens = new ArrayList<>();
                        ArrayList<String> offerTokens = new ArrayList<>();
                        boolean anyOffer = false;
                        for (j_2 item : skuDetailsArray) {
                            if (!item.d().isEmpty()) skuDetailsTokens.add(item.d());
                            String offerTokenJson = item.a;
                            String offerToken = "";
                            try {
                                offerToken = new JSONObject(offerTokenJson).optString("offer_id_token");
                            } catch (JSONException e) {}
                            offerTokens.add(offerToken);
                            anyOffer |= !TextUtils.isEmpty(offerToken);
                        }
                        if (!skuDetailsTokens.isEmpty()) buyIntentArgs.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                        if (anyOffer) {
                            if (client.r) {
                                buyIntentArgs.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                            } else {
                                billingResult = w.i;
                                client.d(billingResult);
                                if (billingResult.a != 0) {
                                    AppUtils.runIfNotNull(this.onDone);
                                    return;
                                }
                                return;
                            }
                        }
                        if (!TextUtils.isEmpty(skuDetails2.c())) buyIntentArgs.putString("skuPackageName", skuDetails2.c());
                        if (!TextUtils.isEmpty(client.u)) buyIntentArgs.putString("accountName", client.u);
                        if (skuDetailsList2.size() > 1) {
                            ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList2.size() - 1);
                            for (int index = 1; index < skuDetailsList2.size(); index++) {
                                additionalSkus.add(skuDetailsList2.get(index).a());
                            }
                            buyIntentArgs.putStringArrayList("additionalSkus", additionalSkus);
                        }
                        if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                            String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                            buyIntentArgs.putString("proxyPackage", proxyPackage);
                            try {
                                buyIntentArgs.putString("proxyPackageVersion", client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                                buyIntentArgs.putString("proxyPackageVersion", "package not found");
                            }
                        }
                        int flags = client.n ? 9 : builder.h ? 7 : 6;
                        buyIntentBundle = new k0(client, flags, skuDetails2, skuType, builder, buyIntentArgs);
                    } else if (builder.c != null) {
                        buyIntentBundle = new j0(client, builder, skuDetails2);
                    } else {
                        buyIntentBundle = new o(client, skuDetails2, skuType);
                    }
                    Future future = client.e(buyIntentBundle, 5000L, null);
                    try {
                        Bundle buyIntentResult = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                        int responseCode = b.f.b.c.j.p.a.a(buyIntentResult, "BillingClient");
                        String debugMessage = b.f.b.c.j.p.a.f(buyIntentResult, "BillingClient");
                        if (responseCode != 0) {
                            b.f.b.c.j.p.a.g("BillingClient", new StringBuilder(52).append("Unable to buy item, Error response code: ").append(responseCode).toString());
                            g_2.a builder2 = g_2.a();
                            builder2.a = responseCode;
                            builder2.b = debugMessage;
                            billingResult = builder2.a();
                            client.d(billingResult);
                            if (billingResult.a != 0) {
                                AppUtils.runIfNotNull(this.onDone);
                            }
                        } else {
                            Intent intent = new Intent(activity, ProxyBillingActivity.class);
                            intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentResult.getParcelable("BUY_INTENT"));
                            activity.startActivity(intent);
                            billingResult = w.l;
                            if (billingResult.a != 0) {
                                AppUtils.runIfNotNull(this.onDone);
                            }
                        }
                    } catch (CancellationException | TimeoutException e) {
                        b.f.b.c.j.p.a.g("BillingClient", new StringBuilder(68 + sku.length()).append("Time out while launching billing flow: ; for sku: ").append(sku).append("; try to reconnect").toString());
                        billingResult = w.n;
                        client.d(billingResult);
                        if (billingResult.a != 0) {
                            AppUtils.runIfNotNull(this.onDone);
                        }
                    } catch (Exception e) {
                        b.f.b.c.j.p.a.g("BillingClient", new StringBuilder(69 + sku.length()).append("Exception while launching billing flow: ; for sku: ").append(sku).append("; try to reconnect").toString());
                        billingResult = w.m;
                        client.d(billingResult);
                        if (billingResult.a != 0) {
                            AppUtils.runIfNotNull(this.onDone);
                        }
                    }
                } else {
                    b.f.b.c.j.p.a.g("BillingClient", "Current client doesn't support multi-item purchases.");
                    billingResult = w.q;
                    client.d(billingResult);
                    if (billingResult.a != 0) {
                        AppUtils.runIfNotNull(this.onDone);
                    }
                }
            }
        }
    }

    public static final class SuperDiscountListener implements l {
        public final WeakReference<Activity> activityRef;

        public SuperDiscountListener(c_2 billingClient, Activity activity, Runnable runnable) {
            new WeakReference<>(billingClient);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void a(g_2 result, List<j_2> skuDetailsList) {
            String message = new StringBuilder("onSkuDetailsResponse skuDetailsList = ").append(skuDetailsList).toString();
            Activity activity = this.activityRef.get();
            if (activity == null) return;
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                j_2 adsRemoverSku = null;
                j_2 superDiscountSku = null;
                for (j_2 sku : skuDetailsList) {
                    if ("dalnonia_ads_remover".equals(sku.a())) {
                        adsRemoverSku = sku;
                    } else if ("ads_removal_super_discount".equals(sku.a())) {
                        superDiscountSku = sku;
                    }
                }
                if (adsRemoverSku == null || superDiscountSku == null) return;
                try {
                    d.b.k.g_2.a dialogBuilder = new d.b.k.g_2.a(activity);
                    LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
                    ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.welcome_offer_ads_removal, null);
                    TextView priceTextView = (TextView) dialogView.findViewById(R.id.price);
                    priceTextView.setText(activity.getString(R.string.sd_text_price, superDiscountSku.b.optString("price")));
                    TextView regularPriceTextView = (TextView) dialogView.findViewById(R.id.regular_price);
                    regularPriceTextView.setText(activity.getString(R.string.sd_text_regular_price, adsRemoverSku.b.optString("price")));
                    float regularPrice = adsRemoverSku.b.optLong("price_amount_micros");
                    float superDiscountPrice = superDiscountSku.b.optLong("price_amount_micros");
                    if (regularPrice == 0.0f || superDiscountPrice == 0.0f) return;
                    int discountPercentage = (int) Math.floor(((regularPrice - superDiscountPrice) * 100.0f) / regularPrice);
                    TextView discountTextView = (TextView) dialogView.findViewById(R.id.discount);
                    discountTextView.setText(activity.getString(R.string.sd_discount, discountPercentage));
                    AlertController.b_2 alert = dialogBuilder.a;
                    alert.t = dialogView;
                    alert.s = 0;
                    alert.u = false;
                    DialogInterface.OnCancelListener noDealListener = (dialog) -> dialog.dismiss();
                    dialogBuilder.a.n = noDealListener;
                    alert.m = false;
                    Dialog dialog = dialogBuilder.a();
                    AppUtils.setClickListenerWithLog(dialogView.findViewById(R.id.yes_deal_button), "yesDeal", (view) -> {
                        BillingHelper.tag();
                        Runnable onDone = () -> {
                            Preferences.addBitFlagsBackup(view.getContext(), 1L);
                            AppUtils.dismissDialog(dialog);
                        };
                        BillingHelper billingHelper = new BillingHelper(activity, onDone);
                        c_2 billingClient = billingHelper.billingClient;
                        boolean superDiscount = false;
                        SkuQueryListener skuQueryListener = new SkuQueryListener(billingHelper, activity, "ads_removal_super_discount", superDiscount);
                        billingClient.b(skuQueryListener);
                    });
                    AppUtils.setClickListenerWithLog(dialogView.findViewById(R.id.no_deal_button), "noDeal", (view) -> {
                        BillingHelper.tag();
                        Preferences.addBitFlagsBackup(view.getContext(), 1L);
                        AppUtils.dismissDialog(dialog);
                    });
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(0));
                    }
                    Analytics.logDebug(Analytics.appContext, "dlg:superDiscount");
                    AppUtils.showDialogSafe(dialog, null);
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

    public static final class SkuQueryListener implements e_2 {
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
        public void a(g_2 result) {
            int responseCode = result.a;
            Activity activity = this.activityRef.get();
            if (activity == null) return;
            if (this.superDiscount) {
                BillingHelper billingHelper = this.manager;
                if (billingHelper.billingClient == null) {
                    AppUtils.runIfNotNull(billingHelper.onDone);
                } else {
                    ArrayList<String> skus = new ArrayList<>();
                    skus.add("dalnonia_ads_remover");
                    skus.add("ads_removal_super_discount");
                    ArrayList<String> skuList = new ArrayList<>(skus);
                    c_2 billingClient = billingHelper.billingClient;
                    k params = new k();
                    params.a = "inapp";
                    params.b = skuList;
                    SuperDiscountListener listener = new SuperDiscountListener(billingHelper.billingClient, activity, billingHelper.onDone);
                    billingClient.a(params, listener);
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
                    c_2 billingClient = billingHelper.billingClient;
                    k params = new k();
                    params.a = "inapp";
                    params.b = skuList;
                    PurchaseLauncher launcher = new PurchaseLauncher(billingHelper.billingClient, activity, billingHelper.onDone);
                    billingClient.a(params, launcher);
                }
            }
        }

        @Override
        public void b() {
            AppUtils.runIfNotNull(this.manager.onDone);
        }
    }

    public BillingHelper(Activity mainActivity, Runnable runnable) {
        this.appContext = mainActivity.getApplicationContext();
        this.activityRef = new WeakReference<>(mainActivity);
        this.onDone = runnable;
        PurchaseUpdateListener listener = new PurchaseUpdateListener(mainActivity, this, runnable);
        Context context = mainActivity.getApplicationContext();
        c_2 billingClient;
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new d_2(true, context, listener);
        this.billingClient = billingClient;
    }

    public static boolean isRemovalPending(Context context) {
        long nowTime = System.currentTimeMillis();
        String timestampStr = Preferences.getPref(context, "adsRemTsPen");
        long remPenTm = nowTime - (timestampStr == null ? 0 : Long.parseLong(timestampStr));
        return (Preferences.getAdsRemStatus(context) == 1) && (remPenTm < RemoteConfigManager.ttwfcart.get());
    }

    public static void handlePurchase(BillingHelper billingHelper, h_2 purchase, boolean allowDialog) {
        if (purchase.a() == 2) {
            Analytics.logDebug(Analytics.appContext, "purchAdPen");
            if (allowDialog) {
                Activity activity = billingHelper.activityRef.get();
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
            Preferences.setAdsRemTsPen(billingHelper.appContext, purchase.c.optLong("purchaseTime"));
            Preferences.setAdsRemStatus(billingHelper.appContext, 1);
        } else if (purchase.a() == 1) {
            if (!purchase.c.optBoolean("acknowledged", true)) {
                String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                b.b.a.a.a params = new b.b.a.a.a(null);
                params.a = purchaseToken;
                c_2 billingClient = billingHelper.billingClient;
                EventForwarder listener = new EventForwarder(billingHelper);
                d_2 client = (d_2) billingClient;
                g_2 billingResult;
                if (!client.c()) {
                    billingResult = w.m;
                } else if (TextUtils.isEmpty(params.a)) {
                    b.f.b.c.j.p.a.g("BillingClient", "Please provide a valid purchase token.");
                    billingResult = w.j;
                } else if (!client.n) {
                    billingResult = w.b_4;
                } else {
                    Callable job = new d0(client, params, listener);
                    Future future = client.e(job, 30000L, new h0(listener));
                    if (future != null) return;
                    billingResult = client.g();
                }
                listener.helper.onPurchaseAcknowledged(billingResult);
            } else {
                Preferences.setAdsRemStatus(billingHelper.appContext, 2);
            }
        } else if (purchase.a() == 0) {
            Analytics.logDebug(Analytics.appContext, "purchAdRemUnsp");
            Preferences.setAdsRemStatus(billingHelper.appContext, 0);
            if (Preferences.getGdprStatus(billingHelper.appContext) != 1) {
                Preferences.setGdprStatus(billingHelper.appContext, 0);
            }
        }
    }

    // Offers the discounted SKU until bit flag 1 is set, the regular one afterwards
    public static void launchRemovalFlow(Activity mainActivity, Runnable runnable) {
        String superDiscount = null;
        if (!Preferences.isBitFlagSetBackup(mainActivity, 1L)) {
            superDiscount = "ads_removal_super_discount";
        } else {
            superDiscount = "dalnonia_ads_remover";
        }

        BillingHelper billingHelper = new BillingHelper(mainActivity, runnable);
        c_2 billingClient = billingHelper.billingClient;
        SkuQueryListener listener = new SkuQueryListener(billingHelper, mainActivity, superDiscount, false);
        billingClient.b(listener);
    }

    public void endConnection() {
        d_2 client = (d_2) this.billingClient;
        if (client == null) throw null;
        try {
            client.d.a();
            if (client.h != null) {
                d_2.a handler = client.h;
                synchronized (handler.a_5) {
                    handler.c = null;
                    handler.b_4 = true;
                }
            }
            if (client.h != null && client.g != null) {
                b.f.b.c.j.p.a.d("BillingClient", "Unbinding from service.");
                client.f.unbindService(client.h);
                client.h = null;
            }
            client.g = null;
            if (client.t != null) {
                client.t.shutdownNow();
                client.t = null;
            }
        } catch (Exception e) {
            String valueOf = String.valueOf(e);
            b.f.b.c.j.p.a.g("BillingClient", new StringBuilder(48 + valueOf.length()).append("There was an exception while ending connection: ").append(valueOf).toString());
        } finally {
            client.a_5 = 3;
        }
    }

    public void onPurchaseAcknowledged(g_2 result) {
        if (result.a == 0) {
            Analytics.logDebug(Analytics.appContext, "purchAdRem");
            Preferences.setAdsRemStatus(this.appContext, 2);
        }
    }
}

/*
 * Checks the ads-removal purchase path against a billing client whose INAPP purchase list each
 * test sets. Setup resets the preference cache and loads remote config values from a temporary
 * properties file. It then polls until ads are on and records one saved capture, so ads start
 * allowed. Each test seeds one purchase or none and opens either the removal screen or the library
 * screen. It then polls until adsRemStatus reaches the expected value before checking
 * acknowledgement and ad state. idleUntil is shared with other test classes.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import app.overlay.BillingHelper;
import app.overlay.DeviceCheck;
import app.overlay.Preferences;
import app.overlay.RemoteConfigManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Remove ads: AdsRemovalActivity runs BillingHelper's removal flow on the billing stand-in, and the
 * library verifies owned purchases at start; adsRemStatus is written only from what billing reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsRemovalJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void userWithACaptureAndAdsOn() throws Exception {
        // The provider keeps preferences in a static cache that outlives a test. Emptying both
        // maps and clearing the loaded flag makes the next provider start from an empty, unloaded
        // cache rather than the previous test's values.
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        // Registered under the authority strings the app uses, so Preferences and Firebase
        // initialisation find their providers in this test process.
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalnonia.dalnonia.firebaseinitprovider");
        // null empties any INAPP purchases left by an earlier test, so the store starts with
        // nothing bought.
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.INAPP, null);
        // Remote config turns ads on for users with at least one capture.
        File values = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(values)) {
            writer.write("ads5=true\niBlk=true\nminIBlkBefAds=0\ncountToAds=0\nttwafae=43200\ndsatgdpr=false\ncenEEA=request is not in EEA\n"
                    + "ttwfcart=86400\n");
        }
        // The property points FirebaseRemoteConfig at the file just written. reset drops values
        // held from an earlier test before the fetch reads the file.
        System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, values.getPath());
        FirebaseRemoteConfig.getInstance().reset();
        RemoteConfigManager.triggerFetch(app);
        // The fetch finishes asynchronously, so this polls until showAds5 is true and dsatgdpr has
        // been read as false, both as written above.
        idleUntil(() -> RemoteConfigManager.showAds5.get() && !RemoteConfigManager.isDsatGdpr());
        Preferences.setAgreedTermsAndPrivacy(app);
        Preferences.setInstallVersion(app, 1L);
        // The count is stored as the string "1". Together with the terms agreement and install
        // version, this gives the state in which each test first expects ads allowed.
        Preferences.setSharedPrefValue(app, "num_saved_screenshots", "1", false, false);
    }

    @After
    public void noStore() {
        // The purchase list is emptied again and the property removed, so later tests neither see
        // this class's purchases nor read its config file.
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.INAPP, null);
        System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
    }

    @Test
    public void unpaidRemoveAdsFlowLeavesAdsOn() throws Exception {
        assertTrue(DeviceCheck.isAdAllowed(app));

        // start launches the removal screen with an ACTION_SEND intent. Building the activity from
        // that same recorded intent runs the flow as the system would.
        AdsRemovalActivity.start(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        Robolectric.buildActivity(AdsRemovalActivity.class, started).setup();
        ShadowLooper.idleMainLooper();

        // The store sells nothing here: no purchase screen, nothing bought.
        assertNull(shadowOf(app).getNextStartedActivity());
        // With no purchase reported, the status stays at 0 and ads stay allowed.
        assertEquals(0, Preferences.getAdsRemStatus(app));
        assertTrue(DeviceCheck.isAdAllowed(app));
    }

    @Test
    public void acknowledgedPurchaseRemovesAdsAndConsent() throws Exception {
        // Play-style JSON with purchaseState 1, not yet acknowledged. Opening the library is
        // expected to acknowledge it and write status 2.
        Purchase bought = purchase(1, false);
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.INAPP, Collections.singletonList(bought));

        openLibrary();
        idleUntil(() -> Preferences.getAdsRemStatus(app) == 2);

        assertTrue("acknowledged in the store", storedPurchase().isAcknowledged());
        assertFalse(DeviceCheck.isAdAllowed(app));
        // Removal also stops ad requests, not only the ad permission.
        assertFalse(DeviceCheck.shouldRequestAds(app));
        assertEquals("consent is skipped: ads removed", 5, Preferences.getGdprStatus(app));
    }

    @Test
    public void pendingPurchaseIsOnlyPending() throws Exception {
        // purchaseState 4 is the value this test uses for a pending purchase. For it the check
        // records status 1 and the purchase time, and does not acknowledge.
        Purchase pending = purchase(4, false);
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.INAPP, Collections.singletonList(pending));

        openLibrary();
        idleUntil(() -> Preferences.getAdsRemStatus(app) == 1);

        // adsRemTsPen holds the purchase time as a decimal string, so a time of 1234 ms would be
        // stored as "1234".
        assertEquals(String.valueOf(pending.getPurchaseTime()), Preferences.getPref(app, "adsRemTsPen"));
        assertFalse("not acknowledged", storedPurchase().isAcknowledged());
        assertTrue(BillingHelper.isRemovalPending(app));
        assertTrue("ads stay until it is paid", DeviceCheck.isAdAllowed(app));
    }

    /**
     * The launcher intent opens the library screen, whose start-up runs the owned-purchase check.
     */
    private void openLibrary() {
        Robolectric.buildActivity(ProcessImageActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    private Purchase purchase(int state, boolean acknowledged) throws Exception {
        // One second in the past. The product id and token are fixed, so every test refers to the
        // same item.
        long time = System.currentTimeMillis() - 1000;
        return new Purchase("{\"productId\":\"dalnonia_ads_remover\",\"purchaseToken\":\"token-1\","
                + "\"purchaseState\":" + state + ",\"purchaseTime\":" + time + ",\"acknowledged\":" + acknowledged + "}",
                "signature");
    }

    /**
     * Opens a second client and reads the store's own INAPP list, so acknowledgement is checked on
     * the store side rather than on what the app recorded. get(0) relies on the test having seeded
     * exactly one purchase.
     */
    private Purchase storedPurchase() {
        BillingClient client = BillingClient.newBuilder(app).enablePendingPurchases()
                .setListener((result, purchases) -> { }).build();
        client.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) { }

            @Override
            public void onBillingServiceDisconnected() { }
        });
        // Lets the connection callbacks run before the query.
        ShadowLooper.idleMainLooper();
        return client.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0);
    }

    /**
     * Polls the condition, running pending main-looper tasks and sleeping 10 ms between checks. It
     * throws AssertionError once more than 10 s have passed. Exceptions thrown by the condition
     * propagate to the test.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}

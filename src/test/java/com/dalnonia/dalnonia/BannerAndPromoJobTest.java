/*
 * Checks the recents bar's ad slot when no banner fills and the promo list is refused. Setup
 * serves a promo list from a local HttpServer, recording each requested path. It loads remote
 * config with ads on and bufap pointing at that server, and sets the network country to us. The
 * test builds the bar in a plain activity and waits for the list to be fetched and cached. It then
 * checks that no promo entry was requested or shown, and that the failed banner left an error time
 * that pauses ad requests. Teardown destroys the banner the slot keeps and stops the server.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.overlay.AppUtils;
import app.overlay.DeviceCheck;
import app.overlay.Preferences;
import app.overlay.PromoManager;
import app.overlay.RecentsAdapter;
import app.overlay.RemoteConfigManager;
import com.google.android.gms.ads.AdView;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Banner and promos: the big banner slot of the recents bar (RecentsAdapter's ad holder) asks for
 * an AdMob banner, which the ads stand-in never fills, and falls back to a promo from the signed promo
 * list, fetched from the resource base address (bufap), here a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAndPromoJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server thread adds paths while the test thread reads them, hence a copy-on-write list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void adsOnAndPromosServedLocally() throws Exception {
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalnonia.dalnonia.firebaseinitprovider");

        // A promo list made here: its signature line is not one of the app's key.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // Only paths ending in ad_promos.txt get the list. Any other path, such as
            // promo7.json, gets an empty 200 response, but its path is still recorded.
            byte[] body = exchange.getRequestURI().getPath().endsWith("ad_promos.txt")
                    ? "1|7|en|us|promo7.json\n#signature:c2lnbmVkIGhlcmU=\n".getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            // For the empty body the length passed is 0, which HttpServer treats as a chunked
            // response of any length. Closing the stream right after ends it empty.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        File values = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(values)) {
            // bufap is built from the server's port, so it differs on every run.
            // admobidftbannerbig gives the big banner its unit id.
            writer.write("ads5=true\niBlk=true\nminIBlkBefAds=0\ncountToAds=0\nttwafae=43200\ndsatgdpr=true\n"
                    + "adsEn=true\nproadsen=true\nadmobidftbannerbig=ca-app-pub-test/big\n"
                    + "bufap=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
        }
        System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, values.getPath());
        FirebaseRemoteConfig.getInstance().reset();
        RemoteConfigManager.triggerFetch(app);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Waits until the fetched bufap equals the local base, so the promo fetch below goes to
        // this server.
        AdsRemovalJobTest.idleUntil(() -> base.equals(RemoteConfigManager.bufap.get()));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("us");
        Preferences.setSharedPrefValue(app, "num_saved_screenshots", "1", false, false);
    }

    @After
    public void stopServer() {
        // The replacement banner the slot keeps for the next one would still report its failure.
        AdView next = BigBannerAdContainerView.cachedAdView.getAndSet(null);
        if (next != null) {
            next.destroy();
        }
        server.stop(0);
        System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
    }

    @Test
    public void unfilledBannerFallsBackToPromoAndARefusedListShowsNothing() throws Exception {
        assertTrue(DeviceCheck.isAdAllowed(app));

        // The recents bar as FastTrackActivity sets it up; its last holder is the ad slot.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView bar = new RecyclerView(host);
        bar.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
        // The listener overrides nothing. adEnabled being true shows that the config and
        // saved-capture count let the adapter add its ad slot.
        RecentsAdapter adapter = new RecentsAdapter(host, new RecentsAdapter.SelectionListener() { });
        assertTrue(adapter.adEnabled);
        bar.setAdapter(adapter);
        host.setContentView(bar);
        // Idling lays out the bar so its children, the ad slot among them, exist.
        ShadowLooper.idleMainLooper();
        BigBannerAdContainerView slot = findSlot(bar);
        assertNotNull("ad slot shown", slot);

        // The promo list is fetched from the local server and refused by the signature check.
        File cached = AppUtils.getCacheFile(app, "ad_promos.txt");
        // Waits until the list has both been requested and written to the cache file.
        AdsRemovalJobTest.idleUntil(() -> cached.exists() && requested.contains("/ad_promos.txt"));
        // About 50 rounds of idling with 10 ms sleeps (roughly half a second) leave time for a
        // promo entry request, had the list been accepted, so its absence means something.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse("promo entry never fetched", requested.contains("/promo7.json"));
        assertTrue(PromoManager.promos.isEmpty());
        assertFalse(PromoManager.hasPromo(app));
        // The promo view stays visible but has no children.
        assertEquals("no promo in the slot", 0, ((ViewGroup) slot.findViewById(R.id.ad_promo)).getChildCount());

        // The banner is placed, the stand-in reports no fill: the promo slot stays, ads pause.
        ViewGroup container = slot.findViewById(R.id.ad_container);
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals(View.VISIBLE, slot.findViewById(R.id.ad_promo).getVisibility());
        // The slot's listener shows no load succeeded.
        assertFalse(((BigBannerAdContainerView.AdLoadListener) banner.getAdListener()).loaded);
        assertNotNull("ad error time kept", Preferences.getPref(app, "lTimestampAdsError"));
        // The failed load left an error time, and with it shouldRequestAds returns false.
        assertFalse("no new ad request for now", DeviceCheck.shouldRequestAds(app));
    }

    /**
     * Returns the first child that is the ad slot, or null. Only attached children are visited, so
     * the slot must have been laid out.
     */
    private static BigBannerAdContainerView findSlot(RecyclerView bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof BigBannerAdContainerView) {
                return (BigBannerAdContainerView) bar.getChildAt(i);
            }
        }
        return null;
    }
}

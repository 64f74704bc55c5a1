/*
 * Decides whether banner ads may be requested and preloads one banner into a promo pager.
 * prefetchAd runs a chain of gates (main thread, network, isAdAllowed, click cooldown,
 * isPrefetchAllowed, AdEligibility) and then calls prefetchBanner, which throttles, builds an
 * AdRequest and inflates the container off the main thread. buildBanner, the inflation callback,
 * creates an AdView, picks its size, starts the load and inserts the container as the pager's
 * first page when it has none. The steps share static atomic state: holders for a pending and a
 * ready banner, timestamps for throttling and latency logs, and a click listener that
 * BannerAdListener calls when an ad is opened.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.DalnoniaApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceCheck {
    /**
     * Set by callers; onAdOpened invokes it when non-null.
     */
    public static final AtomicReference<OnAdClickListener> clickListener = new AtomicReference<>();

    /**
     * elapsedRealtime taken just before loadAd in buildBanner; onAdLoaded subtracts it to log load
     * latency.
     */
    public static final AtomicLong requestStartMillis = new AtomicLong(0L);
    /**
     * Baseline for the latency onAdLoaded logs when the listener's enabled flag is set.
     */
    public static final AtomicLong adShownMillis = new AtomicLong(0L);

    /**
     * onAdLoaded marks this holder adReady and copies it into readyBanner; prefetchBanner clears
     * both when banners are off or no unit id is configured.
     */
    public static final AtomicReference<BannerHolder> pendingBanner = new AtomicReference<>();
    public static final AtomicReference<BannerHolder> readyBanner = new AtomicReference<>();
    /**
     * elapsedRealtime of the last prefetch; prefetchBanner refuses another until mtbabr
     * milliseconds pass, and onAdOpened resets it to 0 to lift that wait.
     */
    public static final AtomicLong lastPrefetchMillis = new AtomicLong(0);
    /**
     * Reset to 0 together with lastPrefetchMillis when an ad is opened.
     */
    public static final AtomicLong lastRequestMillis = new AtomicLong(0L);


    public interface OnAdClickListener {
        void onAdClick();
    }

    /**
     * True once the time since the stored "lastTClickedAds" wall-clock millis reaches
     * RemoteConfigManager.adsWaitSac; a missing value counts as 0, so a device that never clicked passes at
     * once.
     */
    public static boolean isClickCooldownOver(Context ctx) {
        String lastClick = Preferences.getPref(ctx, "lastTClickedAds");
        // Example: stored "1000", current time 6000, adsWaitSac 5000 gives 5000 >= 5000, so the
        // cooldown is over. A non-numeric stored value makes parseLong throw; prefetchAd catches
        // that and skips the prefetch.
        long timestamp = Long.valueOf((lastClick == null) ? 0 : Long.parseLong(lastClick));
        return (System.currentTimeMillis() - timestamp >= RemoteConfigManager.adsWaitSac.get());
    }

    public static void prefetchAd(Context ctx, PromoView promoView) {
        try {
            // Every later step, including the asynchronous inflation callback, receives the
            // application context instead of the caller's.
            ctx = ctx.getApplicationContext();
            // The first failing check returns without prefetching, so the later, costlier checks
            // run only when the earlier ones pass.
            if (!AppUtils.isOnMainThread()) {
                return;
            } else if (!AppUtils.isNetworkConnected(ctx)) {
                return;
            } else if (!isAdAllowed(ctx)) {
                return;
            } else if (!isClickCooldownOver(ctx)) {
                return;
            } else if (!isPrefetchAllowed(ctx)) {
                Preferences.getGdprStatus(ctx);
                return;
            } else if (!AdEligibility.isEligible(ctx)) {
                return;
            }
            prefetchBanner(ctx, promoView);
        } catch (Exception e) {
            // Any exception from the gates or the prefetch is logged instead of reaching the
            // caller.
            CrashLogger.logException(e, "qo", "prefetchAd", null);
        }
    }

    /**
     * Registers this device as a test device with the Mobile Ads SDK only when the remote ctapi
     * flag is on and a specific package is installed; the id is the uppercase MD5 of ANDROID_ID.
     */
    public static void forceTestAds(Context ctx) {
        String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String deviceId = AppUtils.hashStringMd5(android_id).toUpperCase();
        boolean visible = false;
        if (RemoteConfigManager.ctapi.get())
            try {
                // getPackageInfo throws when the package is not installed; the empty catch leaves
                // visible false.
                ctx.getPackageManager().getPackageInfo("com.dalnonia.forcetestingadsforscreenple", 0);
                visible = true;
            } catch (Exception e) {
            }
        if (visible) {
            List<String> deviceList = Collections.singletonList(deviceId);
            java.util.List deviceIdList = new ArrayList();
            deviceIdList.clear();
            if (deviceList != null) {
                deviceIdList.addAll(deviceList);
            }

            RequestConfiguration requestConfiguration2 = new RequestConfiguration.Builder()
                    .setTestDeviceIds(deviceIdList).build();

            // Applies to every later ad request the SDK makes.
            MobileAds.setRequestConfiguration(requestConfiguration2);

        }
    }


    /**
     * Runs as the AsyncLayoutInflater callback with the inflated container. It nests a new AdView
     * inside R.id.ad_element, sizes it and starts loading; the container becomes the pager's first
     * page only if promoView has no primary views yet.
     */
    public static void buildBanner(long startTimeMillis, final Context ctx, String adId, AdRequest.Builder adRequest,
                            PromoView promoView, View view, int resid, ViewGroup parent) {
        long onInflate = SystemClock.elapsedRealtime();
        AdView adView = new AdView(ctx.getApplicationContext());

        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewGroup container = (ViewGroup) view;
        ViewGroup adWrapper = (ViewGroup) container.findViewById(R.id.ad_element);
        adWrapper.addView(adView);

        // A positive RemoteConfigManager.getAdTbec() adds a view over the banner that absorbs taps for that
        // many milliseconds.
        if (RemoteConfigManager.getAdTbec() > 0) {
            // Inflated without a parent and appended as the container's last child.
            View falseClickStopper = LayoutInflater.from(ctx).inflate(R.layout.banner_ad_false_click_stopper_layout, null);
            container.addView(falseClickStopper);
        }

        AdSize size;
        // Landscape always gets MEDIUM_RECTANGLE; portrait gets BANNER when badsType is 0 or no
        // WindowManager is available, otherwise an anchored adaptive banner sized from the screen
        // width.
        if (AppUtils.isPortraitMode(ctx)) {
            if (RemoteConfigManager.badsType.get() == 0) {
                size = AdSize.BANNER;
            } else {
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) {
                    size = AdSize.BANNER;
                } else {
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);

                    float adWidthPx = displayMetrics.widthPixels;
                    float density = displayMetrics.density;

                    int adWidth;
                    int paddingDp = ctx.getResources().getDimensionPixelSize(R.dimen.banner_ad_padding);
                    // Width in dp minus padding on both sides. Example: 1080 px at density 2.75 is
                    // 392 dp; with a padding value of 8 the ad width is 392 - 16 = 376.
                    adWidth = (int) (adWidthPx / density) - paddingDp * 2;

                    size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, adWidth);

                }
            }
        } else {
            size = AdSize.MEDIUM_RECTANGLE;
        }

        adView.setAdSize(size);
        adView.setAdUnitId(adId);
        adView.setAdListener(new BannerAdListener(ctx, false));


        // Taken right before loadAd so the logged latency covers only the load.
        requestStartMillis.set(SystemClock.elapsedRealtime());
        adView.loadAd(adRequest.build());

        // When promoView already has a primary view, the new AdView still loads but its container
        // is not added to the pager.
        if (promoView.primaryViews.size() <= 0) {

            promoView.primaryViews.add(container);

            // The background fill color, stroke width and stroke color all come from remote
            // config.
            GradientDrawable backgroundDrawable = (GradientDrawable) AppCompatResources.getDrawable(container.getContext(), R.drawable.ad_banner_background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColor(RemoteConfigManager.adsBannerBgColor.get());
                backgroundDrawable.setStroke(RemoteConfigManager.getBadsBannerSize(), RemoteConfigManager.badsBannerColor.get());
                container.setBackground(backgroundDrawable);
            }

            View stopper = container.findViewById(R.id.false_click_stopper);
            if (stopper != null) {
                if (RemoteConfigManager.getAdTbec() > 0) {
                    stopper.setVisibility(View.VISIBLE);
                    AppUtils.setClickListenerWithLog(stopper, "adFalseClkStopper", PromoView::ignoreView);
                    // Until getAdTbec() milliseconds pass, taps on the stopper go to ignoreView;
                    // then PromoView.hideView runs on it.
                    stopper.postDelayed(() -> PromoView.hideView(stopper), RemoteConfigManager.getAdTbec());
                }
            }

            // The adapter learns of the new page before the pager is moved to item 0, so that page
            // exists when selected.
            promoView.notifyDataSetChanged();

            // pagerRef can hold null; then only the adapter is notified.
            ViewPager pager = promoView.pagerRef.get();
            if (pager != null) {
                pager.setCurrentItem(0, true);
            }
        }
    }

    /**
     * Logs each ad lifecycle event through AdEventLogger; a load promotes the pending holder and
     * logs latency, an open records the click and resets the throttles.
     */
    public static final class BannerAdListener extends AdEventLogger {

        public BannerAdListener(Context ctx, boolean injectedListener) {
            super(ctx, injectedListener);
        }


        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLoaded() {
            logEvent("onAdLoaded");
            // Without the enabled flag, a load marks the pending holder ready, publishes it as
            // readyBanner and measures latency from requestStartMillis.
            if (!enabled) {
                if (pendingBanner.get() != null) {
                    pendingBanner.get().adReady = true;
                    readyBanner.set(pendingBanner.get());
                    logEvent("onLatency:" + (SystemClock.elapsedRealtime() - requestStartMillis.get()));
                }
            }

            // With the flag set, latency is measured from adShownMillis instead.
            if (enabled) {
                logEvent("onLatency:" + (SystemClock.elapsedRealtime() - adShownMillis.get()));
            }
        }

        @Override
        public void onAdImpression() {
            logEvent("onAdImpression");
        }

        @Override
        public void onAdOpened() {
            logEvent("onAdOpened");

            Context ctx = appContext;
            // Zeroing both timestamps lets the next prefetchBanner call pass its mtbabr check at
            // once.
            lastPrefetchMillis.set(0);
            lastRequestMillis.set(0L);

            OnAdClickListener listener = clickListener.get();
            if (listener != null) {
                listener.onAdClick();
            }

            // Wall-clock time, matching System.currentTimeMillis in isClickCooldownOver; stored
            // elapsedRealtime would restart from zero after a reboot.
            Preferences.setLastTClickedAds(ctx, System.currentTimeMillis());
            AdEligibility.recordAdClick(appContext);
        }

        @Override
        public void onAdLeftApplication() {
            logEvent("onAdLeftApplication");
        }

        @Override
        public void onAdClosed() {
            logEvent("onAdClosed");
        }
    }

    @SuppressLint("InflateParams")
    public static void prefetchBanner(final Context ctx, final PromoView promoView) {
        // Runs only on the main thread of the main process.
        if (!AppUtils.isOnMainThread()
                || !DalnoniaApplication.isMainProcess) {
            return;
        }

        // With banners switched off remotely, both holders are cleared so no earlier banner still
        // counts as ready.
        if (!RemoteConfigManager.adsB6.get()) {
            pendingBanner.set(null);
            readyBanner.set(null);
            return;
        }

        final String adId = RemoteConfigManager.admobIdFtBanner.get();
        if ((adId == null || adId.isEmpty())) {
            // ads not configured
            pendingBanner.set(null);
            readyBanner.set(null);
            return;
        }

        long rate = lastPrefetchMillis.get();
        // Example: last prefetch at 10000 ms, now 12000, mtbabr 5000 gives 2000 < 5000, so the
        // call returns. The initial 0 lets the first call pass once uptime exceeds mtbabr.
        if ((SystemClock.elapsedRealtime() - rate) < RemoteConfigManager.mtbabr.get()) {
            // don't call so often
            return;
        }

        // Stamped before the request is built, so an inflation failure still counts toward the
        // throttle.
        lastPrefetchMillis.set(SystemClock.elapsedRealtime());

        final AdRequest.Builder adRequest = new AdRequest.Builder();
        // For stored consent status 4 the request carries "npa" = "1", the AdMob extra for
        // non-personalized ads.
        if (Preferences.getGdprStatus(ctx) == 4) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        try {
            AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(ctx);
            long timeMillis = SystemClock.elapsedRealtime();
            // Inflation happens off the main thread; AsyncLayoutInflater delivers the view to
            // buildBanner on the main thread.
            asyncInflater.inflate(R.layout.banner_ad_container, null, (view, resid, parent) ->
                    buildBanner(timeMillis, ctx, adId, adRequest, promoView, view, resid, parent));
        } catch (Exception e) {
            CrashLogger.logException(e, "qo", "prefetchBanner", null);
        }
    }


    /**
     * Returns true only when every gate passes and the remote blockInterstitial flag is on with
     * the saved count above countToAds; each other path returns false.
     */
    public static boolean shouldRequestAds(Context ctx) {
        boolean adTypeSupported = AppUtils.isPortraitMode(ctx)
                || RemoteConfigManager.iblkInLand2.get();

        if (!adTypeSupported) {
            return false;
        }

        boolean hasInternet = AppUtils.isNetworkConnected(ctx);
        if (!hasInternet) {
            return false;
        }

        // Ads-removal status 2 ends the check at once.
        if (Preferences.getAdsRemStatus(ctx) == 2) {
            return false;
        }

        long timeMillis = System.currentTimeMillis();
        String timestampErrorAds = Preferences.getPref(ctx, "lTimestampAdsError");
        // Example: error stored at 100000, now 130000, ttwafae 60 gives 30000 <= 60000, so ads
        // stay blocked. A missing value counts as 0, which makes the difference the full current
        // time.
        long timestampError = timeMillis - Long.valueOf((timestampErrorAds == null) ? 0 : Long.parseLong(timestampErrorAds));

        // Blocks when ads are switched off, fewer than minBlockBeforeAds blocks are recorded, or
        // the last ad error is within ttwafae seconds; each case logs "ttwafae".
        if (!RemoteConfigManager.showAds5.get() || Preferences.getInvInfoBlk(ctx) < RemoteConfigManager.minBlockBeforeAds.get()
                || timestampError <= (RemoteConfigManager.ttwafae.get() * 1000L)) {
            Analytics.logAdsNoContext("ttwafae");
            return false;
        }

        // When isDsatGdpr holds, devices in unlisted countries get no ads.
        if (RemoteConfigManager.isDsatGdpr()) {
            if (AppUtils.isUnlistedCountry(ctx)) {
                return false;
            }
        }

        boolean blockInterstitial = false;
        long savedCount = AchievementUnlocker.getSavedCount(ctx);
        if (RemoteConfigManager.blockInterstitial.get()) {
            // Example: countToAds 3 makes a saved count of 4 pass and 3 fail.
            if (savedCount > RemoteConfigManager.countToAds.get().intValue()) {
                blockInterstitial = true;
            }
        }
        return blockInterstitial;
    }

    public static boolean isAdAllowed(Context ctx) {
        if (Preferences.getAdsRemStatus(ctx) == 2) {
            return false;
        }
        // On the main thread WebView must also be available; off the main thread that check is
        // skipped.
        boolean isAdEligible = DeviceCheck.shouldRequestAds(ctx)
                && (!AppUtils.isOnMainThread() || AppUtils.isWebViewAvailable(ctx));
        return isAdEligible;
    }

    /**
     * isDsatGdpr bypasses consent; otherwise statuses 0, 2 and 5 block and any other value passes.
     */
    public static boolean isPrefetchAllowed(Context ctx) {
        if (RemoteConfigManager.isDsatGdpr()) {
            return true;
        }
        int gdprStatus = Preferences.getGdprStatus(ctx);
        return gdprStatus != 0 && gdprStatus != 2
                && gdprStatus != 5;
    }

    public static final class BannerHolder {
        /**
         * Set by BannerAdListener.onAdLoaded on the pending holder.
         */
        public boolean adReady;
    }
}

/*
 * Hosts a medium-rectangle banner ad in a rounded, clipped container and shows a promo until an ad
 * has loaded. One AdView is cached statically across instances: obtainAdView returns the cached
 * view or builds and starts loading a new one, and each constructor takes the current view and
 * then asks for a fresh one for the next instance. On attach, the taken view is added to the
 * ad_container child after a configured delay and scaled to its height. Measuring forces an exact
 * size whose width follows the screen's aspect ratio but never drops below the ad's width.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import app.overlay.AdEligibility;
import app.overlay.AdEventLogger;
import app.overlay.RemoteConfigManager;
import app.overlay.AppUtils;
import app.overlay.DeviceCheck;
import app.overlay.BannerAttachListener;
import app.overlay.PromoManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class BigBannerAdContainerView extends ConstraintLayout {
    public static final AdSize adSize = AdSize.MEDIUM_RECTANGLE;

    /**
     * Time of the last new AdView in elapsedRealtime milliseconds; 0 makes the next obtainAdView
     * treat the cache as stale.
     */
    public static final AtomicLong lastLoadTime = new AtomicLong(0L);
    public static final AtomicReference<AdView> cachedAdView = new AtomicReference<>(null);

    /**
     * Shared array so its owner can toggle element 0 later without calling the setter again.
     */
    public boolean[] clicksDisabled;

    public AdView adView;
    public Point displaySize = new Point();
    public Point measuredSize = new Point();
    public Path clipPath = new Path ();
    /**
     * Holds the last height MeasureSpec value, not a pixel height.
     */
    public int lastMeasuredHeight = 0;
    /**
     * Keeps repeated attaches from posting addAdToContainer more than once.
     */
    public boolean refreshScheduled = false;

    public final float cornerRadius = getResources().getDimensionPixelSize(R.dimen.radius_recents_image);
    /**
     * Density is truncated to an int before doubling, so density 2.75 gives a 4 px inset.
     */
    public final int clipInset = (int) getContext().getResources().getDisplayMetrics().density * 2;

    public static void hidePromoView(final BigBannerAdContainerView parentLayoutView) {
        final View promoView = parentLayoutView.findViewById(R.id.ad_promo);
        AppUtils.setVisibilitySafe(promoView, View.GONE);
    }

    /**
     * Records whether an ad has loaded and hides the promo in the container it was linked to; the
     * weak reference stays empty until addAdToContainer sets it.
     */
    public static final class AdLoadListener extends AdEventLogger {
        public WeakReference<BigBannerAdContainerView> containerRef = new WeakReference<>(null);
        public boolean loaded = false;

        @Override
        public void onAdLoaded() {
            logEvent("onAdLoaded");
            loaded = true;

            final BigBannerAdContainerView adContainer = containerRef.get();
            if (adContainer != null) {
                BigBannerAdContainerView.hidePromoView(adContainer);
            }
        }

        public AdLoadListener(Context context, boolean loadingCached, int loadWattTimeSec) {
            super(context, loadingCached, loadWattTimeSec);
        }
    }

    /**
     * Returns null when ads are disabled, or when a new view is needed but the click cooldown has
     * not passed.
     */
    public static AdView obtainAdView(Context ctx) {
        if (!RemoteConfigManager.areAdsEnabled()) {
            return null;
        } else {
            final AdView oldAdView = cachedAdView.get();
            // Age of the cached view in whole seconds, compared against the remote no-refetch
            // threshold.
            final long timeSinceLastLoad = (SystemClock.elapsedRealtime () - lastLoadTime.get()) / 1000;

            if (oldAdView == null || timeSinceLastLoad >= RemoteConfigManager.adMinNoNeedRefetch.get()) {
                if (!DeviceCheck.isClickCooldownOver(ctx)) {
                    return null;
                }

                lastLoadTime.set(SystemClock.elapsedRealtime());
                // The replaced view is destroyed before the new one takes its place in the cache.
                if (oldAdView != null) cachedAdView.get().destroy();

                // Built on the application context so the cached view can outlive the activity
                // that first asked for it.
                final AdView adView = new AdView(ctx.getApplicationContext());
                adView.setAdListener(new AdLoadListener(ctx, false, 30));
                adView.setAdSize(adSize);
                adView.setAdUnitId(RemoteConfigManager.admobIdFtBannerBig.get());

                // request the ad once the main thread is idle
                if (AdEligibility.canRequestAds(adView.getContext())) {
                    Looper.myQueue().addIdleHandler(() -> {
                        adView.loadAd(new AdRequest.Builder().build());
                        // Returning false removes the idle handler, so the load runs only once.
                        return false;
                    });
                }

                cachedAdView.set(adView);
                return adView;
            } else {
                return cachedAdView.get();
            }
        }
    }

    public BigBannerAdContainerView(Context context, AttributeSet attrs) {
        super (context, attrs);

        // This instance keeps the view it got; clearing the cache and the timestamp forces the
        // second call to build and start loading a new view instead of returning the same one.
        adView = obtainAdView(context);
        if (adView != null) {
            // clear the cache, so we can load it fresh
            cachedAdView.set(null);
            lastLoadTime.set(0);

            // reload a new one
            obtainAdView(context);
        }
    }

    public void addAdToContainer() {
        final FrameLayout adContainer = findViewById(R.id.ad_container);
        // Without the container the taken view is dropped and nothing is added.
        if (adContainer == null) {
            adView = null;
            return;
        }

        final FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        adLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        adView.setLayoutParams(adLp);

        float baseDensity = getContext().getResources().getDisplayMetrics().density;

        // scale the ad down to fit containers lower than 250dp
        final float containerHeight_dp = (float) adContainer.getMeasuredHeight() / baseDensity;
        // Heights of 250dp or more keep full scale; a 200dp container gives 0.8.
        float scalee = Math.min(1.0f, containerHeight_dp / 250);

        adView.setScaleX(scalee);
        adView.setScaleY(scalee);

        ((AdLoadListener) adView.getAdListener()).containerRef = new WeakReference<>(this);

        adContainer.addView(adView);
        adView.addOnAttachStateChangeListener(new BannerAttachListener(this));
        // Clearing the field hands ownership to the container, and onAttachedToWindow will not
        // schedule it again.
        adView = null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The promo is loaded when no view was taken or its ad has not loaded yet.
        if (adView == null || !((AdLoadListener) adView.getAdListener()).loaded) {
            final ViewGroup promo = findViewById(R.id.ad_promo);
            PromoManager.loadPromoAdInto(promo, false, null);
        }

        // add the ad view to its container after a configured delay
        if (adView != null) {
            if (!refreshScheduled) {
                refreshScheduled = true;

                postDelayed(this::addAdToContainer, RemoteConfigManager.bigBannerAddDelay.get());
            }
        }
    }

    @Override
    public void dispatchDraw  (Canvas canvas) {
        canvas.save ();

        clipPath.reset ();
        // Children are clipped to a rounded rectangle inset by clipInset on every side.
        clipPath.addRoundRect (clipInset, clipInset, getWidth() - clipInset, getHeight() - clipInset, cornerRadius, cornerRadius, Path.Direction.CW);

        // Both branches intersect the clip with the path; older API levels pass the region op
        // explicitly.
        if (Build.VERSION.SDK_INT >= 26) canvas.clipPath(clipPath);
        else canvas.clipPath (clipPath, Region.Op.INTERSECT);

        super.dispatchDraw(canvas);

        canvas.restore ();
    }

    // block touches to children while the shared flag is set
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the children; a null array never blocks.
        return clicksDisabled != null && clicksDisabled[0];
    }

    private void setMeasureForSize (int newHeight) {
        AppUtils.getRealScreenSize(getContext(), displaySize);

        // minimum width reserved for the ad
        final int containerH = RemoteConfigManager.areAdsEnabled() ? (adSize.getWidthInPixels(getContext()) + 20) : 0;
        // Width matches the screen's aspect ratio at the new height; on a 1080x2400 screen a 600
        // px height gives 270 px, and on a density-3 screen the ad floor of 920 px wins.
        int adContainerWidth = (int) (displaySize.x * (float) newHeight / displaySize.y);
        adContainerWidth = Math.max (containerH, adContainerWidth);
        measuredSize.set (adContainerWidth, newHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // recompute the size only when the height spec changes
        if (lastMeasuredHeight != heightMeasureSpec) {
            lastMeasuredHeight = heightMeasureSpec;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasureForSize(getMeasuredHeight());
        }

        // Whether or not the size was recomputed, the final measure always uses the cached exact
        // size.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(measuredSize.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measuredSize.y,   View.MeasureSpec.EXACTLY)
        );
    }

    /**
     * The array is kept by reference, so later changes to element 0 take effect on the next touch.
     */
    public void setClicksDisableFlag (boolean[] clicksDisabled) {
        this.clicksDisabled = clicksDisabled;
    }
}

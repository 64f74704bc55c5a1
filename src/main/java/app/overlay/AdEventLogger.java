/*
 * Ad listener base: every event goes through logEvent to Analytics.logAds, and a load failure also
 * stores the failure time in preferences as the start of the ad back-off.
 */
package app.overlay;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Base of the ad listeners: logs ad events to the analytics log and remembers when an ad failed
 * to load, so that no ad is requested again before RemoteConfigManager.ttwafae has passed.
 */
public class AdEventLogger extends AdListener {
    public final Context appContext;
    /**
     * True for a listener of an ad that is shown again rather than freshly requested.
     */
    public final boolean enabled;
    /**
     * How long, in seconds, the caller waits for the ad to load; 0 when it does not wait.
     */
    public final int loadWaitTimeSec;

    public AdEventLogger(Context context, boolean enabled) {
        // Delegates with a wait of 0, meaning the caller does not wait for the load.
        this(context, enabled, 0);
    }

    public AdEventLogger(Context context, boolean enabled, int loadWaitTimeSec) {
        // Only the application context is kept, so the listener never holds an activity.
        this.appContext = context.getApplicationContext();
        this.enabled = enabled;
        this.loadWaitTimeSec = loadWaitTimeSec;
    }

    public void logEvent(String event) {
        Analytics.logAds(appContext, event);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        logEvent("onAdFailedToLoad:" + errorCode);
        // Wall-clock milliseconds, so the back-off check compares them with
        // System.currentTimeMillis.
        Preferences.setLastAdsErrorTime(appContext, System.currentTimeMillis());
    }
}

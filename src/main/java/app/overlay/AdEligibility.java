/*
 * Caps ads per device by counting recorded ad clicks in preferences and comparing the count with
 * MAX_AD_CLICKS; canRequestAds also requires DeviceCheck's consent check.
 */
package app.overlay;

import android.content.Context;

/**
 * Guards against repeated ad clicks: every click on an ad is counted (pref "adSabotagePCnt"), and
 * once MAX_AD_CLICKS clicks were counted no more ads are requested on this device.
 */
public class AdEligibility {
    public static final long MAX_AD_CLICKS = 5;

    public static boolean isEligible(Context context) {
        // With MAX_AD_CLICKS at 5, counts 0 through 4 pass, and after the fifth recorded click 5 <
        // 5 fails, so ads stop for good.
        return Preferences.getAdSabotageCount(context) < MAX_AD_CLICKS;
    }

    public static void recordAdClick(Context context) {
        // The count is stored as a string; it is read, incremented by one and written back.
        Preferences.setSharedPrefValue(context, "adSabotagePCnt",
                String.valueOf(Preferences.getAdSabotageCount(context) + 1), false, false);
    }

    /**
     * True when the device may still get ads and the user's consent status allows requests.
     */
    public static boolean canRequestAds(Context context) {
        return isEligible(context) && DeviceCheck.isPrefetchAllowed(context);
    }
}

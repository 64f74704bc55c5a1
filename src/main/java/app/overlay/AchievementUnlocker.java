/*
 * Counts saved screenshots in preferences and, when the stored count reaches 1, 3, 5 or 10,
 * unlocks the matching achievement id and queues it as a prize. Each id is marked unlocked once,
 * and analytics events for an unlock are sent only when the user has not opted out.
 */
package app.overlay;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AchievementUnlocker {

    public static void onScreenshotSaved(Context context) {
        long numSaved = getSavedCount(context) + 1;
        Preferences.setSharedPrefValue(context, "num_saved_screenshots", String.valueOf(numSaved), false, false);

        // Re-reads the stored count instead of reusing the incremented value, so the thresholds
        // are checked against what preferences hold.
        numSaved = getSavedCount(context);
        String achievmentId = null;
        if (numSaved == 1) {
            achievmentId = "auzcas";
        } else if (numSaved == 3) {
            achievmentId = "auqr";
        } else if (numSaved == 5) {
            achievmentId = "aued";
        } else if (numSaved == 10) {
            achievmentId = "austit";
        }

        if (achievmentId != null) {
            unlockAchievement(context, achievmentId);
            // The prize is queued whatever unlockAchievement returns, including when the id was
            // already unlocked.
            Preferences.enqueueUnlockedPrize(context, achievmentId);
        }
    }

    /**
     * @return true if achievement was unlocked, false if it was already unlocked
     */
    public static boolean unlockAchievement(Context context, String achievmentId) {
        // An id already recorded returns false before anything is written or logged.
        if (Preferences.isAchievementUnlocked(context, achievmentId)) return false;

        Preferences.setAchievementUnlocked(context, achievmentId);
        if (!Analytics.isOptedOut(context)) {
            Bundle params = new Bundle();
            params.putString("achievement_id", achievmentId);
            FirebaseAnalytics.getInstance(context.getApplicationContext())
                    .logEvent("unlock_achievement", params);
            Analytics.log(context, "achiev " + achievmentId, null);
        }
        return true;
    }

    /**
     * Reads the count kept under the same preference that onScreenshotSaved increments.
     */
    public static long getSavedCount(Context context) {
        return Preferences.getNumSavedScreenshots(context);
    }
}

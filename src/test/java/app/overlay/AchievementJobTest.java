/*
 * Saves twelve screenshots one by one through AchievementUnlocker and checks which save first logs
 * each unlock_achievement analytics event, the saved count, the stored unlocked flags and prize
 * queue, and that a repeated unlock is refused without a new event.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.dalnonia.dalnonia.DataContentProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AchievementUnlocker.onScreenshotSaved unlocks at 1, 3, 5 and 10 saves, each once. */
@RunWith(RobolectricTestRunner.class)
public class AchievementJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The logged event list is static, so it is emptied here to keep earlier tests' events out of
     * the counts.
     */
    @Before
    public void startProcess() {
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(false);
        FirebaseAnalytics.LOGGED_EVENTS.clear();
    }

    @Test
    public void achievementsUnlockAtOneThreeFiveAndTenSaves() {
        List<String> unlockedAtSave = new ArrayList<>();
        // Twelve saves go past the last threshold, showing nothing unlocks after save 10.
        for (int save = 1; save <= 12; save++) {
            // Counting before the save makes any event added by this save start at index before.
            int before = unlockEvents().size();
            AchievementUnlocker.onScreenshotSaved(context);
            if (unlockEvents().size() > before) {
                // Entries read as save:id, such as 3:auqr for the unlock logged by the third save.
                unlockedAtSave.add(save + ":" + unlockEvents().get(before));
            }
        }

        assertEquals(Arrays.asList("1:auzcas", "3:auqr", "5:aued", "10:austit"), unlockedAtSave);
        assertEquals(12, Preferences.getNumSavedScreenshots(context));
        assertTrue(Preferences.isAchievementUnlocked(context, "austit"));
        // The prize queue keeps unlock order as a comma-separated list.
        assertEquals("auzcas,auqr,aued,austit", Preferences.getPref(context, "achiev_unlocked_prize_queue"));
        // An achievement already unlocked is not unlocked (nor reported) again.
        assertFalse(AchievementUnlocker.unlockAchievement(context, "auqr"));
        // Still four: the refused unlock logged no event.
        assertEquals(4, unlockEvents().size());
    }

    private static List<String> unlockEvents() {
        List<String> ids = new ArrayList<>();
        // Locked on the list itself, since events may be added from other threads while it is
        // read.
        synchronized (FirebaseAnalytics.LOGGED_EVENTS) {
            for (Pair<String, Bundle> event : FirebaseAnalytics.LOGGED_EVENTS) {
                if ("unlock_achievement".equals(event.first)) ids.add(event.second.getString("achievement_id"));
            }
        }
        return ids;
    }
}

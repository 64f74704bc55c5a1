/*
 * Builds, starts and stops the rating help screen, then checks the level_start and level_end
 * analytics events in order, that a hasPermanentKeys preference exists, and that ss: and se:
 * entries for the screen reach the provider's logging table.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.HowToRateOnPlayStoreActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** BaseScreenActivity: every screen built on it reports its start and end (here the rating help screen). */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenJobTest {

    @Test
    public void screenStartAndEndAreLogged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resets the data layer and clears the static event list so only this screen's events are
        // seen.
        DataLayerProcess.start(false);
        FirebaseAnalytics.LOGGED_EVENTS.clear();
        // The remote howToRate value is emptied for the screen and put back in finally, even when
        // an assert fails.
        String savedHowToRate = RemoteConfigManager.howToRate.getAndSet("");
        try {
            ActivityController<HowToRateOnPlayStoreActivity> screen =
                    Robolectric.buildActivity(HowToRateOnPlayStoreActivity.class).setup();
            // Stopping the screen is what logs level_end.
            screen.stop();

            assertEquals("[level_start:HowToRateOnPlayStoreActivity, level_end:HowToRateOnPlayStoreActivity]",
                    levelEvents().toString());
            assertTrue(Preferences.getPref(context, "hasPermanentKeys") != null);
            // The log entries are written asynchronously, so this polls up to about 500 rounds of
            // 20 ms with the main looper drained each round.
            for (int tries = 0; !(logged(context, "ss: HowToRateOnPlayStoreActivity")
                    && logged(context, "se: HowToRateOnPlayStoreActivity")); tries++) {
                assertFalse("timed out", tries > 500);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } finally {
            RemoteConfigManager.howToRate.set(savedHowToRate);
        }
    }

    /**
     * Turns each level_ event into name:LEVEL_NAME, such as
     * level_start:HowToRateOnPlayStoreActivity.
     */
    private static List<String> levelEvents() {
        List<String> events = new ArrayList<>();
        synchronized (FirebaseAnalytics.LOGGED_EVENTS) {
            for (Pair<String, Bundle> event : FirebaseAnalytics.LOGGED_EVENTS) {
                if (event.first.startsWith("level_")) {
                    events.add(event.first + ":" + event.second.getString(FirebaseAnalytics.Param.LEVEL_NAME));
                }
            }
        }
        return events;
    }

    private static boolean logged(Context context, String event) {
        // Scans every row of the logging table and compares column e exactly with the wanted
        // entry.
        try (Cursor cursor = context.getContentResolver().query(DataContentProvider.LOGGING_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (event.equals(cursor.getString(cursor.getColumnIndex("e")))) return true;
            }
        }
        return false;
    }
}

/*
 * Tests that preferences written through Preferences come back through the provider's query, reach
 * the upref table or the backed-up file, and survive a simulated process restart. restartProvider
 * calls DataLayerProcess.start, which empties the static cache so the next read must come from
 * storage. Database writes happen on a background writer, so storedInDatabase opens the database
 * file read-only and await polls it until the expected value shows.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnonia.dalnonia.DataContentProvider;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Preferences read and written through DataContentProvider "sharedPrefs": plain values live in
 * table upref, backed-up values in the shared preferences file app_user_prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        restartProvider();
    }

    @Test
    public void preferenceIsReadBackThroughTheProviderAndAfterARestart() {
        Preferences.setJpgQuality(context, 91);

        assertEquals(91, Preferences.getJpgQuality(context));
        // The key goes in as the selection with two "false" arguments, the same two flags the
        // third test passes to setSharedPrefValue; column 0 holds the value as text.
        try (Cursor cursor = context.getContentResolver().query(DataContentProvider.SHARED_PREFS_URI,
                null, "jpgQual", new String[]{"false", "false"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("91", cursor.getString(0));
        }
        // The cache answers at once, but the upref row appears only after the background writer
        // runs, hence the wait.
        await(() -> "91".equals(storedInDatabase("jpgQual")));

        // The restart comes only after the row is stored, so the read after it shows the value was
        // loaded from the database.
        restartProvider();
        assertEquals(91, Preferences.getJpgQuality(context));
    }

    @Test
    public void backedUpPreferenceGoesToTheBackedUpFile() {
        Preferences.addBitFlagsBackup(context, 4);

        assertTrue(Preferences.isBitFlagSetBackup(context, 4));
        // 4 sets only bit 2 (binary 100); 2 is bit 1 (binary 010), which stays unset.
        assertFalse(Preferences.isBitFlagSetBackup(context, 2));
        assertEquals("4", context.getSharedPreferences("app_user_prefs", Context.MODE_PRIVATE)
                .getString("bit_flags_bk", null));
        // Backed-up keys go to app_user_prefs instead, so the upref lookup finds no row.
        assertNull("a backed-up value is not kept in the database", storedInDatabase("bit_flags_bk"));

        restartProvider();
        assertTrue(Preferences.isBitFlagSetBackup(context, 4));
    }

    @Test
    public void clearedPreferenceStaysClearedAfterARestart() {
        Preferences.setSharedPrefValue(context, "publicKeyFolderId", "folder-1", false, false);
        // Waits for the write to be stored before clearing, so the clear acts on a stored row.
        await(() -> "folder-1".equals(storedInDatabase("publicKeyFolderId")));
        Preferences.clearPublicKeyFolderId(context, "folder-1");
        assertNull(Preferences.getPref(context, "publicKeyFolderId"));
        // Passes whether the row is deleted or holds another value, as long as the old one is
        // gone.
        await(() -> !"folder-1".equals(storedInDatabase("publicKeyFolderId")));

        restartProvider();
        assertNull(Preferences.getPref(context, "publicKeyFolderId"));
        assertNull("a key never set reads as null", Preferences.getPref(context, "neverSetKey"));
    }

    /** A new process: the provider loads the preferences from its database when it opens. */
    private void restartProvider() {
        DataLayerProcess.start(false);
    }

    /**
     * Reads upref straight from ScreenshotInfo.db by _id, bypassing the provider and its cache;
     * null when no row exists.
     */
    private String storedInDatabase(String key) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("ScreenshotInfo.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("upref", new String[]{"value"}, "_id = ?", new String[]{key},
                     null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Polls every 20 ms, draining the main looper, and fails after 500 tries, about 10 seconds.
     */
    private static void await(BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertFalse("timed out", tries > 500);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

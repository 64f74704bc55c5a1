/*
 * Inserts a capture whose psi bytes cannot be parsed and checks that the provider's catch reports
 * nothing while crashlyticsEnabled is false. Once it is set, the error goes to Crashlytics as an
 * InvalidProtocolBufferException with a log line and a textParam key, and a crash entry reaches
 * the provider's logging table.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalnonia.dalnonia.DataContentProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An error the app catches goes through CrashLogger to Crashlytics (its stand-in) and to the
 * analytics log, only while crashlyticsEnabled is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(true);
        // The recorded exception and log lists are static, so they are emptied to make index 0
        // this test's report.
        FirebaseCrashlytics.RECORDED_EXCEPTIONS.clear();
        FirebaseCrashlytics.LOG_LINES.clear();
    }

    @After
    public void switchOff() {
        // The flag is static, so it is switched off again to keep later tests from reporting.
        CrashLogger.crashlyticsEnabled = false;
    }

    /** A capture whose selection info cannot be parsed: the provider catches and reports it. */
    private void insertBrokenCapture() {
        ContentValues values = new ContentValues();
        // Three bytes that fail to parse as the psi selection info, making the provider catch a
        // parse error.
        values.put("psi", new byte[]{1, 2, 3});
        // A failed insert returns null instead of a row Uri.
        assertNull(context.getContentResolver().insert(DataContentProvider.SCREENSHOT_URI, values));
    }

    @Test
    public void caughtErrorIsReportedToCrashlyticsAndToTheAnalyticsLog() throws Exception {
        insertBrokenCapture();
        assertTrue("nothing is reported while Crashlytics is off", FirebaseCrashlytics.RECORDED_EXCEPTIONS.isEmpty());

        CrashLogger.crashlyticsEnabled = true;
        insertBrokenCapture();

        // Index 0 holds the first report, since the earlier insert recorded nothing.
        assertTrue(FirebaseCrashlytics.RECORDED_EXCEPTIONS.get(0) instanceof InvalidProtocolBufferException);
        assertTrue(FirebaseCrashlytics.LOG_LINES.get(0).endsWith("DataContentProviderDCP saveScreenshotInfo"));
        assertEquals("DCP saveScreenshotInfo", FirebaseCrashlytics.CUSTOM_KEYS.get("textParam"));
        // The analytics log entry is written asynchronously, so this polls about 500 rounds of 20
        // ms with the main looper drained each round.
        for (int tries = 0; !loggedEvent("crash:DataContentProvidertext=DCP saveScreenshotInfo"); tries++) {
            assertFalse("the crash entry reaches the log table", tries > 500);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private boolean loggedEvent(String name) {
        try (Cursor cursor = context.getContentResolver().query(DataContentProvider.LOGGING_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(cursor.getColumnIndex("e")))) return true;
            }
        }
        return false;
    }
}

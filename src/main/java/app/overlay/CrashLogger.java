package app.overlay;

import android.os.SystemClock;

import app.util.StringUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

public class CrashLogger {
    public static boolean loggingEnabled;
    public static boolean crashlyticsEnabled;

    public static void init() {
    }

    /**
     * Does nothing unless crashlyticsEnabled; loggingEnabled is not checked here.
     */
    public static void logException(Throwable t, String tag0, String text, Map<String, String> tags) {
        if (!crashlyticsEnabled) {
            return;
        }

        Analytics.logCrash(t, tag0, text);

        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        String message = StringUtils.concat(tag0, text);
        // Adds the message to the Crashlytics log; Crashlytics queues the log line and the
        // exception on its own worker rather than writing them on the calling thread.
        instance.log(message);
        // A null Throwable still logs the message and the keys below; only the exception record is
        // skipped.
        if (t != null) {
            instance.recordException(t);
        }

        // Caller tags are written before textParam and the timing keys, so those three win over a
        // tag with the same key.
        if (tags != null) {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                instance.setCustomKey(entry.getKey(), entry.getValue());
            }
        }

        instance.setCustomKey("textParam", text);
        // time-freeze stats
        instance.setCustomKey("elapsedRealtime", String.valueOf(SystemClock.elapsedRealtime()));
        instance.setCustomKey("currentThreadTimeMillis", String.valueOf(SystemClock.currentThreadTimeMillis()));
    }

    /**
     * Notes in the Crashlytics log that a capture start is being retried.
     */
    public static void noteRetry() {
        if (!crashlyticsEnabled) {
            return;
        }

        FirebaseCrashlytics.getInstance().log("retry");
    }

    /**
     * Sends the reports Crashlytics still holds.
     */
    public static void flush() {
        if (!crashlyticsEnabled) {
            return;
        }

        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    public static void logNonFatal(Throwable cause, String tag, String message) {
        logException(cause, tag, message, null);
    }
}

package app.overlay;

import android.os.SystemClock;

import app.util.StringUtils;
import b.f.e.n.d_2;
import b.f.e.n.e.k.h_2;
import b.f.e.n.e.k.i0;
import b.f.e.n.e.k.i_2;
import b.f.e.n.e.k.m;
import b.f.e.n.e.k.n;
import b.f.e.n.e.k.v;

import java.util.Date;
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

        d_2 instance = d_2.a();
        String message = StringUtils.concat(tag0, text);
        i0 core = instance.a;
        // Adds the message to the Crashlytics log with the time since start.
        long elapsed = System.currentTimeMillis() - core.d;
        v controller = core.g;
        // The log line and the exception are queued on a worker rather than written on the calling
        // thread.
        controller.f.b(new m(controller, elapsed, message));
        // A null Throwable still logs the message and the keys below; only the exception record is
        // skipped.
        if (t == null) {
            b.f.e.n.e.b_2.c.e("Crashlytics is ignoring a request to log a null exception.");
        } else {
            // Queues the exception to be recorded on a background worker.
            v exceptionController = instance.a.g;
            Thread thread = Thread.currentThread();
            Date date = new Date();
            h_2 worker = exceptionController.f;
            n task = new n(exceptionController, date, t, thread);
            worker.b(new i_2(worker, task));
        }

        // Caller tags are written before textParam and the timing keys, so those three win over a
        // tag with the same key.
        if (tags != null) {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                instance.c(entry.getKey(), entry.getValue());
            }
        }

        instance.c("textParam", text);
        // time-freeze stats
        instance.c("elapsedRealtime", String.valueOf(SystemClock.elapsedRealtime()));
        instance.c("currentThreadTimeMillis", String.valueOf(SystemClock.currentThreadTimeMillis()));
    }

    public static void logNonFatal(Throwable cause, String tag, String message) {
        logException(cause, tag, message, null);
    }
}

/*
 * Decides how logs get uploaded: a plain request goes straight to DataContentProvider, otherwise a
 * single static timer task waits 30 s, or no time when immediate, and then hands a sender to
 * ConnectivityReceiver to run once the network is ready. One delayed task is kept in pendingTask,
 * and an immediate request cancels and replaces it. Both task classes hold the application context
 * through weak references.
 */
package app.overlay;

import android.content.Context;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.LogTransferWorker;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class LogTransferScheduler {
    /**
     * The one scheduled task that scheduleLogTransfer checks, cancels and replaces.
     */
    public static DelayedTransferTask pendingTask;

    public static final class OnlineRetryRunnable implements Runnable {
        public final WeakReference<Context> contextRef;

        public OnlineRetryRunnable(Context context) {
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context == null) return;
            try {
                LogTransferWorker.sendLogs(context.getApplicationContext());
            } catch (Exception e) {
                // Send failures are recorded through CrashLogger and not rethrown.
                CrashLogger.logException(e, getTag(), "MyRunWhenDeviceOnlineRunnable", null);
            }
        }
    }

    public static final class DelayedTransferTask extends TimerTask {
        public final WeakReference<Context> contextRef;
        /**
         * Set when the timer fires; a task that has run no longer blocks scheduling a new one.
         */
        public boolean executed = false;

        public DelayedTransferTask(Context context) {
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void run() {
            // Marked before the context check, so a task whose context was collected still counts
            // as executed.
            executed = true;
            Context context = contextRef.get();
            if (context != null) {
                ConnectivityReceiver.runWhenNetworkReady(context,
                        new LogTransferScheduler.OnlineRetryRunnable(context));
            }
        }
    }

    public static void scheduleLogTransfer(Context context, boolean storeLogsForFailures, boolean immediate) {
        // With neither flag set, upload is requested directly and no timer task is used.
        if (!storeLogsForFailures && !immediate) {
            DataContentProvider.requestLogUpload(context);
            return;
        }

        // An immediate request drops any pending delay so the send starts now instead of up to 30
        // s later.
        if (immediate && pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        // A non-immediate request while a task is still waiting keeps the original deadline, so
        // repeated calls do not push the send back.
        if (pendingTask != null && !pendingTask.executed) {
            //do not reschedule pending task
            return;
        }
        pendingTask = new DelayedTransferTask(context);
        TimerService.timer.schedule(pendingTask, immediate ? 0 : 30_000);
    }

    public static String getTag() {
        return "ms";
    }
}

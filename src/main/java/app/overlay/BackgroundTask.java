/*
 * Runs AsyncTask work behind a process-wide gate built on one static lock and one shared
 * condition. doInBackground may take a slot in the concurrent-task counter. reserveMemory then
 * blocks until free heap reaches a reserve set by priority, and only after that does the
 * subclass's processInBackground run. Slot waiters and memory waiters share memoryCondition, so
 * every exit signals it to wake the next thread. executeTask runs the same path synchronously on
 * the caller's thread instead of an executor.
 */
package app.overlay;

import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

abstract public class BackgroundTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {
    // This object is used to synchronize control of memory allocation concurrency
    public static final Lock memoryLock = new ReentrantLock();
    /**
     * Shared by task-slot waiters and memory waiters; signal wakes only one thread, so each woken
     * thread passes the wake-up on with another signal.
     */
    public static final Condition memoryCondition = memoryLock.newCondition();
    public final static String TAG = BackgroundTask.class.getSimpleName();

    /**
     * Only read here, as values in the low-memory diagnostics map.
     */
    public static int lowPriorityRunning = 0;
    public static int highPriorityRunning = 0;

    @SafeVarargs
    @Override
    public final Result doInBackground(Params... params) {
        // Read once so the slot taken here and the release in the final finally block agree.
        boolean throttled = isThrottled();

        if (throttled) {
            try {
                memoryLock.lock();
                // With maxConcurrentTasks fixed at -1 this condition is false, so throttled tasks
                // only count themselves and never wait here.
                while (maxConcurrentTasks > 0 && activeTaskCount[0] >= maxConcurrentTasks) {
                    memoryCondition.await();
                }

                activeTaskCount[0]++;
            } catch (InterruptedException e) {
                // Interrupted before a slot was taken; the later finally that releases the slot is
                // never reached, so the counter stays balanced.
                return null;
            } finally {
                memoryLock.unlock();
            }
        }

        try {
            memoryLock.lock();
            // Passes a wake-up on to one other waiter, since this thread may have consumed a
            // signal meant for another.
            memoryCondition.signal();
        } finally {
            memoryLock.unlock();
        }

        try {
            reserveMemory();

            return processInBackground(params);
        } finally {
            // Runs even when processing throws, so a thread blocked on memory or a slot rechecks
            // its condition.
            signalMemoryWaiters();

            if (throttled) {
                releaseTaskSlot();
            }
        }
    }

    public boolean isThrottled() {
        return false;
    }

    public final void reserveMemory() {
        try {
            memoryLock.lock();
            final Runtime runtime = Runtime.getRuntime();
            // Example: with a 512 MB heap limit a high-priority task waits for about 170 MB free
            // and a low-priority one for 128 MB. The lock is reentrant, so the nested lock in
            // waitForMemoryAvailable only raises the hold count, and await still releases it
            // fully.
            final boolean isHighPriority = isHighPriority();
            final int maxVisitsAfterNoMemory = isHighPriority ? 5000 : 3000;
            waitForMemoryAvailable(isHighPriority ? runtime.maxMemory() / 3 : runtime.maxMemory() / 4,
                    maxVisitsAfterNoMemory, this.getClass().getName());
        } finally {
            memoryLock.unlock();
        }
    }

    public static long waitForMemoryAvailable(long minMemoryReserve, long maxVisitsAfterNoMemory, String tag) {
        try {
            memoryLock.lock();
            final Runtime runtime  = Runtime.getRuntime();

            boolean errorLogged = false;
            long startTime = SystemClock.elapsedRealtime();

            // Each pass waits up to 100 ms. A signal only causes a recheck, while a timeout clears
            // caches and forces garbage collection before checking again.
            while (AppUtils.getAvailableMemory(runtime) < minMemoryReserve) {
                if (!memoryCondition.await(100, TimeUnit.MILLISECONDS)) {
                    long memAvailable1 = AppUtils.getAvailableMemory(runtime);
                    CacheResetter.resetAll();
                    System.gc();
                    System.runFinalization();
                    long memAvailable = AppUtils.getAvailableMemory(runtime);
                    long now = SystemClock.elapsedRealtime();
                    long deltaTime = now - startTime;
                    // Leaves as soon as collection has freed enough memory, skipping the
                    // diagnostic report.
                    if (AppUtils.getAvailableMemory(runtime) > minMemoryReserve)
                        break;

                    // deltaTime is in milliseconds. startTime is reset after every timed-out pass,
                    // so deltaTime covers only the latest wait plus cleanup. The report is sent at
                    // most once per call.
                    if (deltaTime > maxVisitsAfterNoMemory && !errorLogged) {
                        ArrayMap<String, String> errorData = new ArrayMap<>();
                        errorData.put("minMemoryReserve", String.valueOf(minMemoryReserve));
                        errorData.put("memAvailable", String.valueOf(AppUtils.getAvailableMemory(runtime)));
                        errorData.put("mCountLowPriorityTasksRunning",
                                String.valueOf(lowPriorityRunning));
                        errorData.put("mCountHighPriorityTasksRunning",
                                String.valueOf(highPriorityRunning));

                        long reportTime = SystemClock.elapsedRealtime();
                        for (Map.Entry<String, TaskStats> e : taskStats.entrySet()) {
                            errorData.put("class:" + e.getKey(), "count:" + e.getValue().count +
                                    " oldest age:" + (reportTime - e.getValue().oldestStartTime));
                        }
                        CrashLogger.logException(new Exception(), TAG, tag, errorData);
                        errorLogged = true;
                    }
                    startTime = SystemClock.elapsedRealtime();
                }
            }
        } catch (InterruptedException e) {
            // Stop waiting and report the memory available now
        } finally {
            memoryLock.unlock();
        }
        // Read after the lock is released; after an interruption this is just the current free
        // memory, which may still be below the reserve.
        return AppUtils.getAvailableMemory(Runtime.getRuntime());
    }

    public final void releaseTaskSlot() {
        try {
            memoryLock.lock();
            activeTaskCount[0]--;
            memoryCondition.signal();
        } finally {
            memoryLock.unlock();
        }
    }

    @SafeVarargs
    public final void executeTask(Params... params) {
        // Cancellation before the start calls onCancelled(null); cancellation during the run
        // suppresses onPostExecute, and then no callback runs.
        if (!isCancelled()) {
            Result result = doInBackground(params);

            if (!isCancelled()) {
                onPostExecute(result);
            }
        } else {
            onCancelled(null);
        }
    }

    abstract public Result processInBackground(Params... params);

    public boolean isHighPriority() {
        return false;
    }

    public final void signalMemoryWaiters() {
        try {
            memoryLock.lock();
            memoryCondition.signal();
        } finally {
            memoryLock.unlock();
        }
    }

    public long gcAndGetAvailableMemory() {
        // Blocks until this task's priority reserve is free, or the thread is interrupted, before
        // measuring.
        reserveMemory();
        return AppUtils.getAvailableMemory(Runtime.getRuntime());
    }

    // Limit the maximum number of active tasks
    public final static int[] activeTaskCount = new int[1];
    /**
     * A value that is not positive disables the slot limit; the static block sets it to -1.
     */
    public final static int maxConcurrentTasks;
    static {
        new ArraySet<>(0);
        maxConcurrentTasks = -1;
    }

    /**
     * Per-class entry in taskStats; the diagnostics report its count and the age of
     * oldestStartTime against elapsedRealtime.
     */
    public static class TaskStats {
        public int count = 0;
        public long oldestStartTime = Long.MAX_VALUE;
    }

    public static Map<String, TaskStats> taskStats = new ArrayMap<>();

    @Override
    public void onPostExecute(Result result) {
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled(Result result) {
        super.onCancelled(result);
    }
}

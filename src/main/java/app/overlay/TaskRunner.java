/*
 * Runs AsyncTasks on two thread pools that differ only in their threads' priority. Each pool uses
 * a SynchronousQueue, so a task is handed straight to an idle or new thread and is never queued.
 * Once a pool's maximum thread count is reached, CallerRunsPolicy runs the task on the submitting
 * thread. Launch failures are logged through CrashLogger and swallowed.
 */
package app.overlay;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A simple task runner. Runs tasks on low or high priority threads.
 */
public class TaskRunner {
    /**
     * A SynchronousQueue holds nothing, so threads beyond the core count are created on demand up
     * to the maximum.
     */
    public static final BlockingQueue<Runnable> lowPriorityQueue = new SynchronousQueue<>();
    public static final LowPriorityThreadFactory lowPriorityThreadFactory;
    public static final BlockingQueue<Runnable> highPriorityQueue = new SynchronousQueue<>();
    public static final HighPriorityThreadFactory highPriorityThreadFactory;

    public static class LowPriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            final Thread thread = new Thread(r);
            // Reads lowPriority when a thread is created, which happens after static
            // initialisation has set it.
            thread.setPriority(lowPriority);
            return thread;
        }
    }

    public static class HighPriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            final Thread thread = new Thread(r);
            thread.setPriority(highPriority);
            return thread;
        }
    }


    // Thread priorities given to the threads of the high and low priority pools.

    public static final int highPriority = Math.min(Math.max(1, 3 + 1),
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2) + 1);
    /**
     * One step below highPriority but never under 1, e.g. 4 gives 3 and 2 gives 1.
     */
    public static final int lowPriority = Math.min(Math.max(1, highPriority - 1),
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2) + 1);

    public static final ExecutorService

            fixedThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static final ThreadPoolExecutor lowPriorityExecutor;
    public static final ThreadPoolExecutor highPriorityExecutor;

    static {
        lowPriorityThreadFactory = new LowPriorityThreadFactory();
        highPriorityThreadFactory = new HighPriorityThreadFactory();

        {
            final int corePoolThreads = Runtime.getRuntime().availableProcessors();
            // For example, 8 processors allow 8 × 20 = 160 threads, and 2 processors allow 4 × 20
            // = 80. Threads above the core count end after 1 s idle.
            final int maxPoolThreads = Math.max(4, Runtime.getRuntime().availableProcessors()) * 20;
            lowPriorityExecutor = new ThreadPoolExecutor(
                    corePoolThreads, maxPoolThreads,
                    1, TimeUnit.SECONDS, lowPriorityQueue, lowPriorityThreadFactory);
            // When saturated, the task runs on the thread that called execute, which may be the UI
            // thread.
            lowPriorityExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            highPriorityExecutor = new ThreadPoolExecutor(
                    corePoolThreads, maxPoolThreads,
                    1, TimeUnit.SECONDS, highPriorityQueue, highPriorityThreadFactory);
            highPriorityExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        }
    }

    public static <Params, Progress, Result> void executeOnThreadPool(AsyncTask<Params, Progress, Result> task,
                                                                      Params[] params,
                                                                      ThreadPoolExecutor threadPoolExecutor) {
        try {
            // The params argument is ignored and tasks always receive null. Errors such as
            // executing a task twice are logged and not rethrown.
            task.executeOnExecutor(threadPoolExecutor, (Params[]) null);
        } catch (Exception e) {
            CrashLogger.logException(e, "hq", "executeOnThreadPool task = " + task.getClass().getName()
                    , null);
        }
    }

    /**
     * Runs the task on the low priority thread pool.
     *
     * @param task the task to run.
     */
    public static <Params, Progress, Result> void executeOnLowPriority(AsyncTask<Params, Progress, Result> task) {
        executeOnThreadPool(task, (Params[]) null, lowPriorityExecutor);
    }

    /**
     * Runs the task on the high priority thread pool.
     *
     * @param task the task to run.
     */
    public static <Params, Progress, Result> void executeOnHighPriority(AsyncTask<Params, Progress, Result> task) {
        executeOnThreadPool(task, (Params[]) null, highPriorityExecutor);
    }
}

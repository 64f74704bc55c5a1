/*
 * Coordinates one cloud backup cycle at a time and tells weakly held listeners whether a cycle is
 * running. scheduleRefresh waits for the network through ConnectivityReceiver and then runs
 * StartRefreshTask. That task sets refreshing under the static lock and calls
 * CloudBackup.startBackupCycle with a CompletionCallback. When the cycle ends, the callback clears
 * the flag and, when asked to retry, schedules a DelayedRefreshTask on TimerService.timer, which
 * calls scheduleRefresh again. The flag, the listener list, retryCount and pendingTask are changed
 * under lock.
 */
package app.overlay;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RefreshRegistry {
  public static final Lock lock = new ReentrantLock();
  public static boolean refreshing = false;
  public final static List<WeakReference<RefreshListener>> listeners = new ArrayList<>();
  /**
   * The base retry step in milliseconds; each retry waits retryCount times this.
   */
  public final static IntervalConfig interval = new IntervalConfig(100);
  /**
   * Counts cycles since the last success; a successful cycle resets it before the increment, so
   * the next wait is one step.
   */
  public static int retryCount = 0;

  /**
   * Scheduling a new delayed refresh cancels this one first, so at most one is pending.
   */
  public static TimerTask pendingTask;

  public interface RefreshListener {
    void onChanged(boolean isRefreshing);
  }

  public static String getTag() {
    return "jp";
  }

  public static void addListener(WeakReference<RefreshListener> listener) {
    lock.lock();
    try {
      // A listener already collected is not stored; a live one is told the current state at once
      // instead of waiting for the next change.
      RefreshListener rl = listener.get();
      if (rl != null) {
        listeners.add(listener);
        rl.onChanged(refreshing);
      }
    } finally {
      lock.unlock();
    }
  }

  public static void scheduleRefresh(Context ctx, boolean b) {
    // While a backup is already running, the request is dropped rather than queued.
    if (CloudBackup.isRunning()) {
      return;
    }
    ConnectivityReceiver.runWhenNetworkReady(ctx, new StartRefreshTask(ctx, b));
  }

  public static final class StartRefreshTask implements Runnable {
    public final WeakReference<Context> contextRef;
    public final boolean retry;

    public StartRefreshTask(Context ctx, boolean b) {
      // Only the application context is kept, and weakly, so the queued task holds no strong
      // reference to the caller's context.
      contextRef = new WeakReference<>(ctx.getApplicationContext());
      retry = b;
    }

    @Override
    public void run() {
      Context ctx = contextRef.get();
      if (ctx == null) {
        return;
      }
      boolean isRefreshing;
      lock.lock();
      try {
        isRefreshing = refreshing;
        // Checking and setting refreshing within one lock hold lets only one cycle start even if
        // several tasks run together; the online preference must also be on.
        if (Preferences.isOnlinePref(ctx) && !refreshing) {
          refreshing = true;
          notifyListeners();
          CloudBackup.startBackupCycle(ctx.getApplicationContext(),
              new CompletionCallback(ctx, retry));
        }
      } finally {
        lock.unlock();
      }
    }
  }

  public static final class CompletionCallback extends CloudBackup.BackupCallback {
    public final WeakReference<Context> contextRef;
    public final boolean retry;

    public CompletionCallback(Context ctx, boolean b) {
      contextRef = new WeakReference<>(ctx.getApplicationContext());
      retry = b;
    }

    @Override
    public void onCycleDone(boolean success, boolean retry) {
      long delay;
      lock.lock();
      try {
        refreshing = false;
        notifyListeners();
        if (success) {
          retryCount = 0;
        }
        // With the 100 ms step, the counter goes to 1 after a success and the wait is 100 ms; each
        // following cycle without success adds another 100 ms (200, 300 and so on).
        delay = (long)(++retryCount) * interval.intervalMs;
      } finally {
        lock.unlock();
      }
      // The retry parameter from the backup decides whether to retry, while the field stored at
      // construction is passed to the next task; retries stop once retryCount reaches 10.
      if (retry && retryCount < 10) {
        lock.lock();
        try {
          if (pendingTask != null) {
            pendingTask.cancel();
          }
          Context ctx = contextRef.get();
          if (ctx != null) {
            pendingTask = new DelayedRefreshTask(ctx, this.retry);
            // The wait is capped at 600000 ms, which is ten minutes.
            TimerService.timer.schedule(pendingTask, Math.min(delay, 600000L));
          }
        } finally {
          lock.unlock();
        }
      }
    }
  }

  public static class DelayedRefreshTask extends TimerTask {
    public final WeakReference<Context> contextRef;
    public final boolean retry;

    public DelayedRefreshTask(Context ctx, boolean b) {
      contextRef = new WeakReference<>(ctx);
      retry = b;
    }

    @Override
    public void run() {
      Context ctx = contextRef.get();
      if (ctx == null) {
        return;
      }
      getTag();
      // Goes back through scheduleRefresh, so the busy check and the network wait apply again.
      scheduleRefresh(ctx, retry);
    }
  }

  /**
   * Callers hold lock while calling this. Dead references are collected during the loop and
   * removed afterwards, because removing from an ArrayList during a for-each over it throws
   * ConcurrentModificationException.
   */
  public static void notifyListeners() {
    List<WeakReference<RefreshListener>> toRemove = new ArrayList<>();
    for (WeakReference<RefreshListener> ref : listeners) {
      RefreshListener rl = ref.get();
      if (rl == null) {
        toRemove.add(ref);
      } else {
        rl.onChanged(refreshing);
      }
    }
    listeners.removeAll(toRemove);
  }
}

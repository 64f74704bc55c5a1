package app.overlay;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** A list of async tasks guarded by a lock and its condition. */
public class TaskQueue {
    /**
     * Read and written only while holding lock. The condition is signalled when the list changes.
     */
    public final List<AsyncTask> pendingTasks = new ArrayList<>();
    public final Lock lock = new ReentrantLock();
    public final Condition condition = lock.newCondition();
}

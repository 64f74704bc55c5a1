/*
 * An LruCache that registers each instance in a static list of weak references, so all live caches
 * can be cleared together. The shared lock guards that list, and entries whose cache has been
 * collected are pruned on each construction and each global eviction.
 */
package app.overlay;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TrackedLruCache<K,V> extends LruCache<K,V> {
    public static final String TAG = TrackedLruCache.class.getSimpleName();
    public static final List<WeakReference<TrackedLruCache>> instances = new ArrayList<>();
    public static final Lock lock = new ReentrantLock();

    public TrackedLruCache(int maxSize) {
        super(maxSize);

        try {
            lock.lock();
            instances.add(new WeakReference<>(this));
            pruneInstances();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes no lock itself; both callers hold the lock while it runs, and any new caller must do
     * the same.
     */
    public static void pruneInstances() {
        ArrayList<Integer> toRemoveIndexes = new ArrayList<>();
        // Collected from the end so earlier removals do not shift later indexes.
        for (int i = instances.size() - 1; i >= 0; i--) {
            if (instances.get(i) == null || instances.get(i).get() == null) {
                toRemoveIndexes.add(i);
            }
        }
        try {
            for (int i : toRemoveIndexes) {
                instances.remove(i);
            }
        } catch (Exception ignored) {
        }
    }

    public static void evictAllInstances() {
        try {
            lock.lock();
            for (int i = 0; i < instances.size(); i++) {
                TrackedLruCache r = instances.get(i).get();
                if (r != null) {
                    r.evictAll();
                }
            }
            pruneInstances();
        } finally {
            lock.unlock();
        }
    }

    public static void evictAllOnMainThread() {
        // Posts the eviction to the main looper, so it runs later on the main thread and this call
        // returns at once.
        new Handler(Looper.getMainLooper()).post(TrackedLruCache::evictAllInstances);
    }
}

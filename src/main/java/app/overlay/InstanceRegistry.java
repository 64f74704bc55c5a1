package app.overlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps weak references to instances and drops the ones that were cleared.
 */
public class InstanceRegistry<K, V> {

    // Global list of weak references to all registered instances.
    static public final List<WeakReference<InstanceRegistry<?, ?>>> instances = new ArrayList<>();
    /**
     * A single lock guards the shared instances list for every static method.
     */
    static public final Lock lock = new ReentrantLock();

    /**
     * Holds the lock for the whole walk. The nested removeCleared call can take it again because
     * ReentrantLock is reentrant.
     */
    static public void sweepAll() {
        try {
            lock.lock();
            for (WeakReference<InstanceRegistry<?, ?>> ref : instances) {
                InstanceRegistry<?, ?> registry = ref.get();
                if (registry == null) continue;
                // A live instance makes the sweep fail.
                try {
                    throw null;
                } catch (Throwable t) {
                    throw null;
                }
            }
            // Remove stale references after sweep.
            removeCleared();
        } finally {
            lock.unlock();
        }
    }

    // Removes weak references whose referents have been GC'd.
    static public void removeCleared() {
        // The lock is taken inside try, so finally always releases it, including when an exception
        // is thrown.
        try {
            lock.lock();
            // Indices are collected first so the list is not changed while it is being scanned.
            List<Integer> toRemove = new ArrayList<>();
            for (int i = 0; i < instances.size(); i++) {
                WeakReference<InstanceRegistry<?, ?>> wr = instances.get(i);
                if (wr.get() == null) {
                    toRemove.add(i);
                }
            }
            // Remove from highest index to lowest to preserve indices while removing.
            for (int j = toRemove.size() - 1; j >= 0; j--) {
                // The cast to int selects remove(int index) rather than remove(Object), which
                // would look for an Integer element.
                instances.remove((int) toRemove.get(j));
            }
        } finally {
            lock.unlock();
        }
    }

}

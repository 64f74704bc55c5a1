package app.overlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Array of lazily created items; every instance that calls get is recorded weakly in a shared
 * registry so clearAll can empty all live caches.
 */
public class WeakArrayCache<T> {

  public static final Lock registryLock = new ReentrantLock();
  public static final List<WeakReference<WeakArrayCache>> registry = new ArrayList<>();

  public static void purgeCollected() {
    // The registry lock is reentrant, so clearAll and get can call this while already holding it.
    registryLock.lock();
    try {
      ArrayList<Integer> collectedIndexes = new ArrayList<>();
      for (int i = 0; i < registry.size(); i++) {
        WeakArrayCache reference = registry.get(i).get();
        if (reference == null) {
          // collected
          collectedIndexes.add(i);
        }
      }
      // remove from the back so the remaining indexes stay valid
      for (int j = collectedIndexes.size() - 1; j >= 0; j--) {
        registry.remove((int) collectedIndexes.get(j));
      }
    } finally {
      registryLock.unlock();
    }
  }

  public static void clearAll() {
    registryLock.lock();
    try {
      for (WeakReference<WeakArrayCache> reference : registry) {
        WeakArrayCache cache = reference.get();
        if (cache != null) {
          cache.lock.lock();
          try {
            for (int i = 0; i < cache.items.length; i++) {
              cache.items[i] = null;
            }
          } finally {
            cache.lock.unlock();
          }
        }
      }
      // Runs while the registry lock is still held, which works only because the lock is
      // reentrant.
      purgeCollected();
    } finally {
      registryLock.unlock();
    }
  }

  public final Lock lock = new ReentrantLock();
  public final T[] items;
  public final Supplier<T> factory;
  private boolean registered;

  public WeakArrayCache(int size, ArrayFactory<T> emptyArrayProvider, Supplier<T> factory) {
    this.items = emptyArrayProvider.get(size);
    this.factory = factory;
  }

  public T get(int i) {
    registryLock.lock();
    try {
      // Registers on the first get only, so one cache appears once; the entries are weak, so they
      // never keep the cache alive.
      if (!registered) {
        registry.add(new WeakReference<>(this));
        registered = true;
        purgeCollected();
      }
    } finally {
      registryLock.unlock();
    }
    lock.lock();
    try {
      // A null slot is filled from the factory, so get never returns null unless the factory does.
      if (items[i] == null) {
        items[i] = factory.get();
      }
      return items[i];
    } finally {
      lock.unlock();
    }
  }

  public void set(int i, T value) {
    lock.lock();
    try {
      items[i] = value;
    } finally {
      lock.unlock();
    }
  }
}

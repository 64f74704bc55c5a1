/*
 * Keeps weak references to every instance in one static list guarded by one lock, so clearAll can
 * null the value of each instance still alive without keeping any of them from being collected.
 */
package app.overlay;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WeakRegistry<T> {

	private static final List<WeakReference<WeakRegistry>> instances = new LinkedList<WeakReference<WeakRegistry>>();
	private static final Lock lock = new ReentrantLock();

	protected T value = null;

	public WeakRegistry(T object) {
		try {
			lock.lock();
			instances.add(new WeakReference<WeakRegistry>(this));
			// Each registration walks the whole list and prunes collected entries, so the list
			// stays close to the number of live instances.
			for (Iterator<WeakReference<WeakRegistry>> iterator = instances.iterator(); iterator.hasNext();) {
				WeakReference<WeakRegistry> refV = iterator.next();
				WeakRegistry instance = refV.get();
				if (instance == null) {
					iterator.remove();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Takes the same lock as the constructor, so an instance created during a clear waits until
	 * the clear finishes.
	 */
	public static void clearAll() {
		try {
			lock.lock();
			final Iterator<WeakReference<WeakRegistry>> iterator = instances.iterator();
			while (iterator.hasNext()) {
				final WeakReference<WeakRegistry> next = iterator.next();
				final WeakRegistry instance = next.get();
				if (instance != null) {
					instance.value = null;
				} else {
					// Entries are removed only when their instance was collected, so a live instance
					// is cleared by every clearAll call.
					iterator.remove();
				}
			}
		} finally {
			lock.unlock();
		}
	}


}

package app.overlay;

public class CacheResetter {

	/**
	 * Clears every cache and registry.
	 */
	public static void resetAll() {
		// Cache eviction is expected to run on the main thread.
		TrackedLruCache.evictAllOnMainThread();
		WeakArrayCache.clearAll();
		InstanceRegistry.sweepAll();
		// The weak registry is cleared last, after the other caches.
		WeakRegistry.clearAll();
	}

}

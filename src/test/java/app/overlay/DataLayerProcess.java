/*
 * Resets the shared preference cache and creates the content providers so each test begins as a
 * freshly started app process would. start first drains the main looper. It then waits for any
 * earlier test's preference and log writers to stop, and clears the cache under its lock. Last it
 * creates the Firebase init provider (when asked) and then the data provider.
 */
package app.overlay;

import com.dalnonia.dalnonia.DataContentProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * What Android does at process start and Robolectric does not: a fresh (static) preference cache,
 * and the manifest's providers created before the app runs (Robolectric creates them lazily).
 * The background writers of an earlier test, bound to that test's provider, are let finish first.
 */
public final class DataLayerProcess {
    private DataLayerProcess() {
    }

    public static void start(boolean withFirebase) {
        // What the application's start queued on the main thread (the remote config fetch, once
        // Firebase exists) runs before the test's components, as on a device.
        ShadowLooper.idleMainLooper();
        // Polls every 20 ms for at most 200 tries, about 4 seconds; after that the reset goes on
        // whether or not a writer has stopped.
        for (int tries = 0; tries < 200 && (DataContentProvider.PREFS_WRITER_RUNNING[0]
                || DataContentProvider.LOG_WRITER_RUNNING[0]); tries++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Cleared under the cache's own lock so code holding that lock never sees a half-emptied
        // cache; isLoaded set to false makes the next provider load the values from its database
        // again.
        DataContentProvider.PREFS_CACHE.lock.lock();
        try {
            DataContentProvider.PREFS_CACHE.normalPrefs.clear();
            DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
            DataContentProvider.PREFS_CACHE.isLoaded = false;
        } finally {
            DataContentProvider.PREFS_CACHE.lock.unlock();
        }
        if (withFirebase) {
            // Created before the data provider, so Firebase is initialised by the time that
            // provider starts.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalnonia.dalnonia.firebaseinitprovider");
        }
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
    }
}

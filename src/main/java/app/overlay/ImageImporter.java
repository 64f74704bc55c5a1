/*
 * Connects screens that want import progress to the shared ScreenshotImporter.primary. Both entry
 * points first register the listener through addAdapter. addAdapter wraps the listener in a
 * ListenerCallbacks and keeps that wrapper strongly in adapters, because the importer holds only a
 * weak reference to it. startImport then starts the import with the real screen size and remembers
 * the task in currentTask, which ListenerCallbacks.onFinished reads for the totals.
 * registerListener instead reads the importer's importing flag under its lock and reports an
 * immediate finish when nothing runs.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static front over ScreenshotImporter.primary for images shared from other apps: it imports a
 * list of URIs and reports the run to ImportListener screens.
 */
public class ImageImporter {

    public interface ImportListener {
        void onImportStarted(int total);

        void onImportProgress(int imported, int total);

        void onImportFinished(int total, int newImported);

        void onImportSkipped(int total, int skipped);
    }

    /**
     * The importer holds its callbacks only weakly, so the adapters are kept here.
     */
    public static final List<ListenerCallbacks> adapters = new ArrayList<>();
    /**
     * The last task started through startImport; onFinished reads its total and processed counts
     * and reports zeros while it is null. A later startImport replaces it.
     */
    public static ScreenshotImporter.ImportTask currentTask = null;

    /**
     * Imports the URIs on the primary importer; the listener hears the start, the progress in
     * percent and the end of this run.
     */
    public static AsyncTask startImport(Context context, ArrayList<Uri> uris, WeakReference<ImportListener> listener) {
        addAdapter(listener);
        // Stays (0, 0) when the window service is unavailable, and that size then goes to the
        // importer unchanged.
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            AppUtils.getRealMetrics(wm, size);
        }
        currentTask = ScreenshotImporter.primary.startImport(context, uris, size);
        return currentTask;
    }

    /**
     * Registers the listener for the running import. With no import running, the listener is told
     * at once that importing has finished.
     */
    public static void registerListener(WeakReference<ImportListener> listener) {
        addAdapter(listener);
        ScreenshotImporter importer = ScreenshotImporter.primary;
        boolean importing;
        try {
            // The flag is read under the importer's lock; the unlock sits in finally, so an
            // exception while reading cannot leave the lock held.
            importer.lock.lock();
            importing = importer.importing;
        } finally {
            importer.lock.unlock();
        }
        ImportListener importListener = listener.get();
        // A listener that has already been collected gets no call.
        if (!importing && importListener != null) {
            importListener.onImportFinished(0, 0);
        }
    }

    /**
     * Adds at most one adapter per live listener, comparing referents by identity. Adapters whose
     * listener was collected are dropped during the scan, so the list does not fill with dead
     * entries. The scan and the add both run under the adapters lock, so two threads cannot
     * register the same listener twice.
     */
    public static void addAdapter(WeakReference<ImportListener> listener) {
        synchronized (adapters) {
            Iterator<ListenerCallbacks> iterator = adapters.iterator();
            while (iterator.hasNext()) {
                ImportListener existing = iterator.next().listenerRef.get();
                if (existing == null) {
                    iterator.remove();
                } else if (existing == listener.get()) {
                    // Already registered.
                    return;
                }
            }
            ListenerCallbacks adapter = new ListenerCallbacks(listener);
            adapters.add(adapter);
            // The importer gets a fresh weak reference to the adapter; the strong copy in adapters
            // is what keeps it reachable.
            ScreenshotImporter.primary.addListener(new WeakReference<>(adapter));
        }
    }

    /**
     * Turns importer callbacks into ImportListener calls; progress is reported as percent of 100.
     */
    public static final class ListenerCallbacks extends Callbacks {
        public final WeakReference<ImportListener> listenerRef;

        public ListenerCallbacks(WeakReference<ImportListener> listenerRef) {
            this.listenerRef = listenerRef;
        }

        @Override
        public void onStart() {
            ImportListener listener = listenerRef.get();
            if (listener != null) {
                // The start always reports a total of 0; the real counts arrive only with
                // onFinished.
                listener.onImportStarted(0);
            }
        }

        @Override
        public void onProgress(final int done, final int total) {
            ImportListener listener = listenerRef.get();
            if (listener != null) {
                // done is forwarded unchanged with a fixed total of 100, and the importer's own
                // total is dropped.
                listener.onImportProgress(done, 100);
            }
        }

        @Override
        public void onFinished() {
            ImportListener listener = listenerRef.get();
            // The static field is read once, so both counts come from the same task even if
            // startImport replaces it meanwhile. With no task, both counts are 0.
            ScreenshotImporter.ImportTask task = currentTask;
            if (listener != null) {
                listener.onImportFinished(task == null ? 0 : task.total, task == null ? 0 : task.processed);
            }
        }
    }
}

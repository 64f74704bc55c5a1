/*
 * Delivers decoded edit records on the main thread to listeners registered for a document id.
 * EditsWorker tasks drain a list of PendingEdits shared under a lock and condition. Each item is
 * decoded from its bytes or loaded from DataContentProvider, then posted to the main looper, where
 * notifyListeners calls the live listeners for that id. Relay owners and listeners are held only
 * through weak references. EditsDispatchTask is a separate timer path that writes edits back to
 * the provider.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.EditorProto$Edits;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EditsRelay {

    public interface EditsListener {
        void onEdits(EditorProto$Edits edits, long editTimestamp);
    }

    /**
     * One unit of queued work: bytes, when present, are decoded directly; when they are null, the
     * edits are loaded for docId. The owner is weak, so queued work does not keep a relay alive.
     */
    public static class PendingEdits {
        public final WeakReference<EditsRelay> owner;
        public final long docId;
        public final byte[] bytes;

        public PendingEdits(final EditsRelay owner, final long docId, final byte[] bytes) {
            this.owner = new WeakReference<>(owner);
            this.docId = docId;
            this.bytes = bytes;
        }
    }

    /**
     * Drains the list it is given under the given lock; the condition must belong to that lock, as
     * await requires.
     */
    public static class EditsWorker extends BackgroundTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final List<PendingEdits> queue;
        public final Lock lock;
        public final Condition condition;
        public final Handler handler;
        public final int[] counter;

        public EditsWorker(final Context context, final List<PendingEdits> queue,
                           final Lock lock, final Condition condition,
                           final int[] counter) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.queue = queue;
            this.lock = lock;
            this.condition = condition;
            this.handler = new Handler(context.getMainLooper());
            this.counter = counter;
        }

        @Override
        public Void processInBackground(final Void... voids) {
            final Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            while (true) {
                final PendingEdits edits;
                try {
                    lock.lock();
                    // On an empty queue the worker waits up to 200 ms. A timeout decrements
                    // counter[0] and ends the worker, while a signal loops back to recheck the
                    // queue. Both break and continue pass through the finally, so the lock is
                    // released on every path.
                    if (queue.size() == 0) {
                        if (!condition.await(200, TimeUnit.MILLISECONDS)) {
                            counter[0]--;
                            break;
                        } else {
                            continue;
                        }
                    }
                    // Items are taken from the end of the list, so the most recently added edits
                    // are handled first.
                    edits = queue.get(queue.size() - 1);
                    queue.remove(queue.size() - 1);
                } catch (final InterruptedException ie) {
                    break;
                } finally {
                    lock.unlock();
                }

                // Decoding and loading run outside the lock; a decode failure is logged and the
                // item is dropped.
                EditorProto$Edits e = null;
                if (edits.bytes != null) {
                    try {
                        e = EditorProto$Edits.parseFrom(edits.bytes);
                    } catch (final InvalidProtocolBufferException pbe) {
                        CrashLogger.logException(pbe, "nr", "decoding edits", null);
                    }
                } else {
                    e = DataContentProvider.getEdits(context.getContentResolver(), edits.docId);
                }
                if (e != null) {
                    final EditsRelay owner = edits.owner.get();
                    // Delivery needs both decoded edits and a still-reachable owner. The listener
                    // call runs on the main looper and carries the wall-clock time at which it was
                    // posted.
                    if (owner != null) {
                        final EditorProto$Edits e2 = e;
                        handler.post(() -> dispatchEdits(owner, e2, System.currentTimeMillis()));
                    }
                }
            }
            return null;
        }

    }

    /**
     * Writes edits for docId back through DataContentProvider.updateEdits. The write is posted to
     * the handler, so it runs on the handler's thread instead of the timer thread, and it is
     * skipped if the context has been collected.
     */
    public static class EditsDispatchTask extends TimerTask {

        public final Handler handler;
        public final WeakReference<Context> contextRef;
        public final long docId;
        public final EditorProto$Edits edits;

        public EditsDispatchTask(final Handler h, final Context c, final long docId,
                                 final EditorProto$Edits edits) {
            this.handler = h;
            this.contextRef = new WeakReference<>(c);
            this.docId = docId;
            this.edits = edits;
        }

        @Override
        public void run() {
            handler.post(() -> {
                final Context c = contextRef.get();
                if (c == null) {
                    return;
                }
                DataContentProvider.updateEdits(c.getContentResolver(), docId, edits);
            });
        }
    }

    /**
     * Listeners per document id, held weakly and guarded by listenersLock. The pending list, its
     * lock and condition, and the one-element counter are static, so every relay shares them.
     */
    public static final Map<Long, List<WeakReference<EditsListener>>> listeners = new ArrayMap<>();
    public static final Lock listenersLock = new ReentrantLock();
    public static final List<PendingEdits> pendingEdits = new ArrayList<>();
    public static final Lock pendingLock = new ReentrantLock();
    public static final Condition pendingCond = pendingLock.newCondition();
    public static final int[] counter = new int[1];

    public TimerTask timerTask = null;
    public final Context context;
    public final long docId;
    public final Handler handler;
    public final byte[] bytes;

    public EditsRelay(final Context context, final long docId) {
        this.context = context;
        this.docId = docId;
        this.handler = new Handler(Looper.getMainLooper());
        this.bytes = null;
    }

    public EditsRelay(final Context context, final long docId, final byte[] bytes) {
        this.context = context;
        this.docId = docId;
        this.handler = new Handler(Looper.getMainLooper());
        this.bytes = bytes;
    }

    public static void dispatchEdits(final EditsRelay owner, final EditorProto$Edits edits, final long timestamp) {
        owner.notifyListeners(edits, timestamp);
    }

    /**
     * Calls every live listener for this relay's docId in list order while holding listenersLock;
     * null entries are skipped and kept.
     */
    public final void notifyListeners(final EditorProto$Edits edits, final long editTimestamp) {
        try {
            listenersLock.lock();

            final List<WeakReference<EditsListener>> roleListeners;
            final ArrayList<WeakReference<EditsListener>> toRemove = new ArrayList<>();
            roleListeners = listeners.get(docId);
            if (roleListeners != null) {
                for (final WeakReference<EditsListener> ref : roleListeners) {
                    if (ref != null) {
                        final EditsListener l = ref.get();
                        if (l != null) {
                            l.onEdits(edits, editTimestamp);
                        } else {
                            // Cleared references are collected and removed after the loop, so the
                            // list is not changed while it is being iterated.
                            toRemove.add(ref);
                        }
                    }
                }
            }
            // When no list exists, toRemove is empty, so this loop never touches the null list.
            for (final WeakReference<EditsListener> ref : toRemove) {
                roleListeners.remove(ref);
            }
            if (roleListeners == null || roleListeners.isEmpty()) {
                // Clean up memory
                listeners.remove(docId);
            }
        } finally {
            listenersLock.unlock();
        }
    }
}

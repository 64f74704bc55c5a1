/*
 * View holder of a library card, plus the thumbnail pipeline. Binding pushes a LoadRequest onto
 * the static queue and starts a Loader if fewer than maxLoaders are running, with both steps done
 * under lock. Each Loader takes the newest request, waits 30 ms for a cancel, loads a half-screen
 * thumbnail or falls back to the shared placeholder, and posts the result to the main thread.
 * deliver applies it only if the holder's token still matches the request's. onDataChanged cancels
 * and clears everything queued when the cursor changes.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.CardViewWithFullWidthSupport;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holder of one card of the library grid. Thumbnail bitmaps are loaded by a few shared Loader
 * tasks that drain one static queue of LoadRequests; the token of a holder tells which bind a
 * result belongs to.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Guards queue, runningLoaders and every holder's token.
     */
    public static final Lock lock = new ReentrantLock();
    /**
     * Signalled when the queue changes; idle Loaders wait on it for up to 500 ms.
     */
    public static final Condition condition = lock.newCondition();
    /**
     * New requests go on the end and Loaders take from the end, so it works as a stack.
     */
    public static final List<LoadRequest> queue = new LinkedList<>();
    /**
     * Read and changed only under lock; a Loader decrements it just before returning.
     */
    public static int runningLoaders = 0;
    public static final int maxLoaders = 2;

    public final CardViewWithFullWidthSupport card;
    public final CardThumbnailLayout thumbnail;
    /**
     * Bumped on every bind; -1 is never a live value.
     */
    public long token = 0;
    /**
     * The request last made for this holder; deliver clears it only if it is still that same
     * request.
     */
    public LoadRequest loadRequest = null;

    public CardViewHolder(CardViewWithFullWidthSupport view) {
        super(view);
        card = view;
        thumbnail = (CardThumbnailLayout) view.findViewById(R.id.card_thumbnail);
    }

    /**
     * Called before the adapter swaps its cursor. Every queued request still points at rows of the
     * old cursor, so all of them are cancelled and dropped; running loaders see the empty queue
     * and stop after their idle wait.
     */
    public static void onDataChanged() {
        try {
            lock.lock();
            for (LoadRequest request : queue) {
                // cancel also wakes a Loader blocked in awaitCancel on that request.
                request.cancel();
            }
            queue.clear();
            // Idle Loaders wake, find the queue still empty and start a new 500 ms wait.
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * One pending thumbnail load. The holder is weak, so a queued request does not keep a
     * recycled card alive.
     */
    public static final class LoadRequest {
        public final WeakReference<CardViewHolder> holderRef;
        public final long rowId;
        public final long token;
        public final FutureTask<Bitmap> placeholder;
        public final ThumbnailCursor data;
        public final int position;
        public final Lock cancelLock = new ReentrantLock();
        public final Condition cancelCondition = cancelLock.newCondition();
        public boolean cancelled = false;

        public LoadRequest(CardViewHolder holder, long rowId, long token, FutureTask<Bitmap> placeholder,
                           ThumbnailCursor data, int position) {
            this.holderRef = new WeakReference<>(holder);
            this.rowId = rowId;
            this.token = token;
            this.placeholder = placeholder;
            this.data = data;
            this.position = position;
        }

        public void cancel() {
            try {
                cancelLock.lock();
                cancelled = true;
                // signal, not signalAll: only the Loader that took the request waits on it.
                cancelCondition.signal();
            } finally {
                cancelLock.unlock();
            }
        }

        public boolean isCancelled() {
            try {
                cancelLock.lock();
                return cancelled;
            } finally {
                cancelLock.unlock();
            }
        }

        /**
         * Waits up to the given time for a cancellation, so a card that only flies by while the
         * list scrolls is never decoded. Returns true when the request was cancelled.
         */
        public boolean awaitCancel(long millis) {
            try {
                cancelLock.lock();
                if (!cancelled) {
                    cancelCondition.await(millis, TimeUnit.MILLISECONDS);
                }
                // Returns the flag whether the wait timed out, was signalled or woke spuriously.
                return cancelled;
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and returns the flag as it stands.
                return cancelled;
            } finally {
                cancelLock.unlock();
            }
        }
    }

    /**
     * Drains the shared queue, newest request first, so the cards bound last (the ones on screen)
     * load first. It stops after the queue stays empty for 500 ms and then frees its slot in
     * runningLoaders.
     */
    public static final class Loader extends BackgroundTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final Handler handler;
        public final Lock queueLock;
        public final Condition queueCondition;
        public final List<LoadRequest> requests;

        public Loader(Context context, Handler handler, Lock lock, Condition condition, List<LoadRequest> queue) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.handler = handler;
            this.queueLock = lock;
            this.queueCondition = condition;
            this.requests = queue;
        }

        @Override
        public Void processInBackground(Void... params) {
            while (true) {
                LoadRequest request = null;
                try {
                    queueLock.lock();
                    while (requests.isEmpty()) {
                        // await returns false on timeout; a signal that leaves the queue empty
                        // starts another full 500 ms wait.
                        if (!queueCondition.await(500, TimeUnit.MILLISECONDS) && requests.isEmpty()) {
                            break;
                        }
                    }
                    if (!requests.isEmpty()) {
                        // Removes the last element, the request bound most recently.
                        request = requests.remove(requests.size() - 1);
                    } else {
                        // The slot is freed under the same lock the adapter checks, so a new
                        // request either sees this loader running or starts a new one.
                        --runningLoaders;
                        return null;
                    }
                } catch (InterruptedException e) {
                    // An interrupt also frees the slot, so the count stays right.
                    --runningLoaders;
                    return null;
                } finally {
                    queueLock.unlock();
                }
                final Context context = contextRef.get();
                if (context == null) {
                    // Once the context has been collected, requests are still taken off the queue
                    // but never loaded.
                    continue;
                }
                // A card bound and recycled within 30 ms is cancelled during this wait and never
                // decoded; a collected holder is skipped too.
                if (request.awaitCancel(30) || request.holderRef.get() == null) {
                    continue;
                }
                final LoadRequest current = request;
                final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Bitmap bitmap = null;
                try {
                    // Half the screen size in each direction is the target size; passing
                    // isCancelled lets the load stop partway through.
                    bitmap = ThumbnailLoader.loadThumbnail(context, current.data, current.position,
                            metrics.widthPixels / 2, metrics.heightPixels / 2, current::isCancelled);
                } catch (Exception e) {
                    CrashLogger.logException(e, "cvh", "loading card thumbnail", null);
                }
                if (current.isCancelled()) {
                    // A late cancel discards the result without posting it.
                    continue;
                }
                if (bitmap == null) {
                    // A row whose file cannot be read shows the shared "file not found" image.
                    try {
                        // FutureTask.get blocks until the shared placeholder task has run; if it
                        // fails, null is delivered.
                        bitmap = current.placeholder.get();
                    } catch (Exception e) {
                        bitmap = null;
                    }
                }
                final Bitmap result = bitmap;
                // Posted to the handler's thread; the checks in deliver run again there.
                handler.post(() -> deliver(current, result));
            }
        }

        /**
         * Runs on the main thread. A result is shown only if the holder is still bound to the bind
         * that asked for it.
         */
        public static void deliver(LoadRequest request, Bitmap bitmap) {
            final CardViewHolder holder = request.holderRef.get();
            if (holder == null || request.isCancelled()) {
                return;
            }
            final long token;
            try {
                lock.lock();
                // Read under lock because holder tokens are guarded by it.
                token = holder.token;
            } finally {
                lock.unlock();
            }
            // A mismatch means the holder was bound again: a request with token 7 is dropped once
            // the holder holds 8.
            if (token != request.token) {
                return;
            }
            final ThumbnailView imageView = holder.thumbnail.getImageView();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            // Compared by identity, so a newer request for the same holder is not cleared.
            if (holder.loadRequest == request) {
                holder.loadRequest = null;
            }
        }
    }
}

/*
 * Turns one screenshot into thumbnail rectangles and recognized text in the background.
 * processInBackground waits on the ScreenProcessor's bitmap future, feeds the bitmap to a new
 * ThumbnailRequest, and blocks until the thumbnail listener reports rectangles. Its finally block
 * then hands the worker to the ScreenProcessor under the processor's own lock, flag and condition,
 * which this task shares. The recognition listener forwards text to the activity, and
 * onPostExecute tells the activity that the screenshot is ready.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.ScreenInfoProto$FileAdditionalInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;

import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FastTrackProcessTask extends BackgroundTask<Void, Void, Bitmap> {
    public final static String TAG3 = FastTrackProcessTask.class.getSimpleName();
    /**
     * Holds the application context weakly; processInBackground and onPostExecute stop early once
     * it has been collected.
     */
    public WeakReference<Context> contextRef;
    public final ThumbnailRequest.ScreenshotListener recognitionListener;
    public final ThumbnailRequest.ScreenshotListener thumbnailListener;
    public final ScreenProcessor processTaskInfo;
    /**
     * thumbnailResults, resultReady and resultFlag are written by the thumbnail listener and read
     * by processInBackground, always under resultLock.
     */
    public Vector<ThumbnailRequest.CropRect> thumbnailResults = null;
    public boolean resultReady = false;
    public final Lock resultLock = new ReentrantLock();
    public boolean resultFlag = false;
    public final Condition resultCondition = resultLock.newCondition();
    public final Point viewSize;
    public final long sequenceId;
    public final Lock processLock;
    public final Condition processCondition;
    public final AtomicBoolean processedFlag;

    public FastTrackProcessTask(Context context, ScreenProcessor task, Point viewSize) {
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.viewSize = viewSize;
        this.processTaskInfo = task;
        this.sequenceId = task.timestamp;
        // The lock, the condition and the running flag are the ScreenProcessor's own objects, so a
        // thread waiting on the processor sees the handover made in processInBackground's finally
        // block.
        this.processLock = task.lock;
        this.processCondition = task.ready;

        this.recognitionListener = new ThumbnailRequest.ScreenshotListener() {
            @Override
            public void onTextUpdated(ScreenInfoProto$RecognizedText text) {
                // Dropped once cancelled. The callback is cast to FastTrackCallback, so any other
                // ProcessCallback type would throw here.
                if (isCancelled()) {
                    return;
                }
                ScreenProcessor.ProcessCallback callback = processTaskInfo.callback;
                String.format("onRecognizedTextUIThread Callback = %s", callback);
                if (callback != null) {
                    FastTrackActivity activity = ((FastTrackActivity.FastTrackCallback)callback).activityRef.get();
                    // The activity is held weakly; a null reference means it is gone, and the text
                    // is discarded.
                    if (activity != null) {
                        FastTrackActivity.onTextRecognized(activity, text);
                    }
                }
            }

            @Override
            public void onProcessingStart() { }

            @Override
            public void onReset() { }

            @Override
            public void onRectanglesUpdated(Vector<ThumbnailRequest.CropRect> thumbnails,
                                            RecentItem screenshot, boolean hasLayout) { }

            @Override
            public void onDocIdChanged(long id) { }

            @Override
            public void onScreenshotUpdated(RecentItem screenshot, Rect visibleRect,
                                            ScreenInfoProto$FileAdditionalInfo info ) { }
        };

        this.thumbnailListener = new ThumbnailRequest.ScreenshotListener() {
            @Override
            public void onTextUpdated(ScreenInfoProto$RecognizedText text) { }

            @Override
            public void onProcessingStart() {
                ScreenProcessor.ProcessCallback callback = processTaskInfo.callback;
                if (callback != null) {
                    FastTrackActivity activity = ((FastTrackActivity.FastTrackCallback)callback).activityRef.get();
                    if (activity != null) {
                        FastTrackActivity.onProcessingStarted(activity);
                    }
                }
            }

            @Override
            public void onScreenshotUpdated(RecentItem screenshot, Rect visibleRect,
                                            ScreenInfoProto$FileAdditionalInfo info ) { }

            @Override
            public void onReset() { }

            @Override
            public void onRectanglesUpdated(Vector<ThumbnailRequest.CropRect> vector,
                                            RecentItem screenshot, boolean hasLayout) {
                String.format("onNewThumbnailsAnyThread screenshot = %s" +
                                " mFTProcessTaskInfo.mScreenshot = %s", screenshot,
                        processTaskInfo.bitmapTask);
                // On cancel resultReady stays false, so processInBackground keeps waiting until
                // its thread is interrupted.
                if (isCancelled()) {
                    return;
                }
                resultLock.lock();
                thumbnailResults = vector;
                resultReady = true;
                // resultFlag is set after the signal but before the unlock, so the woken thread
                // can read it only once this block releases the lock.
                resultCondition.signal();
                resultFlag = hasLayout;
                resultLock.unlock();
            }

            @Override
            public void onDocIdChanged(long id) { }
        };
        this.processedFlag = task.running;
    }

    @Override
    public Bitmap processInBackground(Void... params) {
        ThumbnailRequest worker = null;
        try {
            Context context = contextRef.get();
            if (context == null) {
                // This early return still goes through the finally block, which hands over a null
                // worker and signals the processor.
                return null;
            }
            worker = new ThumbnailRequest(context,
                    viewSize.x, viewSize.y);

            // Both listeners are attached: one through addListener, the other by adding it to the
            // listeners collection directly.
            worker.addListener(null, recognitionListener);
            worker.listeners.add(thumbnailListener);
            worker.videoPath = processTaskInfo.imagePath;

            Bitmap bmp = null;

            try {
                // Blocks until the bitmap future completes; a failed future is logged and leaves
                // bmp null, which ends the task.
                bmp = processTaskInfo.bitmapTask.get();
                String.format("After read future bitmap = %s", bmp);
            } catch (InterruptedException e) {
                return null;
            } catch (ExecutionException e) {
                CrashLogger.logException(e, TAG3, "Reading future bitmap", null);
            }

            if (bmp == null) {
                return null;
            }

            // sequenceId is the ScreenProcessor's timestamp; the wait below ends when the
            // thumbnail listener reports rectangles.
            worker.processBitmap(bmp, sequenceId, false, false);

            try {
                resultLock.lock();
                // The flag also covers results that arrive before the wait starts, and the loop
                // absorbs spurious wake-ups.
                while (!resultReady) {
                    resultCondition.await();
                }
            } catch (InterruptedException e) {
                // A cancelled worker is not handed over to the task info
                worker.cancelTasks();
                worker = null;
            } finally {
                resultLock.unlock();
            }
            return bmp;
        } finally {
            // Runs on every exit path, so a waiter on the processor's condition is always woken.
            // worker is null when the task ended early or was interrupted, and otherwise it is the
            // live ThumbnailRequest.
            processLock.lock();
            processedFlag.set(true);
            processTaskInfo.worker = worker;
            processCondition.signal();
            processLock.unlock();
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        String.format("ProcessScreenshotsFastTrackAsyncTask.onPostExecute " +
                "processTaskInfo = %s bitmap = %s", processTaskInfo, bitmap);
        // Nothing is reported when processing produced no bitmap or the context is gone.
        if (bitmap == null || processTaskInfo == null || contextRef.get() == null) {
            return;
        }

        ScreenProcessor.ProcessCallback callback = processTaskInfo.callback;
        String.format("Callback = %s", callback);

        if (callback != null) {
            // sourceInfo is built from the bitmap only the first time; an existing one is kept.
            if (processTaskInfo.sourceInfo == null) {
                processTaskInfo.sourceInfo = new RecentItem(contextRef.get(), bitmap);
            }
            RecentItem info = processTaskInfo.sourceInfo;

            FastTrackActivity activity = ((FastTrackActivity.FastTrackCallback)callback).activityRef.get();

            if (activity != null) {
                FastTrackActivity.onScreenshotReady(activity);
            }
        }
    }

    @Override
    public void onCancelled(Bitmap bitmap) {
        super.onCancelled(bitmap);
    }
}

/*
 * Shows a video timeline. Once a video is set and the view is measured, a background task loads
 * the video's size and duration and a thumbnail strip, which is drawn in the lower half with
 * shaded ranges and labeled markers. Touches become a selection time in microseconds. Dragging
 * streams frames at the finger's time to the listener through a VideoThumbnails request; on
 * release that request goes to a low-priority task and the final time is reported. Trim state
 * lives in a PlaybackRangeTracker that is replaced when a new duration arrives and is edited by
 * the setTrim methods.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import app.overlay.AppUtils;
import app.overlay.BackgroundTask;
import app.overlay.BitmapFrameCallback;
import app.overlay.PlaybackRangeTracker;
import app.overlay.VideoThumbnails;
import app.overlay.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class VideoTrimView extends View {

    /**
     * onThumbnailReady receives each frame delivered during a drag; onSelectionMoved receives the
     * final time in microseconds after release, posted to the UI thread.
     */
    public interface SelectionListener {
        void onThumbnailReady(Bitmap bitmap);
        void onSelectionMoved(final long selectionTime);
    }

    /**
     * The strip drawn at the bottom of the view; touches are handled only once it exists.
     */
    public Bitmap thumbnail;

    /**
     * Shared between the view and its ThumbnailTask; duration is in microseconds, the unit
     * getSelectionTime converts from.
     */
    public static final class VideoMetadata {
        public Size size;
        public Long duration;
    }

    /**
     * Builds the strip for one video and view size, holding the view weakly so a pending task does
     * not keep it alive.
     */
    public static final class ThumbnailTask extends BackgroundTask<Void, Void, Bitmap> {

        public final WeakReference<VideoTrimView> viewRef;
        public final String videoPath;
        public final int thumbWidth, thumbHeight;
        public final VideoMetadata metadata;
        public final Runnable onDone;

        @Override
        public void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);

        }

        @Override
        public Bitmap processInBackground(final Void... voids) {
            // A collected view ends the task with no bitmap.
            VideoTrimView view = viewRef.get();
            if (view == null) {
                return null;
            }

            Pair<Size, Long> videoInfo =
                    AppUtils.getVideoInfo(view.getContext().getApplicationContext(), videoPath);

            // A task that a newer load (another video or size) has replaced leaves the view alone.
            if (view.thumbnailTask != this) {
                return null;
            }
            // A failed lookup clears the size, which skips the strip; duration keeps whatever
            // value it had.
            if (videoInfo == null) {
                metadata.size = null;
            } else {
                metadata.size     = videoInfo.first;
                metadata.duration = videoInfo.second;

                // onDone posts the tracker update to the main thread before the strip is built.
                onDone.run();
            }

            // The fields hold the full view size. The local thumbHeight is half the view height,
            // and the inner thumbWidth is the per-frame width scaled to keep the video's aspect
            // ratio.
            final int viewWidth    = thumbWidth;
            final int viewHeight   = thumbHeight / 2;
            final int thumbHeight  = viewHeight;
            Bitmap thumbnail       = null;

            if (metadata.size != null && metadata.duration != null) {
                final int thumbWidth = metadata.size.getWidth() * thumbHeight / metadata.size.getHeight();
                thumbnail = Bitmap.createBitmap(viewWidth, thumbHeight, Bitmap.Config.ARGB_8888);

                final Canvas canvas = new Canvas(thumbnail);
                final Rect src      = new Rect();
                final Rect dst      = new Rect();
                final Paint paint   = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setFilterBitmap(true);

                // The strip bitmap, canvas, paint and both rects are handed to BitmapFrameCallback
                // for the frames of this request.
                final VideoThumbnails.ThumbnailRequest request =
                        VideoThumbnails.newRequest(thumbWidth, thumbHeight, videoPath,
                                new BitmapFrameCallback(this, src, dst, thumbHeight, canvas, paint, thumbnail), null);

                // Example: a 1000 by 200 view and a 1920 by 1080 video give frames 1920 * 100 /
                // 1080 = 177 wide and ceil(1000 / 177) = 6 frames; a 12,000,000 microsecond video
                // then gets offsets 0, 2,000,000 up to 10,000,000.
                final int numFrames   = (int)Math.ceil((float)viewWidth / thumbWidth);
                final long frameTime  = metadata.duration / numFrames;
                long       offset     = 0;

                for (int i = 0; i < numFrames; ++i) {
                    request.enqueue(offset);
                    offset += frameTime;
                }

                // This background thread waits in waitForFrames, then cancels the request and
                // returns the strip.
                request.start();
                request.waitForFrames();
                request.cancel();
            }

            return thumbnail;
        }

        public ThumbnailTask(final VideoTrimView view,
                             final String videoPath,
                             final int width,
                             final int height,
                             final VideoMetadata metadata,
                             final Runnable onDone)
        {
            this.viewRef       = new WeakReference<>(view);
            this.videoPath     = videoPath;
            this.thumbWidth    = width;
            this.thumbHeight   = height;
            this.metadata      = metadata;
            this.onDone        = onDone;
        }
    }

    /**
     * Size used by the last started load; together with lastPath it lets startThumbnailLoad ignore
     * repeated measures.
     */
    public int measuredWidthCache   = 0;
    public int measuredHeightCache  = 0;

    /**
     * lastPath is the path of the last started load; setVideo clears it to force a reload.
     */
    public String lastPath;
    public String videoPath;

    public final VideoMetadata metadataHolder = new VideoMetadata();
    public SelectionListener listener;
    /**
     * Selected time in microseconds, set from the touch x.
     */
    public long selectionTime = 0;

    /**
     * trimTask is the frame request of the current drag; thumbnailTask is the newest strip task,
     * which each task compares itself against.
     */
    public VideoThumbnails.ThumbnailRequest trimTask;
    public ThumbnailTask thumbnailTask;

    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts with zero duration and is replaced once metadata arrives.
     */
    public PlaybackRangeTracker trimSpec = new PlaybackRangeTracker(0L);
    public final RectF rect = new RectF();
    /**
     * Passed to the drag request and used to post the tracker update from ThumbnailTask.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public VideoTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels only the drag request; a running ThumbnailTask holds the view weakly.
        cancelTask();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every measure pass asks for a load; startThumbnailLoad ignores passes with the same path
        // and size.
        startThumbnailLoad();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (thumbnail != null) {
            // Bottom-aligned, so the strip fills the lower half that drawRange shades.
            canvas.drawBitmap(thumbnail, 0f, getHeight() - thumbnail.getHeight(), null);
        }

        // Shades the span up to getEndFromZero, the span from getRangeStart to the video end, and
        // each stored range.
        drawRange(canvas, 0L, trimSpec.getEndFromZero());
        drawRange(canvas, trimSpec.getRangeStart(), trimSpec.durationUs);

        for (PlaybackRangeTracker.TimeRange range : trimSpec.ranges) {
            drawRange(canvas, range.start, range.end);
        }

        // The begin and end labels sit on the second text line (level 1), the selection time on
        // the first.
        drawMarker(canvas, trimSpec.getEndFromZero(), 1, getContext().getString(R.string.video_trim_label_begin), Color.DKGRAY);
        drawMarker(canvas, trimSpec.getRangeStart(), 1, getContext().getString(R.string.video_trim_label_end), Color.DKGRAY);
        drawMarker(canvas, selectionTime, 0, getSelectionTime(), Color.DKGRAY);

        // While a mark is pending, its red line and the span to the current selection are drawn;
        // min and max let the finger be on either side of the mark.
        if (trimSpec.isPending()) {
            drawMarker(canvas, trimSpec.pendingStart, 1, "", Color.RED);
            drawRange(canvas, Math.min(trimSpec.pendingStart, selectionTime), Math.max(trimSpec.pendingStart, selectionTime));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only once the strip and both metadata values exist; otherwise the
        // event goes to View.
        final boolean dragTarget = thumbnail != null &&
                metadataHolder.duration != null &&
                metadataHolder.size != null;

        if (dragTarget) {
            final long   duration      = metadataHolder.duration;
            final Size   videoSize     = metadataHolder.size;
            // Example: width 1000, the finger at x = 250 and a 12,000,000 microsecond video give
            // selectionTime 3,000,000. An x outside the view is clamped to 0 or the width.
            final float  clampedX      = Math.max(0, Math.min(getWidth(), event.getX()));

            selectionTime   = (long)(duration * clampedX / getWidth());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (videoPath != null) {
                        // A new press replaces any previous drag request, created at the full
                        // video width and height.
                        cancelTask();
                        trimTask = VideoThumbnails.newRequest(videoSize.getWidth(), videoSize.getHeight(), videoPath, new VideoThumbnails.ThumbnailRequest.FrameListener() {
                            @Override
                            public void onFrame(long timeUs, int number, Bitmap bitmap) {
                                final VideoThumbnails.ThumbnailRequest request = trimTask;
                                if (request != null) {
                                    try {
                                        // For each delivered frame, keepLatest is set and
                                        // frameAvailable signalled under the request's lock, and
                                        // the frame then goes to the listener.
                                        request.lock.lock();
                                        request.keepLatest = true;
                                        request.frameAvailable.signal();
                                    } finally {
                                        request.lock.unlock();
                                    }
                                }

                                if (listener != null) {
                                    listener.onThumbnailReady(bitmap);
                                }
                            }
                        }, handler);

                        trimTask.start();
                        trimTask.enqueue(selectionTime);
                        invalidate();

                        return true;
                    }
                    // With no video path the press goes to View, yet later moves and the release
                    // are still consumed above.
                    break;
                case MotionEvent.ACTION_UP:
                    if (trimTask != null) {
                        // On release the drag request is passed to a low-priority extract task
                        // that cancels it when it finishes, unless a new drag has replaced it.
                        final VideoThumbnails.ThumbnailRequest released = trimTask;
                        TaskRunner.executeOnLowPriority(new VideoThumbnails.ThumbnailRequest.ExtractTask(released, () -> {
                            if (trimTask == released) cancelTask();
                        }));
                        // Posted, so the listener runs after this event on the UI thread.
                        post(() -> {
                            if (listener != null) {
                                listener.onSelectionMoved(selectionTime);
                            }
                        });
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (trimTask != null) {
                        // Each move queues the new time on the same request.
                        trimTask.enqueue(selectionTime);
                    }
                    invalidate();
                    return true;
            }
        }

        // Other actions, such as cancel, go to View.
        return super.onTouchEvent(event);
    }

    /**
     * Needs a video and a non-zero measured size. Example: the same video measured again at 1000
     * by 200 returns early, while 1000 by 300 starts a new task.
     */
    public final void startThumbnailLoad() {
        if (videoPath == null
                || getMeasuredWidth() == 0
                || getMeasuredHeight() == 0) {
            return;
        }

        final boolean samePath = videoPath.equals(lastPath);

        lastPath = videoPath;

        // A new path forgets the cached size, so it always loads.
        if (!samePath) {
            measuredWidthCache = measuredHeightCache = 0;
        }

        // Skips reloading only when both dimensions are unchanged.
        if (getMeasuredWidth() == measuredWidthCache
                && getMeasuredHeight() == measuredHeightCache) {
            return;
        }

        measuredWidthCache   = getMeasuredWidth();
        measuredHeightCache  = getMeasuredHeight();

        // When metadata arrives for a new video the trim tracker is replaced on the main thread;
        // a new size of the same video keeps its marks once its tracker has the duration.
        TaskRunner.executeOnHighPriority(thumbnailTask = new ThumbnailTask(this, videoPath, getMeasuredWidth(), getMeasuredHeight(), metadataHolder, () -> handler.post(() -> {
            // Runs on the main thread after the task has metadata. A tracker still built from 0L
            // or from another video's duration is replaced, which drops its ranges.
            if (metadataHolder.duration != null && (!samePath || trimSpec.durationUs != metadataHolder.duration)) {
                trimSpec = new PlaybackRangeTracker(metadataHolder.duration);
            }
        })));
    }

    // region Exposed Methods

    /**
     * Shows the strip drawn so far; called from the decoding thread, so the redraw is posted.
     */
    public static void setThumbnail(VideoTrimView view, Bitmap bitmap) {
        view.thumbnail = bitmap;
        view.postInvalidate();
    }

    public void setNewSelectionPointListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Set trim mark.
     *
     * @param trimMark a timestamp, in microseconds.
     */
    public void setTrimMark(long trimMark) {
        // Only the pending start changes; setTrimCut later calls addRange with this pending start
        // still set.
        trimSpec.pendingStart = trimMark;
        invalidate();
    }

    /**
     * @param trimStart a timestamp, in microseconds.
     */
    public void setTrimEnd(long trimStart) {
        // setTrimEnd and setTrimBegin each set pendingStart and pass the other bound to addRange:
        // the duration for the end, or trimEnd after a 0 start for the beginning.
        trimSpec.pendingStart = trimStart;
        trimSpec.addRange(trimSpec.durationUs);
        invalidate();
    }

    /**
     * @param trimEnd a timestamp, in microseconds.
     */
    public void setTrimBegin(long trimEnd) {
        trimSpec.pendingStart = 0L;
        trimSpec.addRange(trimEnd);
        invalidate();
    }

    public void setTrimCut(long start) {
        // Relies on the pendingStart already held by the tracker, such as one set by setTrimMark.
        trimSpec.addRange(start);
        invalidate();
    }

    /**
     * Set the video to load.
     * @param videoPath path to video file to load.
     */
    public void setVideo(final String videoPath) {
        // Clearing lastPath makes startThumbnailLoad treat even the same path as new; the old
        // strip is dropped after the load starts.
        lastPath   = null;
        this.videoPath = videoPath;

        cancelTask();
        startThumbnailLoad();

        thumbnail = null;
        invalidate();
    }

    public PlaybackRangeTracker getVideoTrimSpec() {
        return trimSpec;
    }

    // endregion

    // region PrivateMethods

    public final void cancelTask() {
        if (trimTask != null) {
            // Only the drag request is cancelled; thumbnailTask is left to its own staleness
            // check.
            trimTask.cancel();
            trimTask = null;
        }
    }

    public final void drawRange(Canvas canvas, long start, long end) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x7F000000);

        // Covers the lower half between the x positions of the two times.
        rect.set(timeToX(start), getHeight() / 2, timeToX(end), getHeight());

        canvas.drawRect(rect, paint);
    }

    public final void drawMarker(Canvas canvas, long time, int level, String label, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        float x = timeToX(time);

        canvas.drawLine(x, 0, x, getHeight(), paint);

        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        // Text size is a fifth of the view height, and level picks the baseline: level 0 at one
        // text height, level 1 at two.
        paint.setTextSize(getHeight() / 5);

        float measuredText = paint.measureText(label);

        // Example: width 1000, x 900 and a 150-pixel label give 900 + 150 >= 1000, so the label
        // starts at 730, left of the line.
        float textX = x + measuredText >= getWidth()
                ? x - measuredText - 20
                : x + 20;
        float textY = paint.getTextSize() * (level + 1);

        canvas.drawText(label, textX, textY, paint);
    }

    public final float timeToX(long timestamp) {
        // With no duration yet, 1 avoids division by zero. Otherwise x = timestamp * width /
        // duration; for example 3,000,000 of 12,000,000 on a 1000-pixel view gives 250, the
        // inverse of the touch mapping.
        long duration = metadataHolder.duration == null
                ? 1
                : metadataHolder.duration;

        return (float)timestamp * getWidth() / duration;
    }

    private void setBitmapAnyThread(final Bitmap bitmap) {
        // Posting makes the field change and the redraw happen on the UI thread, whatever thread
        // the caller is on.
        post(() -> {
            thumbnail = bitmap;
            invalidate();
        });
    }

    private String getSelectionTime()
    {
        // Converts microseconds to whole minutes and seconds, e.g. 125,000,000 becomes 02m:05s;
        // Locale.US fixes the digits.
        int minutes =  (int) ((selectionTime / 1000000  ) / 60);
        int seconds =  (int) ((selectionTime / 1000000  ) % 60);

        return String.format(Locale.US, "%02dm:%02ds", minutes, seconds);
    }

    // endregion
}

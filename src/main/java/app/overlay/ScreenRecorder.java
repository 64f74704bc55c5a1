/*
 * Captures screen images from an ImageReader into one shared Bitmap and lets a FrameCopyThread
 * draw that Bitmap onto a Surface at a fixed interval, with MediaCodec and MediaMuxer fields for
 * the encoded output. The image callback and the copy thread share the frame through one-element
 * arrays guarded by frameLock and signalled through frameReady. Pause requests queue up under
 * stateLock and gate which images are copied. stopRecording clears recording, stops the copy
 * thread, then releases the encoder, muxer and surfaces in that order.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.view.Surface;

import java.util.LinkedList;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenRecorder implements ImageReader.OnImageAvailableListener {
    public static final String TAG = ScreenRecorder.class.getSimpleName();
    public Condition frameReady;
    public Bitmap[] latestFrame;
    public final boolean[] frameReadyFlag;
    /**
     * Must be set before the first image arrives, because the shared Bitmap is sized from these
     * once and then reused.
     */
    public int frameWidth;
    public int frameHeight;

    public MediaCodec encoder;
    public Surface encoderSurface;
    public Surface copySurface;
    public final MediaMuxer[] muxer;
    public int trackIndex;
    public final AtomicBoolean started;
    public final AtomicBoolean recording;
    public final AtomicLong lastTimestamp;
    public Lock frameLock;
    public long baseTimeNanos;
    public final AtomicLong durationUs;
    public Lock stateLock;
    /**
     * Requested pause states in call order: isPaused reads the last entry, while onImageAvailable
     * reads the first one while a resume is pending.
     */
    public LinkedList<Boolean> pauseStates;
    public final AtomicBoolean paused;
    public final AtomicBoolean resumePending;
    public MediaCodec.Callback codecCallback;
    public final AtomicLong frameCount;
    public long ptsOffset;
    public final AtomicLong frameTime;
    public final AtomicBoolean finished;
    public AudioEncoder sink;
    public FrameStatsTask statsTask;
    public final AtomicLong videoFrameCount;

    public FrameCopyThread copyThread;
    public ImageReader imageReader;

    /**
     * Clapperboard and audio start state, set by the capture service before encoding starts:
     * delayStart and delayFrames hold back the start of encoding and of frame feeding,
     * audioPending is cleared once the audio sink is prepared, stopRequested asks the sink to end,
     * firstFrameTime is -1 until the first frame, and startDeadline is the elapsedRealtime by
     * which the start is due.
     */
    public final AtomicBoolean delayStart = new AtomicBoolean(false);
    public final AtomicBoolean delayFrames = new AtomicBoolean(false);
    public final AtomicBoolean audioPending = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicLong pausedDuration = new AtomicLong(0L);
    public final AtomicLong firstFrameTime = new AtomicLong(-1L);
    public long startDeadline;


    public String outputPath = "";

    /**
     * Builds an H.264 (AVC) format; an I-frame interval of 1 asks for a key frame about every
     * second.
     */
    public static MediaFormat createFormat(int frameRate, int bitRate, int width, int height, int colorFormat) {

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);


        return format;
    }


    /**
     * duration is stored as the caller's own AtomicLong, so updates through either reference are
     * seen by both.
     */
    public ScreenRecorder(AtomicLong duration) {
        frameLock = new ReentrantLock();
        frameReady = frameLock.newCondition();
        latestFrame = new Bitmap[1]; // Wrapped Bitmap in array
        frameReadyFlag = new boolean[1];  // Wrapped boolean
        frameWidth = 0;
        frameHeight = 0;
        muxer = new MediaMuxer[1]; // Wrapped MediaMuxer
        trackIndex = -1;
        started = new AtomicBoolean(false);
        recording = new AtomicBoolean(false);
        lastTimestamp = new AtomicLong(-1L);
        stateLock = new ReentrantLock();
        pauseStates = new LinkedList<>();
        paused = new AtomicBoolean(false);
        resumePending = new AtomicBoolean(false);
        frameCount = new AtomicLong(0L);
        ptsOffset = 0L;
        frameTime = new AtomicLong(0L);
        finished = new AtomicBoolean(false);
        videoFrameCount = new AtomicLong();
        durationUs = duration;
    }


    /**
     * Pausing cancels the once-a-second frame stats task; resuming schedules a new one that first
     * runs after one second.
     */
    public void setPaused(boolean pause) {

        if (pause) {
            if (statsTask != null) {
                statsTask.cancel();
                statsTask = null;
            }
        } else {
            // A resume also ends the clapperboard's hold on encoding and frame feeding.
            delayStart.set(false);
            delayFrames.set(false);
            statsTask = new FrameStatsTask(videoFrameCount);
            TimerService.timer.schedule(statsTask, 1000L, 1000L);
        }

        try {
            stateLock.lock();
            // A state is queued only when it differs from the effective one, so repeated calls do
            // not stack: with effective false, setPaused(true) adds true and a second
            // setPaused(true) adds nothing. isPaused takes stateLock again here, which works
            // because the lock is reentrant.
            if (this.isPaused() != pause)
                pauseStates.add(pause);
        } finally {
            stateLock.unlock();
        }

    }

    /**
     * With a null encoder it returns false at once, so a second call changes nothing.
     */
    public boolean stopRecording() {

        if (encoder == null)
            return false;

        String strReport = "vid frames = " + videoFrameCount.get() + " dur ms = " + (durationUs.get()/1000);
        Analytics.logDebug(Analytics.appContext, strReport);

        // Clearing recording first makes onImageAvailable drop new images before the objects they
        // feed are released.
        recording.set(false);

        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }

        // The copy thread is interrupted and joined before the encoder and surfaces are released,
        // so it cannot draw after release; an interrupted join restores the caller's interrupt
        // flag.
        if (copyThread != null) {
            copyThread.interrupt();
            try {
                copyThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            copyThread = null;
        }

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        boolean gplaySuccess = false;

        // A failing muxer stop is logged but release is still tried; success means release
        // returned normally.
        if (muxer[0] != null) {
            try {
                muxer[0].stop();
            } catch (IllegalStateException e) {
                CrashLogger.logException(e, TAG, "release", null);
            }
            try {
                muxer[0].release();
                gplaySuccess = true;
            } catch (Exception ignored) {
            }
            muxer[0] = null;
        }

        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }


        if (copySurface != null) {
            copySurface.release();
            copySurface = null;
        }

        trackIndex = -1;
        // True only if the muxer was released without error and frameCount is above one.
        return gplaySuccess && frameCount.get() > 1;
    }
    /**
     * Returns the most recently queued request, falling back to the paused flag when the queue is
     * empty or that entry is null.
     */
    public boolean isPaused() {
        try{
            stateLock.lock();
            if(pauseStates.size() > 0) {
                Boolean p = pauseStates.peekLast();
                return p != null ? p : paused.get();
            }else
            return paused.get();
        }finally {
            stateLock.unlock();
        }
    }


    public static final class FrameStatsTask extends TimerTask {
        public long lastCount = 0;
        public final AtomicLong counter;

        @Override
        public void run() {

            counter.get();
            lastCount = counter.get();
        }

        public FrameStatsTask(AtomicLong frameCounter){
            counter  = frameCounter;
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // try-with-resources closes the image on every path, including the early returns, so the
        // reader gets its buffer back; acquireLatestImage may return null.
        try (Image image = reader.acquireLatestImage()) {

            // While a resume is pending, frames are dropped until the oldest queued state is
            // false: an empty queue or a true or null head drops the frame, and a false head
            // clears resumePending and lets this frame through.
            if (resumePending.get()) {
                boolean p = true;
                try {
                    stateLock.lock();

                    if (pauseStates.size() > 0) {
                        Boolean b = pauseStates.peek();
                        if (null == b) {
                            return;
                        }
                        p = b;
                    }
                }finally {
                    stateLock.unlock();
                }
                    if (p)
                        return;
                    else
                        resumePending.set(false);

            }
            // Skip if recording is stopped or no image is available, or while the clapperboard
            // holds back frame feeding.
            if (!recording.get() || image == null || delayFrames.get()) return;

            // Acquire the plane with necessary pixel data
            Image.Plane[] planes = image.getPlanes();

            try {

                // Waiting at most 1 ms keeps the image callback from blocking behind the copy
                // thread; if the lock is not obtained, the frame is dropped.
                boolean locked = frameLock.tryLock(1, TimeUnit.MILLISECONDS); // Timeout of 1ms
                if (locked) {
                    try {
                        if (latestFrame[0] == null) {
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // rowPadding is the byte excess of each buffer row, and dividing it by
                            // pixelStride widens the bitmap so the whole buffer fits: width 1080,
                            // stride 4 and rowStride 4352 give 32 bytes, 8 extra pixels, a
                            // 1088-pixel bitmap.
                            int rowPadding = rowStride - pixelStride * frameWidth;

                            // Create a Bitmap wide enough to hold the row padding
                            latestFrame[0] = Bitmap.createBitmap(frameWidth + rowPadding / pixelStride, frameHeight, Bitmap.Config.ARGB_8888);
                        }

                        // Copy plane data directly to the Bitmap
                        latestFrame[0].copyPixelsFromBuffer(planes[0].getBuffer());

                        // Set flag indicating frame is ready
                        frameReadyFlag[0] = true;
                        // Wakes the copy thread; the flag set above lets it tell a real frame from
                        // a spurious wakeup.
                        frameReady.signal();
                    } finally {
                        frameLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws each newly signalled frame onto its Surface, at most once per frameIntervalNanos,
     * until it is interrupted, running is cleared, the surface becomes invalid or a draw fails.
     */
    public static class FrameCopyThread extends Thread {

        public final Surface surface;
        public final AtomicBoolean running;
        public final Bitmap[] frames;
        public final boolean[] frameReadyFlags;
        public final Lock lock;
        public final Condition frameAvailable;
        public final long frameIntervalNanos;// Frame interval in nanoseconds

        // Constructor to initialize the thread
        public FrameCopyThread(Surface surface, AtomicBoolean running, Bitmap[] frames,
                        boolean[] frameReadyFlags, Lock lock, Condition frameAvailable, long frameIntervalNanos) {
            this.surface = surface;
            this.running = running;
            this.frames = frames;
            this.frameReadyFlags = frameReadyFlags;
            this.lock = lock;
            this.frameAvailable = frameAvailable;
            this.frameIntervalNanos = frameIntervalNanos;  // Set the frame interval
        }

        @Override
        public void run() {
            super.run();

            while (!Thread.interrupted() && running.get() ) {
                long startNanos = SystemClock.elapsedRealtimeNanos();

                try {

                    if (!surface.isValid()) {
                        break;
                    }

                    Canvas canvas;
                    canvas = surface.lockCanvas(null);
                    try {
                        lock.lock();
                        // The flag is rechecked after every wakeup, and clearing it afterwards
                        // keeps one frame from being drawn twice; an interrupt while waiting ends
                        // the thread.
                        while (!frameReadyFlags[0]) {
                            try {
                                frameAvailable.await();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        frameReadyFlags[0] = false;
                        // The padded bitmap is drawn at the origin, so any padding columns land
                        // past the right edge.
                        if (frames[0] != null) {
                            canvas.drawBitmap(frames[0], 0, 0, null);
                        }
                    } finally {
                        lock.unlock();
                    }
                    surface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    // Any failure while drawing is logged and ends the thread.
                    CrashLogger.logException(e, TAG, "CopyFramesToEncoderThread", null);
                    break;
                }

                // Calculate elapsed time and wait only for the remaining time
                long elapsedNanos = SystemClock.elapsedRealtimeNanos() - startNanos;
                // Only the rest of the interval is slept: at 33,333,333 ns per frame with
                // 10,000,000 ns already spent, the thread sleeps 23 ms plus 333,333 ns. Taking the
                // remainder modulo 1,000,000 keeps the nanosecond argument in the range sleep
                // accepts.
                long remainingNanos = this.frameIntervalNanos - elapsedNanos;

                // Only wait if there is remaining time
                if (remainingNanos > 0) {
                    try {
                        Thread.sleep(remainingNanos / 1000000, (int) (remainingNanos % 1000000));  // Sleep for remaining time
                    } catch (InterruptedException e) {
                        break;  // Stop on interruption
                    }
                }
            }
        }

    }


}

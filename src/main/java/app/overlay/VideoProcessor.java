/*
 * Crops and trims video clips on a background task, writing each clip to an MPEG-4 file. It either
 * copies compressed samples straight into a MediaMuxer or, when the crop changes the frame size,
 * decodes to a surface, redraws the cropped region and re-encodes. startProcessing hands the clip
 * list to ProcessTask, which runs processVideo once per clip with a fresh VideoProcessor.
 * processVideo calls configureTracks, then loops writeVideo and writeAudio; each reads one sample
 * from its own extractor and calls advanceAndTrim to jump skipped ranges and shift the timestamp
 * offset. In re-encode mode a DecoderOutputThread releases decoded frames to the renderer while
 * the main loop draws them, and FrameCounter keeps at most two undrawn frames outstanding.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.renderscript.RenderScript;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Processes videos. Allows crop and trim
 */
public class VideoProcessor {
    // -----------------------------
    // 1) Fields
    // -----------------------------
    public List<MediaExtractor> extractors = new ArrayList<>();
    /**
     * Index of the video track in the first extractor; if it stays -1, processVideo gives up on
     * the clip.
     */
    public int videoTrack = -1;

    // These for compress video
    public MediaCodec decoder; // start and stop only on main processing thread
    /**
     * Its output goes to the SampleWriterCallback set in configureTracks, not to the loops in this
     * class.
     */
    public MediaCodec encoder;
    /**
     * Created in configureTracks with its default buffer size set to the output width and height.
     */
    public SurfaceTexture surfaceTexture;
    public EglSurfaceRenderer renderer;
    /**
     * Created but not started in configureTracks, started by processVideo, then interrupted and
     * cleared in processVideo's finally block.
     */
    public DecoderOutputThread mTakeDecodedValueAndSendToProcessingThread; // process only while processing

    // These for copy video
    public int muxerVideoTrack = -1;
    /**
     * Muxer track index for audio, set during the second pass of configureTracks.
     */
    public int muxerAudioTrack = -1;

    public MediaMuxer muxer; // start and stop only on main processing thread
    /**
     * writeAudio and the copy branch of writeVideo write nothing while this is false; processVideo
     * sets it in copy mode right after starting the muxer.
     */
    public boolean muxerStarted = false;
    public boolean audioDone = false;
    /**
     * Audio samples whose output time is not above this are skipped, so the muxer sees strictly
     * increasing audio times; -1 lets a first sample at 0 through.
     */
    public long lastAudioPts = -1;
    public long lastVideoPts = -1;

    /**
     * Allocated only in copy mode; the re-encode path reads into decoder input buffers instead.
     */
    public ByteBuffer videoBuffer;
    /**
     * Stays null when the input has no audio track, which turns writeAudio and the audio drain
     * loop into no-ops.
     */
    public ByteBuffer audioBuffer;
    public Surface inputSurface;

    /**
     * Starts at 1 so the progress division stays finite before configureTracks reads the real
     * duration.
     */
    public long durationUs = 1;
    /**
     * Percent of the duration reached by the current video sample, e.g. a sample at 2,500,000 us
     * of 10,000,000 us gives 25.
     */
    public int progress = 0;
    /**
     * Counts frames released by the decoder thread but not yet drawn; both threads change it only
     * through its lock.
     */
    public final FrameCounter frameCounter = new FrameCounter();
    /**
     * True while processVideo works on a clip; the decoder thread exits once it reads false.
     */
    public AtomicBoolean processing = new AtomicBoolean();
    /**
     * Last value handed out by nextTimestamp.
     */
    public long timestampCounter = 0;
    /**
     * Output times of samples queued to the decoder, in queueing order, consumed by nextTimestamp;
     * guarded by timestampLock.
     */
    public final Queue<Long> pendingTimestamps = new ArrayDeque<>(100);
    public final Lock timestampLock = new ReentrantLock();
    public int videoFrameCount = 0;
    public int audioFrameCount = 0;
    /**
     * Set when the video input ends or reaches the trim end; it ends the main loop in
     * processVideo.
     */
    public boolean videoDone = false;
    public MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
    public MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
    /**
     * One-element array so advanceAndTrim can change the offset in place; it is subtracted from
     * each extractor time to give the output time.
     */
    public long[] videoTimeOffset = new long[1];
    public long[] audioTimeOffset = new long[1];

    /**
     * Zeroed under startLock by the constructor.
     */
    public long[] startTime = new long[1];

    public final Lock startLock = new ReentrantLock();
    public final Condition startCondition = startLock.newCondition();
    /**
     * Raised by the decoder thread per released frame and lowered per drawn frame; the main loop
     * draws only while it is positive.
     */
    public final AtomicInteger pendingFrames = new AtomicInteger(0);
    /**
     * Resets startTime to 0 under startLock and signals startCondition so a waiter on it sees the
     * reset.
     */
    public VideoProcessor(SampleWriterCallback callback) {
        try {
            startLock.lock();
            startTime[0] = 0;
            startCondition.signal();
        } finally {
            startLock.unlock();
        }
    }

    /**
     * Clears the cancel flag first so a flag left set by an earlier run does not cancel this one;
     * returns at once, and completion or cancel is later posted on the handler.
     */
    public static void startProcessing(@NonNull Context context,
                                       @NonNull Handler handler,
                                       @NonNull List<ClipSpec> mediaCropTrim,
                                       @Nullable ProgressListener listener,
                                       @Nullable AtomicBoolean cancelFlag) {
        if (cancelFlag != null) {
            cancelFlag.set(false);
        }

        // Run the processing in the background
        TaskRunner.executeOnLowPriority(new ProcessTask(context, handler, mediaCropTrim, listener, cancelFlag));
    }

    /**
     * Processes a single clip: crop and trim.
     */
    public static void processVideo(VideoProcessor processor,
                                    @NonNull Context context,
                                    @NonNull String inputPath,
                                    @NonNull String outputPath,
                                    @NonNull Rect rect,
                                    @Nullable PlaybackRangeTracker trimmer,
                                    @NonNull ProgressListener listener,
                                    @Nullable AtomicBoolean cancelFlag) {

        // -------------------------------------
        // Initialize state for THIS file
        // -------------------------------------
        listener.onProgress(0);
        // Resets per-clip counters and flags; processing must be true before the decoder thread
        // starts, since drainOutput exits on false.
        processor.videoFrameCount = 0;
        processor.audioFrameCount = 0;
        processor.muxerStarted = false;
        processor.audioDone = false;
        processor.lastAudioPts = -1;
        processor.lastVideoPts = -1;
        processor.processing.set(true);

        // Destroyed in the finally block below, or in the IOException handler if the muxer cannot
        // be created.
        RenderScript rs = RenderScript.create(context.getApplicationContext());

        // When the size cannot be read, the whole clip is skipped and no output is written.
        Size videoSize = AppUtils.getVideoSize(context, inputPath);
        FrameCounter.reset(processor.frameCounter);

        if (videoSize != null) {
            // Rounds each crop side down to even with a floor of 8, e.g. a 301x199 rect gives
            // 300x198 and a 5-pixel-wide one gives 8.
            Size outputSize = new Size(Math.max(8, rect.width() / 2 * 2), Math.max(8, rect.height() / 2 * 2));

            String resolutionInfo = "Video resolution: w = " + videoSize.getWidth() + " h = " + videoSize.getHeight() + " outputSize = " + outputSize + " rect = " + rect;

            // If the output size differs from the video size, re-encode. Otherwise just copy
            boolean videoReEncodeCopy = !outputSize.equals(videoSize);


            // The outer catch only sees IOException from creating the muxer, because the inner try
            // catches every Exception.
            try {
                // Create output muxer
                processor.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                // Its finally releases threads, codecs, extractors and the muxer even after the
                // early cancel returns.
                try {
                    if (cancelFlag != null && cancelFlag.get()) {
                        return;
                    }

                    int outWidth = outputSize.getWidth();
                    int outHeight = outputSize.getHeight();
                    // Both extractors seek here first; 0 when there is no trimmer.
                    long startTimeUs = (trimmer == null) ? 0 : trimmer.getEndFromZero();

                    // 1) Config or copy tracks
                    processor.configureTracks(context, inputPath, outWidth, outHeight, startTimeUs, videoReEncodeCopy);

                    // Missing video, or a re-encode setup that did not produce all three parts,
                    // ends the clip; the finally block still cleans up.
                    if (processor.videoTrack == -1 || (videoReEncodeCopy && (processor.decoder == null || processor.encoder == null || processor.mTakeDecodedValueAndSendToProcessingThread == null))) {
                        return;
                    }

                    // In copy mode both tracks were already added by configureTracks, so the muxer
                    // can start now; re-encode mode does not start it here.
                    if (!videoReEncodeCopy) {
                        // If copying, we can start muxer now
                        processor.muxer.start();
                        processor.muxerStarted = true;
                    }

                    if (cancelFlag != null && cancelFlag.get()) {
                        return;
                    }

                    // start decoder and encoder
                    if (videoReEncodeCopy) {
                        // Codecs start after configureTracks configured them; the decoder thread
                        // starts afterward because it dequeues from the running decoder.
                        processor.decoder.start();
                        processor.encoder.start();
                    }

                    long startTimeVideoTranscoding = SystemClock.elapsedRealtime();

                    if (processor.mTakeDecodedValueAndSendToProcessingThread != null) {
                        processor.mTakeDecodedValueAndSendToProcessingThread.start();
                    }

                    // 2) Read frames until done or canceled
                    while (!processor.videoDone) {
                        // Cancel is checked once per iteration, so at most one video and one audio
                        // sample are written after it is set.
                        if (cancelFlag != null && cancelFlag.get()) {
                            return;
                        }
                        // One video sample then one audio sample per pass keeps the two tracks
                        // roughly interleaved in the muxer.
                        processor.writeVideo(trimmer, videoReEncodeCopy);
                        processor.writeAudio(trimmer);

                        listener.onProgress(processor.progress);

                        // Render a pending decoder frame to our surface if re-encoding
                        if (processor.pendingFrames.get() > 0 && processor.renderer.awaitFrame(100)) {
                            // At most one frame is drawn per pass, after renderer.awaitFrame(100)
                            // succeeds; lowering both counters lets a decoder thread blocked at
                            // two undrawn frames continue.
                            processor.renderer.drawFrame(false, rect, videoSize.getWidth(), videoSize.getHeight());
                            processor.pendingFrames.decrementAndGet();
                            FrameCounter.add(processor.frameCounter, -1);
                        }
                    }

                    // Draw the frames the decoder still releases after the input has ended
                    while (processor.renderer != null && processor.renderer.awaitFrame(100)) {
                        // After the input end-of-stream, frames the decoder still releases are
                        // drawn until awaitFrame stops returning true.
                        if (cancelFlag != null && cancelFlag.get()) {
                            return;
                        }
                        processor.renderer.drawFrame(false, rect, videoSize.getWidth(), videoSize.getHeight());
                        processor.pendingFrames.decrementAndGet();
                        FrameCounter.add(processor.frameCounter, -1);
                    }

                    // Returns when no frames are outstanding, or after 200 ms without a signal.
                    FrameCounter.waitUntilDrained(processor.frameCounter);
                    // Drain leftover audio frames if video is done but audio isn't
                    while (processor.audioBuffer != null && !processor.audioDone) {
                        // Audio is drained to its end or trim end only after video, since the main
                        // loop stops on videoDone alone.
                        if (cancelFlag != null && cancelFlag.get()) {
                            return;
                        }
                        processor.writeAudio(trimmer);
                    }

                    // Signal EOS if re-encoding
                    FrameCounter.add(processor.frameCounter, 1);
                    // The 1 added just before marks end-of-stream as outstanding, so the wait
                    // below holds until it is taken back off or 200 ms pass without a signal.
                    if (processor.encoder != null) {
                        processor.encoder.signalEndOfInputStream();
                    }

                    // Wait for all frames to be processed
                    FrameCounter.waitUntilDrained(processor.frameCounter);

                    // The fps figure is frames per millisecond with both terms floored at 1, e.g.
                    // 300 frames in 10,000 ms gives 0.03.
                    long endTimeVideoTranscoding = SystemClock.elapsedRealtime();
                    long total = (endTimeVideoTranscoding - startTimeVideoTranscoding);
                    String logInfo = "Frames processed: " + processor.frameCounter.totalAdded +
                            " took: " + total + "ms" +
                            " fps = " + Math.max(1.0f, processor.frameCounter.totalAdded)/Math.max(1.0f, total);

                } catch (Exception e) {
                    // Any failure during processing ends this clip here; the finally block still
                    // releases everything.
                    String logInfo = "Exception when decoding e = " + e + "\n" + Log.getStackTraceString(e);
                } finally {
                    // Stop/reset as needed
                    processor.processing.set(false);

                    // Interrupt and clean up the output thread
                    if (processor.mTakeDecodedValueAndSendToProcessingThread != null) {
                        // Interrupting makes the thread's run loop exit at its next check.
                        processor.mTakeDecodedValueAndSendToProcessingThread.interrupt();
                        processor.mTakeDecodedValueAndSendToProcessingThread = null;
                    }

                    // Stop + release coders
                    if (processor.decoder != null) {
                        // Codecs are stopped only after the decoder thread has been interrupted.
                        processor.decoder.stop();
                        processor.decoder.release();
                    }
                    if (processor.encoder != null) {
                        processor.encoder.stop();
                        processor.encoder.release();
                    }

                    // Release all extractors
                    for (MediaExtractor ex : processor.extractors) {
                        // Releases the extractors from both configureTracks passes.
                        ex.release();
                    }

                    // Stop + release muxer
                    try {
                        // MediaMuxer.stop throws IllegalStateException when the muxer never
                        // started; catching it lets the remaining releases run.
                        if (processor.muxer != null) {
                            processor.muxer.stop();
                            processor.muxer.release();
                        }
                    } catch (IllegalStateException ise) {
                        Log.getStackTraceString(ise);
                    }

                    // The encoder input surface is released here, separately from the encoder.
                    if (processor.inputSurface != null) {
                        processor.inputSurface.release();
                        processor.inputSurface = null;
                    }

                    rs.destroy();

                    // Cleared after release so later null checks in the draining loops skip it.
                    if (processor.renderer != null) {
                        processor.renderer.release();
                        processor.renderer = null;
                    }
                }

                // -----------------------------------------------------
                // Final step: check the output file size
                // -----------------------------------------------------
                try {
                    // Reads the output length if the file exists; any error here is ignored.
                    File outFile = new File(outputPath);
                    if (outFile.exists()) {
                        long fileSize = outFile.length();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            } catch (IOException e) {
                // Reached when the muxer cannot be created, before the inner finally exists, so
                // RenderScript is destroyed here.
                Log.getStackTraceString(e);
                rs.destroy();
                return; // can't proceed
            }
        }
    }

    // -----------------------------
    // 5) Inner Classes
    // -----------------------------
    public static final class ProcessTask extends BackgroundTask {
        /**
         * Holds the application context weakly; if it has been collected, the task does nothing.
         */
        public final WeakReference<Context> contextRef;
        public final Handler handler;
        public final List<ClipSpec> ranges;
        public final ProgressListener listener;
        public final AtomicBoolean cancelFlag;

        public ProcessTask(@NonNull Context context,
                           @NonNull Handler handler,
                           @NonNull List<ClipSpec> ranges,
                           @Nullable ProgressListener listener,
                           @Nullable AtomicBoolean cancelFlag) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.handler = handler;
            this.ranges = ranges;
            this.listener = listener;
            this.cancelFlag = cancelFlag;
        }

        @Override
        public Object processInBackground(Object[] params) {
            Context context = contextRef.get();
            if (context == null) return null;

            for (ClipSpec ts : ranges) {
                // A fresh processor per clip means no codec, extractor or counter state carries
                // over between clips.
                VideoProcessor p = new VideoProcessor(null);
                try {
                    // A failure in one clip is caught so later clips still run; after cancel,
                    // later clips still enter processVideo and return at its first cancel check.
                    processVideo(p, context, ts.inputPath, ts.outputPath, ts.cropRect,
                            ts.trimRange, new ForwardingListener(this), cancelFlag);
                } catch (Exception e) {
                    String logInfo = "Exception when running processVideo e = " + e +
                            "\n" + Log.getStackTraceString(e);
                }
            }

            // Exactly one of onComplete or onCancel is posted, chosen by the flag after the last
            // clip; nothing is posted when listener is null.
            if (listener != null && (cancelFlag == null || !cancelFlag.get())) {
                handler.post(listener::onComplete);
            }
            if (listener != null && (cancelFlag != null && cancelFlag.get())) {
                handler.post(listener::onCancel);
            }

            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
        }
    }

    /**
     * processed is the number of frames outstanding and totalAdded the sum of every positive
     * addition; condAllProcessed is signalled on each change of processed.
     */
    public static final class FrameCounter {
        public final Lock lock = new ReentrantLock();
        public final Condition condAllProcessed = lock.newCondition();
        public long processed = 0;
        public long totalAdded = 0;

        /**
         * Clears processed but not totalAdded, so totalAdded keeps growing over the processor's
         * lifetime.
         */
        public static void reset(FrameCounter frameCounter) {
            try {
                frameCounter.lock.lock();
                frameCounter.processed = 0;
                frameCounter.condAllProcessed.signal();
            } finally {
                frameCounter.lock.unlock();
            }
        }

        /**
         * processed never drops below 0, e.g. 0 plus -1 stays 0; only positive amounts count
         * toward totalAdded.
         */
        public static void add(FrameCounter frameCounter, int num) {
            if (num > 0){
                frameCounter.totalAdded += num;
            }
            try {
                frameCounter.lock.lock();
                frameCounter.processed = Math.max(0, frameCounter.processed + num);
                frameCounter.condAllProcessed.signal();
            } finally {
                frameCounter.lock.unlock();
            }
        }

        /**
         * Each wait is bounded to 200 ms, so a stalled producer cannot hang the caller; an
         * interrupt is swallowed and ends the wait.
         */
        public static void waitUntilDrained(FrameCounter frameCounter) {
            frameCounter.lock.lock();
            try {
                while (frameCounter.processed > 0) {
                    if (!frameCounter.condAllProcessed.await(200, TimeUnit.MILLISECONDS))
                        break;
                }
            } catch (InterruptedException ignore) {} finally {
                frameCounter.lock.unlock();
            }
        }
    }
    /**
     * Runs drainOutput repeatedly until it returns false or the thread is interrupted.
     */
    public static class DecoderOutputThread extends Thread {
        public final MediaCodec decoder;
        public final AtomicBoolean processing;
        public final AtomicInteger frameCount;
        public final FrameCounter frameCounter;
        public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        public DecoderOutputThread(MediaCodec decoder,
                                   AtomicBoolean processing,
                                   AtomicInteger frameCount,
                                   FrameCounter frameCounter) {
            this.decoder = decoder;
            this.processing = processing;
            this.frameCount = frameCount;
            this.frameCounter = frameCounter;
        }

        @Override
        public void run() {
            super.run();
            // Thread.interrupted also clears the flag, so the interrupt is consumed by the loop
            // exit.
            while (!Thread.interrupted()) {
                try {
                    if (!drainOutput()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * Returning false ends the thread; that happens when processing is off or the dequeue
         * throws.
         */
        public final boolean drainOutput() throws InterruptedException {
            if (!processing.get()) {
                return false;
            }

            // Wait while two or more frames are still waiting to be rendered
            try {
                frameCounter.lock.lock();
                // Blocks without a timeout until fewer than two frames are undrawn; the main
                // loop's decrement through FrameCounter.add wakes it.
                while (frameCounter.processed >= 2) {
                    frameCounter.condAllProcessed.await();
                }
            } finally {
                frameCounter.lock.unlock();
            }

            int outIndex;
            try {
                // A timeout of -1 waits indefinitely for output; an exception here ends the
                // thread.
                outIndex = decoder.dequeueOutputBuffer(bufferInfo, -1);
            } catch (Exception e) {
                return false;
            }

            // None of these status codes carries a frame.
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    String logInfo = "New format " + decoder.getOutputFormat();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default: {
                    // Rechecks processing so no frame is released once the clip has ended;
                    // rendering true sends it to the decoder's output surface, and both counters
                    // record it for the draw loop.
                    if (processing.get()) {
                        decoder.releaseOutputBuffer(outIndex, true);
                        FrameCounter.add(frameCounter, 1);
                        frameCount.incrementAndGet();
                    }
                    break;
                }
            }
            return true;
        }
    }

    /**
     * onProgress gets the 0 to 100 value computed in writeVideo; ProcessTask posts onComplete and
     * onCancel to the handler.
     */
    public interface ProgressListener {
        void onProgress(int progress); // progress in percent
        void onComplete();             // all done
        void onCancel();               // cancelled
    }
    /**
     * One entry per clip handed to startProcessing.
     */
    public static class ClipSpec {
        public String inputPath;
        public String outputPath; // output path
        public Rect cropRect; // area
        public PlaybackRangeTracker trimRange; // video trim
    }

    /**
     * Returns the oldest pending output time and stores it as the counter; with the queue empty it
     * returns the counter plus one, e.g. 40001 after 40000.
     */
    public static long nextTimestamp(VideoProcessor p) {
        long ts;
        try {
            p.timestampLock.lock();
            Long t = p.pendingTimestamps.poll();
            ts = t == null ? ++p.timestampCounter : (p.timestampCounter = t);
        }finally {
            p.timestampLock.unlock();
        }
        return ts;
    }
    /**
     * Sets up the video & audio tracks: configure decoder/encoder or just copy.
     * If copying, 'outWidth'/'outHeight' are ignored.
     */
    public final void configureTracks(@NonNull Context context,
                                      @NonNull String inputPath,
                                      int outWidth,
                                      int outHeight,
                                      long startTimeUs,
                                      boolean needsReEncode) throws IOException {

        // Each pass opens its own extractor on the same file: the first, at index 0, selects only
        // video and the second, at index 1, only audio. writeVideo and writeAudio rely on those
        // indexes, and separate extractors let each track advance independently.
        for (int pass = 0; pass < 2; pass++) {
            MediaExtractor extractor = new MediaExtractor();
            Uri uri = AppUtils.getMediaUriForPath(context, inputPath);

            if (uri == null) {
                throw new IOException("Could not find file " + inputPath);
            }

            extractor.setDataSource(context, uri, null);
            // Added before the track scan, so the release loop in processVideo covers it even if a
            // later step throws.
            extractors.add(extractor); // store for later release

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;

                if (pass == 0 && mime.startsWith("video/")) {
                    videoTimeOffset[0] = startTimeUs;
                    extractor.selectTrack(i);
                    videoTrack = i;
                    // Used only as the denominator of progress.
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);

                    if (needsReEncode) {
                        // Create decoder + encoder
                        decoder = MediaCodec.createDecoderByType(mime);
                        encoder = MediaCodec.createEncoderByType(mime);

                        int fps = Preferences.getVidQualFps(context);
                        int bps = Preferences.getVidQualBps(context);
                        MediaFormat outputFormat =
                                ScreenRecorder.createFormat(fps, bps, outWidth, outHeight,
                                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                        // Setup input surface for decoding
                        surfaceTexture = new SurfaceTexture(54321);
                        // Sized to the output frame so the surface buffers match the encoder.
                        surfaceTexture.setDefaultBufferSize(outWidth, outHeight);
                        // The encoder must be configured before createInputSurface can be called,
                        // and both happen before start in processVideo.
                        encoder.configure(outputFormat, null, null,
                                MediaCodec.CONFIGURE_FLAG_ENCODE);
                        inputSurface = encoder.createInputSurface();
                        encoder.setCallback(new SampleWriterCallback(this));
                        // The decoder outputs to renderer.surface and the renderer draws into the
                        // encoder's input surface, so frames pass between codecs through surfaces.
                        renderer = new EglSurfaceRenderer(inputSurface);
                        decoder.configure(format, renderer.surface, null, 0);
                        // Shares processing, pendingFrames and frameCounter with this processor so
                        // both threads see the same state.
                        mTakeDecodedValueAndSendToProcessingThread = new DecoderOutputThread(decoder,
                                processing, pendingFrames, frameCounter);
                    } else {
                        // Plain copy
                        muxerVideoTrack = muxer.addTrack(format);
                        // Buffer size comes from the track's max input size, else 3 MiB.
                        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                                : 3 * 1024 * 1024;
                        videoBuffer = ByteBuffer.allocate(size);
                    }
                    // seek to start
                    extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    extractor.getSampleTime();
                }

                // 2) Audio: second pass
                if (pass == 1 && mime.startsWith("audio/")) {
                    // Audio starts from the same time as video and keeps its own offset.
                    audioTimeOffset[0] = startTimeUs;
                    extractor.selectTrack(i);
                    muxerAudioTrack = muxer.addTrack(format);
                    // The buffer is at least 1 MiB, e.g. a max input size of 8192 still gives
                    // 1,048,576 bytes.
                    int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                            ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                            : 1024 * 1024; // fallback
                    // never allocate below 1MB
                    size = Math.max(size, 1024 * 1024);

                    audioBuffer = ByteBuffer.allocate(size);

                    extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    extractor.getSampleTime();
                }
            }
        }
    }

    /**
     * Advances one sample; if the new time lies inside a tracker range, it seeks to that range's
     * end and adds the jumped time to the offset, keeping output times continuous. E.g. offset 0,
     * advancing to 5,000,000 inside a range ending at 8,000,000, seeking lands at 8,100,000, so
     * the offset becomes 3,100,000 and the next sample is written at 5,000,000.
     */
    public final void advanceAndTrim(MediaExtractor media, PlaybackRangeTracker rangeTracker, long[] startAreaTimeUs) {
        media.advance();

        long trim = 0;
        if (rangeTracker != null && rangeTracker.containsPosition(media.getSampleTime())) {
            // trim = where the skipped area ends
            trim = rangeTracker.getRangeEndAt(media.getSampleTime());

            // compare time before trimming and time after
            long prevTime = media.getSampleTime();
            prevTime = media.getSampleTime();
            // Offset before any jump, so the skipped time is added on top of earlier skips.
            long prevOffset = startAreaTimeUs[0];

            // Seeks only forward; a range end at or before the current time leaves the position
            // and offset unchanged.
            if (trim > media.getSampleTime()) {
                media.seekTo(trim, MediaExtractor.SEEK_TO_NEXT_SYNC); // always after trim, approximate.
                long newTime = media.getSampleTime();

                startAreaTimeUs[0] = prevOffset + (newTime - prevTime); // shift the offset by the skipped time
            }
        }
    }

    /**
     * Reads one sample from the audio extractor, writes it only if its shifted time is above the
     * last written one, then advances; a negative read size marks audio done.
     */
    public final void writeAudio(PlaybackRangeTracker trimmer) {
        if (audioBuffer != null && muxerStarted && !audioDone) {
            MediaExtractor media = extractors.get(1);
            audioBufferInfo.size = media.readSampleData(audioBuffer, 0);
            audioBufferInfo.flags = media.getSampleFlags();
            audioBufferInfo.presentationTimeUs = media.getSampleTime() - audioTimeOffset[0];
            if (audioBufferInfo.size < 0) {
                audioDone = true;
                return;
            }

            if(audioBufferInfo.presentationTimeUs > lastAudioPts) {
                try {
                    muxer.writeSampleData(muxerAudioTrack, audioBuffer, audioBufferInfo);
                } catch (Exception e) {
                    // A failed write is logged and lastAudioPts still moves on, so the loop
                    // continues with the next sample.
                    CrashLogger.logException(e, "bx", "VideoProcessor wsd3", null);}
                lastAudioPts = audioBufferInfo.presentationTimeUs;
            }

            // advance to next frame
            advanceAndTrim(media, trimmer, audioTimeOffset);

            // Audio is treated as finished once the next sample reaches trimmer.getRangeStart().
            if (trimmer != null && media.getSampleTime() >= trimmer.getRangeStart()) {
                long currentTime = media.getSampleTime();
                long endTime = trimmer.getRangeStart();
                // audio is done at the end of the trim
                audioDone = true;
            }
        }
    }

    /**
     * Writes exactly one frame from the video extractor, then advances.
     */
    public final void writeVideo(PlaybackRangeTracker rangeTracker, boolean re_encode) {
        // Re-encode branch: feeds one compressed sample to the decoder; if no input buffer is
        // free, nothing is read and the extractor stays put for the next pass.
        if (re_encode) {
            // process the input frame for re-encoding
            MediaExtractor input = extractors.get(0);

            // do the transcoding here, input data to decoder and take the output from decoder and send it to the rendering thread
            int inputBufferIndex = decoder.dequeueInputBuffer(0); // no wait;
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferIndex);
                if (inputBuffer == null) {
                    // decoder was probably released
                    return;
                }

                videoBufferInfo.size = input.readSampleData(inputBuffer, 0);

                // Queuing end-of-stream lets the decoder flush its last frames; videoDone ends the
                // main loop.
                if (videoBufferInfo.size < 0) {
                    // end of stream
                    decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    videoDone = true;
                } else {
                    videoBufferInfo.flags = input.getSampleFlags();
                    videoBufferInfo.presentationTimeUs = input.getSampleTime() - videoTimeOffset[0];
                    // The decoder gets the original extractor time, while the offset-shifted time
                    // goes to pendingTimestamps.
                    decoder.queueInputBuffer(inputBufferIndex, videoBufferInfo.offset,
                            videoBufferInfo.size, input.getSampleTime(),
                            videoBufferInfo.flags);

                    // Samples with any flag set, sync frames included, push no timestamp.
                    if (videoBufferInfo.flags == 0) {
                        long ts = videoBufferInfo.presentationTimeUs;
                        try {
                            timestampLock.lock();
                            pendingTimestamps.add(ts);
                        }finally {
                            timestampLock.unlock();
                        }
                    }
                }

                // Progress uses the time of the sample just read, before advancing.
                progress = (int) ((input.getSampleTime() * 100.0f) / durationUs);

                // advance to next frame
                advanceAndTrim(input, rangeTracker, videoTimeOffset);

                // Stops feeding input once the next sample reaches rangeTracker.getRangeStart();
                // the decoder gets no end-of-stream flag on this path.
                if (rangeTracker != null && input.getSampleTime() >= rangeTracker.getRangeStart()) {
                    long currentTime = input.getSampleTime();
                    long endTime = rangeTracker.getRangeStart();
                    // the range tool says the video is done, will not check the video encoder
                    videoDone = true;
                }

            }
        } else {
            // Copy branch: the same read, write and advance steps as writeAudio, on the video
            // extractor.
            MediaExtractor input = extractors.get(0);
            if (videoBuffer != null && muxerStarted && !videoDone) {
                videoBufferInfo.size = input.readSampleData(videoBuffer, 0);
                videoBufferInfo.flags = input.getSampleFlags();
                videoBufferInfo.presentationTimeUs = input.getSampleTime() - videoTimeOffset[0];

                if (videoBufferInfo.size < 0) {
                    // done reading video
                    videoDone = true;
                    return;
                }

                // Keeps video output times strictly increasing; a sample at or below the last
                // written time is skipped.
                if (videoBufferInfo.presentationTimeUs > lastVideoPts) {
                    try {
                        muxer.writeSampleData(muxerVideoTrack, videoBuffer, videoBufferInfo);
                    } catch(Exception e) {
                        CrashLogger.logException(e, "bx", "VideoProcessor wsd2", null);}
                    lastVideoPts = videoBufferInfo.presentationTimeUs;
                }

                // Progress uses the time of the sample just written, before advancing.
                progress = (int) ((input.getSampleTime() * 100.0f) / durationUs);

                advanceAndTrim(input, rangeTracker, videoTimeOffset);

                if (rangeTracker != null && input.getSampleTime() >= rangeTracker.getRangeStart()) {
                    long currentTime = input.getSampleTime();
                    long endTime = rangeTracker.getRangeStart();
                    videoDone = true;
                }
            }
        }
    }

}

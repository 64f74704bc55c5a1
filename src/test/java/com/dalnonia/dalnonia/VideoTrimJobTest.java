/*
 * Drives the trim view and the video processor against a shadowed extractor that serves ten
 * one-second sync samples from an empty file, and a recording muxer, shared with the screen
 * recording tests, that collects what the processor writes. Each test builds a clip with clip(),
 * starts processing with start(), and pumps the main looper with idleUntil() until the listener
 * reports an end, because the listener's callbacks run through a main-looper handler. The muxer's
 * static track and sample lists and the provider's static preference cache carry over between
 * tests, so setUp clears them first. The crop test cannot push frames through the encoder here, so
 * it ends the job by cancelling it.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import app.overlay.VideoProcessor;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Video trim and re-encode. The marks set on the trim view go to the processor as the clip's
 * trim range; a clip kept at its size is copied sample by sample, a cropped one is re-encoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoTrimJobTest.TenSecondVideo.class, ScreenRecordingJobTest.RecordingMuxer.class})
public class VideoTrimJobTest {

    /**
     * The host's extractor over a recorded 720x1280 H.264 video of ten one-second sync samples
     * (Robolectric's has no sample times or seeking); sample i holds the int i.
     */
    @Implements(MediaExtractor.class)
    public static class TenSecondVideo {
        static final int SAMPLES = 10;
        /**
         * Starts past the end, so reads return -1 and times -1 until selectTrack() rewinds to
         * sample 0.
         */
        int position = SAMPLES;

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        }

        @Implementation
        protected void setDataSource(String path) {
        }

        @Implementation
        protected int getTrackCount() {
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
            format.setLong(MediaFormat.KEY_DURATION, SAMPLES * 1_000_000L);
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
            position = 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Rounds up to a whole second, capped at SAMPLES: a seek to 2_000_000 gives 2_999_999
            // / 1_000_000 = 2, and a seek to 2_000_001 gives 3.
            position = (int) Math.min(SAMPLES, (timeUs + 999_999) / 1_000_000); // next sync sample
        }

        @Implementation
        protected boolean advance() {
            // Clamped at SAMPLES, so repeated calls past the end stay at the end and keep
            // returning false.
            position = Math.min(SAMPLES, position + 1);
            return position < SAMPLES;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (position >= SAMPLES) return -1;
            // Absolute put, so the buffer's position is left unchanged; the four bytes are the
            // sample's own index, which is how the assertions can name which samples were copied.
            buffer.putInt(offset, position);
            return 4;
        }

        @Implementation
        protected long getSampleTime() {
            // Sample i sits at i seconds; -1 marks the end of the stream, as MediaExtractor does.
            return position < SAMPLES ? position * 1_000_000L : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            return position < SAMPLES ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected void release() {
        }
    }

    private Application app;
    private File video;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A new process: Android creates the app's provider, which loads the preferences.
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        // Resetting isLoaded makes the provider created next load the preferences again rather
        // than reuse the previous test's state.
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        // The muxer records into static lists, so they are emptied before each test.
        ScreenRecordingJobTest.RecordingMuxer.tracks.clear();
        ScreenRecordingJobTest.RecordingMuxer.samples.clear();
        // The file stays empty: the shadow's setDataSource ignores its argument, so the file only
        // gives the view and the processor a path.
        video = new File(app.getFilesDir(), "vid1.mp4");
        assertTrue(video.createNewFile());
    }

    @Test
    public void trimViewMarksAreTheRangeTheProcessorCopies() {
        VideoTrimView trimView = showTrimView();
        // The view reads the video's length and then tracks marks over it.
        idleUntil(() -> trimView.getVideoTrimSpec().durationUs == 10_000_000L);
        // With marks at 2 s and 8 s, the seek lands on sample 2 and the copy stops before the
        // sample at 8 s, giving samples 2 to 7.
        trimView.setTrimBegin(2_000_000L);
        trimView.setTrimEnd(8_000_000L);

        // A crop covering the whole 720x1280 frame keeps the clip at its size, so the processor
        // copies samples instead of re-encoding.
        VideoProcessor.ClipSpec clip = clip(new Rect(0, 0, 720, 1280));
        clip.trimRange = trimView.getVideoTrimSpec();
        AtomicReference<String> end = start(clip, new AtomicBoolean());
        idleUntil(() -> end.get() != null);

        assertEquals("complete", end.get());
        assertEquals(List.of("video/avc"), ScreenRecordingJobTest.RecordingMuxer.tracks);
        // The copied times are rebased: sample 2, at 2 s in the source, is written at 0, and
        // sample 7 at 5 s.
        assertEquals(List.of(2L, 3L, 4L, 5L, 6L, 7L), ScreenRecordingJobTest.RecordingMuxer.column(2));
        assertEquals(List.of(0L, 1_000_000L, 2_000_000L, 3_000_000L, 4_000_000L, 5_000_000L),
            ScreenRecordingJobTest.RecordingMuxer.column(1));
    }

    @Test
    public void aNewWidthRebuildsTheStripAndKeepsTheMarks() {
        VideoTrimView trimView = showTrimView();
        // The strip fills the lower half of the view.
        idleUntil(() -> trimView.thumbnail != null);
        // The strip spans the view's width, 320 here; the resize below must rebuild it at 200.
        assertEquals(320, trimView.thumbnail.getWidth());
        trimView.setTrimBegin(2_000_000L);
        trimView.setTrimEnd(8_000_000L);

        // The container narrows the view; its height stays the same.
        trimView.setLayoutParams(new FrameLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
        // The field is already set from the first strip, so the wait is on its width rather than
        // on it being non-null.
        idleUntil(() -> trimView.thumbnail.getWidth() == 200);

        assertEquals(200, trimView.thumbnail.getWidth());
        // Still 235, half the view's height, because only the width changed.
        assertEquals(235, trimView.thumbnail.getHeight());
        VideoProcessor.ClipSpec clip = clip(new Rect(0, 0, 720, 1280));
        clip.trimRange = trimView.getVideoTrimSpec();
        AtomicReference<String> end = start(clip, new AtomicBoolean());
        idleUntil(() -> end.get() != null);
        // The marks set before the resize still give samples 2 to 7.
        assertEquals(List.of(2L, 3L, 4L, 5L, 6L, 7L), ScreenRecordingJobTest.RecordingMuxer.column(2));
    }

    @Test
    public void aCropIsReencodedAtTheCropSize() {
        AtomicReference<MediaFormat> encoderFormat = new AtomicReference<>();
        // Registers an AVC encoder with Robolectric's codec shadow; it copies input to output and
        // records the format the processor configures it with, which is all this test checks.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
            new ShadowMediaCodec.CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }

                @Override
                public void onConfigured(MediaFormat format, android.view.Surface surface,
                                         android.media.MediaCrypto crypto, int flags) {
                    encoderFormat.set(format);
                }
            }));
        AtomicBoolean cancel = new AtomicBoolean();
        // A 361x641 crop whose top-left corner is at (100, 200).
        AtomicReference<String> end = start(clip(new Rect(100, 200, 461, 841)), cancel);
        // Waiting for configuration first ensures the format is recorded before the job is
        // stopped.
        idleUntil(() -> encoderFormat.get() != null);
        // Frames reach the encoder only through EGL, which does not draw here: the user cancels.
        cancel.set(true);
        idleUntil(() -> end.get() != null);

        assertEquals("cancelled", end.get());
        MediaFormat format = encoderFormat.get();
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        // The odd 361x641 crop is expected at 360x640.
        assertEquals(360, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(640, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
    }

    /** The trim view on a screen, showing the video. */
    private VideoTrimView showTrimView() {
        // setup() takes the activity to resumed and visible, so the view is attached and gets
        // measured.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        VideoTrimView trimView = new VideoTrimView(screen, null);
        screen.setContentView(trimView);
        trimView.setVideo(video.getPath());
        return trimView;
    }

    // A clip over the test video with the given crop, written to out.mp4 in the files directory.
    private VideoProcessor.ClipSpec clip(Rect crop) {
        VideoProcessor.ClipSpec clip = new VideoProcessor.ClipSpec();
        clip.inputPath = video.getPath();
        clip.outputPath = new File(app.getFilesDir(), "out.mp4").getPath();
        clip.cropRect = crop;
        return clip;
    }

    /** Starts the processor on the clip; returns "complete" or "cancelled" once it reports the end. */
    private AtomicReference<String> start(VideoProcessor.ClipSpec clip, AtomicBoolean cancel) {
        AtomicReference<String> end = new AtomicReference<>();
        // Callbacks go through a main-looper handler, so end only changes while idleUntil() idles
        // that looper.
        VideoProcessor.startProcessing(app, new Handler(Looper.getMainLooper()), List.of(clip),
            new VideoProcessor.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onComplete() {
                    end.set("complete");
                }

                @Override
                public void onCancel() {
                    end.set("cancelled");
                }
            }, cancel);
        return end;
    }

    private static void idleUntil(BooleanSupplier condition) {
        // Gives up after 15 seconds without failing; the assertions that follow then report a job
        // that never ended.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs what was posted to the main thread; the sleep gives other threads time between
            // passes.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last pass runs anything posted after the condition turned true.
        ShadowLooper.idleMainLooper();
    }
}

/*
 * Microphone-to-muxer audio path for the screen recorder. prepare builds a mono 44.1 kHz AAC
 * encoder and a matching AudioRecord and releases both on any failure. RecordThread copies PCM
 * into encoder input buffers while isActive holds and then queues end of stream. OutputThread
 * drains encoded buffers into the shared muxer at muxerTrackIndex, adding the video's time shift
 * and dropping samples while the video is paused. OutputThread ends by calling release, so the
 * encoder and recorder are freed once it finishes.
 */
package app.overlay;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Records the microphone as mono AAC into the screen recorder's muxer. prepare() sets up the
 * encoder and the AudioRecord; EncoderCallback adds the audio track (muxerTrackIndex) and starts
 * RecordThread, which feeds PCM to the encoder, and OutputThread, which writes the encoded samples.
 * Both end once the recording flag is cleared or a stop is requested. Timestamps use
 * System.nanoTime, the clock of the video frames posted to the encoder surface; samples encoded
 * while the video is paused are dropped and later ones shifted like the video's.
 */
public class AudioEncoder {
    public static final String TAG = AudioEncoder.class.getSimpleName();
    public static final int SAMPLE_RATE = 44100;
    public static final int BIT_RATE = 64000;

    /**
     * The flags and firstFrameTime are owned by the recorder and shared, not copied; isActive
     * reads running and stopRequested on every loop.
     */
    public final AtomicBoolean running;
    public final AtomicBoolean delayStart;
    public final AtomicBoolean audioPending;
    public final AtomicBoolean stopRequested;
    public final AtomicLong firstFrameTime;
    /**
     * OutputThread reads element 0 for every sample, so a muxer stored into that array later is
     * picked up.
     */
    public final AtomicReference<MediaMuxer[]> muxersRef;

    public MediaCodec codec;
    public AudioRecord audioRecord;
    public int bufferSize;
    /**
     * Stays -1 until the track is added; until then OutputThread drops every sample.
     */
    public int muxerTrackIndex = -1;
    public long baseTimeNanos;
    public RecordThread recordThread;
    public OutputThread outputThread;
    /**
     * The video side, set by EncoderCallback when the muxer starts: audio follows its pause state
     * and its timestamp shift, so a paused span is cut from both tracks alike.
     */
    public ScreenRecorder recorder;

    public AudioEncoder(AtomicBoolean running, AtomicBoolean delayStart, AtomicBoolean audioPending,
                        AtomicBoolean stopRequested, AtomicLong firstFrameTime, MediaMuxer[] muxer) {
        this.running = running;
        this.delayStart = delayStart;
        this.audioPending = audioPending;
        this.stopRequested = stopRequested;
        this.firstFrameTime = firstFrameTime;
        this.muxersRef = new AtomicReference<>(muxer);
    }

    /**
     * The caller has checked RECORD_AUDIO. On failure everything created here is released.
     */
    public void prepare() throws IOException {
        // Reads never exceed bufferSize, and the encoder's maximum input size matches it, so one
        // read always fits one input buffer; at least 4096 bytes even if the minimum is smaller.
        bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The recorder's buffer is twice the per-read size.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            // A failed AudioRecord is reported through its state rather than an exception, so the
            // state must be checked.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord not initialized");
            }
            // Starting the codec last means a failure before it leaves a configured but unstarted
            // codec, which release handles.
            codec.start();
        } catch (IOException e) {
            release();
            throw e;
        } catch (RuntimeException e) {
            release();
            // Runtime failures are wrapped, so callers handle a single IOException type.
            throw new IOException(e);
        }
    }

    public final boolean isActive() {
        return running.get() && !stopRequested.get();
    }

    public final void release() {
        if (audioRecord != null) {
            audioRecord.release();
            // Fields are cleared, so a second release does nothing.
            audioRecord = null;
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            codec.release();
            codec = null;
        }
    }

    /**
     * Reads the microphone into the encoder's input buffers; queues end of stream when done.
     */
    public class RecordThread extends Thread {
        @Override
        public void run() {
            try {
                audioRecord.startRecording();
                while (isActive()) {
                    // The 10 ms timeout makes the loop recheck isActive at least every 10 ms even
                    // when no input buffer is free.
                    int index = codec.dequeueInputBuffer(10000);
                    if (index < 0) {
                        continue;
                    }
                    ByteBuffer input = codec.getInputBuffer(index);
                    int read = 0;
                    if (input != null) {
                        input.clear();
                        // Negative AudioRecord error codes become 0, so the buffer is still queued
                        // empty and goes back to the codec.
                        read = Math.max(0, audioRecord.read(input, Math.min(input.capacity(), bufferSize)));
                    }
                    // Microseconds from System.nanoTime, the same clock as the video frames.
                    codec.queueInputBuffer(index, 0, read, System.nanoTime() / 1000, 0);
                }
                // Only one try at end of stream: if no input buffer frees up within 10 ms it is
                // never queued, and OutputThread leaves through its timeout branch instead.
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                audioRecord.stop();
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "RecordThread", null);
            }
        }
    }

    /**
     * Writes encoded samples to the muxer track until end of stream, then releases the encoder
     * and the AudioRecord. The codec config buffer is written too, so the muxer takes the AAC
     * config from it.
     */
    public class OutputThread extends Thread {
        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                while (true) {
                    int index = codec.dequeueOutputBuffer(info, 10000);
                    if (index < 0) {
                        // Exits without end of stream only when recording is over, RecordThread
                        // has finished and the codec reports try-again-later; format-change and
                        // buffer-change indices keep the loop going.
                        if (!isActive() && recordThread != null && !recordThread.isAlive()
                                && index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            break;
                        }
                        continue;
                    }
                    ByteBuffer output = codec.getOutputBuffer(index);
                    MediaMuxer muxer = muxersRef.get()[0];
                    ScreenRecorder video = recorder;
                    boolean paused = video != null && video.paused.get();
                    // A sample is skipped while paused, when empty, or when there is no muxer or
                    // track yet; the buffer is still released below.
                    if (!paused && output != null && info.size > 0 && muxer != null && muxerTrackIndex >= 0) {
                        if (video != null) {
                            // The video's offset is added to the sample time; with an offset of
                            // -2,000,000 a sample at 10,000,000 µs is written at 8,000,000 µs.
                            info.presentationTimeUs += video.frameTime.get();
                        }
                        // position and limit select just the valid bytes, because writeSampleData
                        // writes from the buffer's current window.
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        try {
                            // A muxer write failure is logged and the sample lost, but encoding
                            // continues.
                            muxer.writeSampleData(muxerTrackIndex, output, info);
                        } catch (Exception e) {
                            CrashLogger.logException(e, TAG, "audio writeSampleData", null);
                        }
                    }
                    // Every dequeued buffer is returned, written or not, or the encoder would run
                    // out of output buffers.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "OutputThread", null);
            } finally {
                // Runs on every exit, including exceptions, so the codec and AudioRecord are
                // always freed when this thread ends.
                release();
            }
        }
    }
}

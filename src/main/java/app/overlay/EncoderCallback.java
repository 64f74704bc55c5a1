/*
 * Takes encoded output buffers from an asynchronous MediaCodec and writes them as video samples
 * into the recorder's MediaMuxer, keeping pause and resume timing. The pause state and the
 * timestamp counters live on ScreenRecorder and change under its stateLock; each key frame applies
 * the next queued pause state. The first sample that gets written creates and starts the muxer
 * through startMuxer. That setup also adds the audio track from recorder.sink and starts the
 * sink's threads. Samples before the first key frame are dropped.
 */
package app.overlay;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;

public class EncoderCallback extends MediaCodec.Callback {
    public final ScreenRecorder recorder;
    public final MediaCodec mCodec;
    /**
     * Raw presentation time of the first written sample; it is the base for durationUs.
     */
    public long first_pts = 0;
    public boolean firstFrame = true;

    public EncoderCallback(ScreenRecorder recorder, MediaCodec codec) {
        this.recorder = recorder;
        mCodec = codec;
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        String msg = "MediaCodec " + codec.getName() + " onError:" + e;
        CrashLogger.logException(e, ScreenRecorder.TAG, msg, null);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int ix) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int ix, MediaCodec.BufferInfo info) {
        try {
            ByteBuffer buffer = codec.getOutputBuffer(ix);

            if (buffer == null) {
                throw new RuntimeException("couldn't fetch buffer at index " + ix);
            } else {
                // A codec config buffer gets size 0, so the write check below skips it, but it is
                // still released.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // codec config data is not written as a sample
                    info.size = 0;
                }

                try {
                    recorder.stateLock.lock();
                    // a key frame applies the next queued pause state
                    if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && recorder.pauseStates.size() > 0) {
                        boolean pausedAfter = recorder.pauseStates.pop();
                        if (pausedAfter) {
                            // Entering a pause records when it began, in milliseconds of
                            // elapsedRealtime.
                            recorder.ptsOffset = SystemClock.elapsedRealtime();
                        } else if (recorder.lastTimestamp.get() >= 0) {
                            // shift the timestamps by the paused duration
                            long offset = SystemClock.elapsedRealtime() - recorder.ptsOffset;
                            recorder.frameTime.addAndGet(-1000l * offset);
                            recorder.lastTimestamp.addAndGet(-1000l * offset);
                        }

                        recorder.paused.set(pausedAfter);
                    }
                } finally {
                    recorder.stateLock.unlock();
                }

                // Only non-empty samples are written, never while paused or while the
                // clapperboard holds back the start.
                if ((info.size != 0) && !recorder.paused.get() && !recorder.delayStart.get() && SystemClock.elapsedRealtime() >= recorder.baseTimeNanos) {
                    if (firstFrame && ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0)) {
                        // wait for the first key frame
                    } else {
                        firstFrame = false;
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);

                        // −1 marks that no sample has been written yet; the first written sample
                        // sets both bases.
                        if (recorder.lastTimestamp.get() == -1) {
                            recorder.lastTimestamp.set(info.presentationTimeUs);
                            first_pts = info.presentationTimeUs;
                        }

                        // frameTime carries the pause shifts added so far, and it is applied to
                        // every written sample.
                        info.presentationTimeUs += recorder.frameTime.get();

                        // Returns at once when trackIndex is already set, so only the first
                        // written sample creates the muxer.
                        startMuxer(codec);

                        if (recorder.muxer[0] != null) {
                            try {
                                recorder.muxer[0].writeSampleData(recorder.trackIndex, buffer, info);
                            } catch (Exception e) {
                                CrashLogger.logException(e, ScreenRecorder.TAG, "MediaVideoEncoder writeSampleData", null);
                            }
                        }

                        // stats
                        recorder.videoFrameCount.incrementAndGet();
                        recorder.frameCount.incrementAndGet();
                        // Measured from the first raw pts to the adjusted pts, so pauses are left
                        // out. For example, first pts 1,000,000 and raw pts 9,000,000 with
                        // frameTime −2,500,000 give 5,500,000 µs.
                        long duration = info.presentationTimeUs - first_pts;
                        recorder.durationUs.set(duration);
                    }
                }

                // skipped buffers are released as well, to be reused
                mCodec.releaseOutputBuffer(ix, false);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Creates the MP4 muxer, adds the audio and video tracks, and starts it once. If creating it
     * fails, trackIndex stays negative, so the next written sample tries again.
     */
    public final void startMuxer(MediaCodec codec) {
        if (recorder.trackIndex >= 0) {
            // skip, the track was already added
            return;
        }

        try {
            recorder.muxer[0] = new MediaMuxer(recorder.outputPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            String msg = ioe.getMessage();
            return;
        }

        AudioEncoder state = recorder.sink;
        if (state != null) {
            // The audio track is added to the sink's muxer before start(), because MediaMuxer
            // accepts tracks only before it starts.
            MediaMuxer muxer = state.muxersRef.get()[0];
            if (muxer != null) {
                state.muxerTrackIndex = muxer.addTrack(state.codec.getOutputFormat());
            }
            state.baseTimeNanos = SystemClock.elapsedRealtimeNanos();
            state.recorder = recorder;
        }

        recorder.trackIndex = recorder.muxer[0].addTrack(codec.getOutputFormat());

        if (recorder.trackIndex < 0) {
            return;
        }

        // start the muxer once a track index is known
        if (recorder.started.get()) {
            return;
        }

        if (recorder.trackIndex >= 0) {

            // Started only after the tracks are added; the started flag keeps a second call from
            // starting it again.
            recorder.muxer[0].start();
            recorder.started.set(true);
            state = recorder.sink;
            if (state != null) {
                if (state.recordThread == null) {
                    // The sink's record and output threads are created only when missing, so a
                    // repeated setup does not start duplicates.
                    state.recordThread = state.new RecordThread();
                    state.recordThread.start();
                }

                if (state.outputThread == null) {
                    state.outputThread = state.new OutputThread();
                    state.outputThread.start();
                }
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }
}

/*
 * Takes encoded output from a MediaCodec asynchronously and writes it into the processor's muxer,
 * with timestamps taken from VideoProcessor.nextTimestamp. onOutputFormatChanged must run first:
 * it adds the video track and starts the muxer, and no write happens until muxerVideoTrack is set.
 * After each output buffer, startTime[0] is incremented under startLock and startCondition is
 * signalled, so a waiting thread can follow progress.
 */
package app.overlay;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class SampleWriterCallback extends MediaCodec.Callback {
    public final VideoProcessor processor;
    /**
     * Starts at -1 so that the first sample, with any timestamp of zero or more, passes the
     * increasing-time check.
     */
    public long lastTimeUs = -1;

    public SampleWriterCallback(VideoProcessor videoProcessor) {
        processor = videoProcessor;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec mediaCodec, int j) {

    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
        try {
            ByteBuffer encodedData = mediaCodec.getOutputBuffer(index);
            if (encodedData == null) {
                throw new RuntimeException("couldn't fetch buffer at index " + index);
            } else {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config buffers keep their flags but pass zero bytes to the muxer.
                    bufferInfo.size = 0;
                }
                bufferInfo.presentationTimeUs = VideoProcessor.nextTimestamp(processor);
                if (processor.muxerVideoTrack >= 0) {
                    // Samples are written only when timestamps strictly rise; if two buffers both
                    // get 500, the second is dropped.
                    if (bufferInfo.presentationTimeUs > lastTimeUs) {
                        try {
                            processor.muxer.writeSampleData(processor.muxerVideoTrack, encodedData, bufferInfo);
                        } catch (Exception e) {
                            CrashLogger.logException(e, "bx", "VideoProcessor wsd1", null);
                        }
                        lastTimeUs = bufferInfo.presentationTimeUs;
                    }
                    // Counted even when the sample was skipped above.
                    processor.videoFrameCount++;
                }
                mediaCodec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    processor.audioFrameCount++;
                }
            }
        } catch (IllegalStateException e) {
            // an IllegalStateException from the codec is ignored
        } finally {
            // Runs even when the codec threw, so a waiter on startCondition is woken once per
            // output buffer.
            try {
                processor.startLock.lock();
                processor.startTime[0]++;
                processor.startCondition.signal();
            } finally {
                processor.startLock.unlock();
            }
        }
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
        new StringBuilder("MediaCodec ").append(mediaCodec.getName()).append(" onError:").append(e).toString();
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
        // The guard makes addTrack and start run once, so a later format change is ignored.
        if (!processor.muxerStarted) {
            processor.muxerVideoTrack = processor.muxer.addTrack(mediaFormat);
            processor.muxer.start();
            processor.muxerStarted = true;
        }
    }
}

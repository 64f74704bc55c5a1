/*
 * Decodes video frames with MediaCodec onto an OpenGL output surface and reads each one back as a
 * bitmap. For a single frame, extractThumbnailAsync runs a ThumbnailTask at high priority;
 * extractThumbnail decodes at timeUs, stops after the first output frame, and the callback
 * receives the bitmap. For a stream, newRequest builds a ThumbnailRequest, a producer thread calls
 * enqueue, and start runs a low-priority task whose decoder loop polls those timestamps and hands
 * each frame to deliverFrame. The request's lock guards the queue, counters and flags that the two
 * threads share. cancel or finished stops the loop at its next check, and ExtractTask blocks until
 * the outstanding frames are delivered before it runs its completion action.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Decodes frames of a video file into bitmaps off the main thread, either one frame at a given
 * time or a stream of frames driven by a ThumbnailRequest.
 */
public class VideoThumbnails {
    /**
     * Runs extractThumbnail in the background and hands the bitmap to the callback, which may be
     * null, after completion.
     */
    public static final class ThumbnailTask extends BackgroundTask<Void, Void, Bitmap> {
        public final Size size;
        public final String path;
        public final long timeUs;
        public final ThumbnailCallback callback;
		/**
		 * When non-null, extraction runs in streaming mode, timestamps come from this request, and
		 * timeUs is not used.
		 */
		public final ThumbnailRequest frameListener;

        public ThumbnailTask(final Size size, final String path, final long timeUs,
                             final ThumbnailCallback callback, final ThumbnailRequest frameListener) {
            this.size = size;
            this.path = path;
            this.timeUs = timeUs;
            this.callback = callback;
			this.frameListener = frameListener;
        }

        @Override
        public Bitmap processInBackground(final Void... params) {
            return VideoThumbnails.extractThumbnail(size, path, timeUs, frameListener);
        }

        @Override
        public void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (callback != null) {
                callback.onResult(bitmap);
            }
        }
    }

    /**
     * Shared state between a producer that enqueues timestamps and the decoder loop that polls
     * them; every mutable field is read and written under lock.
     */
    public static final class ThumbnailRequest {
        public final int width;
        public final int height;
        public final String path;
        public final FrameListener listener;
        public final Handler handler;
		public final Lock lock = new ReentrantLock();
		public final Condition frameAvailable = lock.newCondition();
		/**
		 * 1000 is only a starting capacity. ArrayDeque grows as needed, so enqueue never blocks
		 * and never drops a timestamp.
		 */
		public final Queue<Long> timestamps = new ArrayDeque<>(1000);
		/**
		 * Value of the most recent enqueue call; waitForFrames enqueues it again so that the final
		 * position is decoded.
		 */
		public long lastTimestamp = 0;
		/**
		 * Defaults to false, so queued timestamps are decoded one at a time in the order they
		 * arrived.
		 */
		public boolean keepLatest = false;
		public boolean cancelled = false;
		/**
		 * Read by the decoder loop at the start of each pass; once it is true, the loop exits
		 * before it polls another timestamp.
		 */
		public boolean finished = false;
		/**
		 * Set by start and cleared by cancel, outside the lock, so both are expected to be called
		 * from the same thread.
		 */
		public ThumbnailTask task = null;
		public int pendingFrames = 0;
		/**
		 * elapsedRealtime of the last markActivity call; 0 means no activity has been marked since
		 * start.
		 */
		public long lastTouchTime = 0;

        public interface FrameListener {
            void onFrame(long timeUs, int frame, Bitmap bitmap);
        }

        public ThumbnailRequest(final int width, final int height, final String path,
                                final FrameListener listener, final Handler handler) {
            this.width = width;
            this.height = height;
            this.path = path;
            this.listener = listener;
            this.handler = handler;
        }

		/**
		 * The first timestamp is added twice when the queue is empty, so a later poll still finds
		 * it after the first one is consumed.
		 */
		public void enqueue(final long timeUs) {
			try {
				lock.lock();
				if (timestamps.size() == 0) {
					timestamps.add(timeUs);
				}
				timestamps.add(timeUs);
				lastTimestamp = timeUs;
				// Counts frames requested but not yet delivered; deliverFrame decrements it.
				pendingFrames++;
				// Wakes a thread blocked in waitForFrames so that it checks the pending count
				// again.
				frameAvailable.signal();
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Blocks until at most one frame is pending, or until more than 300 ms pass since the last
		 * activity once activity has been marked. An interrupt simply ends the wait.
		 */
		public void waitForFrames() {
			try {
				// ReentrantLock lets the nested enqueue call take the lock this thread already
				// holds; after enqueue returns, the lock is still held once.
				lock.lock();
				// Re-enqueueing the last timestamp makes sure the final position is decoded and
				// wakes the decoder loop.
				enqueue(lastTimestamp);
				// Stops waiting once at most one frame is outstanding. Example: if pending is 3
				// after the enqueue above, two deliveries bring it to 1 and the wait ends.
				while (pendingFrames > 1) {
					// The boolean result is ignored; whether the thread is woken or times out
					// after 300 ms, it checks both exit conditions again.
					frameAvailable.await(300, TimeUnit.MILLISECONDS);
					// Example: a last mark at 10,000 ms and a current time of 10,350 ms give 350 >
					// 300, which ends the wait even while frames are still pending.
					if (lastTouchTime > 0 && SystemClock.elapsedRealtime() - lastTouchTime > 300) {
						break; // Done
					}
				}
			} catch (InterruptedException ie) {
			} finally {
				lock.unlock();
			}
		}

		/**
		 * In keepLatest mode the whole queue is drained and only the newest timestamp is returned,
		 * so intermediate seeks are skipped. Returns -1 when nothing is queued.
		 */
		public long pollTimestamp() {
			Long result = null;
			try {
				lock.lock();
				// Example: a queue of [100, 200, 300] returns 300 and leaves the queue empty;
				// without keepLatest it returns 100 and leaves [200, 300].
				if (keepLatest) {
					while (timestamps.size() > 0) {
						final Long l = timestamps.poll();
						if (l != null) {
							result = l;
						}
					}
				} else {
					result = timestamps.poll();
				}
				frameAvailable.signal(); // new space in queue
			} finally {
				lock.unlock();
			}
			return result == null ? -1 : result;
		}

		/**
		 * The listener runs on the handler thread when one is given, otherwise on the decoder
		 * thread. The pending count is updated right after posting, not after the listener runs.
		 */
		public void deliverFrame(final long timeUs, final int frame, final Bitmap bitmap) {
			if (handler == null) {
				listener.onFrame(timeUs, frame, bitmap);
			} else {
				handler.post(() -> listener.onFrame(timeUs, frame, bitmap));
			}
			try {
				lock.lock();
				pendingFrames--;
				// Wakes waitForFrames so it sees the lower count.
				frameAvailable.signal();
			} finally {
				lock.unlock();
			}
		}

        /**
         * Clearing lastTouchTime disables the idle timeout in waitForFrames until the decoder
         * marks activity again.
         */
        public void start() {
			// cancelled and finished are not reset here, so a request that was cancelled earlier
			// stops its new task on the first pass of the loop.
			try {
				lock.lock();
				lastTouchTime = 0;
			} finally {
				lock.unlock();
			}
			// Time 0 is passed because timestamps come from the queue when a request is attached.
			task = new ThumbnailTask(new Size(width, height), path, 0, null, this);
			// Runs through TaskRunner's low-priority path, while extractThumbnailAsync uses the
			// high-priority one.
			TaskRunner.executeOnLowPriority(task);
        }

		/**
		 * The flag is what stops the decoder loop; cancelling the task does not interrupt it.
		 */
		public void cancel() {
			try {
				lock.lock();
				// The decoder loop reads this flag under the same lock at the top of each pass and
				// after each frame. One pass can take two 50 ms dequeue waits plus a wait for the
				// frame to reach the surface.
				cancelled = true;
			} finally {
				lock.unlock();
			}
			// task is set to null afterwards, so a second cancel skips this block.
			if (task != null) {
				task.cancel(false);
				task = null;
			}
        }

		/**
		 * Waits in the background for pending frames, then runs onDone whether it completes or is
		 * cancelled.
		 */
		public static final class ExtractTask extends BackgroundTask<Void, Void, Void> {
			public final ThumbnailRequest owner;
			public final Runnable onDone;

			public ExtractTask(final ThumbnailRequest owner, final Runnable onDone) {
				this.owner = owner;
				this.onDone = onDone;
			}

			@Override
			public Void processInBackground(final Void... voids) {
				// Blocks this background thread; waitForFrames first adds the final timestamp and
				// then waits for the pending count to fall.
				owner.waitForFrames();
				return null;
			}

			@Override
			public void onPostExecute(final Void aVoid) {
				super.onPostExecute(aVoid);
				onDone.run();
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				onDone.run();
			}
		}

		/**
		 * Records the time of the latest decoder progress and wakes waitForFrames so it can check
		 * the 300 ms idle limit.
		 */
		public final void markActivity() {
			try {
				lock.lock();
				lastTouchTime = SystemClock.elapsedRealtime();
				frameAvailable.signal();
			} finally {
				lock.unlock();
			}
		}
    }

    public interface ThumbnailCallback {
        void onResult(Bitmap result);
    }

    /**
     * Passes no ThumbnailRequest, so the decoder loop feeds timeUs and stops after the first frame
     * it renders.
     */
    public static void extractThumbnailAsync(final Size size, final String path, final long timeUs,
                                             final ThumbnailCallback callback) {
        TaskRunner.executeOnHighPriority(new ThumbnailTask(size, path, timeUs, callback, null));
    }

    /**
     * Only builds the request. Nothing is decoded until start is called, and timestamps may be
     * enqueued before that.
     */
    public static ThumbnailRequest newRequest(final int width, final int height,
                                              final String path,
                                              final ThumbnailRequest.FrameListener listener,
                                              final Handler handler) {
        return new ThumbnailRequest(width, height, path, listener, handler);
    }

    /**
     * Decodes the frame nearest to time 0 with no listener.
     */
    public static Bitmap extractDefaultThumbnail(final Size size, final String path) {
        return extractThumbnail(size, path, 0, null);
    }

	/**
	 * Returns the last rendered frame, or null when the file has no video track or the decoder
	 * cannot be created. With a listener it keeps decoding queued timestamps until finished or
	 * cancelled.
	 */
	public static Bitmap extractThumbnail(final Size size, final String path, final long timeUs,
                                          final ThumbnailRequest frameListener) {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        // Holds the last bitmap read back; it stays null if the loop ends before any output buffer
        // is rendered.
        Bitmap thumbnail = null;

        extractor = new MediaExtractor();
        // The output surface is released in the finally below on every later path, including the
        // early null return.
        final OutputSurface textureRender = new OutputSurface(size.getWidth(), size.getHeight());

        try {
            try {
                // A failure here throws IOException, which the catch below turns into a null
                // decoder and therefore a null result.
                extractor.setDataSource(path);

                int numTracks = extractor.getTrackCount();
                // Only the first track whose MIME type starts with "video/" is selected, so
                // readSampleData returns samples from that track only.
                for (int i = 0; i < numTracks; ++i) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        extractor.selectTrack(i);
                        try {
                            // If no decoder can be created for this MIME type, the break leaves
                            // decoder null and the method returns null.
                            decoder = MediaCodec.createDecoderByType(mime);
                        } catch (final IOException e) {
                            CrashLogger.logException(e, "mw", "getThumbnailFromVideo", null);
                            decoder = null;
                            break;
                        }
                        // Output goes to the GL surface so frames can be read back as bitmaps at
                        // the requested size.
                        decoder.configure(format, textureRender.surface, null, 0);
                        break;
                    }
                }
            } catch (final IOException e) {
                CrashLogger.logException(e, "mw", "getThumbnailFromVideo", null);
                decoder = null;
            }

            // decoder is null when there is no video track, the data source failed, or no decoder
            // could be created; the finally still releases the surface and the extractor.
            if (decoder == null) {
                return null;
            }
            {
                // MediaCodec returns its input buffer array only after start, so start comes
                // first.
                decoder.start();

                // dequeueInputBuffer returns an index into this array.
                ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();

                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Set when end of stream is queued, or after a frame that should end extraction;
                // the loop also ends when Thread.interrupted reports an interrupt.
                boolean done = false;

                // Counts rendered frames from 0 and is passed to deliverFrame as the frame number.
                int n = 0;
                // Marking before the first frame makes the 300 ms idle limit in waitForFrames
                // count from the moment the decoder starts.
                if (frameListener != null) {
                    frameListener.markActivity();
                }
                // Each pass feeds at most one input sample and reads at most one output buffer,
                // each waiting up to 50 ms.
                while (!done && !Thread.interrupted()) {
                    if (frameListener != null) {
						final boolean finished, cancelled;
                        // Each flag is read under the request lock so that a write from cancel on
                        // another thread is seen. A true value breaks out before a timestamp is
                        // polled, so any timestamps still queued are never decoded.
                        try {
							frameListener.lock.lock();
							finished = frameListener.finished;
						} finally {
                            frameListener.lock.unlock();
						}
						if (finished) {
							break;
						}
						try {
							frameListener.lock.lock();
							cancelled = frameListener.cancelled;
						} finally {
							frameListener.lock.unlock();
						}
						if (cancelled) {
							break;
						}
                    }

                    // A negative value means no timestamp is queued, so no input is fed this pass.
                    final long queueUs = frameListener == null ? timeUs : frameListener.pollTimestamp();
                    // Without a request, timeUs is fed again on every pass until an output frame
                    // ends the loop, so the same sample can be queued more than once.
                    if (queueUs >= 0) {
                        // Waits up to 50 ms (50000 µs). A negative index means no input buffer was
                        // free, and the timestamp just polled is not fed.
                        final int inputBufferIndex = decoder.dequeueInputBuffer(50000);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer buffer = decoderInputBuffers[inputBufferIndex];
                            // Each sample is read after seeking to the sync frame at or before the
                            // requested time, so the decoded frame can be earlier than asked.
                            extractor.seekTo(queueUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            // Returns the sample's size in bytes, or a negative value when no
                            // sample remains at that position.
                            int sampleSize = extractor.readSampleData(buffer, 0);
                            if (sampleSize < 0) {
                                // Reading past the end sends end of stream and ends the loop.
                                decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                done = true;
                            } else {
                                // The requested time is used as the presentation time. MediaCodec
                                // carries it to the output buffer, and deliverFrame reports it as
                                // info.presentationTimeUs.
                                decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, queueUs, 0);
                                if (frameListener != null) {
                                    frameListener.markActivity();
                                }
                            }
                        }
                    }
                    // Output is polled on every pass, even when no input was fed, so frames
                    // already inside the decoder still come out.
                    int outputBufIndex = decoder.dequeueOutputBuffer(info, 50000);
                    switch (outputBufIndex) {
                        // These status codes carry no frame; the loop simply runs another pass.
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            final String message = "New format " + decoder.getOutputFormat();
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            // Rendering to the surface is required before the frame can be read
                            // from the texture.
                            decoder.releaseOutputBuffer(outputBufIndex, true);
                            // Wait for the decoded frame to reach the surface texture; on timeout it is not updated
                            boolean frameReady = true;
                            // Waits up to 5 s per wait. An interrupt retries the wait, and a
                            // timeout leaves the previous texture contents in place.
                            synchronized (textureRender.frameSyncObject) {
                                while (!textureRender.frameAvailable) {
                                    try {
                                        textureRender.frameSyncObject.wait(5000);
                                    } catch (final InterruptedException ie) {
                                        continue;
                                    }
                                    if (!textureRender.frameAvailable) {
                                        frameReady = false;
                                        break;
                                    }
                                }
                                if (frameReady) {
                                    // Cleared while the monitor is held, so the next frame has to
                                    // signal again before it counts as arrived.
                                    textureRender.frameAvailable = false;
                                }
                            }

                            if (frameReady) {
                                // Latches the newest image into the GL texture; SurfaceTexture
                                // requires this on the thread whose GL context owns the texture.
                                textureRender.surfaceTexture.updateTexImage();
                            }

                            textureRender.renderer.drawFrame(textureRender.surfaceTexture, true, null, 0, 0);
                            // Blocks until all GL drawing has completed, so getBitmap reads
                            // finished pixels.
                            GLES20.glFinish();

                            // The bitmap reflects the texture even when the frame did not arrive
                            // in time.
                            thumbnail = textureRender.getBitmap();

                            if (frameListener != null) {
                                // The frame is delivered before the cancel check below, so a frame
                                // already in flight when cancel arrives is still delivered.
                                frameListener.deliverFrame(info.presentationTimeUs, n++, thumbnail);
                            }

                            // Without a listener a single frame is enough; with one, continue until cancelled
                            boolean stop = true;
							if (frameListener != null) {
								try {
									frameListener.lock.lock();
									if (!frameListener.cancelled) {
										stop = false;
									}
								} finally {
									frameListener.lock.unlock();
								}
							}
                            // The break below leaves only the switch; setting done is what ends
                            // the while loop.
                            done = stop;
                            break;
                    }
                }
            }
        } finally {
            // The render surface is released first, then the codec is stopped before its release,
            // and the extractor last.
            textureRender.release();

            if (decoder != null) {
                // The codec is stopped before it is released.
                decoder.stop();
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            if (frameListener != null) {
                // Signals any waiter. With no further marks, waitForFrames ends about 300 ms later
                // even if frames are still counted as pending.
                frameListener.markActivity();
            }
        }
        // In streaming mode this is the last frame delivered; the task started by
        // ThumbnailRequest.start has a null callback, so it does not pass this bitmap on.
        return thumbnail;
    }
}

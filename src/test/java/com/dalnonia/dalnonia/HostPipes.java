/*
 * Replaces createPipe with a real FIFO made by the host's mkfifo, opening its two ends on separate
 * threads because each open blocks until the other side appears. PipeStreams gives streams of
 * unknown length a skip that reads and discards bytes instead of seeking. The interrupt status of
 * the calling thread survives createPipe unchanged.
 */
package com.dalnonia.dalnonia;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Android's ParcelFileDescriptor.createPipe is a pipe: the reader waits for the writer and sees the
 * end only when the writer closes. Robolectric's is a plain file, so a reader that runs ahead of the
 * writer (the provider's gen_payload and share pipes) reads a cut stream. This gives the host's own
 * pipe (a FIFO), with Robolectric's ParcelFileDescriptor otherwise unchanged. List both shadows:
 * {@code @Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})}.
 */
@Implements(ParcelFileDescriptor.class)
public class HostPipes extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        // A random UUID name keeps pipes created at the same time from colliding in the shared
        // pipes folder.
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(),
                UUID.randomUUID().toString());
        // Android's createPipe does not fail on an interrupted thread (a cancelled AsyncTask): the
        // interrupt is set aside while the host pipe is made, and kept.
        boolean interrupted = Thread.interrupted();
        try {
            // waitFor blocks until mkfifo exits, and any nonzero exit status becomes an
            // IOException.
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
            // Opening the read side waits for a writer, as on the host; the write side opens it.
            FutureTask<ParcelFileDescriptor> reader = new FutureTask<>(
                    () -> ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY));
            // The read side opens on its own thread, because on a single thread the first open
            // would block forever waiting for the other end.
            new Thread(reader, "pipe-open").start();
            ParcelFileDescriptor writer = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
            // reader.get() returns once the write open has let the read open finish; the array is
            // read end first, then write end, as createPipe returns them.
            return new ParcelFileDescriptor[] {reader.get(), writer};
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            // Both failures are wrapped as IOException, the only checked exception createPipe
            // declares.
            throw new IOException(e);
        } finally {
            // The interrupt cleared above is restored whether the pipe was made or not.
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Android's FileInputStream skips on a pipe by reading (the host's seeks and fails), so a
     * content stream of unknown length is given that skip.
     */
    @Implements(AssetFileDescriptor.class)
    public static class PipeStreams {
        /**
         * Filled by Robolectric with the AssetFileDescriptor this shadow stands for.
         */
        @RealObject
        private AssetFileDescriptor realDescriptor;

        @Implementation
        protected java.io.FileInputStream createInputStream() throws IOException {
            // A known length keeps the normal bounded stream; only the unknown length (-1) takes
            // the skipping path.
            if (realDescriptor.getDeclaredLength() >= 0) {
                return new AssetFileDescriptor.AutoCloseInputStream(realDescriptor);
            }
            return new ParcelFileDescriptor.AutoCloseInputStream(realDescriptor.getParcelFileDescriptor()) {
                @Override
                public long skip(long count) throws IOException {
                    return skipByReading(this, count);
                }
            };
        }

        /**
         * Skips by reading into a buffer of at most 8192 bytes per read. A request for 10000 reads
         * 8192 and then 1808; at end of stream it returns fewer than asked, and a count of zero or
         * less returns 0.
         */
        private static long skipByReading(InputStream in, long count) throws IOException {
            long skipped = 0;
            byte[] buffer = new byte[8192];
            while (skipped < count) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count - skipped));
                if (read < 0) {
                    break;
                }
                skipped += read;
            }
            return skipped;
        }
    }
}

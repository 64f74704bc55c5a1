/*
 * Test helpers and Robolectric shadows that supply what a device gives the screen-capture code.
 * grantedConsent builds a consent result whose projection token is backed by a dynamic proxy.
 * startProcess resets the provider's preference cache and static capture state, then recreates the
 * provider. startCaptureService makes the capture service reachable through bindService, and
 * idleUntil pumps the main looper while background work finishes. FramePlanes serves the static
 * frame bitmap as one padded image plane, and KernelPipes backs createPipe with a named FIFO, so
 * readers block until data arrives.
 */
package com.dalnonia.dalnonia;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host gives the capture code and Robolectric does not: the projection token of a granted
 * screen-capture consent, and the pixels of a frame the virtual display posts to the app's
 * ImageReader (Robolectric's reader delivers images without planes).
 */
final class ProjectionHost {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private ProjectionHost() {
    }

    /** The consent result the system returns on "Start now": it carries a projection token. */
    static Intent grantedConsent() {
        // attachInterface below makes queryLocalInterface on this Binder return the proxy, so
        // projection calls through the token reach the proxy in-process.
        Binder token = new Binder();
        // Holds the callback given to start so that stop can deliver onStop to it; stop therefore
        // expects start to have run first.
        IMediaProjectionCallback[] started = new IMediaProjectionCallback[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    // Methods are matched by name only, so all overloads of a name share one
                    // branch.
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "start": started[0] = (IMediaProjectionCallback) args[0]; return null;
                        // the system tells the app its projection ended
                        case "stop": started[0].onStop(); return null;
                        // Object methods also reach the handler; identity-based answers keep the
                        // proxy usable in hash-based collections.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "projection token";
                        // Any other interface method reports success: true for booleans, zero for
                        // int and long, null for everything else.
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return true;
                            if (type == int.class) return 0;
                            if (type == long.class) return 0L;
                            return null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The token goes under the framework's EXTRA_MEDIA_PROJECTION key, the extra the media
        // projection manager reads a granted projection from.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /**
     * A fresh app process: Android creates the provider at process start, which loads the
     * preference cache once its database opens.
     */
    static void startProcess() {
        // Clearing under the cache's lock keeps a thread that is still reading it from seeing the
        // two maps half cleared.
        DataContentProvider.PREFS_CACHE.lock.lock();
        try {
            DataContentProvider.PREFS_CACHE.normalPrefs.clear();
            DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
            // Marked unloaded, so the cache must be filled again by the provider created next.
            DataContentProvider.PREFS_CACHE.isLoaded = false;
        } finally {
            DataContentProvider.PREFS_CACHE.lock.unlock();
        }
        // Order matters: the cache is reset before the provider is created, because creating the
        // provider starts the load.
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        // Capture handoff state left over from an earlier test is dropped: no shared stream and no
        // stored consent result.
        DataContentProvider.SHARED_DATA_STREAM.set(null);
        ScreenshotCaptureService.sResultCode = 0;
        ScreenshotCaptureService.sResultData = null;
    }

    /** Creates the capture service as a bind with BIND_AUTO_CREATE would, and routes binds to it. */
    static ScreenshotCaptureService startCaptureService(Application app) {
        ScreenshotCaptureService service = Robolectric.buildService(ScreenshotCaptureService.class).create().get();
        // onBind is called once and its binder is reused for every bind, as a running bound
        // service hands out a single binder.
        IBinder binder = service.onBind(new Intent(app, ScreenshotCaptureService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenshotCaptureService.class), binder);
        return service;
    }

    /** Idles the main looper until the condition holds (background tasks post back to it). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s without failing, so callers must assert the condition themselves
        // afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A final idle runs whatever the finished background work posted just as the condition
        // turned true.
        ShadowLooper.idleMainLooper();
    }

    /** Gives the images of Robolectric's ImageReader the planes of the frame last posted. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class FramePlanes extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Shared by every image until replaced. Tests set it before the code under test reads
         * planes, since getPlanes reads its size and pixels.
         */
        static Bitmap frame;
        /**
         * Extra bytes at the end of each row, so capture code must step by the row stride and not
         * by width * 4.
         */
        static int rowPaddingBytes;

        @Implementation
        public Image.Plane[] getPlanes() {
            // Example: a 100 px wide frame with 16 padding bytes gives rowBytes 400 and rowStride
            // 416.
            int rowBytes = frame.getWidth() * 4;
            int rowStride = rowBytes + rowPaddingBytes;
            // the frame's pixels in the bitmap's own memory layout, then laid out in padded rows
            ByteBuffer pixels = ByteBuffer.allocate(rowBytes * frame.getHeight());
            frame.copyPixelsToBuffer(pixels);
            // A direct buffer of padded rows. Padding bytes stay zero because only each row's
            // first rowBytes are written.
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * frame.getHeight());
            for (int y = 0; y < frame.getHeight(); y++) {
                buffer.position(y * rowStride);
                // The position is set for each row, so each row's padding is skipped rather than
                // filled.
                buffer.put(pixels.array(), y * rowBytes, rowBytes);
            }
            // The position returns to 0 for the reader, and the limit stays at the capacity, so
            // the last row's padding is readable too.
            buffer.rewind();
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    // Four bytes per pixel, the same figure used for rowBytes above.
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }

    /**
     * Robolectric's pipe is a plain file, which a reader finds empty when it reads before the
     * writer is done; the provider's screenshot buffer moves through pipes, so here they are kernel
     * pipes (a named FIFO), as on a device.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class KernelPipes extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            // Each pipe gets its own uniquely named FIFO in the test temp directory.
            File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fifo").toFile(),
                    "pipe-" + UUID.randomUUID());
            try {
                // A non-zero exit from mkfifo is reported as an IOException, and an interrupted
                // wait is wrapped the same way.
                if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                    throw new IOException("mkfifo failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // the write end is opened read-write, so opening the read end does not wait for it
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            // Read end first and write end second, the order callers of createPipe index by.
            return new ParcelFileDescriptor[] {read, write};
        }
    }
}

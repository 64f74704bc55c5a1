/*
 * Gives a video decoder an off-screen place to draw and a way to read each frame back as a Bitmap.
 * The constructor must run on the thread that will draw, because it makes its EGL context current
 * there and creates the renderer's texture with it. The SurfaceTexture then feeds the decoder's
 * frames into that texture. onFrameAvailable may run on another thread and only raises
 * frameAvailable under frameSyncObject, so a waiting reader can be woken. release tears everything
 * down and leaves the fields at their empty values.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Off-screen decoder output: an EGL pbuffer of the given size with its own context, a
 * SurfaceTexture (surface) for the decoder, and a GlFrameRenderer to draw the latched frame so
 * getBitmap can read it back. frameAvailable is set under frameSyncObject when a frame arrives.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    public final int width;
    public final int height;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public GlFrameRenderer renderer;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public final Object frameSyncObject = new Object();
    /**
     * Guarded by frameSyncObject; onFrameAvailable sets it to true, and nothing in this class
     * clears it.
     */
    public boolean frameAvailable;
    /**
     * Allocated once at 4 bytes per pixel and reused by every getBitmap call; a 640 by 480 surface
     * takes 1,228,800 bytes.
     */
    public final ByteBuffer pixelBuffer;

    /**
     * Sets up EGL and makes the context current on the calling thread; throws RuntimeException on
     * failure.
     */
    public OutputSurface(int width, int height) {
        this.width = width;
        this.height = height;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major and minor versions are written into version[0] and version[1]. On failure the
        // display is reset, so release skips the EGL teardown.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Asks for 8 bits each of red, green, blue and alpha, OpenGL ES 2 rendering and pbuffer
        // support; the alpha channel matches the 4 bytes per pixel read back in getBitmap.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for, and that first match serves both the context and the
        // pbuffer.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+pbuffer EGL config");
        }
        // Client version 2 matches the ES 2 renderable type requested in the config.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        // The context has to be current before the renderer is set up, because GL calls go to the
        // context that is current on the thread.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        renderer = new GlFrameRenderer();
        renderer.setup();
        // The SurfaceTexture wraps the renderer's texture, so frames sent to surface land in that
        // texture.
        surfaceTexture = new SurfaceTexture(renderer.textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // The byte order has no effect on the bulk byte copies made here; the bytes stay in the
        // RGBA order that glReadPixels writes.
        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // The flag is set and waiters are woken under the same lock, so a waiter cannot miss the
        // change between its check and its wait.
        synchronized (frameSyncObject) {
            frameAvailable = true;
            frameSyncObject.notifyAll();
        }
    }

    /**
     * Reads the pbuffer into a new bitmap; the frame must have been drawn inverted so the rows come
     * out top first.
     */
    public Bitmap getBitmap() {
        // glReadPixels reads from the context current on the calling thread, so this must run on
        // the thread where the constructor made its context current.
        pixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Rewinding again makes the copy start from the first byte, whatever position the read
        // left behind.
        pixelBuffer.rewind();
        // ARGB_8888 pixels are laid out in memory as R, G, B, A bytes, the same order as GL_RGBA,
        // so the bytes are copied without conversion.
        bitmap.copyPixelsFromBuffer(pixelBuffer);
        return bitmap;
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is released from the thread before the surface and the context are
            // destroyed; then the thread's EGL state and the display are let go.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // The fields are reset even when EGL was never set up, and the null checks below skip what
        // is already gone, so a second release does nothing more.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // The Surface is released before the SurfaceTexture it was made from.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        renderer = null;
    }
}

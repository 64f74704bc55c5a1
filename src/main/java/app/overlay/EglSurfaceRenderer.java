/*
 * Draws camera or screen frames into a video encoder's input Surface through OpenGL ES 2. The
 * constructor sets up an EGL display, context and window surface on the encoder Surface and makes
 * them current. It then wraps the texture made by GlFrameRenderer in a SurfaceTexture and in a
 * Surface that producers draw into. Each frame a producer queues fires onFrameAvailable, which
 * sets a flag under frameLock. A consumer calls awaitFrame to wait for that flag and latch the
 * image, then drawFrame to render it and swap it to the encoder. The GL calls need this context
 * current, so they belong on the thread that built the object.
 */
package app.overlay;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

public class EglSurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {

    public static final String TAG = EglSurfaceRenderer.class.getSimpleName();
    /**
     * Set by onFrameAvailable and cleared by awaitFrame, both while holding frameLock; true means
     * a frame has arrived and has not yet been latched.
     */
    public boolean frameAvailable;
    public final Object frameLock = new Object();
    public SurfaceTexture surfaceTexture;
    public GlFrameRenderer renderer;
    public Surface surface;
    /**
     * The EGL handles start as the NO_ sentinels, so release can tell whether a display was ever
     * obtained.
     */
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    @SuppressWarnings("StatementWithEmptyBody")
    public EglSurfaceRenderer(Surface encoderInputSurface) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        } else {
            int[] version = new int[2];
            // eglInitialize writes the major version into version[0] and the minor version into
            // version[1].
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                eglDisplay = null;
                throw new RuntimeException("unable to initialize EGL14");
            } else {
                // Key/value pairs ended by EGL_NONE: 8 bits for each RGBA channel, renderable with
                // ES2, usable for window surfaces.
                int[] attr = {
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                        EGL14.EGL_NONE};

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Only one config is asked for, and configs[0] is used for both the context and
                // the window surface.
                if (!EGL14.eglChooseConfig(eglDisplay, attr, 0, configs, 0, configs.length, numConfigs, 0)) {
                    throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
                } else {
                    int[] contextAttr = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                    eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttr, 0);
                    // The pending EGL error is read and discarded; only the null check below
                    // decides failure.
                    EGL14.eglGetError();

                    if (eglContext == null) {
                        throw new RuntimeException("null context");
                    } else {
                        int[] surfaceAttr = {EGL14.EGL_NONE};
                        // The window surface wraps the encoder input Surface, so every
                        // eglSwapBuffers hands a finished frame to the encoder.
                        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], encoderInputSurface, surfaceAttr, 0);
                        EGL14.eglGetError();

                        if (eglSurface == null) {
                            throw new RuntimeException("surface was null");
                        } else if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                            throw new RuntimeException("eglMakeCurrent failed");
                        } else {
                            // Runs after eglMakeCurrent, so the renderer's GL setup goes to this
                            // context; its textureId then backs the SurfaceTexture.
                            renderer = new GlFrameRenderer();
                            renderer.setup();
                            surfaceTexture = new SurfaceTexture(renderer.textureId);
                            surfaceTexture.setOnFrameAvailableListener(this);
                            surface = new Surface(surfaceTexture);
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders the latched texture with the given crop and output size, then waits in glFinish
     * until GL has completed before the swap passes the buffer on. Call it after awaitFrame has
     * returned true.
     */
    public void drawFrame(boolean simpleRenderer, Rect inputRect,
                          int outputWidth, int outputHeight) {

        renderer.drawFrame(surfaceTexture, simpleRenderer, inputRect, outputWidth, outputHeight);

        GLES20.glFinish();
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Returns false if a single timed wait ends without a frame, and true once a frame was flagged
     * and latched. A flag that is already set skips the wait, and an interrupt loops back to wait
     * again for the full timeout.
     */
    public boolean awaitFrame(long timeoutMs) {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(timeoutMs);
                    if (frameAvailable) {
                        break;
                    }

                    return false;
                } catch (InterruptedException ignored) {
                }
            }
            // Cleared before the lock is released, so the next onFrameAvailable does not find a
            // pending frame and throw.
            frameAvailable = false;
        }
        // Latches the newest image into the texture outside the lock, so producer callbacks are
        // not held up by GL work.
        surfaceTexture.updateTexImage();
        return true;
    }

    /**
     * Destroys the surface and context, unbinds them and terminates the display, then resets the
     * handles and releases the producer Surface. Afterwards renderer, surface and surfaceTexture
     * are null, so drawFrame and awaitFrame must not be called again.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglTerminate(eglDisplay);
        }

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        surface.release();

        renderer = null;
        surface = null;
        surfaceTexture = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // A second frame that arrives before awaitFrame consumed the first throws, because
        // updateTexImage would latch only the newest one.
        synchronized (frameLock) {
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            } else {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }
    }
}

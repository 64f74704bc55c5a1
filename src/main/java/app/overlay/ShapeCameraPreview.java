/*
 * Shows the front camera inside a frame shape on a GLSurfaceView. The constructor picks the camera
 * and an output size, then posts the open to the controller's camera thread. Once the camera is
 * open, cameraReady calls initSurface, which sets up the GL view, a SurfaceTexture and its
 * Surface, and asks for a capture session. Each arriving frame sets frameAvailable and requests a
 * render. PreviewRenderer then latches the frame and draws one quad, blending camera, shape and
 * mask textures. renderLock and the stopped and active flags coordinate drawing with shape
 * updates, the error label and release.
 */
package app.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.VideoRecCameraSurfaceView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShapeCameraPreview implements CameraController.CameraStateCallback, CameraController.CameraFrameCallback {

    /**
     * Two triangles, (0,1,2) and (1,3,2), cover the quad in quadVertices; onSurfaceCreated copies
     * them into indexBuffer for glDrawElements.
     */
    public static short[] indexOrder = {0, 1, 2, 1, 3, 2};
    public static float unitScale = 1f;
    /**
     * Corners run top-left, top-right, bottom-left, bottom-right, matching quadTexCoords; under
     * the -1..1 ortho projection they fill the viewport. unitScale is read only when the class
     * initializes.
     */
    public static float[] quadVertices = {
            -unitScale, unitScale,
             unitScale, unitScale,
            -unitScale, -unitScale,
             unitScale, -unitScale};

    /**
     * Shape and mask sampling use these coordinates unchanged; only the camera coordinates pass
     * through camTextureTransform.
     */
    public static final float quadTexCoords[] = {
            0.0f, 1.0f, // top left
            1.0f, 1.0f, // top right
            0.0f, 0.0f, // bottom left
            1.0f, 0.0f, // bottom right
    };


    public final VideoRecCameraSurfaceView previewView;
    /**
     * Main-looper handler; it is given to CameraController and used as the handler for capture
     * callbacks.
     */
    public final Handler mainHandler;

    // Open Camera variables
    public CameraManager cameraManager;
    public CameraCharacteristics characteristics;
    /**
     * Stays 1x1 until chooseOutputSize or showErrorLabel replaces it; it sets the SurfaceTexture
     * buffer size and the aspect ratio in applyUniforms.
     */
    public Size previewSize = new Size(1, 1);
    public CameraController cameraController;
    /**
     * Attached as the tag of the capture request built in onCameraReady.
     */
    public final Object lockObject = new Object();

    /**
     * Slot 0 holds the camera texture, which is bound to unit 0; slots 1 and 2 are filled by
     * addTexture. createTextureIds regenerates all three.
     */
    public int[] textureIds = new int[3]; // camera, shape and mask textures
    /**
     * Filled by addTexture and walked every frame by bindTextures; it is cleared whenever
     * textureIds are deleted, so slot indices start again at 1.
     */
    public ArrayList<TextureSlot> textures = new ArrayList<>();
    public float frameScale = 1; // scale of the frame
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public int positionAttrib;
    public int texCoordAttrib;
    public ShortBuffer indexBuffer;
    public int program;
    public float[] projectionMatrix = new float[16];
    // transform matrix of the camera texture
    public float[] textureTransform = new float[16];

    public SurfaceTexture cameraTexture;
    public Surface cameraSurface;
    /**
     * Set by the frame listener; onDrawFrame draws nothing until the first camera frame arrives,
     * and nothing here sets it back to false.
     */
    public final AtomicBoolean frameAvailable = new AtomicBoolean(false);
    public AtomicLong renderedFrames = new AtomicLong();
    public AtomicLong receivedFrames = new AtomicLong();
    /**
     * Becomes true once bindTextures uploads the shape and mask. updateFrameShape resets it so the
     * new bitmaps are uploaded on the next frame.
     */
    public boolean texturesLoaded;

    /**
     * Rendered by updateFrameShape and recycled by addTexture after upload, so they may only be
     * uploaded once; texturesLoaded enforces this.
     */
    public Bitmap shapeBitmap = null;
    public Bitmap maskBitmap = null;
    /**
     * The shape's region as fractions (0..1) of the view. applyUniforms uses it to fit the camera
     * image, and ErrorLabelTask uses it for the label box.
     */
    public final RectF shapeBounds = new RectF(0,0,1,1);
    /**
     * Serializes frame drawing with cameraReady, updateFrameShape, showErrorLabel and release, so
     * none of them change GL state or bitmaps mid-draw.
     */
    public Lock renderLock = new ReentrantLock();

    public ErrorLabelTask labelTask;
    /**
     * Set only by release; after that, cameraReady and showErrorLabel skip their setup.
     */
    public AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Gates both the frame listener and drawing; initSurface sets it and release clears it.
     */
    public AtomicBoolean active = new AtomicBoolean(true);

    public float rotationDegrees = 0;
    /**
     * Turned on only when the camera opens successfully; while it is off, applyUniforms leaves the
     * SurfaceTexture matrix without rotation or fitting. showErrorLabel does not set it.
     */
    public boolean transformEnabled = false;

    /**
     * GL_TEXTURE0 is left out because the camera texture uses it; addTexture takes units from here
     * in order.
     */
    public int[] textureUnits = new int[] {GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3};

    /**
     * Must be constructed with previewView non-null, because updateRotation reads its context.
     */
    public ShapeCameraPreview(final Context context, VideoRecCameraSurfaceView previewView) {

        this.previewView = previewView;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.frameAvailable.set(false);
        this.transformEnabled = false;

        // Passed to openCamera and run after the camera opens; the stopped check keeps a late open
        // from rebuilding the surface after release.
        final Runnable cameraReady = () -> {
            try {
                renderLock.lock();
                if(!stopped.get()) {
                    transformEnabled = true;
                    initSurface();
                }
            } finally {
                renderLock.unlock();
            }
        };
        final Runnable cameraNotAvailable = new CameraErrorRunnable(this, context);

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if(cameraManager != null) {
            cameraController = new CameraController(cameraManager, this, this, this.mainHandler);
        }
        if (cameraController != null) {
            boolean success = false;
            // The scan stops at the first camera lacking a capabilities array, where it runs the
            // error runnable, or at the first front-facing camera. For example, ids "0" (back) and
            // "1" (front) with capabilities select "1". If neither occurs or an access exception
            // is thrown, success stays false and onOpenError runs.
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {

                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    int[] capAll = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    if (capAll == null) {
                        cameraNotAvailable.run();
                        success = true;
                        break;
                    }
                    // Only the front facing camera is used.
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        characteristics = cameraCharacteristics;
                        // The camera handler must exist before chooseOutputSize calls
                        // updateSurfaceTargets and before initSurface posts session creation to
                        // it.
                        cameraController.cameraHandler = new Handler(cameraController.cameraThread.getLooper());
                        cameraController.cameraHandler.post(() -> cameraController.openCamera(context, cameraId, cameraReady, cameraNotAvailable));
                        // Its updateSurfaceTargets call returns early here because cameraSurface
                        // is still null until initSurface.
                        chooseOutputSize();
                        success = true;
                        break;
                    }
                }
            }
            catch (CameraAccessException e) {
            }
            if(!success) {
                onOpenError("Unknown error");
            }
        }

        updateRotation();

        texturesLoaded = false;
    }

    /**
     * Uploads a bitmap into the next free slot. Slot number n is textures.size()+1; it uses
     * textureIds[n] and unit textureUnits[n-1], and is returned. First call: unit GL_TEXTURE1,
     * textureIds[1], returns 1. Second call: GL_TEXTURE2, textureIds[2], returns 2. A third call
     * throws. Needs the GL context current.
     */
    public final int addTexture(Bitmap b, String uniformName) {
        int glTextureId = textureUnits[textures.size()];

        if(textures.size()+1 >= textureUnits.length) {
            throw new IllegalStateException("Too many textures! Please don't use so many :(");
        }

        int textureNum = textures.size()+1;

        GLES20.glActiveTexture(glTextureId);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[textureNum]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // The bitmap is recycled right after upload, so the caller must not use it again.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);

        b.recycle();
        TextureSlot t = new TextureSlot(textureNum, glTextureId, uniformName);
        if(!textures.contains(t)) {
            textures.add(t);
        }
        // bindTextures passes this number to the sampler uniform; it equals the unit offset, since
        // slot 1 sits on GL_TEXTURE1.
        return textureNum;
    }

    /**
     * Order matters. stopped is set first so pending setup bails out, and active is cleared under
     * the lock so an in-progress draw finishes first. The camera is closed before its Surface and
     * SurfaceTexture are released.
     */
    public void release() {
        stopped.set(true);
        try {
            renderLock.lock();
            active.set(false);
        }
        finally {
            renderLock.unlock();
        }

        // Remove surface texture listener
        if(cameraTexture != null) {
            cameraTexture.setOnFrameAvailableListener(null);
        }

        if(previewView != null) {
            previewView.setVisibility(View.GONE);
        }
        GLES20.glDeleteTextures(3, textureIds, 0);
        textures.clear();
        GLES20.glDeleteProgram(program);

        // Resets the condition before posting the close; block then returns when the condition is
        // opened, or after 500 ms at most.
        cameraController.closeCondition.close();
        cameraController.cameraHandler.post(cameraController.closeCameraRunnable);
        cameraController.closeCondition.block(500);

        if(labelTask != null) {
            labelTask.cancel(true);
            labelTask = null;
        }

        // Released only after the close wait, so the camera is given time to stop writing into
        // them.
        if(cameraSurface != null) {
            cameraSurface.release();
            cameraSurface = null;
        }
        if(cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }

    }

    /**
     * The GLSurfaceView must get its client version and config chooser before setRenderer, and its
     * render mode after it; this method keeps that order.
     */
    public final void initSurface() {

        this.active.set(true);
        previewView.setEGLContextClientVersion(2);
        previewView.setZOrderOnTop(true);
        // 8 bits per RGBA channel, a 16-bit depth buffer and no stencil. With an RGBA_8888 holder
        // on top of the window, transparent output pixels let views below show through.
        previewView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        previewView.getHolder().setFormat(PixelFormat.RGBA_8888);
        // Each relayout re-renders the shape and mask at the new measured size.
        previewView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            updateFrameShape(view.getContext(), previewView);
        });

        cameraTexture = new SurfaceTexture(12345, false);
        previewSize.getWidth();
        previewSize.getHeight();
        // The camera writes frames at this size: the chosen output size, or 640x640 on the
        // error-label path.
        cameraTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        // Counts every camera frame and requests a draw; frames that arrive after release clears
        // active are ignored.
        cameraTexture.setOnFrameAvailableListener(surfaceTexture -> {
            if(active.get()) {
                receivedFrames.incrementAndGet();
                frameAvailable.set(true);
                previewView.requestRender();
            }
        });

        // setup onDrawFrame method
        previewView.setRenderer(new PreviewRenderer(this));
        // Draws only when requestRender is called, so the frame rate follows the camera.
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Now that the camera surface exists, updateSurfaceTargets can request a capture session
        // on it.
        cameraSurface = new Surface(cameraTexture);
        updateSurfaceTargets();

        // show GLSurfaceView
        previewView.post(() -> previewView.setVisibility(View.VISIBLE));
    }

    @Override
    public void onCameraReady() {
        try {
            CameraDevice cameraDevice = cameraController.cameraDevice;
            if (cameraDevice == null) {
                throw new IllegalStateException("Can't get requests when no camera is open");
            }
            // Builds a record-template request whose only target is cameraSurface and hands it to
            // the controller on the camera thread. Throws IllegalStateException if no device is
            // open; access errors are swallowed.
            CaptureRequest.Builder photoRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            photoRequest.addTarget(cameraSurface);
            photoRequest.setTag(lockObject);

            CaptureRequest request = photoRequest.build();
            CameraController controller = cameraController;
            CameraCaptureSession.CaptureCallback callback = captureCallback;
            Handler handler = mainHandler;
            controller.cameraHandler.post(() -> controller.capture(request, callback, handler));
        } catch (CameraAccessException e) {
        }
    }

    @Override
    public void onOpenError(String err) {
        // Shows the generic open-camera error toast; the err argument does not change the message.
        if(previewView != null) {
            AppUtils.showToast(previewView.getContext(), R.string.error_open_camera, Toast.LENGTH_LONG);
        }
        Log.getStackTraceString(new Exception());
    }

    @Override
    public String getErrorMessage(final CameraAccessException ex) {
        return null;
    }

    /**
     * Completion callback passed with the capture request; it takes no action.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    /**
     * Runs every frame after glUseProgram. It looks up locations, points the position and
     * camCoordinate attributes at their direct buffers (2 floats, 8-byte stride), binds the camera
     * texture on unit 0, and uploads both matrices.
     */
    public final void applyUniforms() {
        int camTexUnif = GLES20.glGetUniformLocation(program, "camTexture");
        int camTextureTransformUnif = GLES20.glGetUniformLocation(program, "camTextureTransform");
        int scalingUnif = GLES20.glGetUniformLocation(program, "uPMatrix");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "camTexCoordinate");
        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(positionAttrib, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, vertexBuffer);

        // Unit 0 belongs to the camera texture, so camTexture is set to sampler 0 below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glUniform1i(camTexUnif, 0);


        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, texCoordBuffer);

        // textureTransform holds this frame's SurfaceTexture matrix. The calls post-multiply, so a
        // coordinate is first shifted by the bounds origin and scaled, then rotated about the
        // centre (0.5, 0.5), then mapped by the SurfaceTexture matrix.
        if(transformEnabled) {
            Matrix.translateM(textureTransform, 0, 0.5f, 0.5f, 0.0f);
            Matrix.rotateM(textureTransform, 0, rotationDegrees, 0, 0, 1);
            Matrix.translateM(textureTransform, 0, -0.5f, -0.5f, 0.0f);

            // Maps the bounds span onto the full camera image; for example, bounds 0.2..0.8 give
            // 1/0.6 ≈ 1.667, so u=0.2 reads camera 0 and u=0.8 reads 1.
            float transformX = 1.0f / shapeBounds.width();
            float transformY = 1.0f / shapeBounds.height();
            float aspectRatio = (float) previewSize.getWidth() / (float) previewSize.getHeight();
            // Keeps the camera's aspect ratio instead of stretching it to the bounds height. At 0
            // or 180 degrees the vertical scale follows the horizontal one: 640x480 (aspect 1.333)
            // with X 1.667 gives Y 1.25. Otherwise X follows Y.
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                transformY = transformX / aspectRatio;
            } else {
                transformX = transformY / aspectRatio;
            }

            Matrix.scaleM(textureTransform, 0, transformX, transformY, 1);
            // Texture v grows upward, but the bounds are top-down, so the bottom edge sits at v =
            // 1 - bottom.
            Matrix.translateM(textureTransform, 0, -shapeBounds.left, -(1f - shapeBounds.bottom), 0f);
        }

        GLES20.glUniformMatrix4fv(camTextureTransformUnif, 1, false, textureTransform, 0);
        GLES20.glUniformMatrix4fv(scalingUnif, 1, false, projectionMatrix, 0);

    }

    /**
     * On the first frame after new bitmaps arrive, uploads shape and then mask, placing them in
     * slots 1 and 2. Every frame, binds each slot's texture to its unit and points the sampler at
     * it.
     */
    public final void bindTextures() {

        // Here we don't set texture0 to anything because that's the active texture, which is bound in applyUniforms

        // Binding for the frame shape
        if(!texturesLoaded && shapeBitmap != null && maskBitmap != null) {
            addTexture(shapeBitmap, "shapeTexture");
            addTexture(maskBitmap, "maskTexture");

            texturesLoaded = true;
        }

        for (int i = 0; i < textures.size(); i++) {
            TextureSlot t = textures.get(i);

            int loc = GLES20.glGetUniformLocation(program, t.uniformName);
            // -1 means the program has no active uniform of that name, and the slot is skipped.
            if(loc != -1) {
                GLES20.glActiveTexture(t.glTextureId);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[t.index]);
                GLES20.glUniform1i(loc, t.index);
            }
        }
    }

    /**
     * Posts creation of a session targeting only cameraSurface to the camera thread; before
     * initSurface there is no surface and nothing is done.
     */
    public final void updateSurfaceTargets() {
        if(cameraSurface == null) return;
        final List<Surface> surfaces = new ArrayList<>();
        surfaces.add(cameraSurface);

        cameraController.cameraHandler.post(() -> cameraController.createCaptureSession(surfaces));
    }

    // Pick the output size whose width is closest to 640.
    public final void chooseOutputSize() {
        // Only width is scored, and ties keep the earlier size because the comparison is strict.
        // For example, 1280x720, 640x480 and 720x480 score 640, 0 and 80, so 640x480 is chosen.
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamConfigurationMap == null) {
            throw new RuntimeException("Cannot get available picture/preview sizes.");
        }

        Size best = null;
        Size[] outputSizes = streamConfigurationMap.getOutputSizes(SurfaceHolder.class);
        for (Size size : outputSizes) {
            int w = size.getWidth(), h = size.getHeight();
            if (best == null) {
                best = size;
            } else {
                int score = Math.abs(best.getWidth() - 640);
                int thisscore = Math.abs(w - 640);
                if(thisscore < score) {
                    best = size;
                }
            }
        }

        // Reached only when the device reports no output sizes.
        if(best == null) {
            best = new Size(640, 480);
        }
        previewSize = best;

        updateSurfaceTargets();
    }

    /**
     * Runs from the layout listener. Reads the stored shape index (default 0) and renders shape
     * and mask at the view's measured size. It then discards all three GL textures and regenerates
     * them, so bindTextures uploads again. A non-numeric preference or a render failure is caught
     * and logged.
     */
    public void updateFrameShape(Context context, VideoRecCameraSurfaceView previewSurface) {
        try {
            // Held so a draw never sees the new bitmaps paired with old bounds or stale texture
            // slots.
            renderLock.lock();

            String pref = Preferences.getPref(context, "vidRecFrameShape");
            int shapeId = pref == null ? 0 : Integer.parseInt(pref);
            FrameShape cshape = FrameShape.createForIndex(context, shapeId);

            Analytics.logDebug(Analytics.appContext, "cshape: " + cshape.getName(context));
            shapeBitmap = cshape.renderShape(context, 0, -1, previewSurface.getMeasuredWidth(), previewSurface.getMeasuredHeight());
            maskBitmap = cshape.renderMask(context, 0, -1, previewSurface.getMeasuredWidth(), previewSurface.getMeasuredHeight());
            shapeBounds.set(cshape.getBounds(context));

            GLES20.glDeleteTextures(3, textureIds, 0);
            textures.clear();
            createTextureIds();
            texturesLoaded = false;

        }
        catch (Exception e) {
            CrashLogger.logException(e, "dp", "updateFrameShape", null);
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * Rebuilds the texture-coordinate buffer as a direct native-order buffer (4 bytes per float),
     * as GL vertex pointers require. Then generates three texture names into textureIds.
     */
    public final void createTextureIds() {
        // Create buffer to upload
        ByteBuffer buffer = ByteBuffer.allocateDirect(quadTexCoords.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = buffer.asFloatBuffer();
        texCoordBuffer.put(quadTexCoords);
        texCoordBuffer.position(0);

        // Generate textures
        GLES20.glGenTextures(3, textureIds, 0);
    }

    /**
     * Background loop that scrolls the error text through a Surface, drawing about every 33 ms. It
     * stops when the thread is interrupted or the Surface is no longer reachable.
     */
    public static final class ErrorLabelTask extends BackgroundTask<Void,Void,Void> {

        /**
         * Held weakly, so the task stops once the Surface object is collected.
         */
        public final WeakReference<Surface> surfaceRef;
        public final String label;
        public final RectF labelBounds;

        public ErrorLabelTask(Surface surface, String label, RectF labelBounds) {
            surfaceRef = new WeakReference<>(surface);
            this.label = label;
            this.labelBounds = labelBounds;
        }

        @Override
        public Void processInBackground(Void... params) {

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF r = new RectF();
            // Starts far off-screen left so the first pass immediately resets to the canvas width;
            // the text then enters from the right.
            float labelX = -Float.MAX_VALUE;
            while(!Thread.interrupted()) {

                Surface surface = surfaceRef.get();
                if(surface == null) break;

                try {
                    Canvas canvas = surface.lockCanvas(null);

                    canvas.drawColor(Color.WHITE);
                    p.setColor(Color.BLACK);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1);
                    // Blow up bounds to canvas size
                    r.set(labelBounds.left * canvas.getWidth(), labelBounds.top * canvas.getHeight(),
                            labelBounds.right * canvas.getWidth(), labelBounds.bottom * canvas.getHeight());
                    // Outlines labelBounds, scaled from fractions to canvas pixels.
                    canvas.drawRect(r, p);
                    p.setColor(Color.BLACK);
                    p.setStyle(Paint.Style.FILL);
                    // Text height is one third of the box height.
                    p.setTextSize(r.height() / 3f);
                    float centerY = (r.top + r.bottom) / 2f;
                    float nextLabelX = r.left;
                    float textSize = p.measureText(label);

                    canvas.drawText(label, nextLabelX + labelX, centerY, p);
                    // Moves 10 px per frame, about 300 px/s at 33 ms per frame; once the text's
                    // right end passes x=0, it restarts at the right edge.
                    labelX -= 10;
                    if(labelX + textSize <= 0) {
                        labelX = canvas.getWidth();
                    }
                    surface.unlockCanvasAndPost(canvas);
                    // Any drawing failure, such as a released surface, is swallowed and the loop
                    // retries.
                    SystemClock.sleep(33);
                }
                catch(Exception e) {

                }
            }

            return null;
        }
    }

    /**
     * Instead of camera frames, the same GL pipeline shows text drawn into cameraSurface,
     * composited through the shape. The preview size is forced to 640x640. shapeBounds is passed
     * by reference, so later shape updates move the label box.
     */
    public void showErrorLabel(Context context) {
        try {
            renderLock.lock();
            if(!stopped.get()) {
                previewSize = new Size(640, 640);
                initSurface();
                Resources resources = context.getResources();
                labelTask = new ErrorLabelTask(cameraSurface, resources.getString(R.string.error_open_camera), shapeBounds);
                TaskRunner.executeOnLowPriority(labelTask);
            }
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * Maps display rotation to the texture rotation used by applyUniforms: 90 gives -90, 270 gives
     * 90, 180 gives 180, anything else 0. It is only called from the constructor.
     */
    public void updateRotation() {
        WindowManager windowManager =
                (WindowManager) previewView.getContext().getSystemService(Context.WINDOW_SERVICE);
        if(windowManager == null) return;

        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                rotationDegrees = -90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_0:
            default:
                rotationDegrees = 0;
                break;
        }
    }

    /**
     * Holds its owner weakly so the GL thread does not keep the preview alive; each callback does
     * nothing once the owner is gone.
     */
    public static final class PreviewRenderer implements GLSurfaceView.Renderer {

        public final WeakReference<ShapeCameraPreview> weakOwner;

        public PreviewRenderer(ShapeCameraPreview owner) {
            this.weakOwner = new WeakReference<>(owner);
        }

        /**
         * Runs on the GL thread for each new context and rebuilds every GL resource: index and
         * vertex buffers, texture names with the camera texture on unit 0, and the shader program.
         */
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            ShapeCameraPreview owner = weakOwner.get();
            if (owner != null) {
                // Allocates 2 bytes per short index.
                ByteBuffer buffer = ByteBuffer.allocateDirect(indexOrder.length * 2);
                buffer.order(ByteOrder.nativeOrder());
                owner.indexBuffer = buffer.asShortBuffer();
                owner.indexBuffer.put(indexOrder);
                owner.indexBuffer.position(0);


                // Create buffer to upload
                ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4);
                vertexBuffer.order(ByteOrder.nativeOrder());
                owner.vertexBuffer = vertexBuffer.asFloatBuffer();
                owner.vertexBuffer.put(quadVertices);
                owner.vertexBuffer.position(0);

                // Texture names belong to the context, so they are regenerated here.
                owner.createTextureIds();

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, owner.textureIds[0]);

                // The vertex shader passes positions through uPMatrix. It transforms only the
                // camera coordinates, while shape and mask keep the raw quad coordinates.
                int vertexShaderResourceId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
                String vShaderCode =
                        "attribute vec4 position;" +
                        "uniform mat4 camTextureTransform;" +
                        "uniform mat4 uPMatrix;\n" +
                        "attribute vec4 camTexCoordinate;" +
                        "varying vec2 v_CamTexCoordinate;" +
                        "varying vec2 v_TexCoordinate;" +
                        "void main() {" +
                        "    v_CamTexCoordinate = (camTextureTransform * camTexCoordinate).xy;" +
                        "    v_TexCoordinate = camTexCoordinate.xy;" +
                        "    gl_Position = uPMatrix * position;" +
                        "}";
                GLES20.glShaderSource(vertexShaderResourceId, vShaderCode);
                GLES20.glCompileShader(vertexShaderResourceId);
                final int[] vertexCompileStatus = new int[1];
                GLES20.glGetShaderiv(vertexShaderResourceId, GLES20.GL_COMPILE_STATUS, vertexCompileStatus, 0);

                // The mask's red channel is the blend factor. RGB is shape*(1-blend) +
                // camera*blend, and alpha is shape.a plus camera.a*shape.a. A mask texel with red
                // 1 shows pure camera, and red 0 shows the shape colour.
                int fragmentShaderResourceId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
                String fShaderCode =
                        "#extension GL_OES_EGL_image_external : require\n" +
                        "precision highp float;" +
                        "uniform samplerExternalOES camTexture;" +
                        "uniform sampler2D shapeTexture;" +
                        "uniform sampler2D maskTexture;" +
                        "varying vec2 v_CamTexCoordinate;" +
                        "varying vec2 v_TexCoordinate;" +
                        "void main () {" +
                        "    vec4 maskTexel = texture2D(maskTexture, v_TexCoordinate);" +
                        "    float blend = maskTexel.r;" +
                        "    vec4 texel = texture2D(shapeTexture, v_TexCoordinate);" +
                        "    vec4 cam = texture2D(camTexture, v_CamTexCoordinate);" +
                        "    cam *= vec4(blend, blend, blend, texel.a);" +
                        "    texel *= vec4(1.0 - blend, 1.0 - blend, 1.0 - blend, 1.0);" +
                        "    texel += cam;" +
                        "    gl_FragColor = texel;" +
                        "}";
                GLES20.glShaderSource(fragmentShaderResourceId, fShaderCode);
                GLES20.glCompileShader(fragmentShaderResourceId);
                GLES20.glGetShaderiv(vertexShaderResourceId, GLES20.GL_COMPILE_STATUS, vertexCompileStatus, 0);

                owner.program = GLES20.glCreateProgram();
                GLES20.glAttachShader(owner.program, vertexShaderResourceId);
                GLES20.glAttachShader(owner.program, fragmentShaderResourceId);
                GLES20.glLinkProgram(owner.program);

                // Check the link status of the program
                final int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(owner.program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    GLES20.glGetProgramInfoLog(owner.program);
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // The viewport always covers the whole surface.
            gl10.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            ShapeCameraPreview owner = weakOwner.get();
            // Nothing is drawn before initSurface creates the texture or the first frame arrives.
            if (owner != null && owner.cameraTexture != null) {

                if(!owner.frameAvailable.get()) {
                    return;
                }

                try {
                    owner.renderLock.lock();

                    // After release clears active, a draw that gets the lock does nothing.
                    if(owner.active.get()) {
                        owner.frameScale = 1;
                        // An ortho box of -1..1 on every axis is the identity, so vertices reach
                        // clip space unchanged.
                        Matrix.orthoM(owner.projectionMatrix, 0, -1, 1, -1, 1, -1, 1);
                        try {
                            // Latches the newest camera frame and overwrites textureTransform.
                            // applyUniforms then appends rotation and fitting to a fresh matrix
                            // each frame, so nothing accumulates.
                            owner.cameraTexture.updateTexImage();
                            owner.cameraTexture.getTransformMatrix(owner.textureTransform);
                        }
                        catch (Exception e) {
                            // Ignore updateTexImage() error.
                        }


                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glUseProgram(owner.program);

                        owner.applyUniforms();
                        owner.bindTextures();
                        // Draws the six indices as two triangles covering the viewport.
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexOrder.length, GLES20.GL_UNSIGNED_SHORT, owner.indexBuffer);

                        // Disabled after each draw; applyUniforms enables them again on the next
                        // frame.
                        GLES20.glDisableVertexAttribArray(owner.positionAttrib);
                        GLES20.glDisableVertexAttribArray(owner.texCoordAttrib);

                        owner.renderedFrames.incrementAndGet();
                    }
                }
                catch(Exception e) {
                    String message = "Exception when rendering e = " + e + "\n" + Log.getStackTraceString(e);
                }
                finally {
                    owner.renderLock.unlock();
                }
            }
        }
    }

    /**
     * One uploaded overlay texture. index selects both textureIds[index] and the sampler value,
     * while glTextureId holds a GL texture unit constant taken from textureUnits.
     */
    public static class TextureSlot {
        public int index;
        public int glTextureId;
        public String uniformName;

        public TextureSlot(int index, int glTextureId, String uniformName) {
            this.index = index;
            this.glTextureId = glTextureId;
            this.uniformName = uniformName;
        }

        @Override
        public String toString() {
            return "[Texture] num: "+index+" id: "+glTextureId+", uniformName: "+uniformName;
        }
    }
}

/*
 * Wraps camera2 for one camera on its own HandlerThread. openCamera stores the device,
 * createCaptureSession needs that device and stores the session, and capture needs the session, so
 * calls must come in that order. Device and session callbacks run on cameraHandler. closeCamera
 * tears down in reverse order and quits the thread, so a closed controller cannot be reused.
 */
package app.overlay;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.List;

/**
 * Opens a camera and runs its capture session on a camera thread of its own. The caller creates
 * cameraHandler on cameraThread's looper and posts every call to it. closeCameraRunnable closes
 * the session and the device, opens closeCondition and ends the camera thread.
 */
public class CameraController {
    public static final String TAG = CameraController.class.getSimpleName();

    public interface CameraStateCallback {
        /** The capture session is configured; requests can be sent. */
        void onCameraReady();

        void onOpenError(String err);
    }

    public interface CameraFrameCallback {
        /** Message for a camera access failure, or null for a generic one. */
        String getErrorMessage(CameraAccessException ex);
    }

    public final CameraManager cameraManager;
    public final CameraStateCallback stateCallback;
    public final CameraFrameCallback frameCallback;
    public final Handler mainHandler;
    public final HandlerThread cameraThread;
    public Handler cameraHandler;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * Starts open, so waiting before any camera was opened returns at once; closeCamera opens it
     * again once closing is done.
     */
    public final ConditionVariable closeCondition = new ConditionVariable(true);
    /**
     * Kept as a Runnable so it can be posted to cameraHandler and run on the camera thread.
     */
    public final Runnable closeCameraRunnable = this::closeCamera;

    public CameraController(CameraManager cameraManager, CameraStateCallback stateCallback,
                            CameraFrameCallback frameCallback, Handler mainHandler) {
        this.cameraManager = cameraManager;
        this.stateCallback = stateCallback;
        this.frameCallback = frameCallback;
        this.mainHandler = mainHandler;
        cameraThread = new HandlerThread("CameraController");
        cameraThread.start();
    }

    /**
     * Runs on the camera thread. onOpened runs once the device is open; onError when it cannot be
     * opened or fails later.
     */
    public void openCamera(Context context, String cameraId, Runnable onOpened, Runnable onError) {
        try {
            // Device callbacks run on cameraHandler, the camera thread.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    onOpened.run();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect only clears the device; neither onError nor the state callback
                    // is told.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    onError.run();
                }
            }, cameraHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            CrashLogger.logException(e, TAG, "openCamera", null);
            // Failures raised before the device opens take the same onError path as later device
            // errors.
            onError.run();
        }
    }

    /**
     * Runs on the camera thread; a configured session reports onCameraReady.
     */
    public void createCaptureSession(List<Surface> surfaces) {
        CameraDevice device = cameraDevice;
        if (device == null) {
            // Without an open device nothing happens and no callback fires.
            return;
        }
        try {
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    stateCallback.onCameraReady();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Configuration failure goes through stateCallback, not the onError runnable
                    // passed to openCamera.
                    stateCallback.onOpenError("Capture session configuration failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            // frameCallback may return null, and that null is passed on to onOpenError.
            stateCallback.onOpenError(frameCallback.getErrorMessage(e));
        }
    }

    /**
     * Runs on the camera thread. The request is repeated, so the preview keeps receiving frames.
     */
    public void capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        CameraCaptureSession session = captureSession;
        if (session == null) {
            // A request sent before the session is configured is dropped silently.
            return;
        }
        try {
            // Replaces any earlier repeating request on this session.
            session.setRepeatingRequest(request, callback, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            CrashLogger.logException(e, TAG, "capture", null);
        }
    }

    public final void closeCamera() {
        try {
            if (captureSession != null) {
                // The session is closed before the device it belongs to.
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } finally {
            // In the finally block, so waiters on closeCondition wake even if closing throws.
            closeCondition.open();
            // Nothing runs on the camera thread after the camera is closed.
            cameraThread.quitSafely();
        }
    }
}

/*
 * Connects the floating control buttons to the capture service. Start resumes recording and stop
 * finishes it through the service's static helpers, while updateCameraPreview reshapes the camera
 * preview inside the service's overlay frame.
 */
package app.overlay;

import android.content.Context;
import android.view.ViewGroup;

import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenshotCaptureService;
import com.dalnonia.dalnonia.VideoRecCameraSurfaceView;

public class ScreenshotCaptureCallbacks implements FloatingControls.ControlActions {
    public final ScreenshotCaptureService service;
    public final Context context;

    public ScreenshotCaptureCallbacks(ScreenshotCaptureService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void onCaptureStart() {
      ScreenshotCaptureService.resumeRecordingFrom(service);
    }

    @Override
    public void onCaptureStop() {
        ScreenshotCaptureService.finishRecordingFrom(service, true);
    }

    @Override
    public void updateCameraPreview() {
        ViewGroup overlayCameraFrame = service.mCameraView;
        // Without the overlay frame there is no preview view to reshape.
        if (overlayCameraFrame == null)
          return;
        VideoRecCameraSurfaceView videoRecCameraSurfaceView =
                (VideoRecCameraSurfaceView)overlayCameraFrame.findViewById(R.id.camera_preview);
        ShapeCameraPreview preview = service.cameraPreview;
        // Both the shape helper and the surface view must exist; requestLayout makes the new frame
        // shape take effect on the next layout pass.
        if (preview != null && videoRecCameraSurfaceView != null) {
            preview.updateFrameShape(context, videoRecCameraSurfaceView);
            videoRecCameraSurfaceView.requestLayout();
        }
    }
}

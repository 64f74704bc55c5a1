/*
 * Runnable handed to the camera open path; it shows the preview's error label using the stored
 * context.
 */
package app.overlay;

import android.content.Context;

/**
 * Run when the camera cannot be opened: the preview shows its scrolling error label instead.
 */
public class CameraErrorRunnable implements Runnable {
    public final ShapeCameraPreview preview;
    public final Context context;

    public CameraErrorRunnable(ShapeCameraPreview preview, Context context) {
        this.preview = preview;
        this.context = context;
    }

    @Override
    public void run() {
        // Runs on the thread that calls it, so it should be posted to the UI thread.
        preview.showErrorLabel(context);
    }
}

/*
 * Holds a preview and a context so that a later run() calls showErrorLabel on that preview with
 * that context; both are fixed at construction.
 */
package app.overlay;

import android.content.Context;

public final class ContextRunnable implements Runnable {
    public final ShapeCameraPreview preview;
    public final Context context;

    public ContextRunnable(ShapeCameraPreview shapeCameraPreview, Context context) {
        this.preview = shapeCameraPreview;
        this.context = context;
    }

    @Override
    public final void run() {
        this.preview.showErrorLabel(this.context);
    }
}

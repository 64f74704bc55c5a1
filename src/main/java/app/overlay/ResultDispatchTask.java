/*
 * Defers a crop-change notification: the host, listener and bounds captured at construction are
 * handed unchanged to the host's notifyCropChanged whenever the runnable is run.
 */
package app.overlay;

import android.graphics.Rect;

// Task that passes the listener and the bounds to ThumbnailRequest.notifyCropChanged
public final class ResultDispatchTask implements Runnable {
    public final ThumbnailRequest host;
    public final ThumbnailRequest.ScreenshotListener result;
    public final Rect bounds;

    public ResultDispatchTask(ThumbnailRequest host, ThumbnailRequest.ScreenshotListener result, Rect bounds) {
        this.host = host;
        this.result = result;
        this.bounds = bounds;
    }

    @Override
    public final void run() {
        host.notifyCropChanged(result, bounds);
    }
}

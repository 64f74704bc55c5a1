/*
 * Runnable that asks its ThumbnailRequest to notify the given ScreenshotListener of the current
 * text, so that call can be run later on another thread.
 */
package app.overlay;

public final class OwnerTask implements Runnable {
    public final ThumbnailRequest owner;
    public final ThumbnailRequest.ScreenshotListener callback;

    public OwnerTask(ThumbnailRequest owner, ThumbnailRequest.ScreenshotListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.owner.notifyListenerCurrentText(this.callback);
    }
}

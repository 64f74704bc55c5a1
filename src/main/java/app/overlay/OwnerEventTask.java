/*
 * A Runnable that calls notifyScreenshot on the stored ThumbnailRequest with the stored listener,
 * so that call can be queued for later.
 */
package app.overlay;

public final class OwnerEventTask implements Runnable {
    public final ThumbnailRequest owner;
    public final ThumbnailRequest.ScreenshotListener event;

    public OwnerEventTask(ThumbnailRequest owner, ThumbnailRequest.ScreenshotListener event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public final void run() {
        owner.notifyScreenshot(event);
    }
}

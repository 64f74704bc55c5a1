/*
 * A Runnable that passes the stored listener and string to ThumbnailRequest.setListenerDocId when
 * run, so the call can be posted to another thread.
 */
package app.overlay;

public final class MessageDispatch implements Runnable {
    public final ThumbnailRequest.ScreenshotListener target;
    public final String message;

    public MessageDispatch(ThumbnailRequest.ScreenshotListener target, String message) {
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        ThumbnailRequest.setListenerDocId(target, message);
    }
}

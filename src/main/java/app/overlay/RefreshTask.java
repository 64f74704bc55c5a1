/*
 * Wraps a SelectionController so its refresh can be handed anywhere a Runnable is accepted; each
 * run calls refresh on the same final controller.
 */
package app.overlay;

/**
 * The controller's refresh step as a Runnable: reloads the thumbnails of its list (a load is
 * queued only when the query or the data timestamp changed).
 */
public final class RefreshTask implements Runnable {
    public final SelectionController controller;

    public RefreshTask(SelectionController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.refresh();
    }
}

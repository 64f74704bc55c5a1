/*
 * Adapts ThumbnailRequest progress callbacks to a SaveStitchedTask by forwarding each value to its
 * static publishProgressStatic helper.
 */
package app.overlay;

public final class ProgressForwarder implements ThumbnailRequest.ProgressListener {
    public final ScreenStitcher.SaveStitchedTask presenter;

    public ProgressForwarder(ScreenStitcher.SaveStitchedTask presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onProgress(int progress) {
        ScreenStitcher.SaveStitchedTask.publishProgressStatic(presenter, progress);
    }
}

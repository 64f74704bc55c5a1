package app.overlay;

public final class ProgressForwarder implements ThumbnailRequest.ProgressListener {
    public final Stitcher.SaveStitchedTask presenter;

    public ProgressForwarder(Stitcher.SaveStitchedTask presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onProgress(int progress) {
        Stitcher.SaveStitchedTask.publishProgressStatic(presenter, progress);
    }
}

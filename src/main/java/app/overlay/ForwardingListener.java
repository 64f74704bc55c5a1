/*
 * Progress is delivered on task.handler's thread, and task.listener is read on each call, so
 * setting or clearing it mid-run takes effect at the next update.
 */
package app.overlay;

/**
 * Per-clip listener of a VideoProcessor.ProcessTask: posts each clip's progress to the task's
 * listener on the task's handler. Completion and cancellation are not forwarded here, since the
 * task reports them once after all clips have run.
 */
public class ForwardingListener implements VideoProcessor.ProgressListener {
    public final VideoProcessor.ProcessTask task;

    public ForwardingListener(VideoProcessor.ProcessTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(int progress) {
        // Copied to a local so the posted call uses the listener seen now, even if task.listener
        // changes before it runs.
        final VideoProcessor.ProgressListener listener = task.listener;
        if (listener != null) {
            task.handler.post(() -> listener.onProgress(progress));
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onCancel() {
    }
}

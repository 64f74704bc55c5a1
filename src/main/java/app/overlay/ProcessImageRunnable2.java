package app.overlay;

import com.dalnonia.dalnonia.ProcessImageActivity;

/**
 * Runnable that hides the activity's chrome when it is run.
 */
public final class ProcessImageRunnable2 implements Runnable {
    public final ProcessImageActivity activity;

    public ProcessImageRunnable2(ProcessImageActivity processImageActivity) {
        this.activity = processImageActivity;
    }

    @Override
    public final void run() {
        this.activity.enterFullscreen();
    }
}
